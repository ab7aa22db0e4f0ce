/*
 * Adds session fields to a request result: user id, session id and server time, then an optional
 * settings block in a nested level, then extra data. Each direction first runs the base part and
 * stops with false if that returns false. isSuccess treats only the OK code as success.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;
import java.util.Date;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class LoginResponseData extends RequestResult {

    /**
     * Result codes compared against resultCode; only LR_Ok makes isSuccess true.
     */
    public static final int LR_Ok = 10;
    public static final int LR_Invalid = 20;
    public static final int LR_SecondLogon = 30;
    public static final int LR_OldProtocolVersion = 40;
    public static final int LR_UnknownProtocolVersion = 50;
    public static final int LR_Failed = 100;

    public Date serverTime;
    public String sessionID;
    public Long IDUser;
    public SettingsDataBase settings;
    public byte[] extraData;

    public LoginResponseData() {
    }

    public LoginResponseData(Date serverTime) {
        this.serverTime = serverTime;
    }

    @Override
    public boolean write(DataWriterLevel data) throws IOException {
        if (super.write(data)) {
            data.putNLong(IDUser);
            data.putString(sessionID);
            data.putDateTime(serverTime);

            // The nested level is opened and released even when settings is null, so the field
            // order stays fixed and read can tell the block is empty.
            DataWriterLevel level = data.getWriter().get();
            if (settings != null) {
                settings.write(level);
            }
            level.release();

            data.putWithSize(extraData);
            return true;
        }

        return false;
    }

    @Override
    public boolean read(DataReaderLevel data) throws IOException {
        if (super.read(data)) {
            IDUser = data.readNLong();
            sessionID = data.readString();
            serverTime = data.readDateTime();
            // A null nested level skips the settings, leaving the field unchanged; otherwise a new
            // object is read from it and the level released.
            DataReaderLevel level = data.getReader().get();
            if (level != null) {
                settings = new SettingsDataBase();
                settings.read(level);
                level.release();
            }
            extraData = data.readByteArray();

            return true;
        }

        return false;
    }

    @Override
    public boolean isSuccess() {
        return resultCode == LR_Ok;
    }
}
