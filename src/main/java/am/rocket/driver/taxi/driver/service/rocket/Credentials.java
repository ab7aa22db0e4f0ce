/*
 * Saves and loads the login details and the driver ID as binary files in the app's private storage
 * through BinaryRWHelper. Each getter reads its file into one shared static instance and returns
 * that instance, so every caller gets the same object. If the file is missing or unreadable, the
 * warning is logged and the shared instance is returned as it stands, never null. The write
 * methods store the object passed in and leave the shared instance untouched until the next getter
 * call rereads the file.
 */
package am.rocket.driver.taxi.driver.service.rocket;

import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.taxi.login.ConnectionInfo;
import am.rocket.driver.taxi.login.IDDriver;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Credentials {

    private static final String FILE_NAME_ROCKET_CURRENT_CONNECTION = "RocketDataCurrentConnection";
    private static final String FILE_NAME_ROCKET_CURRENT_ID_DRIVER = "RocketDataCurrentIDDriver";

    private static ConnectionInfo connectionInfo = new ConnectionInfo();
    private static IDDriver idDriver = new IDDriver();

    /**
     * Hands the shared instance to read and returns it, so no new object is created on each load.
     */
    private static final BinaryRWHelper.ReadAction<ConnectionInfo> connectionInfoReadAction = level -> {
        connectionInfo.read(level);
        return connectionInfo;
    };

    private static final BinaryRWHelper.ReadAction<IDDriver> idDriverReadAction = level -> {
        idDriver.read(level);
        return idDriver;
    };

    public static ConnectionInfo getConnectionInfo() {
        try {
            FileInputStream inputStream = RocketDriverApp.i().openFileInput(FILE_NAME_ROCKET_CURRENT_CONNECTION);

            try {
                BinaryRWHelper.read(inputStream, connectionInfoReadAction);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (Exception exc) {
            // Every failure, including a file that does not exist yet, is logged here and not
            // passed on.
            CxLog.w("Login.saveItems", exc);
        }

        return connectionInfo;
    }

    public static void writeConnectionInfo(ConnectionInfo connectionInfo) {
        try {
            FileOutputStream outputStream = RocketDriverApp.i().openFileOutput(FILE_NAME_ROCKET_CURRENT_CONNECTION, Context.MODE_PRIVATE);

            try {
                // The parameter shadows the static field, so this writes the caller's object, not
                // the cached one.
                BinaryRWHelper.write(outputStream, connectionInfo::write);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (Exception exc) {
            CxLog.w("Login.saveItems", exc);
        }
    }

    public static IDDriver getIDDriver() {
        try {
            FileInputStream inputStream = RocketDriverApp.i().openFileInput(FILE_NAME_ROCKET_CURRENT_ID_DRIVER);

            try {
                BinaryRWHelper.read(inputStream, idDriverReadAction);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (Exception exc) {
            CxLog.w("Login.saveItems", exc);
        }

        return idDriver;
    }

    public static void writeIDDriver(IDDriver idDriver) {
        try {
            FileOutputStream outputStream = RocketDriverApp.i().openFileOutput(FILE_NAME_ROCKET_CURRENT_ID_DRIVER, Context.MODE_PRIVATE);

            try {
                BinaryRWHelper.write(outputStream, idDriver::write);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (Exception exc) {
            CxLog.w("Login.saveItems", exc);
        }
    }
}
