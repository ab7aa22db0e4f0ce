/*
 * Streams the driver's GPS positions to a gRPC DriverService over a TLS OkHttp channel. Loading
 * the class starts SERVICE_DISPOSABLE, which turns each Retry into a fresh channel and stub and
 * hands the stub to update. Update builds a token from the stored credentials, opens the
 * setPosition stream and subscribes to GPS_DATA_PUBLISH_SUBJECT, so each GPSData pushed there is
 * sent as a LatLonRequest. Missing credentials or an error on the current stream publish a delayed
 * Retry, which restarts the cycle. Positions published while no stream is bound are dropped, since
 * a PublishSubject keeps nothing.
 */
package am.rocket.driver.taxi.driver.service.rocket;

import am.rocket.driver.taxi.driver.service.rocket.model.Settings;
import am.rocket.reactive.driver.DriverServiceGrpc;
import am.rocket.reactive.driver.LatLonRequest;
import am.rocket.reactive.driver.LatLonResponse;

import android.util.Log;

import io.grpc.ConnectivityState;
import io.grpc.ManagedChannel;
import io.grpc.okhttp.OkHttpChannelBuilder;
import io.grpc.stub.StreamObserver;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import org.mindrot.jbcrypt.BCrypt;

public class RocketServiceContent {

    private static final String TAG = "___RSC";

    public static final boolean DEBUG_IN_BOUND = true;
    public static final boolean DEBUG_OUT_BOUND = true;

    /**
     * A Retry(false) reaches the debounce at once and a Retry(true) after one second. The debounce
     * then waits for one more second of quiet, so a delayed Retry rebuilds the channel about two
     * seconds later, and a burst of Retries yields one rebuild.
     */
    public final static PublishSubject<Retry> SERVICE_PUB_SUB = PublishSubject.create();

    // The channel of the current stream; read by the stream's callbacks on other threads
    private static volatile ManagedChannel managedChannel;

    // Each Retry (re)creates the gRPC channel and stub, then re-binds the position stream; after an
    // error (no host or port yet...) all starts over a second later. The first Retry goes through the
    // debounce, so the Retry of a failed update finds the subject subscribed
    final static Disposable SERVICE_DISPOSABLE = SERVICE_PUB_SUB.startWith(new Retry(false)).flatMap(retry -> {
        Observable<Retry> retryObservable = Observable.just(retry);
        if (retry.delayed) {
            return retryObservable.delay(1, TimeUnit.SECONDS);
        } else {
            return retryObservable;
        }
    }).debounce(1, TimeUnit.SECONDS).doOnNext(retry -> {
        Log.e(TAG, Settings.readSettings().getReactiveHost() + ":" + Settings.readSettings().getReactivePort());
    }).map(retry -> {
        ManagedChannel previousChannel = managedChannel;
        managedChannel = OkHttpChannelBuilder.forAddress(Settings.readSettings().getReactiveHost(), Settings.readSettings().getReactivePort()).useTransportSecurity().build();
        managedChannel.notifyWhenStateChanged(ConnectivityState.TRANSIENT_FAILURE, () -> {
            Log.e(TAG, ": ");
        });
        // The stream of the channel replaced ends with it (its error asks for no Retry)
        if (previousChannel != null) {
            previousChannel.shutdownNow();
        }
        return managedChannel;
    }).map(DriverServiceGrpc::newStub)
            .subscribeOn(Schedulers.newThread())
            .doOnNext(RocketServiceContent::update)
            .doOnError(Throwable::printStackTrace)
            .retryWhen(errors -> errors.delay(1, TimeUnit.SECONDS))
            .subscribe(driverServiceStub -> {
            });

    private static StreamObserver<LatLonRequest> latLonRequestStreamObserver;

    private static StreamObserver<LatLonResponse> latLonResponseStreamObserver;

    public final static PublishSubject<GPSData> GPS_DATA_PUBLISH_SUBJECT = PublishSubject.create();

    private static Disposable gpsDataReceiverDisposable;

    private static String token;

    private RocketServiceContent() {
    }

