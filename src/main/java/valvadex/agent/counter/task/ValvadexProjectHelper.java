/*
 * Lazily created singleton that tags packs with a container's namespace under the
 * "valvadex_project" label. It also holds a routing table that maps keys to ProjectMatchParser
 * entries, each wrapping a namespace string. setRouting builds a new table capped at 3000 entries
 * from a MapValue and replaces the whole field in one assignment rather than merging into the old
 * table.
 */
package valvadex.agent.counter.task;

import valvadex.agent.model.ContainerSpec;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

public class ValvadexProjectHelper {

	private static ValvadexProjectHelper instance;

	public static ValvadexProjectHelper getInstance() {
		if (ValvadexProjectHelper.instance == null) {
			ValvadexProjectHelper.instance = new ValvadexProjectHelper();
		}
		return ValvadexProjectHelper.instance;
	}

	private StringKeyLinkedMap<ProjectMatchParser> projects = emptyProjects();

	static class ProjectMatchParser {

		private final String namespace;

		public ProjectMatchParser(String value) {
			this.namespace = value;
		}
	}

	private ValvadexProjectHelper() {
	}

	private StringKeyLinkedMap<ProjectMatchParser> emptyProjects() {
		return new StringKeyLinkedMap<ValvadexProjectHelper.ProjectMatchParser>().setMax(3000);
	}

	public static final String LABEL_VALVADEX_PROJECT = "valvadex_project";

	/**
	 * Uses only the container's namespace. The routing table is not consulted here.
	 */
	public void populateProject(ContainerSpec containerSpec, TagCountPack pack) {
		pack.tags.put(LABEL_VALVADEX_PROJECT, containerSpec.namespace);
	}

	public void setRouting(MapValue routing) {
		StringKeyLinkedMap<ProjectMatchParser> projects = emptyProjects();
		StringEnumer keys = routing.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextString();
			// Each routing value is read as text, and a repeated key keeps the last put.
			String value = routing.getText(key);
			projects.put(key, new ProjectMatchParser(value));
		}
		this.projects = projects;
	}
}
