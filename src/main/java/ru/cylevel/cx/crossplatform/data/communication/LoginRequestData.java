/*
 * Builds and parses the login message: version and platform ints, a timestamp, debug text and a
 * role, then the login and the password, each XOR-masked with a value both sides can recompute,
 * then extra data and a flag. The constructor stamps the current time, and write needs that stamp
 * because the login mask is its millisecond part. The password mask uses the login length, so read
 * must unmask the login before the password. read must keep write's field order exactly.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.utils.DataUtils;

public class LoginRequestData implements BinarySerializable, BinaryDeserializable {

    /**
     * read accepts only a message carrying this exact version.
     */
    public static final int PROTOCOL_CURRENT_VERSION = 2;
    public static final int TT_J2ME = 10;
    public static final int TT_Android = 20;
    public static final int TT_Windows = 30;
    public static final int TT_IOS = 40;

    public static final int APPLICATION_TAXI_X_DRIVER = 10;

    /**
     * Defaults describe the current protocol, an Android terminal and the driver application;
     * callers overwrite them as needed.
     */
    public int protocolVersion = PROTOCOL_CURRENT_VERSION;
    public int applicationVersion;
    public int platformVersion;
    public int terminalType = TT_Android;
    public int applicationType = APPLICATION_TAXI_X_DRIVER;
    /**
     * Set by the constructor through setDebugInfo; write reads its millisecond part to build the
     * login mask.
     */
    public Date timestamp;
    public String debugInfo;
    public String login;
    public String password;
    public long role;
    public boolean requestExtraData;
    public byte[] extraData;

    /**
     * Fills timestamp and debugInfo, so a fresh instance already has the fields write derives its
     * masks from.
     */
    public LoginRequestData() {
        setDebugInfo();
    }

    public boolean write(DataWriterLevel data) throws IOException {

        // Blank login or password is refused before any byte is written, so a failed call leaves
        // the writer untouched.
        if (login == null || login.trim().length() == 0) {
            throw new CxInvalidOperationException("Login is empty");
        }

        if (password == null || password.trim().length() == 0) {
            throw new CxInvalidOperationException("Password is empty");
        }

        data.putInt(protocolVersion);
        data.putInt(applicationVersion);
        data.putInt(platformVersion);
        data.putInt(terminalType);
        data.putInt(applicationType);
        data.putDateTime(timestamp);
        data.putString(debugInfo);
        data.putLong(role);

        // Login mask is the millisecond of the timestamp (0 to 999), and only its low byte
        // survives the cast; e.g. 300 ms is 0x12C, low byte 0x2C, so 'a' (0x61) is sent as 0x4D.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timestamp);
        byte[] buffer = DataUtils.getBytes(login);
        int cryptLoginBorder = calendar.get(Calendar.MILLISECOND);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (buffer[i] ^ cryptLoginBorder);
        }
        data.putWithSize(buffer);

        // Addition binds tighter than shift and shift tighter than XOR, so this is
        // (applicationVersion << 4) ^ login.length() ^ (9 * platformVersion); e.g. versions 1 and
        // 2 with a three-character login give 16 ^ 3 ^ 18 = 1.
        int cryptPasswordBorder = applicationVersion << 4 ^ login.length() ^ (platformVersion << 3) + platformVersion;
        buffer = DataUtils.getBytes(password);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (buffer[i] ^ cryptPasswordBorder);
        }
        data.putWithSize(buffer);

        // Written after both masked fields and before the flag; read takes them back in the same
        // order.
        data.putWithSize(extraData);

        data.putBool(requestExtraData);

        return true;
    }

    /**
     * On a version mismatch it returns false right after the first int, leaving every other field
     * as it was and the rest of the stream unread.
     */
    public boolean read(DataReaderLevel data) throws IOException {

        protocolVersion = data.readInt();
        if (protocolVersion != PROTOCOL_CURRENT_VERSION) {

            return false;
        }

        applicationVersion = data.readInt();
        platformVersion = data.readInt();
        terminalType = data.readInt();
        applicationType = data.readInt();
        timestamp = data.readDateTime();
        debugInfo = data.readString();
        role = data.readLong();

        // The timestamp read above yields the same millisecond as on the writer only if the date
        // keeps its millisecond part on the wire, since XOR with the same byte undoes the mask.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timestamp);
        byte[] buffer = data.readByteArray();
        int cryptLoginBorder = calendar.get(Calendar.MILLISECOND);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (buffer[i] ^ cryptLoginBorder);
        }
        login = DataUtils.getString(buffer);

        // Uses the decoded login's length, so it matches the writer's mask only when the login
        // comes back with the same number of characters.
        int cryptPasswordBorder = applicationVersion << 4 ^ login.length() ^ (platformVersion << 3) + platformVersion;
        buffer = data.readByteArray();
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (buffer[i] ^ cryptPasswordBorder);
        }
        password = DataUtils.getString(buffer);

        extraData = data.readByteArray();

        requestExtraData = data.readBool();

        return true;
    }

    /**
     * Being final, subclasses cannot change what the constructor runs; calling it again moves the
     * timestamp to now and so changes the next login mask.
     */
    public final void setDebugInfo() {
        timestamp = new Date();

        StringBuffer debugInfoBuffer = new StringBuffer();
        // Outside the micro edition no properties are gathered and debugInfo ends up as an empty
        // string.
        boolean isMicroEdition = DataUtils.isMicroEdition();
        if (isMicroEdition) {
            appendProperty(debugInfoBuffer, "microedition.configuration");
            appendProperty(debugInfoBuffer, "microedition.profiles");
            appendProperty(debugInfoBuffer, "microedition.platform");
            appendProperty(debugInfoBuffer, "microedition.locale");
            appendProperty(debugInfoBuffer, "microedition.encoding");
            debugInfoBuffer.append("totalMemory:");
            debugInfoBuffer.append(Runtime.getRuntime().totalMemory());
            debugInfoBuffer.append('\n');

            debugInfoBuffer.append("freeMemory:");
            debugInfoBuffer.append(Runtime.getRuntime().freeMemory());
            debugInfoBuffer.append('\n');
        }
        debugInfo = debugInfoBuffer.toString();
    }

    /**
     * Appends one "name:value" line, writing the text null when the property is absent.
     */
    private void appendProperty(StringBuffer debugInfo, String propName) {
        String value = System.getProperty(propName);
        debugInfo.append(propName);
        debugInfo.append(':');
        debugInfo.append(value == null ? "null" : value);
        debugInfo.append('\n');
    }
}
