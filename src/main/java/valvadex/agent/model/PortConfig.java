/*
 * Holds one port entry from PascalCase JSON: name, protocol and publish mode as Strings, and
 * target and published ports as Integer, which is null when absent.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PortConfig {
  @JsonProperty("Name")
  public String name;

  @JsonProperty("Protocol")
  public String protocol;

  @JsonProperty("TargetPort")
  public Integer targetPort;

  @JsonProperty("PublishedPort")
  public Integer publishedPort;

  @JsonProperty("PublishMode")
  public String publishMode;
}
