/*
 * A contract for objects that write their fields to one DataWriterLevel.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

public interface BinarySerializable {
	boolean write(DataWriterLevel data) throws IOException;
}
