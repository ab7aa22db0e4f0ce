/*
 * Callback that delivers one boolean allow result through onComplete.
 */
package am.rocket.driver.taxi.driver.service.rocket;

public interface CompletionListener {

    void onComplete(boolean allow);
}
