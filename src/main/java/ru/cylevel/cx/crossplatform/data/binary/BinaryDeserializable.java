/*
 * A contract for objects that fill their fields from one DataReaderLevel.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

public interface BinaryDeserializable {
	boolean read(DataReaderLevel data) throws IOException;
}
