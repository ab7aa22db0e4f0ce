package am.rocket.driver.common.service;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.http.CxBinaryHttpRequest;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.taxi.driver.service.v1_2.ServiceContent_1_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;

/**
 * The after-logon exchange: what a login sends in its extra data, and the session content made
 * from what the server answers (its first value is the version of the after-logon data).
 */
public final class ServiceContentFactory {

	/** The version of the client protocol sent with a login. */
	public static final int CP_VERSION = 2;
	/** The newest version of the after-logon data this app reads. */
	public static final int MAX_AFTER_LOGON_VERSION = 6;

	private ServiceContentFactory() {
	}

	/**
	 * The login's extra data: the client protocol version and the offline data of the session
	 * being restored (the given one, else the running content's), if any.
	 */
	public static byte[] getAfterLogonRequestData(CxMainService owner, CxServiceLogonCallback callback, String address1, String address2,
			String login, byte[] offlineData) throws IOException {
		ApplicationServiceContent content = owner.getContent();
		final byte[] data = offlineData != null ? offlineData : content != null ? content.getOfflineData() : null;
		return BinaryRWHelper.write(level -> {
			level.putInt(CP_VERSION);
			level.putWithSize(data);
			return true;
		});
	}

	/**
	 * The after-logon data of a reconnected session, asked for by the remote call
	 * Taxi.GetAfterLogonInfo at url (the server's /RemoteCall) in that session; null when it fails.
	 */
	public static byte[] requestAfterLogonData(final String url, final String sessionID, Long idUser, Boolean hasGPS) {
		final byte[][] result = new byte[1][];
		final RemoteCall call = new RemoteCall(UUID.randomUUID(), "Taxi.GetAfterLogonInfo", new ParamValue("HasGPS", hasGPS)) {
			@Override
			public void processResult(ParamValue[] values, byte[] rawData) {
				result[0] = (byte[]) values[0].getValue();
			}

			@Override
			public void processError(String message, boolean isConnectionError) {
				CxLog.w("Taxi.GetAfterLogonInfo failed: {0}", message);
			}
		};
		RequestHelper.processPost(null, new CxBinaryHttpRequest<Object>(() -> sessionID) {
			@Override
			public String getUrl() {
				return url;
			}

			@Override
			protected void writeParamsData(DataWriterLevel writer) throws IOException {
				writer.putInt(1);
				call.write(writer);
			}

			@Override
			protected Object handleResponseSuccess(DataReaderLevel reader) throws IOException {
				call.readResult(reader);
				return null;
			}
		});
		return result[0];
	}

	public static ApplicationServiceContent create(int applicationType, long role, String login, String password, String server,
			String anotherServer, String sessionID, byte[] extraData, CxMainService owner) throws CxInvalidPostLogonRequestResult {
		if (extraData == null)
			throw new CxInvalidPostLogonRequestResult("Сервер не передал данные сессии");
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(extraData));
		int version;
		DataReaderLevel level;
		try {
			level = reader.get();
			version = level.readInt();
		} catch (IOException | RuntimeException e) {
			throw new CxInvalidPostLogonRequestResult("Некорректные данные сессии");
		}
		if (version > MAX_AFTER_LOGON_VERSION)
			throw new CxServiceContentUpdateRequiredException("Unsupported after-logon data version " + version);
		return new ServiceContent_1_2(applicationType, null, login, server, "Taxi", password, role, version, level, owner);
	}
}
