/*
 * Wraps the history array of the Rocket server's bonus-history answer; Jackson fills it and skips
 * unknown keys.
 */
package am.rocket.driver.taxi.driver.service.rocket.model.bonus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The bonuses the driver received, the latest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BonusHistoryList {

    @JsonProperty("history")
    private List<BonusHistory> history;

    /**
     * A missing or null history gives a fresh empty list, which is not stored, so callers can
     * iterate without a null check.
     */
    public List<BonusHistory> getHistory() {
        return history == null ? new ArrayList<BonusHistory>() : history;
    }
}
