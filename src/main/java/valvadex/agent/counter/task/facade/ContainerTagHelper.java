/*
 * Lazily created, synchronized singleton that holds tag maps keyed by container id and capped at
 * 3000 entries. onContainerTag replaces earlier tags for the same id. find runs the callback only
 * when the id is present and returns whether it did, so callers can skip unknown containers.
 */
package valvadex.agent.counter.task.facade;

import valvadex.lang.H1;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

public class ContainerTagHelper {

	private static ContainerTagHelper instance;

	public static synchronized ContainerTagHelper getInstance() {
		if (instance == null) {
			instance = new ContainerTagHelper();
		}
		return instance;
	}

	private StringKeyLinkedMap<MapValue> containerTags = new StringKeyLinkedMap<MapValue>().setMax(3000);

	public void onContainerTag(String containerId, MapValue tags) {
		containerTags.put(containerId, tags);
	}

	public boolean find(String containerId, H1<MapValue> h1) throws Exception {
		if (containerTags.containsKey(containerId)) {
			h1.process(containerTags.get(containerId));
			return true;
		} else {

			return false;
		}
	}
}
