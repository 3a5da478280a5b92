/*
 * JSON holder for a commit's "ID" and "Expected" strings, read as given, with extra properties
 * ignored.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerdCommit {
    @JsonProperty("ID")
    public String iD;
    @JsonProperty("Expected")
    public String expected;
}
