/*
 * Holds a container's network settings in the agent's own collection types and converts them into
 * a MapValue tree. toMapValue first copies the scalar fields under their Java field names. It then
 * walks the three maps: networks become nested maps through each ContainerNetwork's own
 * toMapValue, portMapping becomes a two-level map of strings, and ports becomes a map of lists
 * built from each ContainerPorts entry. The three maps start empty, so an instance with no entries
 * still exports the networks, portMapping and ports keys, each holding an empty map.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.LinkedList;
import valvadex.util.StringKeyLinkedMap;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NetSettings {
    public String bridge;
    public String endpointId;
    public String gateway;
    public String globalIPv6Address;
    public String ipAddress;
    public String ipv6Gateway;
    public String linkLocalIPv6Address;
    public String macAddress;
    public String sandboxId;
    public int globalIPv6PrefixLen;
    public boolean hairpinMode;
    public int ipPrefixLen;
    public int linkLocalIPv6PrefixLen;
    
    /**
     * Every value must be non-null, because toMapValue calls toMapValue on each one.
     */
    public StringKeyLinkedMap<ContainerNetwork> networks = new StringKeyLinkedMap<ContainerNetwork>();

    /**
     * Two-level string map that toMapValue copies entry by entry, leaving keys and values
     * unchanged.
     */
    public StringKeyLinkedMap<StringKeyLinkedMap<String>> portMapping = new StringKeyLinkedMap<StringKeyLinkedMap<String>>();
    
    /**
     * Each key holds a linked list, which toMapValue exports as a list of maps in list order.
     */
    public StringKeyLinkedMap<LinkedList<ContainerPorts>> ports = new StringKeyLinkedMap<LinkedList<ContainerPorts>>();

	public MapValue toMapValue() {
		MapValue mv = new MapValue();
		mv.put("bridge", bridge);
		mv.put("endpointId", endpointId);
		mv.put("gateway", gateway);
		mv.put("globalIPv6Address", globalIPv6Address);
		mv.put("ipAddress", ipAddress);
		mv.put("ipv6Gateway", ipv6Gateway);
		mv.put("linkLocalIPv6Address", linkLocalIPv6Address);
		mv.put("macAddress", macAddress);
		mv.put("sandboxId", sandboxId);
		mv.put("globalIPv6PrefixLen", globalIPv6PrefixLen);
		mv.put("hairpinMode", hairpinMode);
		mv.put("ipPrefixLen", ipPrefixLen);
		mv.put("linkLocalIPv6PrefixLen", linkLocalIPv6PrefixLen);
		
		MapValue networksMv = new MapValue();
		// Takes the key array and then looks each key up again; a key whose value is null throws
		// NullPointerException here.
		for (String key : networks.keyArray()) {
			networksMv.put(key, networks.get(key).toMapValue());
		}
		mv.put("networks", networksMv);
		
		MapValue portMappingMv = new MapValue();
		for(String lv1key : portMapping.keyArray()) {
			MapValue portEntryMv = new MapValue();
			StringKeyLinkedMap<String> portEntryMap  = portMapping.get(lv1key);
			for(String lv2key: portEntryMap.keyArray()) {
				portEntryMv.put(lv2key, portEntryMap.get(lv2key));
			}
			portMappingMv.put(lv1key, portEntryMv);
			
		}
		mv.put("portMapping", portMappingMv);

		MapValue portsMv = new MapValue();
		for(String lv1key : ports.keyArray()) {
			LinkedList<ContainerPorts> portEntry = ports.get(lv1key);
			LinkedList.LinkedListEntity<ContainerPorts> entry = portEntry.getFirst();
			// The list comes from portsMv.newList and is filled in place, with no later put for
			// this key.
			ListValue portsList = portsMv.newList(lv1key);
			
			// Walks from getFirst through getNext until it reaches null, so exported entries keep
			// the linked-list order.
			while(entry != null) {
				portsList.add(entry.value.toMapValue());
				entry = portEntry.getNext(entry);
			}
		}
		mv.put("ports", portsMv);
		
		return mv;
	}
}
