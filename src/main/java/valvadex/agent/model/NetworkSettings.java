/*
 * Binds the PascalCase JSON network-settings object onto boxed fields, so an absent key leaves
 * null rather than zero or false, and unknown keys are skipped. Ports maps each key to a list of
 * PortBinding host address and port pairs, and Networks maps each key to an AttachedNetwork.
 * PortMapping is kept as a raw nested string map.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NetworkSettings {
	@JsonProperty("IpAddress")
	public String ipAddress;
	
	@JsonProperty("IpPrefixLen")
	public Integer ipPrefixLen;
	
	@JsonProperty("Gateway")
	public String gateway;
	
	@JsonProperty("Bridge")
	public String bridge;
	
	@JsonProperty("PortMapping")
	public Map<String, Map<String, String>> portMapping;
	
	@JsonProperty("Ports")
	public Map<String, List<PortBinding>> ports;
	
	@JsonProperty("MacAddress")
	public String macAddress;
	
	@JsonProperty("Networks")
	public Map<String, AttachedNetwork> networks;
	
	@JsonProperty("EndpointId")
	public String endpointId;
	
	@JsonProperty("SandboxID")
	public String sandboxId;
	
	@JsonProperty("SandboxKey")
	public String sandboxKey;
	
	@JsonProperty("HairpinMode")
	public Boolean hairpinMode;
	
	@JsonProperty("LinkLocalIPv6Address")
	public String linkLocalIPv6Address;
	
	@JsonProperty("LinkLocalIPv6PrefixLen")
	public Integer linkLocalIPv6PrefixLen;
	
	@JsonProperty("GlobalIPv6Address")
	public String globalIPv6Address;
	
	@JsonProperty("GlobalIPv6PrefixLen")
	public Integer globalIPv6PrefixLen;
	
	@JsonProperty("Ipv6Gateway")
	public String ipv6Gateway;
}
