package am.rocket.driver.common.http;

import java.io.InputStream;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;

/**
 * A binary request whose answer is kept as it came, to be read later (on the main thread).
 */
public abstract class CxBinaryRawHttpRequest extends CxBinaryHttpRequest<byte[]> {

	protected CxBinaryRawHttpRequest(CxConnection context) {
		super(context);
	}

	@Override
	public byte[] handleSuccess(InputStream stream, int contentLength) {
		return RequestHelper.readAll(stream);
	}

	@Override
	protected byte[] handleResponseSuccess(DataReaderLevel reader) {
		return null;
	}
}
