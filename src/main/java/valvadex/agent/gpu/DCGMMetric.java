/*
 * Holds one parsed exporter line: the metric name, its float value, and whichever labels
 * parseDCGMMetric recognized inside the braces. Labels that were absent stay null, and null labels
 * appear as "null" in NvidiaHelper's grouping key.
 */
package valvadex.agent.gpu;

public class DCGMMetric {
	public String namespace;
	public String pod;
	public String container;

	public String metric;
	public float value;
	public String gpu;
	public String uuid;
	public String device;
	public String pci_bus_id;
	public String modelName;
	public String GPU_I_PROFILE;
	public String GPU_I_ID;
	public String Hostname;
	public String DCGM_FI_DRIVER_VERSION;
	public String DCGM_FI_NVML_VERSION;
	public String DCGM_FI_DEV_NAME;
	public String DCGM_FI_DEV_SERIAL;
	public String DCGM_FI_DEV_UUID;
	public String DCGM_FI_DEV_COMPUTE_MODE;
	public String DCGM_FI_DEV_PERSISTENCE_MODE;
	public String DCGM_FI_DEV_VIRTUAL_MODE;
	public String DCGM_FI_DEV_MIG_MODE;
	public String DCGM_FI_DEV_MIG_MAX_SLICES;
	public String DCGM_FI_DEV_MIG_GI_INFO;
	public String DCGM_FI_DEV_MIG_CI_INFO;
}