    /**
     * Runs for each new stub, clearing the previous observers and GPS subscription before binding
     * new ones to this stub.
     */
    private static void update(DriverServiceGrpc.DriverServiceStub driverServiceStub) {
        Log.e(TAG, "update: ");

        if (latLonResponseStreamObserver != null) {
            latLonResponseStreamObserver = null;
        }

        if (latLonRequestStreamObserver != null) {
            latLonRequestStreamObserver = null;
        }

        if (gpsDataReceiverDisposable != null && !gpsDataReceiverDisposable.isDisposed()) {
            gpsDataReceiverDisposable.dispose();
        }

        try {
            // Each getter call rereads its file. The driver ID must be positive and the login and
            // password non-empty. Otherwise the thrown exception schedules a delayed Retry, so
            // without credentials the channel is rebuilt about every two seconds.
            if (Credentials.getIDDriver() == null || Credentials.getIDDriver().getIDDriver() == null || Credentials.getIDDriver().getIDDriver() <= 0 || Credentials.getConnectionInfo() == null || Credentials.getConnectionInfo().Login == null || Credentials.getConnectionInfo().Login.isEmpty() || Credentials.getConnectionInfo().Password == null || Credentials.getConnectionInfo().Password.isEmpty()) {
                throw new Exception();
            }

            // A fresh salt each time means every stream sends a different token. For driver ID 42,
            // the token starts with 42_ followed by the bcrypt hash of the login joined to the
            // password.
            token = Credentials.getIDDriver().getIDDriver() + "_" + BCrypt.hashpw(Credentials.getConnectionInfo().Login + Credentials.getConnectionInfo().Password, BCrypt.gensalt());
        } catch (Exception e) {
            e.printStackTrace();
            SERVICE_PUB_SUB.onNext(new RocketServiceContent.Retry(true));
            return;
        }


        latLonResponseStreamObserver = new StreamObserver<LatLonResponse>() {
            @Override
            public void onNext(LatLonResponse value) {
                Log.e(TAG, "latLonResponseStreamObserver:onNext: " + value);
            }

            @Override
            public void onError(Throwable t) {
                // A completed stream sends no Retry; only an error on the stream of the live
                // channel does.
                if (driverServiceStub.getChannel() == managedChannel) {
                    RocketServiceContent.SERVICE_PUB_SUB.onNext(new RocketServiceContent.Retry(true));
                }
            }

            @Override
            public void onCompleted() {
                Log.e(TAG, "latLonResponseStreamObserver:onCompleted: ");
            }
        };

        latLonRequestStreamObserver = driverServiceStub.setPosition(latLonResponseStreamObserver);

        // Positions are sent on whichever thread calls onNext on the subject.
        gpsDataReceiverDisposable = GPS_DATA_PUBLISH_SUBJECT.subscribe(item -> {
            Log.e("______________", "update: " + item);

            LatLonRequest latLonRequest = LatLonRequest.newBuilder()
                    .setLat(item.lat)
                    .setLon(item.lon)
                    .setRadius(item.radius)
                    .setAt(item.at)
                    .setToken(token).build();

            // The token is a credential and is kept out of the log
            Log.e(TAG, "latLonRequestStreamObserver.onNext: " + latLonRequest.toBuilder().clearToken().build());

            try {
                // A failed send is only printed and requests no Retry.
                latLonRequestStreamObserver.onNext(latLonRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace);
    }

    /**
     * Immutable position sample; update reads its private fields directly to fill the request.
     */
    public static class GPSData {

        private final double lat;

        private final double lon;

        private final float radius;

        private final long at;

        public GPSData(double lat, double lon, float radius, long at) {
            this.lat = lat;
            this.lon = lon;
            this.radius = radius;
            this.at = at;
        }

    }

    /**
     * Carries only whether the pipeline waits a second before debouncing.
     */
    public static class Retry {

        private final boolean delayed;

        public Retry(boolean delayed) {
            this.delayed = delayed;
        }

        @Override
        public String toString() {
            return "Retry{" + "delayed=" + delayed + '}';
        }
    }
}
