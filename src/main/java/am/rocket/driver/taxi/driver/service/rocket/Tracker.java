/*
 * Formats an OkHttp call, its response and any exception into labelled lines, one each for the
 * URL, the method, every header value, the body, the code, the content, the message and every
 * stack frame. The result goes to the Android log at error level and to CxLog.d. The overloads
 * differ only in which parts they join, and each starts with the request.
 */
package am.rocket.driver.taxi.driver.service.rocket;

import am.rocket.driver.common.utils.CxLog;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class Tracker {

    private static final String TAG = "___RocketTracker";

    private static String format(Call call) {
        Request request = call.request();

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("\nRequestURL:").append(request.url().toString());

        stringBuilder.append("\nRequestMethod:").append(request.method());

        Headers headers = request.headers();

        // A header repeated under one name gives one line per value, so two Cookie headers make
        // two RequestHeader lines.
        for (String name : headers.names()) {
            for (String value : headers.values(name)) {
                stringBuilder.append("\nRequestHeader:").append(name).append(":").append(value);
            }
        }

        // The body is shown through toString only, and no bytes are read from it.
        stringBuilder.append("\nRequestBody:").append(request.body() == null ? "null" : request.body().toString());

        return stringBuilder.toString();
    }

    private static String format(Exception exception) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("\nExceptionMessage:").append(exception.getMessage());

        // Only this exception's own frames are listed, and its causes are not followed.
        for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
            stringBuilder.append("\nExceptionStack:").append(stackTraceElement.toString());
        }
        return stringBuilder.toString();
    }

    private static String format(Response response) {
        return "\nResponseCode:" + response.code();
    }

    private static String format(Response response, String rBody) {
        return format(response) + "\nResponseContent:" + rBody;
    }

    /**
     * The body text comes in as a string, since format(Response) reads only the status code.
     */
    static void track(Call call, Response response, String rBody) {
        String track = "";
        track += format(call);
        track += format(response, rBody);

        Log.e(TAG, "track: " + track);

        CxLog.d(20, "RocketLog: " + track);
    }

    static void track(Call call, Response response, Exception exception) {
        String track = "";
        track += format(call);
        // The response must not be null here, because its code is read; the overload taking a call
        // and an exception covers the case with no response.
        track += format(response);
        track += format(exception);

        Log.e(TAG, "track: " + track);

        CxLog.d(20, "RocketLog: " + track);
    }

    static void track(Call call, Exception exception) {
        String track = "";
        track += format(call);
        track += format(exception);

        Log.e(TAG, "track: " + track);

        CxLog.d(20, "RocketLog: " + track);
    }

    public static void track(String data) {
        Log.e(TAG, "track: " + data);

        CxLog.d(20, "RocketLog: " + data);
    }
}
