/*
 * Holds one container's settings on a network (addresses, gateways, MAC, prefix lengths and
 * aliases) and converts them into a MapValue.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.LinkedList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerNetwork {
    public LinkedList<String> aliases;
    public String endpointId;
    public String gateway;
    public String globalIPv6Address;
    public String ipAddress;
    public String ipv6Gateway;
    public String macAddress;
    public String networkId;
    public int globalIPv6PrefixLen;
    public int ipPrefixLen;

    /**
     * A null aliases list is written as an empty list.
     */
    public Value toMapValue() {
        MapValue mv = new MapValue();
        // newList creates the list and registers it under aliases, so the adds below land in the
        // map without a separate put.
        ListValue aliasesLv = mv.newList("aliases");
        if (aliases != null)
            aliasesLv.add(aliases.toArray(new String[0]));
        mv.put("endpointId", endpointId);
        mv.put("gateway", gateway);
        mv.put("globalIPv6Address", globalIPv6Address);
        mv.put("ipAddress", ipAddress);
        mv.put("ipv6Gateway", ipv6Gateway);
        mv.put("macAddress", macAddress);
        mv.put("networkId", networkId);
        // Prefix lengths are primitive ints, so an absent value is written as 0 rather than left
        // out.
        mv.put("globalIPv6PrefixLen", globalIPv6PrefixLen);
        mv.put("ipPrefixLen", ipPrefixLen);
        return mv;
    }
}
