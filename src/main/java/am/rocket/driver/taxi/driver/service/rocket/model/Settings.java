/*
 * Holds server-provided feature flags and connection options, filled by Jackson from JSON through
 * its annotated fields and cached between runs as a binary record in a private app file.
 * writeSettings stores an object through write, and readSettings rebuilds one through read; both
 * walk the same field order, so a change to one must be mirrored in the other. When the file is
 * missing or can't be read, readSettings falls back to errorSettings, with every stored feature
 * off. readSettingsString turns the result of readSettings back into JSON.
 */
package am.rocket.driver.taxi.driver.service.rocket.model;

import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.utils.CxLog;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Jackson binds JSON straight to the private fields and ignores getters, setters and creators, so
 * the is/get methods below have no effect on JSON, either when reading or in readSettingsString's
 * output; unknown keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE
)
public class Settings {

    /**
     * Values compared against connecto: C_SHARP lets the stored cards flag count in isCards, and
     * JAVA_OLD is what errorSettings assigns.
     */
    public static final String C_SHARP = "c#";
    public static final String JAVA_OLD = "java-old";

    @JsonProperty("connecto")
    private String connecto;

    @JsonProperty("reactive")
    private boolean reactive;

    @JsonProperty("notifications")
    private boolean notifications;
    
    @JsonProperty("cards")
    private boolean cards;
    
    @JsonProperty("bonus")
    private boolean bonus;
    
    @JsonProperty("favorites")
    private boolean favorites;

    @SuppressWarnings("UnusedDeclaration")
    public String getConnecto() {
        return connecto;
    }

    public boolean isReactive() {
        return reactive;
    }

    public boolean isNotifications() {
        return notifications;
    }

    /**
     * True when connecto is exactly "c#" and cards is set, or when PAYMENT_CARDS_ENABLED is set
     * together with at least one balance-check flag. Example: connecto "java-old", cards true,
     * PAYMENT_CARDS_ENABLED true and both checks false gives false.
     */
    public boolean isCards() {
        return C_SHARP.equals(connecto) && cards ||
                PAYMENT_CARDS_ENABLED && (PAYMENT_CARDS_BALANCE_CHECK_IN_ENABLED || PAYMENT_CARDS_BALANCE_CHECK_OUT_ENABLED);
    }

    public boolean isBonuses() {
        return true;
    }

    public boolean isFavouriteClients() {
        return favorites;
    }

    @JsonProperty("registration")
    private boolean registration;

    public boolean isRegistration() {
        return registration;
    }

    @JsonProperty("bonusesTitle")
    private String bonusesTitle;

    @SuppressWarnings("UnusedDeclaration")
    public String getBonusesTitle() {
        return bonusesTitle;
    }

    @JsonProperty("reactiveHost")
    private String reactiveHost;

    public String getReactiveHost() {
        return reactiveHost;
    }

    @JsonProperty("reactivePort")
    private Integer reactivePort;

    public Integer getReactivePort() {
        return reactivePort;
    }

    /**
     * Fallback used when the cached record can't be read: connecto is JAVA_OLD and every boolean
     * saved in the file is false, so isCards is false; reactiveHost and reactivePort stay null.
     */
    public static Settings errorSettings() {
        Settings settings = new Settings();
        settings.connecto = JAVA_OLD;
        settings.bonus = settings.reactive = settings.notifications = settings.cards =
                settings.PAYMENT_CARDS_ENABLED = settings.PAYMENT_CARDS_BALANCE_CHECK_IN_ENABLED = settings.PAYMENT_CARDS_BALANCE_CHECK_OUT_ENABLED = false;
        settings.bonusesTitle = "";
        return settings;
    }

    /**
     * Renaming this file abandons the record already stored under the old name, so readSettings
     * returns errorSettings until the next write.
     */
    private static final String FILE_NAME_ROCKET_CURRENT_SETTINGS = "RocketDataCurrentSettings1";
    public static Settings readSettings() {
        try {
            // Try-with-resources closes the stream; any failure, such as a missing file or a
            // record that read can't parse, lands in the catch below.
            try(FileInputStream in = RocketDriverApp.i().openFileInput(FILE_NAME_ROCKET_CURRENT_SETTINGS)) {
                return BinaryRWHelper.read(in, Settings::read);
            }
        } catch (Exception e) {
            Settings settings = errorSettings();
            CxLog.w("Login.saveItems", e);
            return settings;
        }
    }

