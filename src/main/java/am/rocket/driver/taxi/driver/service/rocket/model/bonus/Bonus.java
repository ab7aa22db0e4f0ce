package am.rocket.driver.taxi.driver.service.rocket.model.bonus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A bonus of the Rocket server: its name for the driver and what it is collected by. A collector
 * is itself a bonus, whose timing ("w=>100": 100 in a week) gives the goal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Bonus {

    @JsonProperty("translation")
    private String translation;

    @JsonProperty("timing")
    private String timing;

    @JsonProperty("collectors")
    private List<BonusTuple> collectors;

    public String getTranslation() {
        return translation;
    }

    public String getTiming() {
        return timing;
    }

    public List<BonusTuple> getCollectors() {
        return collectors == null ? new ArrayList<BonusTuple>() : collectors;
    }
}
