/*
 * Boots the agent under a class-wide lock. It sets the home directory and reloads configuration,
 * seeds key generation, connects the TCP session and creates the node, container, counter, log and
 * optional GPU components. It then builds one ParamPack describing the JVM, OS, container, cloud
 * platform and an optional server agent pcode. That same pack is sent as the boot pack, sent again
 * through ProjectNamespaceHelper, kept in AgentInfo.info and logged. The helpers register the pod
 * volume listener with cAdvisor and copy system properties only when they are defined.
 */
package valvadex.agent.boot;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Properties;

import valvadex.Version;
import valvadex.agent.App;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.facade.PodVolumeHelper;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.gpu.GPUPerfManager;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.net.micro.MicroAgentTcpServer;
import valvadex.agent.nodelog.container.ContainerLogSinkManager;
import valvadex.agent.nodelog.watchlog.WatchLogManager;
import valvadex.agent.scraper.ContainerPerfScraper;
import valvadex.agent.scraper.NodeProcessPerfScraper;
import valvadex.agent.sender.tagcount.ContainerForeignProjectMappingSender;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.CloudPlatformHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.exec.PanicManager;
import valvadex.lang.H2;
import valvadex.lang.License;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class AgentBoot extends Thread {

	public static final synchronized void boot() {
		// valvadex.home must be set before the configuration reload, which reads from it; when
		// absent it falls back to the directory of the jar holding App.
		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(App.class);
			System.setProperty("valvadex.home", home);
		}
		Configure conf = Configure.getInstance();
		conf.reload();

		Logo.print();
		// The PID is shifted into the high 32 bits and XORed with the nanosecond clock, so agents
		// reading the same clock value under different PIDs still get different seeds; for
		// example, PID 7 flips bits 32 to 34 of the time value.
		long seed = System.nanoTime() ^ ((long) SysJMX.getProcessPID() << 32);
		KeyGen.setSeed(seed);

		// The tracker comes from PanicManager under the TcpSession class name and is attached
		// before waitForConnection, so it is in place when the session first connects.
		H2<String, Boolean> tcpSessionTracker = PanicManager.getInstance().getTracker(TcpSession.class.getName());

		TcpSession.getInstance().setTracker(tcpSessionTracker);
		initCadvisor();
		TcpRequestMgr.getInstance();
		TcpSession.getInstance().waitForConnection();
		ValvadexNodeHelper.setPrefix(Configure.getSysPrefix());
		ValvadexNodeHelper.setCgroupVersion();
		// The results of these getInstance calls are discarded; they are made for the effect of
		// creating each component, in this order, after the connection wait returns.
		NodeProcessPerfScraper.getInstance();
		ContainerPerfScraper.getInstance();
		CounterExecutingManager.getInstance();
		MicroAgentTcpServer.getInstance();
		ContainerLogSinkManager.getInstance();
		ContainerForeignProjectMappingSender.getInstance();
		// Start GPU module if enabled
		if (Configure.getInstance().gpuEnabled) {
			GPUPerfManager.getInstance();
		}
		// Start log manager
		WatchLogManager.getInstance();

		Properties sysProp = System.getProperties();
		ParamPack param = new ParamPack();
		copy(sysProp, param, "java.version");
		copy(sysProp, param, "java.vendor");
		copy(sysProp, param, "java.home");
		copy(sysProp, param, "os.name");
		copy(sysProp, param, "os.arch");
		copy(sysProp, param, "os.version");
		copy(sysProp, param, "file.encoding");

		RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();

		List<String> cmdArgs = rmx.getInputArguments();
		// Heap and stack options keep their first four characters as the key and the rest as the
		// value, so -Xmx512m becomes -Xmx=512m and -Xss1m becomes -Xss=1m; -Xint is stored as a
		// true flag.
		for (int i = 0; i < cmdArgs.size(); i++) {
			String x = cmdArgs.get(i);
			if ((x.startsWith("-Xm")) || (x.startsWith("-Xs"))) {
				param.put(x.substring(0, 4), x.substring(4));
			} else if (x.equals("-Xint")) {
				param.put("-Xint", new BooleanValue(true));
			}
		}
		
		// Extract server agent pcode from license if server agent is enabled
		Logger.println("A0618", "valvadex_server_agent_enabled=" + Configure.getInstance().valvadex_server_agent_enabled);
		// A pcode set directly in configuration takes precedence, and the conf file is read only
		// when that value is null or empty. A non-numeric value is logged, no pcode is added, and
		// boot goes on.
		if (Configure.getInstance().valvadex_server_agent_enabled) {
			// Check if pcode is directly provided via configuration
			String directPcode = Configure.getInstance().valvadex_server_agent_pcode;
			if (directPcode != null && !directPcode.isEmpty()) {
				try {
					long pcode = Long.parseLong(directPcode);
					param.put("server_agent_pcode", pcode);
					Logger.println("A137", "Server agent pcode added directly: " + pcode);
				} catch (NumberFormatException e) {
					Logger.println("E138", "Invalid server agent pcode format: " + directPcode);
					ExceptionUtil.printStackTrace(e);
				}
			} else {
				// Get server agent conf path (mounted host path + server agent path)
				String mountedServerAgentConfPath = Configure.getInstance().host_path_prefix; 
				// The prefix and the path are joined with no separator added, so any slash between
				// them must already be part of one of the two values.
				String serverAgentConfPath = mountedServerAgentConfPath + Configure.getInstance().valvadex_server_agent_path;
				
				Logger.println("A0618", "Server agent conf path: " + serverAgentConfPath);
				
				// Any failure while reading or parsing the file is logged and leaves the pcode
				// out; boot continues.
				try {
					// Read agent conf file to get license
					byte[] fileContentBytes = FileUtil.readAll(new File(serverAgentConfPath));
					Logger.println("A0618", "Server agent conf file content length: " + (fileContentBytes != null ? fileContentBytes.length : 0));
					String fileContent = fileContentBytes != null ? new String(fileContentBytes) : null;
					if (fileContent != null && !fileContent.isEmpty()) {
						// Parse license: license="..." or license=...
						int licenseStartIndex = fileContent.indexOf("license=\"");
						// The quoted form is tried first, and the unquoted form only when
						// license=" does not appear at all. An opening quote with no closing one
						// therefore adds nothing, and license="" is skipped because the end index
						// equals the start index.
						if (licenseStartIndex >= 0) {
							licenseStartIndex += "license=\"".length();
							int licenseEndIndex = fileContent.indexOf("\"", licenseStartIndex);
							if (licenseEndIndex > licenseStartIndex) {
								String license = fileContent.substring(licenseStartIndex, licenseEndIndex);
								License.Key key = License.getKey(license);
								// Add server agent pcode to param
								param.put("server_agent_pcode", key.pcode);
								Logger.println("A137", "Server agent pcode added from license: " + key.pcode);
							}
						} else {
							// Try without quotes: license=...
							licenseStartIndex = fileContent.indexOf("license=");
							if (licenseStartIndex >= 0) {
								licenseStartIndex += "license=".length();
								// An unquoted value runs to the next newline or to the end of the
								// file and is then trimmed; for example, license=abc followed by a
								// newline yields abc.
								int licenseEndIndex = fileContent.indexOf("\n", licenseStartIndex);
								if (licenseEndIndex < 0) {
									licenseEndIndex = fileContent.length();
								}
								if (licenseEndIndex > licenseStartIndex) {
									String license = fileContent.substring(licenseStartIndex, licenseEndIndex).trim();
									License.Key key = License.getKey(license);
									// Add server agent pcode to param
									param.put("server_agent_pcode", key.pcode);
									Logger.println("A137", "Server agent pcode added from unquoted license: " + key.pcode);
								}
							}
						}
					}
				} catch (Exception e) {
					Logger.println("E138", "Failed to read server agent license: " + e.getMessage());
					ExceptionUtil.printStackTrace(e);
				}
			}
		}

		param.put("java.name", rmx.getName());
		param.put("java.start", rmx.getStartTime());
		// The start time is in milliseconds, and multiplying by 1,000,000 gives nanoseconds; for
		// example, 1,500 ms becomes 1,500,000,000.
		param.put("infra.createdtime", rmx.getStartTime() * 1000000);

		copy(sysProp, param, "valvadex.pid");
		copy(sysProp, param, "valvadex.oid");
		copy(sysProp, param, "valvadex.oname");
		copy(sysProp, param, "valvadex.type");

		KubeUtil.loadContainerId();
		// When a container id is found, it is set both as a system property and in the boot pack.
		if (KubeUtil.container_id != null) {
			System.setProperty("valvadex.container", KubeUtil.container_id);
			param.put("valvadex.container", KubeUtil.container_id);
		}

		param.put("valvadex.version", Version.getAgentFullVersion());
		// TODO: 기타 환경정보들 넣어 주기.

		
		// GET CPU, MEM
		param.put("os.cpuvendor", ValvadexNodeHelper.getInstance().getCpuType());
		param.put("os.memory", ValvadexNodeHelper.getInstance().getOSMemory());
		try {
			// If GetCPUNum throws IOException, os.cpucore is left out of the pack and boot goes
			// on.
			param.put("os.cpucore", Integer.toString(ValvadexNodeHelper.getInstance().GetCPUNum()));
		} catch (IOException e) {
			ExceptionUtil.printStackTrace(e);
		}

		// cloud platform
		CloudPlatformHelper.update(param);
		
		// Normal boot
		DataPackSender.sendBoot(param);
		
		// NS boot
		ProjectNamespaceHelper.getInstance().send(param);

		// The same pack that was just sent is kept here for later readers.
		AgentInfo.info = param;

		Logger.println("A136", 10, param.toFormatString());
	}

	private static void initCadvisor() {
		// Registers the pod volume helper's listener for container info with the cAdvisor helper;
		// boot calls this before waiting for the TCP connection.
		CAdvisorHelper.getInstance().addContainerInfoListener(PodVolumeHelper.getInstance().getContainerInfoListener());
	}

	private static void copy(Properties sysp, ParamPack map, String key) {
		// Absent keys are skipped instead of being stored as null, so the pack holds only
		// properties the JVM defines.
		if (sysp.containsKey(key))
			map.put(key, sysp.getProperty(key));
	}
}
