/*
 * Holds one host address and port pair, both kept as Strings, bound from HostIp and HostPort.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PortBinding {
	@JsonProperty("HostIp")
	public String hostIp;
	
	@JsonProperty("HostPort")
	public String hostPort;
}
