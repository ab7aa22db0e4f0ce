package am.rocket.driver.taxi.driver.service.rocket;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.taxi.driver.service.rocket.model.Settings;
import am.rocket.driver.taxi.driver.service.rocket.model.bonus.BonusActiveList;
import am.rocket.driver.taxi.driver.service.rocket.model.bonus.BonusHistory;
import am.rocket.driver.taxi.driver.service.rocket.model.bonus.BonusHistoryList;
import am.rocket.driver.taxi.driver.service.rocket.model.clients.ClientDriver;
import am.rocket.driver.taxi.driver.service.rocket.model.clients.FavouriteClientList;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.mindrot.jbcrypt.BCrypt;

import ru.cylevel.cx.exception.CxException;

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
        ROADSIDE,
        CARD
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

    /**
     * The payment status of an order: "" while the payment is not through, "OK" once it is, else
     * why it failed (JSON text with the headers R and Y and the message N, or a plain text).
     * payment names one payment of the order; "" is the order's.
     */
    public static Observable<String> getInfo(long idOrder, String payment) {
        return get("orders/" + idOrder + "/payment" + (payment == null || payment.isEmpty() ? "" : "?payment=" + payment), String.class);
    }

    /**
     * The answer of a registration step: "OK" or the reason it was refused.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class RegistrationResult {
        @JsonProperty("Result")
        protected String Result;

        public String getResult() {
            return Result;
        }
    }

    /**
     * The start of a registration: its token, the patterns of the phone and car numbers with the
     * parts shown to the driver, and what the driver chooses from (services, given as JSON text,
     * car models, colours).
     */
    public static class RegistrationStartResult extends RegistrationResult {
        @JsonProperty("Token")
        protected String Token;
        @JsonProperty("PatternPhoneNumber")
        protected String PatternPhoneNumber;
        @JsonProperty("VisiblePhoneNumber")
        protected String VisiblePhoneNumber;
        @JsonProperty("PatternCarNumber")
        protected String PatternCarNumber;
        @JsonProperty("VisibleCarNumber")
        protected String VisibleCarNumber;
        @JsonProperty("Services")
        protected String Services;
        @JsonProperty("CarModels")
        protected List<CarModel> CarModels;
        @JsonProperty("Colors")
        protected List<Color> Colors;

        public String getToken() {
            return Token;
        }

        public String getPatternPhoneNumber() {
            return PatternPhoneNumber;
        }

        public String getVisiblePhoneNumber() {
            return VisiblePhoneNumber;
        }

        public String getPatternCarNumber() {
            return PatternCarNumber;
        }

        public String getVisibleCarNumber() {
            return VisibleCarNumber;
        }

        public String getServicesString() {
            return Services;
        }

        public List<Service> getServices() {
            try {
                return Services == null ? new ArrayList<Service>() : mapper.readValue(Services, new TypeReference<List<Service>>() {});
            } catch (IOException e) {
                throw new CxException(e, "Unable to read the services of the registration");
            }
        }

        public List<CarModel> getCarModels() {
            return CarModels == null ? new ArrayList<CarModel>() : CarModels;
        }

        public List<Color> getColors() {
            return Colors == null ? new ArrayList<Color>() : Colors;
        }
    }

    /**
     * A service (car class) of the taxi, made of inner services.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Service {
        @JsonProperty("Name")
        private String name;
        @JsonProperty("Services")
        private List<ServiceInner> services;

        public String getName() {
            return name;
        }

        public List<ServiceInner> getServices() {
            return services == null ? new ArrayList<ServiceInner>() : services;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServiceInner {
        @JsonProperty("Id")
        private long id;

        public long getId() {
            return id;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CarModel {
        @JsonProperty("ID")
        private long id;
        @JsonProperty("Name")
        private String name;

        public long getID() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Color {
        @JsonProperty("ID")
        private long id;
        @JsonProperty("Name")
        private String name;

        public long getID() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static Observable<RegistrationStartResult> registrationStart() {
        return post("registration/start", mapper.createObjectNode(), RegistrationStartResult.class);
    }

    /**
     * Asks the server to send the SMS code to the phone.
     */
    public static Observable<RegistrationResult> registrationSmsSend(String phoneNumber, String token) {
        return registrationStep("registration/sms/send", mapper.createObjectNode().put("Token", token).put("PhoneNumber", phoneNumber));
    }

    public static Observable<RegistrationResult> registrationSmsValidate(String code, String token) {
        return registrationStep("registration/sms/validate", mapper.createObjectNode().put("Token", token).put("Code", code));
    }

    public static Observable<RegistrationResult> registrationFinish(String token, String name, String sirname, String license,
            String licenseValidTo, String promoCode, String carClassIds, String carNumber, String carModelId, String carColorId) {
        return registrationStep("registration/finish", mapper.createObjectNode().put("Token", token).put("Name", name)
                .put("Sirname", sirname).put("License", license).put("LicenseValidTo", licenseValidTo).put("PromoCode", promoCode)
                .put("CarClassIds", carClassIds).put("CarNumber", carNumber).put("CarModelId", carModelId).put("CarColorId", carColorId));
    }

    /**
     * A step that the server refuses ends in an error.
     */
    private static Observable<RegistrationResult> registrationStep(String path, ObjectNode body) {
        return post(path, body, RegistrationResult.class).flatMap(result -> "OK".equals(result.getResult())
                ? Observable.just(result) : Observable.<RegistrationResult>error(new IOException("Registration step refused: " + result.getResult())));
    }

    private static <T> Observable<T> post(String path, ObjectNode body, Class<T> type) {
        return Observable.fromCallable(() -> execute(new Request.Builder().url(url(path))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapper.writeValueAsBytes(body))).build(), type))
                .subscribeOn(Schedulers.io());
    }

    /**
     * The bonuses the driver collects, with the driver's counters.
     */
    public static Observable<BonusActiveList> getBonusesActive() {
        return driverCall("GET", "bonuses/active", null, BonusActiveList.class);
    }

    public static Observable<BonusHistoryList> getBonusesHistory() {
        return driverCall("GET", "bonuses/history", null, BonusHistoryList.class);
    }

    /**
     * The driver's promo code; the server makes it on the first call.
     */
    public static Observable<String> bonusGetOrCreate() {
        return driverCall("POST", "bonuses/code", mapper.createObjectNode(), String.class);
    }

    /**
     * Applies another driver's promo code: the bonus received, or an error if the code is refused.
     */
    public static Observable<BonusHistory> bonusApply(String code) {
        return driverCall("POST", "bonuses/apply", mapper.createObjectNode().put("code", code), BonusHistory.class);
    }

    public static Observable<FavouriteClientList> getFavouritesClients() {
        return driverCall("GET", "clients/favourite", null, FavouriteClientList.class);
    }

    /**
     * Stores what the driver knows of the client (ManualClientData as JSON text).
     */
    public static Observable<ClientDriver> updateFavouriteClientsName(Long clientId, String manualClientName) {
        return driverCall("PUT", "clients/favourite/" + clientId, mapper.createObjectNode().put("manualClientName", manualClientName), ClientDriver.class);
    }

    public static Observable<ClientDriver> removeFavouriteClient(Long clientId) {
        return driverCall("DELETE", "clients/favourite/" + clientId, null, ClientDriver.class);
    }

    /**
     * A call about the driver: it carries the driver's token, made as RocketServiceContent makes it.
     */
    private static <T> Observable<T> driverCall(String method, String path, ObjectNode body, Class<T> type) {
        return Observable.fromCallable(() -> execute(new Request.Builder().url(url(path))
                .header("Token", Credentials.getIDDriver().getIDDriver() + "_" + BCrypt.hashpw(Credentials.getConnectionInfo().Login + Credentials.getConnectionInfo().Password, BCrypt.gensalt()))
                .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mapper.writeValueAsBytes(body))).build(), type))
                .subscribeOn(Schedulers.io());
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
