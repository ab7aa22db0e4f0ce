/*
 * A bonus the driver received, as the Rocket server's JSON gives it; Jackson fills the fields from
 * the keys value, translation and receivedAt and skips any other key.
 */
package am.rocket.driver.taxi.driver.service.rocket.model.bonus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A bonus the driver received: how much, what for, when.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BonusHistory {

    @JsonProperty("value")
    private long value;

    @JsonProperty("translation")
    private String translation;

    /**
     * Jackson's default date handling reads this field, since no date format is set here.
     */
    @JsonProperty("receivedAt")
    private Date receivedAt;

    public long getValue() {
        return value;
    }

    public String getTranslation() {
        return translation;
    }

    public Date getReceivedAt() {
        return receivedAt;
    }
}
