/*
 * Callback that takes no arguments and returns nothing.
 */
package ru.cylevel.cx.utils;

public interface Action0 {
	void perform();
}
