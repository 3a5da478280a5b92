package valvadex.agent.util;

import io.kubernetes.client.openapi.models.V1Node;

import java.nio.file.Files;
import java.nio.file.Paths;

import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.lang.pack.ParamPack;

/**
 * Names the cloud platform in the boot pack from what this host already holds: the node's
 * providerID scheme (e.g. "aws" from "aws:///us-east-1a/i-0abc"), else the firmware vendor
 * string. No network call, and nothing is thrown.
 */
public class CloudPlatformHelper {

	public static void update(ParamPack param) {
		try {
			String platform = null;
			V1Node node = KubeApiHelper.workerNode;
			if (node != null && node.getSpec() != null && node.getSpec().getProviderID() != null) {
				// A scheme is taken only when "://" comes after at least one character; otherwise
				// the vendor file is read.
				int i = node.getSpec().getProviderID().indexOf("://");
				platform = i > 0 ? node.getSpec().getProviderID().substring(0, i) : null;
			}
			if (platform == null) {
				// The path is read under ValvadexNodeHelper.getPrefix(). A missing file throws and
				// is swallowed below, so the pack is left unchanged.
				platform = new String(Files.readAllBytes(Paths.get(ValvadexNodeHelper.getPrefix() + "/sys/class/dmi/id/sys_vendor"))).trim();
			}
			// An empty vendor string adds no key.
			if (platform.length() > 0) {
				param.put("cloud.platform", platform);
			}
		} catch (Throwable t) {
			ExceptionUtil.ignore(t);
		}
	}
}
