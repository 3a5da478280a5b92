/*
 * Holds registry settings bound from PascalCase JSON. Each list starts null and stays null when
 * its key is absent. The two artifact lists and Mirrors hold untyped elements, and IndexConfigs is
 * a nested object.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class RegistryConfig {
  @JsonProperty("AllowNondistributableArtifactsCIDRs")
  public List<Object> allowNondistributableArtifactsCIDRs = null;

  @JsonProperty("AllowNondistributableArtifactsHostnames")
  public List<Object> allowNondistributableArtifactsHostnames = null;

  @JsonProperty("InsecureRegistryCIDRs")
  public List<String> insecureRegistryCIDRs = null;

  @JsonProperty("IndexConfigs")
  public IndexConfigs indexConfigs;

  @JsonProperty("Mirrors")
  public List<Object> mirrors = null;
}
