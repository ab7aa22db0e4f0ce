/*
 * Adapts the stream-based CxHttpRequest to binary levels. A subclass writes its body into one
 * BinaryRWHelper level through writeParamsData(level). It reads a successful answer from one level
 * through handleResponseSuccess.
 */
package am.rocket.driver.common.http;

import am.rocket.driver.common.data.BinaryRWHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.exception.CxException;

/**
 * A request whose body and answer are each one level of binary data.
 */
public abstract class CxBinaryHttpRequest<TContent> extends CxHttpRequest<TContent> {

	protected CxBinaryHttpRequest(CxConnection context) {
		super(context);
	}

	@Override
	public void writeParamsData(OutputStream stream) throws IOException {
		// The overload taking a level is the subclass's hook. This one only opens the level around
		// it and closes it afterward.
		BinaryRWHelper.write(stream, new BinaryRWHelper.WriteAction() {
			@Override
			public void write(DataWriterLevel level) throws IOException {
				writeParamsData(level);
			}
		});
	}

	@Override
	public TContent handleSuccess(InputStream stream, int contentLength) {
		try {
			// With no stream, as for a request without result data, the handler gets a null reader
			// and must not read from it.
			if (stream == null)
				return handleResponseSuccess(null);
			return BinaryRWHelper.read(stream, new BinaryRWHelper.ReadAction<TContent>() {
				@Override
				public TContent read(DataReaderLevel level) throws IOException {
					return handleResponseSuccess(level);
				}
			});
		} catch (IOException e) {
			// Wrapping the IOException unchecked means, as CxHttpRequest describes, that the
			// request's result becomes a connection error.
			throw new CxException(e, "Error while reading the answer");
		}
	}

	protected abstract void writeParamsData(DataWriterLevel writer) throws IOException;

	protected abstract TContent handleResponseSuccess(DataReaderLevel reader) throws IOException;
}
