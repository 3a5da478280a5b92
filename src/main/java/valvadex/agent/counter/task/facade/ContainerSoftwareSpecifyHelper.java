/*
 * Singleton, created through a holder class, that caches image classifications in a map capped at
 * 500 entries and keyed by a caller-supplied hash. It returns the enum name, or null for NONE.
 * Because only the hash is the key, two images with the same hash share whichever classification
 * was stored first.
 */
package valvadex.agent.counter.task.facade;

import valvadex.util.IntKeyLinkedMap;

public class ContainerSoftwareSpecifyHelper {

	private final IntKeyLinkedMap<ContainerSoftware> containerSoftwareMap = new IntKeyLinkedMap<ContainerSoftware>()
		.setMax(500);

	public String getContainerSoftware(String image, Integer imageHash) {
		ContainerSoftware containerSoftware = getOrCreateContainerSoftware(image, imageHash);
		// The null check covers whatever IntKeyLinkedMap.put returns on a cache miss.
		if (containerSoftware != null && !containerSoftware.equals(ContainerSoftware.NONE)) {
			return containerSoftware.name();
		} else {
			return null;
		}
	}

	private ContainerSoftware getOrCreateContainerSoftware(String image, Integer imageHash) {
		// A null hash skips classification entirely and yields NONE, whatever the image is.
		if (imageHash != null) {
			ContainerSoftware cachedData = containerSoftwareMap.get(imageHash);
			if (cachedData == null) {
				return containerSoftwareMap.put(imageHash, ContainerSoftware.of(image));
			} else {
				return cachedData;
			}
		} else {
			return ContainerSoftware.NONE;
		}
	}

	private ContainerSoftwareSpecifyHelper() {
	}

	public static ContainerSoftwareSpecifyHelper getInstance() {
		return ContainerSoftwareSpecifySingletonHelper.INSTANCE;
	}

	private static class ContainerSoftwareSpecifySingletonHelper {
		private static final ContainerSoftwareSpecifyHelper INSTANCE = new ContainerSoftwareSpecifyHelper();
	}
}
