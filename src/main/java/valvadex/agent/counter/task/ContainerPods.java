/*
 * Keeps a periodically refreshed snapshot of this node's containers in static fields, read through
 * the static getters. At most every 30 seconds, updateContainerList walks CAdvisorHelper's
 * container list, registers hashed id, image and command texts, and builds a container-id to
 * pod-name map. It then swaps new list and map objects into the statics instead of mutating them.
 * A log-filtered subset is derived next: when log filtering is on, containers must match an allow
 * wildcard and no deny wildcard. Allow and deny patterns are recompiled only when the configured
 * sets differ from the last ones compiled.
 */
package valvadex.agent.counter.task;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.facade.ContainerSoftwareSpecifyHelper;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.lang.H1;
import valvadex.lang.pack.KubeNodePack;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;

public class ContainerPods implements ICounterTask{
	/**
	 * Replaced as a whole on each refresh rather than edited, so a reader holding the old list
	 * never sees a half-built one.
	 */
	protected static List<ContainerSpec> containerList = new ArrayList<>();
	protected static List<ContainerSpec> logFilteredContainerList = new ArrayList<>();
	protected static StringKeyLinkedMap<String> containerPodLookup = new StringKeyLinkedMap<>();
	/**
	 * The allow and deny sets that were last compiled, compared with equals to decide whether
	 * recompiling is needed.
	 */
	protected static StringLinkedSet oldLogFilterAllowList = new StringLinkedSet();
	protected static StringLinkedSet oldLogFilterDenyList = new StringLinkedSet();

	/**
	 * Compiled forms of the configured wildcards, cleared and refilled in place when the
	 * configuration changes.
	 */
	protected static List<Pattern> logFilterAllowPatternList = new ArrayList<>();
	protected static List<Pattern> logFilterDenyPatternList = new ArrayList<>();

	
	/**
	 * Starts at 0 so the very first process call refreshes immediately.
	 */
	protected long lastUpdate = 0;
	Configure conf = Configure.getInstance();
	
	public static List<ContainerSpec> getContainerList() {
		return containerList;
	}

	public static StringKeyLinkedMap<String> getContainerPodLookup(){
		return containerPodLookup;
	}
	
	public static List<ContainerSpec> getFilteredContainerList(){
		return logFilteredContainerList;
	}
	
	
	public void process(KubeNodePack p) {
		long now = System.currentTimeMillis();
		// lastUpdate is set before the refresh, so a failing refresh is not retried until the next
		// 30-second window.
		if (now > lastUpdate+30*1000) {
			lastUpdate = now;
			try {
				updateContainerList();
			} catch (Exception e) {
				Logger.println(this.getClass(), e);
			}
		}
	}

	private void updateContainerList() {
		final StringKeyLinkedMap<String> containerPodLookupThisTime = new StringKeyLinkedMap<>();
		try {
			final List<ContainerSpec> tmpList = new ArrayList<>();
			
			CAdvisorHelper.getInstance().listContainersExCache(new H1<ContainerSpec>() {
				@Override
				public void process(ContainerSpec a) throws Exception {
					// gather statistic
					String id = a.id;
					if(conf.debug) Logger.println("CP45","updateContainerList a.id" + a.id);
					// Containers without an id are dropped entirely: they appear in neither the
					// list nor the pod lookup.
					if (id == null)
						return;
					// The hash stored in idhash is the same key under which the id text was just
					// registered in both registries.
					int id_hash = HashUtil.hash(id);
					DataTextAgent.CONTAINER_ID.add(id_hash, id);
					ProjectNamespaceHelper.CONTAINER_ID.add(id_hash, id);
					a.idhash = id_hash;

					String image = a.image;
					if (image != null) {
						int image_hash = HashUtil.hash(image);
						DataTextAgent.CONTAINER_IMAGE.add(image_hash, image);
						ProjectNamespaceHelper.CONTAINER_IMAGE.add(image_hash, image);
						a.imagehash = image_hash;
						// Software detection runs only for containers that report an image.
						a.containerSoftware = ContainerSoftwareSpecifyHelper.getInstance().getContainerSoftware(image, image_hash);
					}
					String command = a.command;
					if (command != null) {
						int command_hash = HashUtil.hash(command);
						DataTextAgent.CONTAINER_COMMAND.add(command_hash, command);
						ProjectNamespaceHelper.CONTAINER_COMMAND.add(command_hash, command);
						a.commandhash = command_hash;
					}
					containerPodLookupThisTime.put(a.id, a.podname);

					tmpList.add(a);
				}
			});

			// Reached only when listing returns normally; an exception jumps to the catch and the
			// previous snapshot stays in place.
			containerPodLookup = containerPodLookupThisTime;
			containerList = tmpList;
			
			if (Configure.getInstance().log_filter_enabled) {
				updateLogFilteredContainerList(tmpList);
			} else {
				// With filtering off, the filtered list is the very same object as the full list.
				logFilteredContainerList = tmpList;
			}
		} catch (Exception e) {
			Logger.println(this.getClass(), ExceptionUtil.getStack(e));
		}
	}

