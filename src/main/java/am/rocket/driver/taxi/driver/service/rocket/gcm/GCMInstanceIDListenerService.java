/*
 * Called by Google Play services when the instance-ID token is refreshed; it only forwards that
 * event to RocketDriverApp.updateFirebase and keeps no state.
 */
package am.rocket.driver.taxi.driver.service.rocket.gcm;

import am.rocket.driver.RocketDriverApp;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "___GCMIIDLS";

    @Override
    public void onTokenRefresh() {
        RocketDriverApp.updateFirebase();
    }

}
