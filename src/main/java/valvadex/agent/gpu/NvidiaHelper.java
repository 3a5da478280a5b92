/*
 * Fetches Prometheus-format text from a DCGM exporter on local port 9400 and parses each metric
 * line into a DCGMMetric. Lines that share the same device, GPU-instance, UUID, namespace, pod and
 * container key are merged into one SimpleGpuPerf, which collects every metric value as a field
 * along with the label values. After parsing, each merged record is passed once to the caller's
 * handler. getInstance builds a single HttpClient, which every call reuses. An IOException,
 * including a non-2xx status, is printed, and the handler then sees no records.
 */
package valvadex.agent.gpu;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import valvadex.agent.Logger;
import valvadex.agent.util.ExceptionUtil;
import valvadex.lang.H1;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class NvidiaHelper {
	/**
	 * Both timeouts are given to RequestConfig in milliseconds: 10 s to connect and 120 s of
	 * socket inactivity.
	 */
	private final static int CONNECT_TIMEOUT = 10000;
	private final static int SOCKET_TIMEOUT = 120000;
	/**
	 * This stays null until initHttpClient runs, which getInstance does before handing out the
	 * instance.
	 */
	HttpClient client;

	private void initHttpClient() {
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT).build();
		client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();

	}

	public void gatherPerf(final H1<SimpleGpuPerf> handler) throws Exception {
		String url = "http://localhost:9400/metrics";
		final HttpGet get = new HttpGet(url);

		// The body is read and the connection released before the status is checked, so the
		// connection is freed on failures too. A status of 300 or more is logged with its body and
		// thrown as ClientProtocolException, which is an IOException and is caught below.
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();
				if (status >= 300) {
					Logger.println("NVH32","Nvidia Helper Fail Response Code : " + response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				}

				return respstr;
			}
		};

		// A fresh map is built on every call, so records from earlier scrapes never carry over.
		StringKeyLinkedMap<SimpleGpuPerf> gpuperfs = new StringKeyLinkedMap<SimpleGpuPerf>() {
			protected SimpleGpuPerf create(String container) {
				return new SimpleGpuPerf();
			}
		};

		try {
			String response = client.execute(get, responseHandler);
			if (response != null && response.length() > 0) {
				String[] lines = StringUtil.split(response, "\n");
				for (String line : lines) {

					DCGMMetric m = parseDCGMMetric(line);

					if (m == null)
						continue;

					// Two lines such as a utilization metric and a memory metric for the same
					// device, UUID, instance, pod and container produce the same key, and so land
					// in one record as two fields.
					String k = new StringBuffer().append(m.device).append("/")
							.append(m.uuid).append("/")
							.append(m.GPU_I_PROFILE).append("/")
							.append(m.GPU_I_ID).append("/")
							.append(m.DCGM_FI_DEV_UUID).append("/")
							.append(m.namespace).append("/")
							.append(m.pod).append("/")	
							.append(m.container).toString();
					SimpleGpuPerf gpuPerf = gpuperfs.intern(k);

					// These three values are part of the key, so every line merged into a record
					// writes the same values here.
					gpuPerf.namespace = m.namespace;
					gpuPerf.podname = m.pod;
					gpuPerf.container = m.container;
					
					gpuPerf.put("gpu", m.gpu);
					gpuPerf.put("device", m.device);
					// The uuid is the only value stored as a tag; every other value becomes a
					// field.
					gpuPerf.putTag("uuid", m.uuid);
					
					gpuPerf.put("pci_bus_id", m.pci_bus_id);
					gpuPerf.put("modelName", m.modelName);
					gpuPerf.put("DCGM_FI_DRIVER_VERSION", m.DCGM_FI_DRIVER_VERSION);
					gpuPerf.put("DCGM_FI_NVML_VERSION", m.DCGM_FI_NVML_VERSION);
					gpuPerf.put("DCGM_FI_DEV_NAME", m.DCGM_FI_DEV_NAME);
					gpuPerf.put("DCGM_FI_DEV_SERIAL", m.DCGM_FI_DEV_SERIAL);
					gpuPerf.put("DCGM_FI_DEV_UUID", m.DCGM_FI_DEV_UUID);
					gpuPerf.put("DCGM_FI_DEV_COMPUTE_MODE", m.DCGM_FI_DEV_COMPUTE_MODE);
					gpuPerf.put("DCGM_FI_DEV_PERSISTENCE_MODE", m.DCGM_FI_DEV_PERSISTENCE_MODE);
					gpuPerf.put("DCGM_FI_DEV_VIRTUAL_MODE", m.DCGM_FI_DEV_VIRTUAL_MODE);
					gpuPerf.put("DCGM_FI_DEV_MIG_MAX_SLICES", m.DCGM_FI_DEV_MIG_MAX_SLICES);
					gpuPerf.put("DCGM_FI_DEV_MIG_MODE", m.DCGM_FI_DEV_MIG_MODE);
					gpuPerf.put("DCGM_FI_DEV_MIG_GI_INFO", m.DCGM_FI_DEV_MIG_GI_INFO);
					gpuPerf.put("DCGM_FI_DEV_MIG_CI_INFO", m.DCGM_FI_DEV_MIG_CI_INFO);

					gpuPerf.put("GPU_I_PROFILE", m.GPU_I_PROFILE);
					gpuPerf.put("GPU_I_ID", m.GPU_I_ID);
					gpuPerf.put("Hostname", m.Hostname);
					
					// The metric name becomes the field key; a repeated metric name under the same
					// key keeps the last value.
					gpuPerf.put(m.metric, m.value);
				}
			}
		} catch (IOException e) {
			ExceptionUtil.printStackTrace(e);
		}

		// Handler exceptions are not caught here; they propagate to the caller, and any remaining
		// records are not delivered.
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<SimpleGpuPerf>> entries = gpuperfs.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<SimpleGpuPerf> en = entries.nextElement();
			handler.process(en.getValue());
		}
	}

	private DCGMMetric parseDCGMMetric(String line) {
		// Null and empty lines, such as a trailing newline split, yield no metric.
		if (line == null || line.length() < 1) {
			return null;
		}

		// Requires a name of letters, digits and underscores, braces starting with a numeric gpu
		// label, one space and a number. Example: DCGM_FI_PROF_PIPE_FP64_ACTIVE{gpu="0",UUID="x"} 0.5
		// passes; "# HELP" lines do not.
		if (line.matches("^([_a-zA-Z0-9]+)\\{gpu=\"[0-9]+\",.+\\} [-+]?[0-9]*\\.?[0-9]+$") == false) {
			return null;
		}

		// The label block is taken between the first '{' and the first '}' of the line.
		int ibegin = line.indexOf("{");
		int iend = line.indexOf("}");

		DCGMMetric m = new DCGMMetric();
		m.metric = line.substring(0, ibegin);
		// The text after '}' still begins with the space, which Float.parseFloat accepts because
		// it trims whitespace: " 0.5" gives 0.5f.
		m.value = Float.parseFloat(line.substring(iend + 1));

		String tagtext = line.substring(ibegin + 1, iend);
		String[] tokens = StringUtil.split(tagtext, ",");
		for (String token : tokens) {
			String[] kv = StringUtil.split(token, "=");
			// Only tokens that split into exactly two parts on '=' are used; the value has its '"'
			// characters stripped by StringUtil.strip.
			if (kv != null && kv.length == 2) {
				String v = StringUtil.strip(kv[1], '"');
				// Label names are matched case-sensitively, so "UUID" fills uuid while "uuid" is
				// ignored, as is any label not listed.
				if ("gpu".equals(kv[0])) {
					m.gpu = v;
				} else if ("UUID".equals(kv[0])) {
					m.uuid = v;
				} else if ("device".equals(kv[0])) {
					m.device = v;
				}  else if ("container".equals(kv[0])) {
					m.container = v;
				} else if ("namespace".equals(kv[0])) {
					m.namespace = v;
				} else if ("pod".equals(kv[0])) {
					m.pod = v;
				} else if ("pci_bus_id".equals(kv[0])) {
					m.pci_bus_id = v;
				} else if ("modelName".equals(kv[0])) {
					m.modelName = v;
				} else if ("GPU_I_PROFILE".equals(kv[0])) {
					m.GPU_I_PROFILE = v;
				} else if ("GPU_I_ID".equals(kv[0])) {
					m.GPU_I_ID = v;
				} else if ("Hostname".equals(kv[0])) {
					m.Hostname = v;
				} else if ("DCGM_FI_DRIVER_VERSION".equals(kv[0])) {
					m.DCGM_FI_DRIVER_VERSION = v;
				} else if ("DCGM_FI_NVML_VERSION".equals(kv[0])) {
					m.DCGM_FI_NVML_VERSION = v;
				} else if ("DCGM_FI_DEV_NAME".equals(kv[0])) {
					m.DCGM_FI_DEV_NAME = v;
				} else if ("DCGM_FI_DEV_SERIAL".equals(kv[0])) {
					m.DCGM_FI_DEV_SERIAL = v;
				} else if ("DCGM_FI_DEV_UUID".equals(kv[0])) {
					m.DCGM_FI_DEV_UUID = v;
				} else if ("DCGM_FI_DEV_COMPUTE_MODE".equals(kv[0])) {
					m.DCGM_FI_DEV_COMPUTE_MODE = v;
				} else if ("DCGM_FI_DEV_PERSISTENCE_MODE".equals(kv[0])) {
					m.DCGM_FI_DEV_PERSISTENCE_MODE = v;
				} else if ("DCGM_FI_DEV_VIRTUAL_MODE".equals(kv[0])) {
					m.DCGM_FI_DEV_VIRTUAL_MODE = v;
				} else if ("DCGM_FI_DEV_MIG_MODE".equals(kv[0])) {
					m.DCGM_FI_DEV_MIG_MODE = v;
				} else if ("DCGM_FI_DEV_MIG_MAX_SLICES".equals(kv[0])) {
					m.DCGM_FI_DEV_MIG_MAX_SLICES = v;
				} else if ("DCGM_FI_DEV_MIG_GI_INFO".equals(kv[0])) {
					m.DCGM_FI_DEV_MIG_GI_INFO = v;
				} else if ("DCGM_FI_DEV_MIG_CI_INFO".equals(kv[0])) {
					m.DCGM_FI_DEV_MIG_CI_INFO = v;
				}
			}
		}

		return m;
	}

	private static NvidiaHelper instance;

	/**
	 * Synchronized lazy creation, so the HTTP client is built once and is ready before any caller
	 * gets the instance.
	 */
	public static synchronized NvidiaHelper getInstance() {
		if (instance == null) {
			instance = new NvidiaHelper();
			instance.initHttpClient();
		}
		return instance;
	}

}
