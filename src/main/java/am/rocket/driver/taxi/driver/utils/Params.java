/*
 * Keeps the app's local parameters as a name-to-value map, loaded from the private file
 * LocalParams.dat in a versioned binary format. readParameters must run first: it creates the map
 * and fills in defaults, default copies and feature thresholds. Three SyncCallMethod handlers read
 * a value, report whether a name is available, or set a value. A set saves the whole map to the
 * file and then raises EventSetParam. A name is available when its feature threshold is missing or
 * not above the current features index; getValue returns the default for names that are not
 * available.
 */
package am.rocket.driver.taxi.driver.utils;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.service.CxServiceContentInitializeException;
import am.rocket.driver.common.service.SyncCallMethod;
import am.rocket.driver.common.utils.CxLog;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.utils.SimpleEventContainer;

public class Params {
    /**
     * Written first in the file; on reading, any other number is logged and results in an empty
     * map, so every parameter falls back to its default.
     */
    private static final int VERSION_LOCAL_PARAMETERS = 1;
    private static final String FILE_LOCAL_PARAMS = "LocalParams.dat";

    private final Context _owner;
    /**
     * Null until readParameters runs; after that call it is never null.
     */
    private Map<String, Object> _parameters;
    public final SimpleEventContainer<EventArgs> EventSetParam = new SimpleEventContainer<EventArgs>();
    /**
     * Default values rebuilt by checkParameters, returned by getValue for names that are not
     * currently available.
     */
    private final Map<String, Object> _parametersDefault = new HashMap<String, Object>();

    /**
     * Minimum features index per name; a name with no entry is always available.
     */
    private final Map<String, Integer> _parametersFeatures = new HashMap<String, Integer>();
    /**
     * Starts at 0, so every name with threshold 1 or more stays hidden until setFeaturesIndex
     * raises it.
     */
    private int _featuresIndex = 0;
    /**
     * Set only by methodSetParam; the defaults added by checkParameters do not set it, so they
     * reach the file only with the next set.
     */
    private boolean _parametersChanged = false;

    public Params(Context owner) {
        this._owner = owner;
    }

