/*
 * Holds an endpoint's IPAM addresses, bound by Java field name since no @JsonProperty is given.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EndpointIpamConfig {
    public String ipv4Address;
    public String ipv6Address;
    public List<String> linkLocalIPs;

}
