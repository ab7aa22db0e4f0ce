/*
 * Lets an object report its name through getName.
 */
package ru.cylevel.cx.crossplatform.data.binary;

public interface NamedObject {
	String getName();
}
