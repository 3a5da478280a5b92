package valvadex.agent.tools;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.util.ExceptionUtil;
import valvadex.util.HashUtil;

/**
 * The id of the container this agent runs in, found in its own cgroup paths or mount table.
 */
public class KubeUtil {
	public static String container_id;
	public static int container_hash;

	// cgroup paths end in the 64-hex id (".../<id>" or "cri-containerd-<id>.scope"); in the mount
	// table only a ".../containers/<id>/..." path names the container itself, other 64-hex tokens
	// there are image layers or pod sandboxes.
	private static final Pattern CGROUP_ID = Pattern.compile("([0-9a-f]{64})(\\.scope)?$", Pattern.MULTILINE);
	private static final Pattern MOUNT_ID = Pattern.compile("/containers/([0-9a-f]{64})/");

	public static void loadContainerId() {
		// mountinfo is tried only when no cgroup line ends in an id.
		String id = find("/proc/self/cgroup", CGROUP_ID);
		if (id == null) {
			id = find("/proc/self/mountinfo", MOUNT_ID);
		}
		container_id = id;
		// Without an id, the hash is 0.
		container_hash = id == null ? 0 : HashUtil.hash(id);
	}

	private static String find(String file, Pattern p) {
		try {
			Matcher m = p.matcher(new String(Files.readAllBytes(Paths.get(file))));
			// Only the first match is used.
			return m.find() ? m.group(1) : null;
		} catch (Exception e) {
			// An unreadable file counts as no id.
			ExceptionUtil.ignore(e);
			return null;
		}
	}
}
