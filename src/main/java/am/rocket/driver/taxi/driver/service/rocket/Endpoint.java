package am.rocket.driver.taxi.driver.service.rocket;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.taxi.driver.service.rocket.model.Settings;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The REST calls of the Rocket server. Its address is the string resource rocket_endpoint_url;
 * each exchange is logged with Tracker.
 */
public class Endpoint {

    private static final OkHttpClient client = new OkHttpClient();

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Who pays for the current order.
     */
    public enum RocketOrderPayer {
        ME,
        CORPORATION,
        ROADSIDE
    }

    /**
     * Fetches the settings, saves them (Settings.writeSettings) and gives them on the main thread.
     */
    public static Observable<Settings> observeSettings() {
        return get("settings", Settings.class)
                .doOnNext(Settings::writeSettings)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * From the saved settings.
     */
    public static boolean isReactive() {
        return Settings.readSettings().isReactive();
    }

    /**
     * The versions of the app allowed to work.
     */
    public static Observable<String[]> getVersions() {
        return get("versions", String[].class);
    }

    private static <T> Observable<T> get(String path, Class<T> type) {
        return Observable.fromCallable(() -> execute(new Request.Builder().url(url(path)).get().build(), type))
                .subscribeOn(Schedulers.io());
    }

    private static String url(String path) {
        return RocketDriverApp.i().getString(R.string.rocket_endpoint_url) + path;
    }

    /**
     * Sends the request and reads the JSON answer as type; an answer other than 2xx is an error.
     */
    private static <T> T execute(Request request, Class<T> type) throws IOException {
        Call call = client.newCall(request);
        Response response = null;
        try {
            response = call.execute();
            String body = response.body() == null ? "" : response.body().string();
            Tracker.track(call, response, body);
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + request.url());
            }
            return mapper.readValue(body, type);
        } catch (IOException e) {
            if (response == null) {
                Tracker.track(call, e);
            } else {
                Tracker.track(call, response, e);
            }
            throw e;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
