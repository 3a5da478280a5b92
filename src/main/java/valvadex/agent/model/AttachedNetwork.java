/*
 * Holds one network attachment of a container as public fields filled by Jackson, with unknown
 * JSON properties skipped instead of failing deserialization.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachedNetwork {
    public List<String> aliases;
    public String networkId;
    public String endpointId;
    public String gateway;
    public String ipAddress;
    public Integer ipPrefixLen;
    public String ipv6Gateway;
    public String globalIPv6Address;
    public Integer globalIPv6PrefixLen;
    public String macAddress;
}
