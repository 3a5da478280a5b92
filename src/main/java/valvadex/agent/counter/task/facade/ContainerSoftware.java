/*
 * Classifies a container image string as known software by substring matching. of() returns NONE
 * for empty input. Otherwise, depending on StringUtil.getWordCount with "/" as separator, it
 * either matches against registry/repository strings first, falling back to bare repository names,
 * or goes straight to the bare names. For example, "docker.io/library/nginx:1.25" matches no
 * registry/repository string, because NGINX lists "rancher/nginx", so the fallback matches "nginx"
 * and returns NGINX. Since contains is used, an image naming several known programs can match more
 * than one constant, and findAny does not specify which is returned.
 */
package valvadex.agent.counter.task.facade;

import java.util.Arrays;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;

import valvadex.util.StringUtil;

public enum ContainerSoftware {

	NGINX(SetUtils.hashSet("rancher/nginx"), SetUtils.hashSet("nginx")),
	HAPROXY(SetUtils.hashSet("library/haproxy"), SetUtils.hashSet("haproxy")),

	ARGOCD(SetUtils.hashSet("argoproj/argocd"), SetUtils.hashSet("argocd")),
	REDIS(SetUtils.hashSet("library/redis"), SetUtils.hashSet("redis")),

	FLUENTD(SetUtils.hashSet("library/fluentd"), SetUtils.hashSet("fluentd")),
	FLUENT_BIT(SetUtils.hashSet("rancher/mirrored-fluent-fluent-bit"), SetUtils.hashSet("mirrored-fluent-fluent-bit")),

	FILEBEAT(SetUtils.hashSet("beats/filebeat"), SetUtils.hashSet("filebeat")),
	KIBANA(SetUtils.hashSet("kibana/kibana"), SetUtils.hashSet("kibana")),
	METRICBEAT(SetUtils.hashSet("beats/metricbeat"), SetUtils.hashSet("metricbeat")),
	ELASTICSEARCH(SetUtils.hashSet("elasticsearch/elasticsearch"), SetUtils.hashSet("elasticsearch")),
	PROMETHEUS(SetUtils.hashSet("rancher/mirrored-prometheus-node-exporter"), SetUtils.hashSet("mirrored-prometheus-node-exporter")),
	GRAFANA(SetUtils.hashSet("rancher/mirrored-grafana-grafana"), SetUtils.hashSet("mirrored-grafana-grafana")),

	JENKINS(SetUtils.hashSet("jenkins/jenkins"), SetUtils.hashSet("jenkins")),

	TOMCAT(SetUtils.hashSet("library/tomcat"), SetUtils.hashSet("tomcat")),

	/**
	 * Its empty sets never match, so NONE only comes back as the default.
	 */
	NONE(SetUtils.hashSet(), SetUtils.hashSet());

	private final Set<String> registryAndRepository;
	private final Set<String> repository;

	ContainerSoftware(Set<String> registryAndRepository, Set<String> repository) {
		this.registryAndRepository = registryAndRepository;
		this.repository = repository;
	}

	public static ContainerSoftware of(String image) {
		if (StringUtil.isEmpty(image)) {
			return NONE;
		}
		int countOfSeparator = StringUtil.getWordCount(image, "/");
		if (countOfSeparator > 0) {
			return findFromDetailImage(image);
		} else {
			return findFromSimplyImage(image);
		}
	}

	private static ContainerSoftware findFromSimplyImage(String image) {
		if (StringUtil.isEmpty(image)) {
			return NONE;
		}
		return Arrays.stream(ContainerSoftware.values())
			.filter(containerImage -> containerImage.repository.stream()
				.anyMatch(image::contains))
			.findAny()
			.orElse(NONE);
	}

	/**
	 * If no registry/repository string is contained in the image, the search falls back to
	 * findFromSimplyImage.
	 */
	private static ContainerSoftware findFromDetailImage(String image) {
		if (StringUtil.isEmpty(image)) {
			return NONE;
		}
		return Arrays.stream(ContainerSoftware.values())
			.filter(containerImage -> containerImage.registryAndRepository.stream()
				.anyMatch(image::contains))
			.findAny()
			.orElseGet(() -> findFromSimplyImage(image));
	}
}
