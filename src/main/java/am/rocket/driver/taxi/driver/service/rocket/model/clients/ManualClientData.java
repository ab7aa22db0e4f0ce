package am.rocket.driver.taxi.driver.service.rocket.model.clients;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A favourite client as the driver knows it: the phone, the name the driver gave (inserted) and
 * the addresses of the order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManualClientData {

    @JsonProperty("phone")
    private String phone;

    @JsonProperty("inserted")
    private String inserted;

    @JsonProperty("addressFrom")
    private String addressFrom;

    @JsonProperty("addressTo")
    private String addressTo;

    public String getPhone() {
        return phone;
    }

    public String getInserted() {
        return inserted;
    }

    public void setInserted(String inserted) {
        this.inserted = inserted;
    }

    public String getAddressFrom() {
        return addressFrom;
    }

    public String getAddressTo() {
        return addressTo;
    }
}