    public static String readSettingsString() {
        try {
            // A JSON error is returned as its message text instead of being thrown.
            return new ObjectMapper().writeValueAsString(readSettings());
        } catch (JsonProcessingException e) {
            return e.getMessage();
        }
    }

    /**
     * The order of reads here is the file format and must match write exactly. favorites and
     * registration are not part of the record, so after a read both are false.
     */
    private static Settings read(DataReaderLevel reader) throws IOException {
        Settings settings = new Settings();
        settings.connecto = reader.readString();
        settings.reactive = reader.readBool();
        settings.reactiveHost = reader.readString();
        // readNInt returns an Integer, so reactivePort can come back as null.
        settings.reactivePort = reader.readNInt();
        settings.bonus = reader.readBool();
        settings.notifications = reader.readBool();
        settings.cards = reader.readBool();
        settings.PAYMENT_CARDS_ENABLED = reader.readBool();
        settings.PAYMENT_CARDS_BALANCE_CHECK_IN_ENABLED = reader.readBool();
        settings.PAYMENT_CARDS_BALANCE_CHECK_OUT_ENABLED = reader.readBool();
        settings.bonusesTitle = reader.readString();
        return settings;
    }

    /**
     * Errors are only logged and never passed on, so a caller can't tell whether the cache was
     * updated.
     */
    public static void writeSettings(Settings settings) {
        try {
            try (FileOutputStream out = RocketDriverApp.i().openFileOutput(FILE_NAME_ROCKET_CURRENT_SETTINGS, Context.MODE_PRIVATE)) {
                BinaryRWHelper.write(out, settings::write);
            }
        } catch (Exception e) {
            CxLog.w("Login.saveItems", e);
        }
    }

    /**
     * Writes the fields in the order read expects; a new field has to be added at the same
     * position in both methods.
     */
    private void write(DataWriterLevel writer) throws IOException {
        writer.putString(connecto);
        writer.putBool(reactive);
        writer.putString(reactiveHost);
        writer.putInt(reactivePort);
        writer.putBool(bonus);
        writer.putBool(notifications);
        writer.putBool(cards);
        writer.putBool(PAYMENT_CARDS_ENABLED);
        writer.putBool(PAYMENT_CARDS_BALANCE_CHECK_IN_ENABLED);
        writer.putBool(PAYMENT_CARDS_BALANCE_CHECK_OUT_ENABLED);
        writer.putString(bonusesTitle);
    }

    @Override
    public String toString() {
        return "Settings{" +
                "connecto='" + connecto + '\'' +
                ", reactive=" + reactive +
                ", reactiveHost='" + reactiveHost + '\'' +
                ", reactivePort=" + reactivePort +
                ", bonus=" + bonus +
                ", notifications=" + notifications +
                ", cards=" + cards +
                ", favorites=" + favorites +
                ", PAYMENT_CARDS_ENABLED=" + PAYMENT_CARDS_ENABLED +
                ", PAYMENT_CARDS_BALANCE_CHECK_IN_ENABLED=" + PAYMENT_CARDS_BALANCE_CHECK_IN_ENABLED +
                ", PAYMENT_CARDS_BALANCE_CHECK_OUT_ENABLED=" + PAYMENT_CARDS_BALANCE_CHECK_OUT_ENABLED +
                ", bonusesTitle=" + bonusesTitle +
                '}';
    }

    /**
     * These three flags use upper-case JSON keys equal to the field names and, unlike favorites,
     * are saved to and restored from the binary record.
     */
    @JsonProperty("PAYMENT_CARDS_ENABLED")
    private boolean PAYMENT_CARDS_ENABLED;

    @JsonProperty("PAYMENT_CARDS_BALANCE_CHECK_IN_ENABLED")
    private boolean PAYMENT_CARDS_BALANCE_CHECK_IN_ENABLED;

    @JsonProperty("PAYMENT_CARDS_BALANCE_CHECK_OUT_ENABLED")
    private boolean PAYMENT_CARDS_BALANCE_CHECK_OUT_ENABLED;
}
