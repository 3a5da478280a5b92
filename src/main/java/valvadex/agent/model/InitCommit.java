/*
 * JSON holder for an init commit's "ID" and "Expected" strings, with extra properties ignored.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InitCommit {
    @JsonProperty("ID")
    public String iD;
    @JsonProperty("Expected")
    public String expected;

}
