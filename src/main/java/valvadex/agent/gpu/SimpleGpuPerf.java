/*
 * Accumulates one GPU/container record for NvidiaHelper: label and metric values go into a private
 * fields map, the uuid into a tags map, and the namespace, pod and container are set directly by
 * same-package code. populateTags and populateFields then copy everything into a pack's maps.
 */
package valvadex.agent.gpu;

import java.util.Enumeration;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap;

public class SimpleGpuPerf {

	protected String namespace;
	protected String podname;
	protected String container;

	private MapValue fields = new MapValue();
	private MapValue tags = new MapValue();

	public void populateTags(MapValue tags) {
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<Value>> entries = this.tags.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<Value> en = entries.nextElement();
			tags.put(en.getKey(), en.getValue());
		}

	}

	/**
	 * Null identity values are skipped. The identity values are written before the stored fields,
	 * so a stored field with the same name, such as "namespace", replaces them.
	 */
	public void populateFields(MapValue fields) {
		if (this.namespace != null) {
			fields.put("namespace", this.namespace);
		}
		if (this.podname != null) {
			fields.put("pod", this.podname);
		}
		if (this.container != null) {
			fields.put("container", this.container);
		}

		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<Value>> entries = this.fields.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<Value> en = entries.nextElement();
			fields.put(en.getKey(), en.getValue());
		}
	}

	/**
	 * Metric readings use the float overload, and label text uses the String one; both share one
	 * map, so a metric and a label with the same name overwrite each other.
	 */
	public void put(String metric, float value) {
		this.fields.put(metric, value);
	}

	public void put(String field, String value) {
		this.fields.put(field, value);
	}

	public void putTag(String k, String v) {
		this.tags.put(k, v);
	}
}
