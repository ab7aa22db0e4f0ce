/*
 * Writes the given values as one binary record in which each value carries its own type code.
 */
package am.rocket.driver.common.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Values written as a count, then each value's type code and the value.
 */
public class BinarySerializableArgs implements BinarySerializable {

	private final Object[] _args;

	public BinarySerializableArgs(Object... args) {
		_args = args;
	}

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		data.putInt(_args.length);
		for (Object arg : _args) {
			// The code comes from the value itself and is written just before it, so putValue and
			// a reader agree on the type. For example, two args give: count 2, code, value, code,
			// value.
			int type = CommonTypeCodes.getTypeCode(arg);
			data.putInt(type);
			data.putValue(arg, type);
		}
		return true;
	}
}
