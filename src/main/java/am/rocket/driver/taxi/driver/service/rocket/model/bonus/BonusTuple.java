package am.rocket.driver.taxi.driver.service.rocket.model.bonus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A collector of a bonus and where the driver stands on it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BonusTuple {

    /**
     * The driver's count on a collector.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Active {

        @JsonProperty("counter")
        private long counter;

        public long getCounter() {
            return counter;
        }
    }

    @JsonProperty("collector")
    private Bonus collector;

    @JsonProperty("active")
    private Active active;

    public Bonus getCollector() {
        return collector;
    }

    public Active getActive() {
        return active == null ? new Active() : active;
    }
}