	private void updateLogFilteredContainerList(List<ContainerSpec> allContainers) {
		updateLogFilterCompiledToPattern();
		
		List<ContainerSpec> filteredList = new ArrayList<>();
		for (ContainerSpec cs : allContainers) {
			// For example, pod "web-1", namespace "prod", first name "app" and id "abc" give
			// "web-1_prod_app-abc".
			String logIdentifier = cs.podname + "_" + cs.namespace + "_" + cs.names.getFirst().value + "-" + cs.id;

			// An empty allow list keeps no container at all, while an empty deny list rejects
			// none.
			if (!logFilterAllowPatternList.isEmpty() && matchesPattern(logFilterAllowPatternList, logIdentifier)) {
				if (!matchesPattern(logFilterDenyPatternList, logIdentifier)) {
					filteredList.add(cs);
				}
			}
		}
		logFilteredContainerList = filteredList;
	}
	
	private void updateLogFilterCompiledToPattern() {
		StringLinkedSet logFilterAllowList = Configure.getInstance().log_filter_allow_list;
		// Only a changed set is recompiled; an invalid expression throws out of here to
		// updateContainerList's catch. That leaves the old set recorded, so compilation is retried
		// on the next refresh.
		if (!oldLogFilterAllowList.equals(logFilterAllowList)) {
			logFilterAllowPatternList.clear();
			
			String[] logFilterAllowListArray = logFilterAllowList.getArray();
			for (String logFilterAllow : logFilterAllowListArray) {
				// Only '*' is translated. Other characters keep their regex meaning, so "web-*"
				// becomes "web-.*", and since matches() is used it must cover the whole
				// identifier.
				String logFilterAllowFormattedToRegex = logFilterAllow.replace("*", ".*");
				Pattern logFilterAllowCompiledToPattern = Pattern.compile(logFilterAllowFormattedToRegex);
				logFilterAllowPatternList.add(logFilterAllowCompiledToPattern);
			}
			
			oldLogFilterAllowList = logFilterAllowList;
		}
		
		StringLinkedSet logFilterDenyList = Configure.getInstance().log_filter_deny_list;
		if (!oldLogFilterDenyList.equals(logFilterDenyList)) {
			logFilterDenyPatternList.clear();
			
			String[] logFilterDenyListArray = logFilterDenyList.getArray();
			for (String logFilterDeny : logFilterDenyListArray) {
				String logFilterDenyFormattedToRegex = logFilterDeny.replace("*", ".*");
				Pattern logFilterDenyCompiledToPattern = Pattern.compile(logFilterDenyFormattedToRegex);
				logFilterDenyPatternList.add(logFilterDenyCompiledToPattern);
			}
			
			oldLogFilterDenyList = logFilterDenyList;
		}
	}
	
	/**
	 * Requires a full match of at least one pattern; an empty list returns false.
	 */
	private boolean matchesPattern(List<Pattern> logFilterPatternList, String logIdentifier) {
		for (Pattern logFilterPattern : logFilterPatternList) {
			Matcher matcher = logFilterPattern.matcher(logIdentifier);
			if (matcher.matches()) {
				return true;
			}
		}
		return false;
	}
}
