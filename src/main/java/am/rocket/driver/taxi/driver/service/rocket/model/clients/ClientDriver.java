package am.rocket.driver.taxi.driver.service.rocket.model.clients;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A favourite client of the driver. What the driver knows of the client (ManualClientData) comes
 * as JSON text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientDriver {

    @JsonProperty("id")
    private Long id;

    @JsonProperty("manualClientName")
    private String manualClientName;

    @JsonProperty("createDate")
    private Date createDate;

    public Long getId() {
        return id;
    }

    public String getManualClientName() {
        return manualClientName;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
