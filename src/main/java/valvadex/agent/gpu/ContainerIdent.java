/*
 * Finds a container's id by matching namespace, pod and container name against CAdvisorHelper's
 * cached container list, and reports it to the handler under the key "containerid".
 */
package valvadex.agent.gpu;

import valvadex.agent.model.ContainerSummary;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.H2;
import valvadex.lang.value.MapValue;

public class ContainerIdent {

	private MapValue fields = new MapValue();

	public void findIdent(String namespace, String podname, String container, H2<String, String> handler)
			throws Exception {
		if (handler == null) {
			return;
		}
		// If any of the three names is null, the method returns without calling the handler.
		if (namespace == null || podname == null || container == null) {
			return;
		}
		ContainerSummary[] css = CAdvisorHelper.getInstance().getAllContainerFromCache();
		for (ContainerSummary cs : css) {
			String containerName = "";
			// Only summaries with exactly one name take part in name matching; all others compare
			// as "", so they can only match an empty container argument.
			if (cs.names != null && cs.names.size() == 1) {
				containerName = cs.names.get(0);
			}
			String containerid = cs.id;

			if (namespace.equals(cs.namespace) && podname.equals(cs.podname) && container.equals(containerName)) {
				fields.put("containerid", containerid);
				handler.process("containerid", containerid);
				// The first match wins; if nothing matches, the handler is not called and no id is
				// added.
				break;
			}
		}
	}
}