    /**
     * Считать параметры
     */
    public void readParameters() {
        // Any throwable, including one from checkParameters, is rethrown as
        // CxServiceContentInitializeException.
        try {
            FileInputStream fis = null;
            // Cleared first so that a failed read leaves null, which is replaced by an empty map
            // below.
            this._parameters = null;
            try {
                fis = this._owner.openFileInput(FILE_LOCAL_PARAMS);
                this._parameters = BinaryRWHelper.read(fis, new BinaryRWHelper.ReadAction<HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> read(DataReaderLevel reader) throws IOException {
                        HashMap<String, Object> parameters = new HashMap<String, Object>();
                        // File layout: int version, int count, then for each entry a string key,
                        // an int type code and a value read by that code. This mirrors
                        // writeParameters.
                        int version = reader.readInt();
                        if (version != VERSION_LOCAL_PARAMETERS)
                            CxLog.w("Unable to read local parameters. Unsupported version: " + version);
                        else {
                            int count = reader.readInt();
                            // Runs exactly count times; a count of zero or below reads no entries.
                            while (0 < count--) {
                                String key = reader.readString();
                                Object value = reader.readValue(reader.readInt());
                                parameters.put(key, value);
                            }
                        }
                        return parameters;
                    }
                });
            } catch (FileNotFoundException x) {
                CxLog.w("Local parameters file does not exist");
            } catch (IOException x) {
                CxLog.w(x, "IOException while reading local params");
            } catch (Exception x) {
                CxLog.w(x, "Exception while reading local params");
            } finally {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException x) {
                        CxLog.w(x, "Error while closing local params input data file");
                    }
            }
            // A missing file or a read exception leaves null here; a version mismatch instead
            // returns an empty map.
            if (this._parameters == null)
                this._parameters = new HashMap<String, Object>();
            // Заполняем хранилище нужными параметрами, если их еще там нет
            checkParameters();
        } catch (Throwable x) {
            throw new CxServiceContentInitializeException(x, "Не удалось прочитать локальные параметры");
        }
    }

    /**
     * Both side tables are rebuilt on every call, while stored values of a suitable type are kept
     * in _parameters.
     */
    private void checkParameters() {
        this._parametersDefault.clear();
        this._parametersFeatures.clear();
        // Each notification call registers two names: the notification name with an int type and
        // the sound name with a string.
        checkNotificationParam("NOTIFICATION_ORDER_ASSIGNED", NotificationTypes.DEFAULT_VALUE_ORDER_ASSIGNED, "SOUND_ORDER_ASSIGNED");
        checkNotificationParam("NOTIFICATION_ORDER_CLOSED", NotificationTypes.DEFAULT_VALUE_ORDER_CLOSED, "SOUND_ORDER_CLOSED");
        checkNotificationParam("NOTIFICATION_ORDER_PLANNED", NotificationTypes.DEFAULT_VALUE_ORDER_PLANNED, "SOUND_ORDER_PLANNED");
        checkNotificationParam("NOTIFICATION_ORDER_NEW", NotificationTypes.DEFAULT_VALUE_ORDER_NEW, "SOUND_ORDER_NEW");
        // Threshold 1 hides both this notification and its sound while the features index is 0.
        checkNotificationParam("NOTIFICATION_ORDER_FOR_RESERVE", NotificationTypes.DEFAULT_VALUE_ORDER_FOR_RESERVE, "SOUND_ORDER_FOR_RESERVE", 1);
        checkNotificationParam("NOTIFICATION_ORDER_HOT", NotificationTypes.DEFAULT_VALUE_ORDER_HOT, "SOUND_ORDER_HOT", 1);
        checkNotificationParam("NOTIFICATION_ORDER_CHANGED", NotificationTypes.DEFAULT_VALUE_ORDER_CHANGED, "SOUND_ORDER_CHANGED");
        checkNotificationParam("NOTIFICATION_NEW_MESSAGE", NotificationTypes.DEFAULT_VALUE_NEW_MESSAGE, "SOUND_NEW_MESSAGE");
        checkNotificationParam("NOTIFICATION_INTERNAL_MESSAGE", NotificationTypes.DEFAULT_VALUE_INTERNAL_MESSAGE, "SOUND_INTERNAL_MESSAGE");
        checkNotificationParam("NOTIFICATION_CONNECTION_LOST", NotificationTypes.DEFAULT_VALUE_CONNECTION_LOST, "SOUND_CONNECTION_LOST");
        checkNotificationParam("NOTIFICATION_CONNECTION_ESTABLISHED", NotificationTypes.DEFAULT_VALUE_CONNECTION_ESTABLISHED, "SOUND_CONNECTION_ESTABLISHED");

        checkIntParam("PREF_NAVI_SYSTEM", 3);
        checkBoolParam("GET_FROM_DISTRIBUTION_CONFIRMATION", false);
        checkBoolParam("AUTO_HIDE_TABS_FOR_CHAT", true);

        //parking
        checkBoolParam("EXPAND_PARKINGS", false);
        // Default 1, available only from features index 1.
        checkIntParam("PARKINGS_PER_ROW", 1, 1);

        //preferences
        checkIntParam("PREF_ADDRESS_CLICK_ACTION", 1);

        //new orders
        checkIntParam("ACTIVE_ORDERS_SORT", 0, 1);
        checkIntParam("RESERVED_ORDERS_SORT", 0, 1);
        checkBoolParam("ORDERS_BACKGROUND_NOTIFY", false);

        // Default 1.0, stored as a double, available from features index 1.
        checkDoubleParam("SCREEN_BRIGHTNESS",1,1);
    }

    public final SyncCallMethod methodGetParam = new SyncCallMethod() {
        @Override
        public void perform(ParamValue[] parameters, ParameterValuesParcelable result) {
            CxLog.d(30, "Common.GetParam");
            // The first argument must carry the parameter name; a null name yields a null result
            // value.
            ParamValue param = parameters[0];
            String name = (String) param.getValue();
            Object value = getValue(name);
            result.getValues().add(ParamValue.fromObject("Result", value));
        }
    };

    public final SyncCallMethod methodCanSetParam = new SyncCallMethod() {
        @Override
        public void perform(ParamValue[] parameters, ParameterValuesParcelable result) {
            CxLog.d(30, "Common.GetParam");
            ParamValue param = parameters[0];
            String name = (String) param.getValue();
            // With a null name no result value is added at all.
            if (name != null)
                result.getValues().add(new ParamValue("Result", isAvailable(name)));
        }
    };

    public final SyncCallMethod methodSetParam = new SyncCallMethod() {
        @Override
        public void perform(ParamValue[] parameters, ParameterValuesParcelable result) {
            ParamValue param, valueParam;
            // The name and value may come in either order: the argument named "NAME" is the key,
            // and if the first argument is not named "NAME", the second is taken as the key.
            if ("NAME".equals(parameters[0].getName())) {
                param = parameters[0];
                valueParam = parameters[1];
            } else {
                param = parameters[1];
                valueParam = parameters[0];
            }
            String name = (String) param.getValue();
            if (name != null) {
                Object value = valueParam.getValue();
                CxLog.d(30, "Common.SetParam(\"{0}\", {1})", name, value);
                // Stores the value whatever its feature threshold; getValue still returns the
                // default while the name is unavailable.
                _parameters.put(name, value);
                _parametersChanged = true;
                // The file is rewritten before listeners hear of the change, so they see a saved
                // state.
                writeParameters();
                // Locks on the container while checking for listeners and raising the event.
                synchronized (EventSetParam) {
                    if (EventSetParam.hasListeners()) {
                        EventArgs e = new EventArgs(name, value);
                        EventSetParam.raise(e);
                    }
                }
            }
        }
    };

    public void writeParameters() {
        // Opening the file empties it, so with nothing to write it is not opened at all.
        if (!_parametersChanged || _parameters == null || _parameters.isEmpty()) {
            CxLog.write("Service: Writing parameters was skipped");
            return;
        }
        try {
            if (_parametersChanged)
                _owner.deleteFile(FILE_LOCAL_PARAMS);
            // Throws FileNotFoundException when the file cannot be created; that case is logged by
            // the outer catch.
            FileOutputStream fos = _owner.openFileOutput(FILE_LOCAL_PARAMS, Context.MODE_PRIVATE);
            try {
                if (_parametersChanged && _parameters != null && !_parameters.isEmpty())
                    BinaryRWHelper.write(fos, new BinaryRWHelper.WriteAction() {
                        @Override
                        public void write(DataWriterLevel writer) throws IOException {
                            // Version, entry count, then key, type code and value for each entry,
                            // the layout readParameters expects.
                            writer.putInt(VERSION_LOCAL_PARAMETERS);
                            writer.putInt(_parameters.size());
                            Iterator<Map.Entry<String, Object>> iter = _parameters.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry<String, Object> entry = iter.next();
                                writer.putString(entry.getKey());
                                Object value = entry.getValue();
                                // The type code comes from the value's runtime type and is stored
                                // so the reader can pass it to readValue.
                                int type = CommonTypeCodes.getTypeCode(value);
                                writer.putInt(type);
                                writer.putValue(value, type);
                            }
                        }
                    });
                else
                    CxLog.write("Service: Writing parameters was skipped");
            } catch (IOException x) {
                CxLog.w(x, "IOException while writing local params");
            } catch (Exception x) {
                CxLog.w(x, "Exception while writing local params");
            } finally {
                try {
                    fos.close();
                    // The flag is cleared whenever the close succeeds, even if the write itself
                    // threw; a failed write is therefore tried again only after the next set.
                    _parametersChanged = false;
                } catch (IOException x) {
                    CxLog.w(x, "Error while closing local params output data file");
                }
            }
        } catch (FileNotFoundException x) {
            CxLog.w("Local parameters file does not exist");
        }
    }

    /**
     * Возвращает значение указанного локального параметра
     *
     * @param name имя параметра
     * @return значение параметра
     */
    public Object getValue(String name) {
        // Null name gives null. An available name gives the stored value; otherwise the default is
        // returned. Example: at features index 0, ACTIVE_ORDERS_SORT (threshold 1) returns 0 even
        // if 2 is stored.
        return name != null
                ? this.isAvailable(name) //
                ? this._parameters.get(name) //
                : this._parametersDefault.get(name)
                : null;
    }

    /**
     * Changes availability immediately, without raising an event or writing the file.
     */
    public void setFeaturesIndex(int value) {
        _featuresIndex = value;
    }

    /**
     * Threshold 1 with index 0 gives false; with index 1 or more it gives true.
     */
    protected boolean isAvailable(String name) {
        Integer value = this._parametersFeatures.get(name);
        return (value == null) || (value <= _featuresIndex);
    }

    /**
     * Immutable name and value pair passed to EventSetParam listeners after each set.
     */
    public class EventArgs {
        public EventArgs(String name, Object value) {
            this._name = name;
            this._value = value;
        }

        private final String _name;
        private final Object _value;

        public final String getName() {
            return this._name;
        }

        public final Object getValue() {
            return this._value;
        }
    }

    /**
     * These three overloads register the default first and then the threshold, so both maps hold
     * an entry for the name.
     */
    protected void checkIntParam(String paramName, int defaultValue, int featureIndex) {
        checkIntParam(paramName, defaultValue);
        this._parametersFeatures.put(paramName, featureIndex);
    }

    protected void checkDoubleParam(String paramName, double defaultValue, int featureIndex) {
        checkDoubleParam(paramName, defaultValue);
        this._parametersFeatures.put(paramName, featureIndex);
    }

    protected void checkBoolParam(String paramName, boolean defaultValue, int featureIndex) {
        checkBoolParam(paramName, defaultValue);
        this._parametersFeatures.put(paramName, featureIndex);
    }

    protected void checkNotificationParam(String name, UINotificationType defaultValue, String soundName) {
        checkNotificationParam(name, defaultValue, soundName, null);
    }

    /**
     * A stored notification value is kept only if it is an Integer, and a sound only if it is a
     * String; anything else is replaced by the default. The sound's threshold is at least 1. With
     * featureIndex 1, both thresholds are 1. With null, the notification has no threshold and its
     * sound has threshold 1.
     */
    protected void checkNotificationParam(String name, UINotificationType defaultValue, String soundName, Integer featureIndex) {
        Integer defValue = UINotificationType.toInt(defaultValue);
        if (!(this._parameters.get(name) instanceof Integer))
            this._parameters.put(name, defValue);
        this._parametersDefault.put(name, defValue);
        if (!(this._parameters.get(soundName) instanceof String))
            this._parameters.put(soundName, "");
        this._parametersDefault.put(soundName, "");
        if (featureIndex != null) {
            this._parametersFeatures.put(name, featureIndex);
            this._parametersFeatures.put(soundName, Math.max(featureIndex, 1));
        } else
            this._parametersFeatures.put(soundName, 1);
    }

    /**
     * Only a missing (null) value is replaced, so a stored value of another type is kept. The
     * double and bool variants below do the same.
     */
    protected void checkIntParam(String paramName, int defaultValue) {
        if (this._parameters.get(paramName) == null)
            this._parameters.put(paramName, defaultValue);
        this._parametersDefault.put(paramName, defaultValue);
    }

    protected void checkDoubleParam(String paramName, double defaultValue) {
        if (this._parameters.get(paramName) == null)
            this._parameters.put(paramName, defaultValue);
        this._parametersDefault.put(paramName, defaultValue);
    }

    protected void checkBoolParam(String paramName, boolean defaultValue) {
        if (this._parameters.get(paramName) == null)
            this._parameters.put(paramName, defaultValue);
        this._parametersDefault.put(paramName, defaultValue);
    }

}
