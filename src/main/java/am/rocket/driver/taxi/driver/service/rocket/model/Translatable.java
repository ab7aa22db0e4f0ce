package am.rocket.driver.taxi.driver.service.rocket.model;

import am.rocket.driver.common.utils.CxLog;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A text of the Rocket server in several languages, a JSON object by language ({"ru": "..."}).
 * Unknown languages are skipped when parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE
)
public class Translatable {

    private static final ObjectMapper mapper = new ObjectMapper();

    @JsonProperty("ru")
    private String ru;

    public String getRu() {
        return ru;
    }

    /**
     * Returns null for a null text or one that is not such a JSON object.
     */
    public static Translatable fromString(String text) {
        if (text == null)
            return null;
        try {
            return mapper.readValue(text, Translatable.class);
        } catch (Exception e) {
            CxLog.w("Translatable: unable to parse {0}", text);
            return null;
        }
    }
}
