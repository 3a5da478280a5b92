/*
 * Returns volume information for one requested container, or for every listed container keyed by
 * id when no id is given. Results are cached per container in a shared, size-bounded table and
 * reused while younger than volume_usage_cache_time. Only containers without a fresh entry are
 * queried, and their results are written back to the cache. Each volume map gets PodName when the
 * pod lookup knows the container.
 */
package valvadex.agent.control.kube;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.model.ContainerVolume;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class GetVolumeList implements IKubeAction {

    /**
     * Cache entry that pairs a container's volume list with the time it was stored; getCacheData
     * uses that time to judge freshness.
     */
    public static class Vol {
        ListValue data;
        long time;

        public Vol(ListValue data) {
            this.data = data;
            this.time = System.currentTimeMillis();
        }
    }

    /**
     * Static, so it is shared by all instances; setMax(1000) caps the number of cached containers.
     */
    public static StringKeyLinkedMap<Vol> volCacheTable = new StringKeyLinkedMap<Vol>().setMax(1000);

    @Override
    public ParamPack process(final ParamPack p) {
        final String containerid = p.getText("containerid");
        try {

            if (StringUtil.isNotEmpty(containerid)) {
                ListValue v = getCacheData(containerid, System.currentTimeMillis());

                if (v != null) {
                    p.put("volumes", v);
                } else {
                    final ListValue volumes = new ListValue();
                    CAdvisorHelper.getInstance().populateVolumeList(containerid, new H1<ContainerVolume>() {
                        public void process(ContainerVolume containerVolume) throws Exception {
                            volumes.add(addPodName(containerid, containerVolume.toMapValue()));
                        }
                    });
                    // An empty result is cached too, so a container with no volumes is not queried
                    // again until its entry expires.
                    volCacheTable.putLast(containerid, new Vol(volumes));
                    p.put("volumes", volumes);
                }
            } else {
                // The create override supplies an empty list for a key not yet present, which
                // intern relies on when it groups volumes by container id.
                final StringKeyLinkedMap<ListValue> containerVolumeMap = new StringKeyLinkedMap<ListValue>() {
                    protected ListValue create(String key) {
                        return new ListValue();
                    }
                };
                final MapValue containerList = new MapValue();
                List<ContainerSummary> uncachedList = new ArrayList<ContainerSummary>();
                ContainerSummary[] containers = CAdvisorHelper.getInstance().listContainers();
                for (ContainerSummary containerSummary : containers) {

                    // Cached containers go straight into the reply; the rest are collected so the
                    // helper is called once for all of them.
                    ListValue v = getCacheData(containerSummary.id, System.currentTimeMillis());

                    if (v != null) {
                        containerList.put(containerSummary.id, v);
                    } else {
                        uncachedList.add(containerSummary);
                    }
                }
                if (uncachedList.size() > 0) {
                    CAdvisorHelper.getInstance().populateVolumeList(
                            uncachedList.toArray(new ContainerSummary[0]),
                            new H2<String, ContainerVolume[]>() {
                                public void process(String containerid, ContainerVolume[] volumes) throws Exception {
                                    // A container reported with null or zero volumes never reaches
                                    // intern, so it is neither in the reply nor cached.
                                    if (volumes != null) {
                                        for (ContainerVolume volume : volumes) {
                                            containerVolumeMap.intern(containerid).add(addPodName(containerid, volume.toMapValue()));
                                        }
                                    }
                                }
                            });

                    Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<ListValue>> enumer = containerVolumeMap.entries();
                    while (enumer.hasMoreElements()) {
                        StringKeyLinkedMap.StringKeyLinkedEntry<ListValue> en = enumer.nextElement();
                        containerList.put(en.getKey(), en.getValue());
                        volCacheTable.putLast(en.getKey(), new Vol(en.getValue()));
                    }


                }
                p.put("containers", containerList);
            }
        } catch (Exception e) {
            Logger.println(getClass(), e);
        }
        return p;
    }

    /**
     * Returns the cached list only while now is within volume_usage_cache_time of the store time.
     * For example, an entry stored at 10000 with a cache time of 5000 still hits at 15000 and
     * misses at 15001, returning null.
     */
    private ListValue getCacheData(String c, long now) {
        Vol v = volCacheTable.get(c);
        if (v != null &&
                now <= v.time + Configure.getInstance().volume_usage_cache_time) {
            return v.data;
        }
        return null;
    }


    private MapValue addPodName(String containerId, MapValue m) {
        // The pod name comes from the ContainerPods lookup; a null or empty name leaves the map
        // untouched.
        String podName = ContainerPods.getContainerPodLookup().get(containerId);
        if (StringUtil.isNotEmpty(podName)) {
            m.put("PodName", podName);
        }
        return m;
    }
}
