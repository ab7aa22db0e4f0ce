/*
 * Builds the path of a rocket folder inside the app's internal files directory.
 */
package am.rocket.driver.taxi.driver.service.rocket;

import am.rocket.driver.RocketDriverApp;

final class StorageEngineConstants {

    final static String Config = "Config";

    static String Dir() {
        return RocketDriverApp.i().getFilesDir().getAbsolutePath() + "/rocket";
    }
}
