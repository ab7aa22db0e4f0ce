/*
 * Asks a remote endpoint for the list of allowed version names and tells the callback whether the
 * installed versionName is among them. The constructor starts the first check, and results arrive
 * on the main thread. While the answer is false, the object reposts itself as a Runnable every 15
 * seconds, so done may be called many times. A failed request reports true and starts no further
 * check.
 */
package am.rocket.driver.taxi.driver.service.rocket;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class CheckerVersion implements Runnable {

    private static final String TAG = "___ReleaseVersion";

    private Disposable versionsGetterDisposable;

    public interface CheckerVersionInterface {

        void done(boolean allow);
    }

    private Activity context;

    private CheckerVersionInterface checkerVersionInterface;

    public CheckerVersion(Activity context, CheckerVersionInterface checkerVersionInterface) {
        this.context = context;
        this.checkerVersionInterface = checkerVersionInterface;
        check();
    }

    /**
     * Returns an empty string if the package lookup fails, and that matches only an empty entry in
     * the list.
     */
    private String getCurrent() {
        String current = "";
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return current;
    }

    private void onVersion(String[] versions) {
        String current = getCurrent();

        boolean allow = false;

        for (String version : versions) {
            // The match ignores case, so an installed 2.1.0-RC matches an entry 2.1.0-rc. The loop
            // keeps going after a match, but the result stays true.
            if (current.equalsIgnoreCase(version)) {
                allow = true;
            }
        }

        if (checkerVersionInterface != null) {
            checkerVersionInterface.done(allow);

            // Re-check later while the installed version is not allowed
            if (!allow) {
                // The Handler binds to the current looper, which is the main one because onVersion
                // is observed there.
                new Handler().postDelayed(this, 15000);
            }
        }
    }

    private void onFail(Throwable throwable) {
        if (checkerVersionInterface != null) {
            checkerVersionInterface.done(true);
        }
        throwable.printStackTrace();
    }

    @Override
    public void run() {
        // No more re-checks once the activity is destroyed
        if (!context.isDestroyed()) {
            check();
        }
    }

    private void check() {
        // Dropping a request still in flight keeps an older answer from reaching done after a
        // newer one.
        if (versionsGetterDisposable != null && !versionsGetterDisposable.isDisposed()) {
            versionsGetterDisposable.dispose();
        }

        versionsGetterDisposable = Endpoint.getVersions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onVersion, this::onFail);
    }
}
