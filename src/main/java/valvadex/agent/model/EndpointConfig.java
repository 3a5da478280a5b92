/*
 * Holds one network endpoint's IPAM config, links, aliases, IPv4 and IPv6 gateway, address and
 * prefix, and MAC address. With no @JsonProperty, Jackson binds these by their Java field names.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EndpointConfig {

    public EndpointIpamConfig ipamConfig;
    public List<String> links;
    public List<String> aliases;
    public String gateway;
    public String ipAddress;
    public Integer ipPrefixLen;
    public String ipv6Gateway;
    public String globalIPv6Address;
    public Integer globalIPv6PrefixLen;
    public String macAddress;

}
