package am.rocket.driver.common.service;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.taxi.driver.service.v1_2.ServiceContent_1_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;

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
		return BinaryRWHelper.write((BinarySerializable) level -> {
			level.putInt(CP_VERSION);
			level.putWithSize(data);
			return true;
		});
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
