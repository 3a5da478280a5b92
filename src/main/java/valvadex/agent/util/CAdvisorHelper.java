/*
 * Runs a local helper process that serves container and host metrics over HTTP on localhost, and
 * turns its JSON replies into the agent's container and node models. The singleton thread from
 * getInstance installs the helper when helper_embedded is set, polls its /health endpoint every
 * second, and kills the helper when that check fails so the next pass relaunches it. It also
 * rebuilds the async I/O reactor whenever the reactor's thread has exited. Blocking calls share
 * one HttpClient with a response handler per endpoint, while per-container stats and volume
 * lookups fan out through a non-blocking connection pool and join on a CountDownLatch. A
 * last-value cache keyed by container id, plus a node key, holds metrics between collection
 * passes, and a summary array set from outside feeds the cached listing methods.
 */
package valvadex.agent.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.kubernetes.client.openapi.models.V1ContainerPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.RequestExpectContinue;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.nio.DefaultHttpClientIODispatch;
import org.apache.http.impl.nio.pool.BasicNIOConnPool;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.protocol.BasicAsyncResponseConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestExecutor;
import org.apache.http.nio.protocol.HttpAsyncRequester;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.http.util.EntityUtils;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.ContainerPodsV3;
import valvadex.agent.model.ContainerEvent;
import valvadex.agent.model.ContainerInfo;
import valvadex.agent.model.ContainerMount;
import valvadex.agent.model.ContainerNetstat;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.model.ContainerStat;
import valvadex.agent.model.ContainerState;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.model.ContainerVolume;
import valvadex.agent.model.NodeDiskPerf;
import valvadex.agent.model.NodeNetworkPerf;
import valvadex.agent.model.NodeProcessPerf;
import valvadex.agent.model.PortMapping;
import valvadex.agent.model.PortsEx;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Extends Thread so the singleton itself is the supervising loop in run(). getInstance marks it as
 * a daemon, so it does not keep the JVM alive on its own.
 */
public class CAdvisorHelper extends Thread {
	public static final String CPU_PCT = "cpu_pct";
	public static final String MEM_PCT = "mem_pct";
	public static final String HOSTPATH_PREFIX = "/rootfs";
	/**
	 * State codes as chars. parseContainerState and parseContainerdState narrow them to bytes
	 * stored in ContainerSpec.state, and 0 stands for a state that maps to none of them. PAUSED,
	 * RESTARTING and OOMKILLED come only from an inspect result.
	 */
	public static final char RUNNING = 'r';
	public static final char PAUSED = 'p';
	public static final char RESTARTING = 'e';
	public static final char OOMKILLED = 'o';
	public static final char DEAD = 'd';
	public static final char WAITING = 'w';
	/**
	 * Ten-second connect and two-minute read limits for the blocking HttpClient built in
	 * initHttpClient. The async pool requests go through a separate path and are not configured
	 * with these values.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 120000;
	private static final String EXECUTABLE_NAME = "cadvisor_helper";
	private static final String LOCALHOST = "localhost";
	private static final long SLEEP_INTERVAL_MILLIS = 1000;
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final int RETRY_COUNT = 5;
	/**
	 * Key under which node-level values share lastValueCache with the per-container entries.
	 */
	private static final String NODE = "__node__";
	/**
	 * This one port is both the -port argument given to the launched helper and the port in every
	 * request URL and async target, so the two stay in step.
	 */
	private static int DEFAULT_PORT = 6801;
	private static CAdvisorHelper instance;
	/**
	 * Starting capacity of both caches. onContainerFound raises it, and because it is static the
	 * raised value is kept for the rest of the process.
	 */
	private static int MAX_CONTAINERS = 200;
	/**
	 * Set by createHttpAsyncPool and replaced on each rebuild. Each async call reads these fields
	 * at the moment it runs.
	 */
	protected HttpProcessor httpproc = null;

	protected HttpAsyncRequestExecutor protocolHandler = null;
	protected IOEventDispatch ioEventDispatch = null;

	protected ConnectingIOReactor ioReactor = null;
	protected BasicNIOConnPool pool = null;
	protected Thread t = null;
	/**
	 * Set to true by the reactor thread once execute returns. run() polls it to decide when to
	 * build a fresh reactor and pool.
	 */
	protected boolean ioReactorShutdown = true;
	/**
	 * Null until setContainerSpecCache is first called. Both cached listing methods return without
	 * doing any work while it is null.
	 */
	protected ContainerSummary[] containerSummaryCache;
	Configure conf = Configure.getInstance();
	HttpClient client;
	List<H1<ContainerInfo>> containerInfoListeners = new ArrayList<H1<ContainerInfo>>();
	/**
	 * Set only after a connect check succeeds in installExecutable. It is cleared when the health
	 * check fails.
	 */
	private boolean isInstalled = false;
	/**
	 * Sentinel stored for containers whose inspect returned null. It is compared by identity, so a
	 * container that was not found is not inspected again on every pass.
	 */
	private static final ContainerInfo EMPTY_CONTAINER_INFO = new ContainerInfo();
	/**
	 * Inspect results by container id, filled lazily in listContainersExCache.
	 */
	private StringKeyLinkedMap<ContainerInfo> containerInfoCache = new StringKeyLinkedMap<ContainerInfo>()
			.setMax(MAX_CONTAINERS);
	/**
	 * Handle of the most recently launched helper. run() sets it to null after a failed health
	 * check so the install loop launches a new one.
	 */
	private Process installedProcess;
	/**
	 * The create override supplies the empty MapValue a new key starts with. This lets callers
	 * chain intern(id).put(...) without a null check.
	 */
	private StringKeyLinkedMap<MapValue> lastValueCache = new StringKeyLinkedMap<MapValue>() {
		protected MapValue create(String key) {
			return new MapValue();
		}
	}.setMax(MAX_CONTAINERS);

	/**
	 * Order matters here. The blocking client and the async pool exist before installExecutable,
	 * which can wait for the helper to start. The supervising thread itself starts only after this
	 * constructor returns, in getInstance.
	 */
	private CAdvisorHelper() {
		isInstalled = false;
		initHttpClient();
		try {
			createHttpAsyncPool();
		} catch (IOReactorException e) {
			Logger.println(this.getClass(), e);
		}
		initLogging();
		try {
			installExecutable();
		} catch (IOException e) {
			Logger.println(CAdvisorHelper.class, e);
		} catch (InterruptedException e) {
			Logger.println(CAdvisorHelper.class, e);
		}

	}

	/**
	 * These timeouts apply to every blocking GET in this class, since all of them go through this
	 * client.
	 */
	private void initHttpClient() {
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT).build();
		client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
	}

	/**
	 * Turns off java.util.logging output for the listed HttpClient logger names, so request
	 * traffic does not flood the log.
	 */
	private void initLogging() {
		String[] loggernames = new String[] { "org.apache.http", "org.apache.http.wire", "org.apache.http.impl.conn",
				"org.apache.http.impl.client", "org.apache.http.client" };
		for (String loggername : loggernames) {
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger(loggername);
			logger.setLevel(Level.OFF);
		}
	}

	/**
	 * Builds the request interceptor chain, the reactor and the connection pool. It then runs the
	 * reactor on its own thread, because execute blocks for the reactor's whole lifetime.
	 */
	private void createHttpAsyncPool() throws IOReactorException {
		this.httpproc = HttpProcessorBuilder.create().add(new RequestContent()).add(new RequestTargetHost())
				.add(new RequestConnControl()).add(new RequestUserAgent("CAdvisorHelper/1.0"))
				.add(new RequestExpectContinue()).build();

		this.protocolHandler = new HttpAsyncRequestExecutor();
		this.ioEventDispatch = new DefaultHttpClientIODispatch(this.protocolHandler, ConnectionConfig.DEFAULT);
		this.ioReactor = new DefaultConnectingIOReactor();
		this.pool = new BasicNIOConnPool(this.ioReactor, ConnectionConfig.DEFAULT);
		// Every async request targets the same localhost host and port, which makes this a single
		// route. At most 100 connections are leased at once, and further requests wait for a free
		// one.
		this.pool.setDefaultMaxPerRoute(100);
		this.pool.setMaxTotal(100);

		// The field t is overwritten on each rebuild. The thread exits once execute returns, after
		// setting the shutdown flag.
		t = new Thread(new Runnable() {
			public void run() {
				try {
					ioReactor.execute(ioEventDispatch);
				} catch (InterruptedIOException ex) {
					Logger.println(CAdvisorHelper.class, ex);
				} catch (IOException e) {
					Logger.println(CAdvisorHelper.class, e);
				}
				Logger.println("CAH136", "ioReactor Shutdown");
				ioReactorShutdown = true;
			}
		});
		// Cleared before start(), so a reactor that fails instantly still leaves its true flag.
		ioReactorShutdown = false;
		t.start();
	}

	/**
	 * Returns 0 on every path, so callers learn the outcome from isInstalled rather than from the
	 * return value.
	 */
	private int installExecutable() throws IOException, InterruptedException {
		// When the helper is not embedded, nothing is launched and isInstalled is left as it was.
		if (Configure.getInstance().helper_embedded == false) {
			return 0;
		}
		isInstalled = false;
		Path cadvisorExe = Paths.get(Configure.getInstance().cadvisorPrefix, EXECUTABLE_NAME);
		// Loops until a helper process has been started and its port accepts a TCP connection. It
		// relaunches once the last helper has exited and never gives up, so a binary that cannot
		// start keeps the caller looping.
		while (installedProcess == null || !tryConnect()) {
			// A helper that is still running but not yet accepting connections gets another second
			// instead of a second launch.
			if (installedProcess != null && installedProcess.isAlive()) {
				Thread.sleep(SLEEP_INTERVAL_MILLIS);
				continue;
			}
			// The command line is the helper binary under cadvisorPrefix, followed by -port and
			// DEFAULT_PORT.
			installedProcess = ProcessUtil
					.execute(new String[] { cadvisorExe.toString(), "-port", Integer.toString(DEFAULT_PORT) });

			// Drains the helper's standard output on a separate thread and logs it line by line.
			// Reading the stream keeps the child from stalling on a full pipe, and the reader ends
			// when the stream closes.
			SimpleThreadUtil.runAsync(new Runnable() {
				public void run() {
					BufferedReader bri = new BufferedReader(new InputStreamReader(installedProcess.getInputStream()));
					String line;
					try {
						while ((line = bri.readLine()) != null) {
							Logger.println("CAH271", line);
						}
					} catch (IOException e) {
						ExceptionUtil.printStackTrace(e);
					}
				}
			});

			// Gives the new process one second to open its port before the loop condition tests
			// it. The result of the 10 ms waitFor below is not acted on.
			Thread.sleep(SLEEP_INTERVAL_MILLIS);
			try {
				if (!installedProcess.waitFor(10, TimeUnit.MILLISECONDS)) {

				}
			} catch (InterruptedException e) {
				Logger.println(CAdvisorHelper.class, e);
			}
		}

		isInstalled = true;

		return 0;
	}

	/**
	 * Probes the port with a plain TCP connect limited to one second. Any failure, including a
	 * refused connection while the helper starts, returns false and logs the stack, so each failed
	 * poll adds a log entry.
	 */
	private boolean tryConnect() {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(LOCALHOST, DEFAULT_PORT), 1000);
			socket.close();
			return true;
		} catch (Exception e) {
			Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
			return false;
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The first call runs
	 * the constructor, so in embedded mode it returns only after the helper accepts connections.
	 * It then starts the supervising thread and waits briefly for a node name.
	 */
	public static final synchronized CAdvisorHelper getInstance() {
		if (instance == null) {
			instance = new CAdvisorHelper();

			instance.setName("ValvaDex-CAdvisor");
			instance.setDaemon(true);
			instance.start();

			instance.preLoad();
		}
		return instance;
	}

	/**
	 * Polls for the node name at most RETRY_COUNT times with 100 ms pauses, so it waits about half
	 * a second at most. It returns whether or not a name appeared.
	 */
	private void preLoad() {
		for (int i = 0; StringUtil.isEmpty(getNodeName()) && i < RETRY_COUNT; i++) {

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Logger.println(this.getClass(), e);
			}
		}

	}

	public String getNodeName() {
		return Configure.getNodeName();
	}

	/**
	 * Loops forever, pausing one second per pass. In embedded mode it reinstalls the helper when
	 * isReady is false and kills it when the health check fails. Otherwise it only keeps the async
	 * reactor alive.
	 */
	public void run() {
		while (true) {
			if (Configure.getInstance().helper_embedded) {
				try {
					// The reactor is rebuilt before reinstalling, so stats requests have a working
					// pool once the helper is back.
					if (isReady() == false) {
						if (ioReactorShutdown) {
							try {
								createHttpAsyncPool();
							} catch (IOReactorException e) {
								Logger.println(CAdvisorHelper.class, e);
							}
						}
						installExecutable();
					}
					try {
						boolean isHealthy = false;
						try {
							// Any exception from the health request counts as unhealthy, for
							// example a refused connection, a status of 300 or more, or a body
							// that is not JSON.
							isHealthy = getHealth();
						} catch (Exception e) {
							Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
						}

						if (!isHealthy) {
							try {
								// Kills every process with the helper's name through killall, then
								// clears the install state. The continue skips the one-second
								// sleep, so the next pass relaunches the helper at once.
								Runtime.getRuntime().exec("killall -9 " + EXECUTABLE_NAME);
							} catch (Exception e) {
								Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
							}
							isInstalled = false;
							installedProcess = null;
							continue;
						}

					} catch (Exception e) {
						Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
					}
				} catch (Exception e) {
					Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
				}

			} else {
				if (ioReactorShutdown) {
					try {
						createHttpAsyncPool();
					} catch (IOReactorException e) {
						Logger.println(CAdvisorHelper.class, e);
					}
				}
			}
			try {
				Thread.sleep(SLEEP_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				Logger.println(CAdvisorHelper.class, e);
			}
		}

	}

	/**
	 * waitFor returning true within 10 ms means the process has exited, which reports not ready
	 * even while isInstalled is still set. An interrupt falls through to isInstalled.
	 */
	private boolean isReady() {
		if (installedProcess != null) {
			try {
				if (installedProcess.waitFor(10, TimeUnit.MILLISECONDS)) {
					return false;
				}
			} catch (InterruptedException e) {
				Logger.println(CAdvisorHelper.class, e);
			}
		}
		return isInstalled;
	}

	/**
	 * Reports healthy only when the body parses as a JSON object whose OK field is the integer 1.
	 */
	private boolean getHealth() throws JSONException, ClientProtocolException, IOException {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/health";
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				// Every handler in this class follows the same steps: read the body to a string,
				// consume the entity, release the connection, and only then reject a status of 300
				// or more. The body is therefore still available for the failure log line.
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					if (conf.debug) {
						Logger.println("CAH289", "CAdvisor Fail Response Code : "
								+ response.getStatusLine().getStatusCode() + " " + respstr);
					}
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};
		JSONObject healthCheck = new JSONObject(client.execute(get, responseHandler));
		return healthCheck.has("OK") && healthCheck.getInt("OK") == 1;
	}

	/**
	 * Returns the raw JSON array from /host/disks without filtering. getDiskPerfEx reads the same
	 * endpoint but filters the entries and maps them to typed objects.
	 */
	public JSONArray getDiskPerf() throws JSONException, ClientProtocolException, IOException {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/host/disks";
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH293", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};
		return new JSONArray(client.execute(get, responseHandler));
	}

	/**
	 * Returns the raw JSON array from /host/networks. getNetworkPerfEx is the filtered, typed form
	 * of the same data.
	 */
	public JSONArray getTrafficPerf() throws JSONException, ClientProtocolException, IOException {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/host/networks";
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH322", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};
		return new JSONArray(client.execute(get, responseHandler));
	}

	/**
	 * Fetches the live container list and hands each non-ignored container to h1 as a
	 * ContainerSpec through iterateContainerSpec. Unlike the cached listing methods, it does not
	 * read containerSummaryCache.
	 */
	public void listContainersEx(final H1<ContainerSpec> h1) throws JSONException, ClientProtocolException, IOException {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/container";

		final ContainerTypeCheck check = new ContainerTypeCheck();

		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();

				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH362", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};

		// Jackson maps the body straight onto ContainerSummary. A body that does not match throws
		// to the caller before any callback runs.
		ContainerSummary[] containers = MAPPER.readValue(client.execute(get, responseHandler), ContainerSummary[].class);
		if (conf.debug) {
			Logger.println("CAH422", "CAdvisor containers size: " + containers.length);
		}
		iterateContainerSpec(containers, new H1<ContainerSpec>() {

			public void process(ContainerSpec spec) throws Exception {
				h1.process(spec);
			}

		});
	}

	/**
	 * Copies each summary into a new ContainerSpec and calls h1 once for each container that
	 * passes the command and image ignore rules. An exception from h1 is logged and the loop moves
	 * on, so one bad container does not stop the rest.
	 */
	private void iterateContainerSpec(ContainerSummary[] containers, H1<ContainerSpec> h1) {
		for (ContainerSummary container : containers) {
			if (conf.debug) {
				Logger.println("CAH427", "CAdvisor containers podName: " + container.podname);
				Logger.println("CAH427", "CAdvisor containers id: " + container.id);
				Logger.println("CAH427",
						"CAdvisor containers command: " + container.command + " "
								+ Configure.getInstance().isCommandIgnorable(container.command));
				Logger.println("CAH427",
						"CAdvisor containers image: " + container.image + " "
								+ Configure.getInstance().isImageIgnorable(container.image));
			}
			if (Configure.getInstance().isCommandIgnorable(container.command)
					|| Configure.getInstance().isImageIgnorable(container.image)) {
				continue;
			}
			ContainerSpec cs = new ContainerSpec();
			cs.podUid = container.podUid;
			if (container.names != null) {
				for (String name : container.names) {
					cs.names.add(name);
				}
			}

			if (container.ports != null) {
				for (PortMapping portmapping : container.ports) {
					PortsEx port = new PortsEx();
					port.ip = portmapping.ip;
					port.privatePort = portmapping.privatePort;
					port.publicPort = portmapping.publicPort;
					port.type = portmapping.type;
					cs.ports.add(port);
				}
			}

			// Each list is created only when some port carries that field, and null fields are
			// skipped, so the lists need not line up by index. Example: ports {80, no host port}
			// and {443, host 8443} give containerPortList [80, 443] and containerPortHostPortList
			// [8443].
			if (container.v1ContainerPortList != null) {
				for (V1ContainerPort v1ContainerPort : container.v1ContainerPortList) {
					Integer containerPort = v1ContainerPort.getContainerPort();
					Integer containerPortHostPort = v1ContainerPort.getHostPort();
					String containerPortHostIP = v1ContainerPort.getHostIP();
					String containerPortName = v1ContainerPort.getName();
					String containerPortProtocol = v1ContainerPort.getProtocol();

					if (containerPort != null) {
						if (cs.containerPortList == null) {
							cs.containerPortList = new ListValue();
						}
						cs.containerPortList.add(containerPort.intValue());
					}

					if (containerPortHostPort != null) {
						if (cs.containerPortHostPortList == null) {
							cs.containerPortHostPortList = new ListValue();
						}
						cs.containerPortHostPortList.add(containerPortHostPort.intValue());
					}

					if (containerPortHostIP != null) {
						if (cs.containerPortHostIPList == null) {
							cs.containerPortHostIPList = new ListValue();
						}
						cs.containerPortHostIPList.add(containerPortHostIP);
					}

					if (containerPortName != null) {
						if (cs.containerPortNameList == null) {
							cs.containerPortNameList = new ListValue();
						}
						cs.containerPortNameList.add(containerPortName);
					}

					if (containerPortProtocol != null) {
						if (cs.containerPortProtocolList == null) {
							cs.containerPortProtocolList = new ListValue();
						}
						cs.containerPortProtocolList.add(containerPortProtocol);
					}

				}
			}

			cs.podPhase = container.podPhase;

			cs.command = container.command;
			// Optional fields are copied only when present, so a missing value keeps
			// ContainerSpec's own default.
			if (container.created != null)
				cs.created = container.created;
			cs.id = container.id;
			cs.image = container.image;
			cs.imageid = container.imageId;
			cs.ready = container.ready;

			if (container.labels != null) {
				for (String key : container.labels.keySet()) {
					cs.labels.put(key, container.labels.get(key));
				}
			}

			cs.status = container.status;
			cs.kube_state = container.state;
			if (container.kubeConState != null)
				cs.kubeConState = container.kubeConState;
			if (container.kubeConStateReason != null)
				cs.kubeConStateReason = container.kubeConStateReason;
			if (container.kubeLastConState != null)
				cs.kubeLastConState = container.kubeLastConState;
			if (container.kubeLastConStateReason != null)
				cs.kubeLastConStateReason = container.kubeLastConStateReason;

			// A zero timestamp is treated the same as a missing one.
			if (container.kubeLastConStarted != null && container.kubeLastConStarted != 0)
				cs.kubeLastConStarted = container.kubeLastConStarted;
			if (container.kubeLastConFinished != null && container.kubeLastConFinished != 0)
				cs.kubeLastConFinished = container.kubeLastConFinished;

			cs.cpuLimitContained = container.cpuLimitContained;
			cs.cpuRequestContained = container.cpuRequestContained;
			cs.memoryLimitContained = container.memoryLimitContained;
			cs.memoryRequestContained = container.memoryRequestContained;
			cs.ephemeralStorageLimitContained = container.ephemeralStorageLimitContained;
			cs.ephemeralStorageRequestContained = container.ephemeralStorageRequestContained;

			cs.gpuResources = container.gpuResources;

			cs.state = parseContainerdState(container.state);

			// An "m" suffix means the value is already in millicores; a bare number is in cores
			// and is scaled by 1000. Example: "500m" gives 500 and "2" gives 2000. A null cpuLimit
			// fails the parse below like any unparseable one.
			if (container.cpuLimit != null && container.cpuLimit.indexOf("m") >= 0) {

				cs.cpuLimit = Long.parseLong(StringUtil.split(container.cpuLimit, "m")[0]);

			} else {
				try {
					// A null or unparseable core count leaves cpuLimit at its previous value.
					cs.cpuLimit = Long.parseLong(container.cpuLimit) * 1000L;
				} catch (NumberFormatException e) {

				}

			}

			cs.namespace = container.namespace;
			cs.podname = container.podname;
			cs.valvadexForeignPlatform = container.valvadexForeignPlatform;
			cs.valvadexForeignPcode = container.valvadexForeignPcode;

			if (conf.debug) {
				Logger.println("CAH468", "CAdvisor containers callback");
			}
			try {
				h1.process(cs);
			} catch (Exception e) {
				Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
			}
		}
	}

	/**
	 * Maps running to RUNNING, waiting to WAITING and terminated to DEAD. Any other string, null
	 * included, gives 0.
	 */
	private byte parseContainerdState(String status) {
		byte state = 0;

		if ("running".equals(status)) {
			state = RUNNING;
		} else if ("waiting".equals(status)) {
			state = WAITING;
		} else if ("terminated".equals(status)) {
			state = DEAD;
		}

		return state;
	}

	/**
	 * Uses org.json rather than Jackson and keeps only the id and image. Id, Image and Command
	 * must all be present, since getString throws for a missing key. An exception from h1 stops
	 * the loop and reaches the caller.
	 */
	public void listSimpleContainers(H1<MapValue> h1) throws Exception {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/container";
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH625", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};
		JSONArray containers = new JSONArray(client.execute(get, responseHandler));

		for (int i = 0; i < containers.length(); i++) {
			JSONObject container = containers.getJSONObject(i);
			String id = container.getString("Id");
			String image = container.getString("Image");
			String command = container.getString("Command");

			if (Configure.getInstance().isCommandIgnorable(command) || Configure.getInstance().isImageIgnorable(image)) {
				continue;
			}
			MapValue cm = new MapValue();
			cm.put("id", id);
			cm.put("image", image);
			h1.process(cm);
		}
	}

	/**
	 * Stores the value under the metric in the container's map, creating that map on first use.
	 */
	public void putPerf(String containerid, String metric, Value lastValue) {
		lastValueCache.intern(containerid).put(metric, lastValue);
	}

	public void putPerf(String containerid, String metric, byte lastValue) {
		lastValueCache.intern(containerid).put(metric, lastValue);
	}

	/**
	 * Returns the map held in the cache, so changes the caller makes land in the cache.
	 */
	public MapValue internContainerMetrics(String containerid) {
		return lastValueCache.intern(containerid);
	}

	/**
	 * Returns 0 when the metric was never stored for this container. Because the lookup goes
	 * through intern, it also creates an empty map for a container id not seen before.
	 */
	public float getPerfFloatContainerId(String containerid, String metric) {
		if (lastValueCache.intern(containerid).containsKey(metric)) {
			return lastValueCache.intern(containerid).getFloat(metric);
		}
		return 0f;
	}

	public long getPerfLongContainerId(String containerid, String metric) {
		if (lastValueCache.intern(containerid).containsKey(metric)) {
			return lastValueCache.intern(containerid).getLong(metric);
		}
		return 0L;
	}

	/**
	 * A null is stored as 0, so later reads return zero rather than treating the metric as absent.
	 */
	public void putPerf(String containerid, String metric, Long lastValue) {
		if (lastValue != null) {
			lastValueCache.intern(containerid).put(metric, lastValue.longValue());
		} else {
			lastValueCache.intern(containerid).put(metric, 0);
		}

	}

	public int getPerfIntContainerId(String containerid, String metric) {
		if (lastValueCache.intern(containerid).containsKey(metric)) {
			return lastValueCache.intern(containerid).getInt(metric);
		}
		return 0;
	}

	/**
	 * Reads the stored value as an int and narrows it to a byte, matching the byte overload of
	 * putPerf.
	 */
	public byte getPerfCharContainerId(String containerid, String metric) {
		if (lastValueCache.intern(containerid).containsKey(metric)) {
			return (byte) lastValueCache.intern(containerid).getInt(metric);
		}
		return 0;
	}

	/**
	 * Since and until are sent as seconds with an s suffix, or left empty when not positive.
	 * Example: sinceseconds 300 and untilseconds 0 give since=300s and an empty until. The raw
	 * response body is returned unparsed.
	 */
	public String getContainerLastLog(String containerid, int taillines, long sinceseconds, long untilseconds)
			throws ClientProtocolException, IOException {
		String since = "";

		if (sinceseconds > 0) {
			since = sinceseconds + "s";
		}

		String until = "";
		if (untilseconds > 0) {
			until = untilseconds + "s";
		}

		// The container id is placed into the path exactly as given.
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/container/" + containerid + "/logs?" + "stdout=1"
				+ "&stderr=1" + "&since=" + since + "&until=" + until + "&timestamps=1" + "&tail=" + taillines
				+ "&follow=0";

		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH748", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};
		return client.execute(get, responseHandler);

	}

	/**
	 * Returns the live list as ContainerSummary objects, the same type that setContainerSpecCache
	 * stores, with no ignore filtering.
	 */
	public ContainerSummary[] listContainers()
			throws JsonParseException, JsonMappingException, ClientProtocolException, IOException {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/container";

		final ContainerTypeCheck check = new ContainerTypeCheck();

		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();

				Header[] headers = response.getHeaders("X-Container-Runtime");
				for (Header h : headers) {
					if ("containerd".equals(h.getValue())) {
						check.isContainerd = true;
					}
				}

				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH785", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};
		return MAPPER.readValue(client.execute(get, responseHandler), ContainerSummary[].class);
	}

	/**
	 * Works from the cached summary array. It builds a ContainerSpec for each container and fills
	 * state and CPU settings from a cached inspect. Running containers get an asynchronous stats
	 * request, and the parsed stat goes to h2. Non-running containers, non-2xx replies, failed
	 * requests and cancelled requests pass an empty ContainerStat instead.
	 */
	public void listContainersExCache(final H2<ContainerSpec, ContainerStat> h2)
			throws JsonParseException, JsonMappingException, ClientProtocolException, IOException {
		ContainerSummary[] containers = getAllContainerFromCache();

		if (containers == null) {
			return;
		}

		if (conf.debug) {
			Logger.println("CAH897", "containers.size:" + containers.length);
		}
		// Raises the cache caps before the loop so the inspect and metric caches can hold every
		// container in this pass. Example: 250 containers raise the cap from 200 to 350.
		onContainerFound(containers.length);

		// httpproc and pool are read at call time, and run() can replace them after a reactor
		// shutdown.
		HttpHost target = new HttpHost(LOCALHOST, DEFAULT_PORT);
		// The latch is sized to the full array; entries with an empty id count down as they are
		// skipped. The await below is bounded to 5 seconds, so any callbacks still pending when
		// it returns may run after this method has returned.
		final CountDownLatch latch = new CountDownLatch(containers.length);

		for (ContainerSummary container : containers) {
			if (StringUtil.isEmpty(container.id)) {
				latch.countDown();
				continue;
			}
			if (Configure.getInstance().isCommandIgnorable(container.command)
					|| Configure.getInstance().isImageIgnorable(container.image)) {
				if (conf.debug) {
					Logger.println("CAH897", "ignored command:" + container.command);
					Logger.println("CAH897", "ignored image:" + container.image);
				}
				latch.countDown();
				continue;
			}

			final ContainerSpec cs = new ContainerSpec();

			if (container.names != null) {
				for (String name : container.names) {
					cs.names.add(name);
				}
			}

			cs.command = container.command;
			if (container.created != null)
				cs.created = container.created;
			cs.id = container.id;
			cs.image = container.image;
			cs.imageid = container.imageId;
			cs.ready = container.ready;

			if (container.labels != null) {
				for (String key : container.labels.keySet()) {
					cs.labels.put(key, container.labels.get(key));
				}
			}
			if (container.sizeRootFs != null)
				cs.sizeRootFs = container.sizeRootFs;
			if (container.sizeRw != null)
				cs.sizeRw = container.sizeRw;

			if (container.ports != null) {
				for (PortMapping portmapping : container.ports) {
					PortsEx port = new PortsEx();
					port.ip = portmapping.ip;
					port.privatePort = portmapping.privatePort;
					port.publicPort = portmapping.publicPort;
					port.type = portmapping.type;
					cs.ports.add(port);
				}
			}
			cs.status = container.status;

			ContainerInfo cinfo = null;
			if (!containerInfoCache.containsKey(container.id)) {
				try {

					// Blocks this pass, one second at a time, until ContainerPodsV3 reports its
					// tags as initialized. Inspect then runs only once per container id for as
					// long as the result stays cached.
					while (ContainerPodsV3.ContainerTagInitialized == false) {
						ThreadUtil.sleep(1000);
					}

					cinfo = inspectContainer(container.id);
					// A null result stores the sentinel. An exception skips this put, so the
					// container is inspected again on the next pass.
					containerInfoCache.put(container.id, cinfo != null ? cinfo : EMPTY_CONTAINER_INFO);
				} catch (Exception e) {
					ExceptionUtil.printStackTrace(e);
				}
			} else {
				cinfo = containerInfoCache.get(container.id);

				if (cinfo == CAdvisorHelper.EMPTY_CONTAINER_INFO) {
					cinfo = null;
				}

			}
			if (cinfo != null) {

				cs.state = parseContainerState(cinfo);

				if (cinfo.hostConfig.cpusetCpus != null)
					cs.cpucount = cinfo.hostConfig.cpusetCpus.split(",").length;
				if (cinfo.hostConfig.cpuPeriod != null)
					cs.cpuperiod = cinfo.hostConfig.cpuPeriod;
			}
			cs.status = container.status;
			cs.kube_state = container.state;

			// This mapping of the runtime state string sets the state used from here on. Only
			// RUNNING containers go on to a stats request.
			cs.state = parseContainerdState(container.state);
			if (cs.state != RUNNING) {
				if (conf.debug) {
					Logger.println("CAH1025", "skip inspect/stats for non-running container:" + container.id + " state:"
							+ container.state + " pod:" + container.podname);
				}

				// Non-running containers still report their requests and limits. h2 runs on this
				// thread with an empty ContainerStat.
				cs.cpuRequest = parseMillicore(container.cpuRequest);
				cs.memRequest = parseMemory(container.memoryRequest);
				cs.ephemeralStorageRequest = parseEphemeralStorage(container.ephemeralStorageRequest);

				cs.cpuLimit = parseMillicore(container.cpuLimit);
				cs.memLimit = parseMemory(container.memoryLimit);
				cs.ephemeralStorageLimit = parseEphemeralStorage(container.ephemeralStorageLimit);

				ContainerStat cstat = new ContainerStat();
				try {
					h2.process(cs, cstat);
				} catch (Exception e) {
					Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
				}

				latch.countDown();
				continue;
			}

			if (container.kubeConState != null)
				cs.kubeConState = container.kubeConState;
			if (container.kubeConStateReason != null)
				cs.kubeConStateReason = container.kubeConStateReason;

			if (container.kubeLastConState != null)
				cs.kubeLastConState = container.kubeLastConState;
			if (container.kubeLastConStateReason != null)
				cs.kubeLastConStateReason = container.kubeLastConStateReason;
			if (container.kubeLastConStarted != null && container.kubeLastConStarted != 0)
				cs.kubeLastConStarted = container.kubeLastConStarted;
			if (container.kubeLastConFinished != null && container.kubeLastConFinished != 0)
				cs.kubeLastConFinished = container.kubeLastConFinished;

			if (container.cpuLimitContained) {

			}

			// Request and limit strings become millicores for CPU and bytes for memory and
			// storage. Example: cpuLimit "1500m" gives 1500, and memoryLimit "1Gi" gives
			// 1073741824.
			cs.cpuRequest = parseMillicore(container.cpuRequest);
			cs.memRequest = parseMemory(container.memoryRequest);
			cs.ephemeralStorageRequest = parseEphemeralStorage(container.ephemeralStorageRequest);

			cs.cpuLimit = parseMillicore(container.cpuLimit);
			cs.memLimit = parseMemory(container.memoryLimit);
			cs.ephemeralStorageLimit = parseEphemeralStorage(container.ephemeralStorageLimit);

			String statsurl = "/container/" + container.id + "/stats";

			BasicHttpRequest request = new BasicHttpRequest("GET", statsurl);
			HttpCoreContext coreContext = HttpCoreContext.create();

			// A new requester and context are created for each container. cs is final, so the
			// callback, which runs on the reactor thread, sees this container's spec.
			HttpAsyncRequester requester = new HttpAsyncRequester(httpproc);
			if (conf.debug) {
				Logger.println("CAH1026", "executing stats");
			}

			requester.execute(new BasicAsyncRequestProducer(target, request), new BasicAsyncResponseConsumer(),
					pool, coreContext, new FutureCallback<HttpResponse>() {

						public void completed(HttpResponse response) {

							// On a status below 300 the body is parsed into ContainerStat. A null
							// entity skips h2 for this container, and a parse or h2 exception is
							// printed. In both cases the latch still counts down below.
							if (response.getStatusLine().getStatusCode() < 300) {
								if (conf.debug)
									Logger.println("CAH1038", "status :" + response.getStatusLine().getStatusCode());
								HttpEntity responseEntity = response.getEntity();
								if (responseEntity != null) {
									try {
										String body = EntityUtils.toString(responseEntity);
										EntityUtils.consume(responseEntity);

										ContainerStat cstat = MAPPER.readValue(body, ContainerStat.class);

										if (conf.debug) {
											Logger.println("CAH1047", "container stat complete");
										}

										h2.process(cs, cstat);
									} catch (Exception e) {
										DebugHelper.debug2Stdout(
												new String[] { "CAdviaorHelper.listContainerEx2 stats step -1 ",
														ExceptionUtil.getStack(e) });
									}
								}
							} else {
								// Any other status still calls h2 with an empty ContainerStat. The
								// body is read only for the debug log.
								if (conf.debug) {
									HttpEntity responseEntity = response.getEntity();
									String body = "";
									if (responseEntity != null) {
										try {
											body = EntityUtils.toString(responseEntity);
											EntityUtils.consume(responseEntity);
										} catch (Exception e) {

										}
									}
									Logger.println("CAH1048",
											"CAdvisor Stats Fail Response Code : "
													+ response.getStatusLine().getStatusCode() + " " + body);
								}

								ContainerStat cstat = new ContainerStat();
								try {
									h2.process(cs, cstat);
								} catch (Exception e) {
									Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
								}
							}
							latch.countDown();
						}

						// failed and cancelled both deliver an empty ContainerStat, so the caller
						// still hears about a running container whose request ends without a
						// response.
						public void failed(Exception ex) {
							if (conf.debug) {
								Logger.println("CAH1049", "CAdvisor Stats Request Failed : " + ex.getMessage());
							}
							ContainerStat cstat = new ContainerStat();
							try {
								h2.process(cs, cstat);
							} catch (Exception e) {
								Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
							}
							latch.countDown();
						}

						public void cancelled() {
							if (conf.debug)
								Logger.println("CAH1050", "CAdvisor Stats Request Cancelled");

							ContainerStat cstat = new ContainerStat();
							try {
								h2.process(cs, cstat);
							} catch (Exception e) {
								Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
							}
							latch.countDown();
						}
					});
		}

		try {
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Logger.println(CAdvisorHelper.class, e);
		}

	}

	/**
	 * Tests the flags in a fixed order, so the first true one wins: paused, then restarting, then
	 * OOM-killed, then running, and otherwise DEAD. Example: paused and running both true give
	 * PAUSED.
	 */
	private static byte parseContainerState(ContainerInfo cinfo) {
		ContainerState s = cinfo.state;
		byte state = 0;
		if (s.paused)
			state = PAUSED;
		else if (s.restarting)
			state = RESTARTING;
		else if (s.oomKilled)
			state = OOMKILLED;
		else if (s.running)
			state = RUNNING;
		else
			state = DEAD;

		return state;
	}

	/**
	 * Returns null when the helper reports the container as not found, meaning a 404, or a 500
	 * whose body contains "not found". Any other status of 300 or more throws. A parsed result is
	 * passed to every registered listener before it is returned.
	 */
	public ContainerInfo inspectContainer(String containerid) throws JSONException, ClientProtocolException, IOException {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/container/" + containerid;
		if (conf.debug) {
			Logger.println("CAH0655", "executing inspect " + containerid);
		}

		final ContainerTypeCheck check = new ContainerTypeCheck();
		check.isContainerd = false;

		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					if (status == 500 && respstr != null && respstr.contains("not found")
							|| status == 404) {
						if (Configure.getInstance().debug) {
							Logger.println("CAH593", "CAdvisor Container Not Found (500) : " + containerid);
						}
						return null;
					} else {
						if (Configure.getInstance().debug) {
							Logger.println("CAH593", "CAdvisor Fail Response Code : "
									+ response.getStatusLine().getStatusCode() + " " + respstr);
						}
						throw new ClientProtocolException("Unexpected response status: " + status);
					}
				} else {
					return respstr;
				}

			}
		};
		String responseBody = client.execute(get, responseHandler);
		if (responseBody == null) {
			return null;
		}
		// Only a container that was found reaches the listeners.
		ContainerInfo cinfo = MAPPER.readValue(responseBody, ContainerInfo.class);

		if (cinfo.mounts != null) {
			for (ContainerMount mount : cinfo.mounts) {
				if (Configure.getInstance().debug)
					Logger.println("source=" + mount.source + "//" + "destination=" + mount.destination + "//"
							+ "mount.name=" + mount.name);
			}
		}

		onContainerInfo(cinfo);
		return cinfo;
	}

	/**
	 * A listener that throws is printed and skipped, so later listeners still run.
	 */
	private void onContainerInfo(ContainerInfo cinfo) {
		for (H1<ContainerInfo> listener : containerInfoListeners) {
			try {
				listener.process(cinfo);
			} catch (Exception e) {
				ExceptionUtil.printStackTrace(e);
			}
		}
	}

	/**
	 * Returns the stored array itself, so callers see whatever setContainerSpecCache last stored,
	 * or null before the first call.
	 */
	public synchronized ContainerSummary[] getAllContainerFromCache() {
		return containerSummaryCache;
	}

	/**
	 * The cap only grows. With 150 containers nothing changes; with 250 the cap becomes 350 for
	 * both caches.
	 */
	private void onContainerFound(int totalContainers) {
		if (MAX_CONTAINERS < totalContainers) {
			MAX_CONTAINERS = totalContainers + 100;
			lastValueCache.setMax(MAX_CONTAINERS);
			containerInfoCache.setMax(MAX_CONTAINERS);
		}
	}

	/**
	 * Decimal suffixes are tested on the original case first, then binary ones on the lower-cased
	 * string. Examples: "2G" gives 2000000000, "512Mi" gives 536870912, and "1500m" gives 1
	 * because the milli value is divided by 1000 with integer division. Only the bare-number
	 * branch catches a parse error, so a fractional value with a suffix, such as "1.5Gi", throws
	 * NumberFormatException.
	 */
	public long parseMemory(String memoryBytes) {
		if (memoryBytes == null || memoryBytes.length() < 1) {
			return 0L;
		}
		if (memoryBytes.endsWith("T")) {
			return Long.parseLong(StringUtil.split(memoryBytes, "T")[0]) * 1000 * 1000 * 1000 * 1000;
		} else if (memoryBytes.endsWith("G")) {
			return Long.parseLong(StringUtil.split(memoryBytes, "G")[0]) * 1000 * 1000 * 1000;
		} else if (memoryBytes.endsWith("M")) {
			return Long.parseLong(StringUtil.split(memoryBytes, "M")[0]) * 1000 * 1000;
		} else if (memoryBytes.endsWith("k")) {
			return Long.parseLong(StringUtil.split(memoryBytes, "k")[0]) * 1000;
		} else if (memoryBytes.endsWith("m")) {
			return Long.parseLong(StringUtil.split(memoryBytes, "m")[0]) / 1000;
		}

		memoryBytes = memoryBytes.toLowerCase();

		if (memoryBytes.endsWith("ti")) {
			return Long.parseLong(StringUtil.split(memoryBytes, "ti")[0]) * 1024 * 1024 * 1024 * 1024;
		} else if (memoryBytes.endsWith("gi")) {
			return Long.parseLong(StringUtil.split(memoryBytes, "gi")[0]) * 1024 * 1024 * 1024;
		} else if (memoryBytes.endsWith("mi")) {
			return Long.parseLong(StringUtil.split(memoryBytes, "mi")[0]) * 1024 * 1024;
		} else if (memoryBytes.endsWith("ki")) {
			return Long.parseLong(StringUtil.split(memoryBytes, "ki")[0]) * 1024;
		} else {
			try {
				return Long.parseLong(memoryBytes);
			} catch (NumberFormatException e) {
				ExceptionUtil.ignore(e);
				return 0L;
			}
		}
	}

	/**
	 * Any string containing m is split there, and the first piece is parsed as millicores.
	 * Otherwise the value is read as whole cores and scaled by 1000. Example: "250m" gives 250 and
	 * "4" gives 4000. A fractional core count such as "0.5" is caught and gives 0, but a bad
	 * number before the m throws.
	 */
	private long parseMillicore(String cpuMilli) {
		if (cpuMilli == null) {
			return 0;
		}
		if (cpuMilli.indexOf("m") >= 0) {
			return Long.parseLong(StringUtil.split(cpuMilli, "m")[0]);
		} else {
			try {
				return Long.parseLong(cpuMilli) * 1000L;
			} catch (NumberFormatException e) {
				ExceptionUtil.ignore(e);
				return 0L;
			}
		}
	}

	/**
	 * Binary suffixes are tested before decimal ones, so "Gi" is never read as "G". Fractions are
	 * allowed. Example: "1.5Gi" gives 1610612736. A bare value must be an integer or this throws.
	 */
	public static long parseEphemeralStorage(String suffixedString) {
		if (suffixedString == null) {
			return 0;
		}
		if (suffixedString.endsWith("Ti")) {
			return (long) (Double.parseDouble(suffixedString.replace("Ti", "")) * 1024 * 1024 * 1024 * 1024);
		} else if (suffixedString.endsWith("Gi")) {
			return (long) (Double.parseDouble(suffixedString.replace("Gi", "")) * 1024 * 1024 * 1024);
		} else if (suffixedString.endsWith("Mi")) {
			return (long) (Double.parseDouble(suffixedString.replace("Mi", "")) * 1024 * 1024);
		} else if (suffixedString.endsWith("Ki")) {
			return (long) (Double.parseDouble(suffixedString.replace("Ki", "")) * 1024);
		} else if (suffixedString.endsWith("T")) {
			return (long) (Double.parseDouble(suffixedString.replace("T", "")) * 1000 * 1000 * 1000 * 1000);
		} else if (suffixedString.endsWith("G")) {
			return (long) (Double.parseDouble(suffixedString.replace("G", "")) * 1000 * 1000 * 1000);
		} else if (suffixedString.endsWith("M")) {
			return (long) (Double.parseDouble(suffixedString.replace("M", "")) * 1000 * 1000);
		} else if (suffixedString.endsWith("k")) {
			return (long) (Double.parseDouble(suffixedString.replace("k", "")) * 1000);
		} else {
			return Long.parseLong(suffixedString);
		}
	}

	/**
	 * Sends the parsed /host/processes array to h1 in a single call. A status of 300 or more
	 * throws before h1 runs.
	 */
	public void getProcessPerfs(final long timestamp, final H1<NodeProcessPerf[]> h1) throws Exception {
		if (Configure.getInstance().debug) {
			Logger.println("CAH-hostProc", "start");
		}
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/host/processes";
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					if (Configure.getInstance().debug) {
						Logger.println("CAH-hostProc", "CAdvisor Fail Response Code : "
								+ response.getStatusLine().getStatusCode() + " " + respstr);
					}
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};
		NodeProcessPerf[] processPerfs = MAPPER.readValue(client.execute(get, responseHandler),
				NodeProcessPerf[].class);
		h1.process(processPerfs);
	}

	/**
	 * Keeps only disks with a non-empty mount point whose type is neither tmpfs nor devtmpfs.
	 * Example: entries for / on ext4, /dev on devtmpfs, and one with no mount point leave only /.
	 */
	public void getDiskPerfEx(final long timestamp, final H1<NodeDiskPerf[]> h1) throws Exception {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/host/disks";
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					if (Configure.getInstance().debug) {
						Logger.println("CAH1026", "CAdvisor Fail Response Code : "
								+ response.getStatusLine().getStatusCode() + " " + respstr);
					}
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};

		NodeDiskPerf[] disks = MAPPER.readValue(client.execute(get, responseHandler), NodeDiskPerf[].class);
		ArrayList<NodeDiskPerf> newDisks = new ArrayList<NodeDiskPerf>();
		for (NodeDiskPerf disk : disks) {
			if (StringUtil.isNotEmpty(disk.mountPoint) && !"tmpfs".equals(disk.type)
					&& !"devtmpfs".equals(disk.type)) {
				newDisks.add(disk);
			}
		}

		disks = newDisks.toArray(new NodeDiskPerf[0]);

		if (Configure.getInstance().debug) {
			Logger.println("disks.length=" + disks.length);
		}
		h1.process(disks);
	}

	/**
	 * Drops interfaces whose names StringUtil.hasPrefix matches against conf.excludedNicPrefixes,
	 * then hands the rest to h1 as one array.
	 */
	public void getNetworkPerfEx(long timestamp, H1<NodeNetworkPerf[]> h1) throws Exception {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/host/networks";
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH1055", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};

		NodeNetworkPerf[] networks = MAPPER.readValue(client.execute(get, responseHandler), NodeNetworkPerf[].class);
		ArrayList<NodeNetworkPerf> newNetworks = new ArrayList<NodeNetworkPerf>();
		for (NodeNetworkPerf network : networks) {
			if (!StringUtil.hasPrefix(conf.excludedNicPrefixes, network.name)) {
				newNetworks.add(network);
			}
		}

		networks = newNetworks.toArray(new NodeNetworkPerf[0]);
		h1.process(networks);
	}

	/**
	 * A null container id is sent as an empty parameter, and since and until are left empty when
	 * not positive. A JSON null body gives an empty list, since Jackson maps null to a null array.
	 */
	public ListValue getContainerEvent(String containerid, long sinceseconds, long untilseconds)
			throws ClientProtocolException, IOException {
		String since = "";
		if (sinceseconds > 0) {
			since = sinceseconds + "s";
		}
		String until = "";
		if (untilseconds > 0) {
			until = untilseconds + "s";
		}
		if (containerid == null) {
			containerid = "";
		}
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/container_events?" + "since=" + since + "&until="
				+ until + "&containerid=" + containerid;

		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH1095", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};

		ContainerEvent[] containerEvents = MAPPER.readValue(client.execute(get, responseHandler),
				ContainerEvent[].class);

		ListValue events = new ListValue();

		if (containerEvents != null) {
			for (ContainerEvent containerEvent : containerEvents) {
				events.add(containerEvent.toMapValue());
			}
		}

		return events;
	}

	/**
	 * Calls h1 once per volume. An exception from h1 stops the loop and reaches the caller.
	 */
	public void populateVolumeList(String containerid, final H1<ContainerVolume> h1) throws Exception {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/container/" + containerid + "/volumes";
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH1132", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};

		ContainerVolume[] volumes = MAPPER.readValue(client.execute(get, responseHandler), ContainerVolume[].class);

		for (ContainerVolume volume : volumes) {
			h1.process(volume);
		}
	}

	/**
	 * The /netstat endpoint returns one object, which is delivered to h1 in a single call.
	 */
	public void populateNetstat(String containerid, final H1<ContainerNetstat> h1) throws Exception {
		String url = "http://" + LOCALHOST + ":" + DEFAULT_PORT + "/container/" + containerid + "/netstat";
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String respstr = entity != null ? EntityUtils.toString(entity) : null;
				EntityUtils.consume(entity);
				get.releaseConnection();

				if (status >= 300) {
					Logger.println("CAH1167", "CAdvisor Fail Response Code : "
							+ response.getStatusLine().getStatusCode() + " " + respstr);
					throw new ClientProtocolException("Unexpected response status: " + status);
				} else {
					return respstr;
				}

			}
		};

		ContainerNetstat netstat = MAPPER.readValue(client.execute(get, responseHandler), ContainerNetstat.class);
		h1.process(netstat);
	}

	/**
	 * Fans out one async /volumes request per container, then waits with no time limit until every
	 * request has completed, failed or been cancelled. h2 is called only for a status below 300
	 * that carries a body; other replies are drained and dropped. An empty array makes the latch
	 * zero, so the method returns at once.
	 */
	public void populateVolumeList(final ContainerSummary[] containers, final H2<String, ContainerVolume[]> h2)
			throws JsonParseException, JsonMappingException, ClientProtocolException, IOException {
		HttpHost target = new HttpHost(LOCALHOST, DEFAULT_PORT);
		final CountDownLatch latch = new CountDownLatch(containers.length);

		for (ContainerSummary container : containers) {
			BasicHttpRequest request = new BasicHttpRequest("GET", "/container/" + container.id + "/volumes");
			HttpCoreContext coreContext = HttpCoreContext.create();

			HttpAsyncRequester requester = new HttpAsyncRequester(httpproc);
			// Copied to a final local so each callback reports the id of its own request.
			final String containerid = container.id;
			requester.execute(new BasicAsyncRequestProducer(target, request), new BasicAsyncResponseConsumer(),
					pool, coreContext, new FutureCallback<HttpResponse>() {

						public void completed(HttpResponse response) {

							if (response.getStatusLine().getStatusCode() < 300) {
								HttpEntity responseEntity = response.getEntity();
								if (responseEntity != null) {
									try {
										String body = EntityUtils.toString(responseEntity);
										EntityUtils.consume(responseEntity);

										ContainerVolume[] volumes = MAPPER.readValue(body, ContainerVolume[].class);
										h2.process(containerid, volumes);
									} catch (Exception e) {
										Logger.println(CAdvisorHelper.class, ExceptionUtil.getStack(e));
									}
								}
							} else {

								HttpEntity responseEntity = response.getEntity();
								if (responseEntity != null) {
									try {
										EntityUtils.toString(responseEntity);
										EntityUtils.consume(responseEntity);
									} catch (ParseException e) {
										Logger.println(CAdvisorHelper.class, e);
									} catch (IOException e) {
										Logger.println(CAdvisorHelper.class, e);
									}
								}
							}
							latch.countDown();
						}

						public void failed(Exception ex) {
							latch.countDown();
							Logger.println(CAdvisorHelper.class, ex);
						}

						public void cancelled() {
							latch.countDown();
						}
					});
		}

		try {
			latch.await();
		} catch (InterruptedException e) {
			Logger.println(CAdvisorHelper.class, e);
		}
	}

	/**
	 * Node-level values live in the same cache, under the NODE key.
	 */
	public float getPerfFloatNode(String key) {
		return lastValueCache.intern(NODE).getFloat(key);
	}

	public void putNodePerf(String key, float v) {
		MapValue nodeCache = lastValueCache.intern(NODE);
		nodeCache.put(key, new FloatValue(v));
	}

	/**
	 * Turns a running total into a per-second rate when now is in milliseconds. The first call
	 * only records the raw value and time; later calls store the rate under key. Example: raw 1000
	 * at time 10000, then 3000 at 12000, gives (2000 / 2000) * 1000 = 1000. Equal times give an
	 * infinite or NaN float rather than an exception.
	 */
	public void putPerfTimeDiff(long now, String containerid, String key, long v) {
		String lasttimeKey = key + "\\time";
		String lastvalueKey = key + "\\raw";
		if (lastValueCache.intern(containerid).containsKey(lastvalueKey)) {
			long lastv = lastValueCache.intern(containerid).getLong(lastvalueKey);
			long lasttime = lastValueCache.intern(containerid).getLong(lasttimeKey);
			float floatv = (float) (v - lastv) / (float) (now - lasttime) * 1000;
			lastValueCache.intern(containerid).put(key, floatv);
		}

		// These are written after the rate so the next call measures from this sample.
		lastValueCache.intern(containerid).put(lasttimeKey, now);
		lastValueCache.intern(containerid).put(lastvalueKey, v);
	}

	/**
	 * A null is stored as 0, the same as in the Long overload.
	 */
	public void putPerf(String containerid, String metric, Integer lastValue) {
		if (lastValue != null) {
			lastValueCache.intern(containerid).put(metric, lastValue.intValue());
		} else {
			lastValueCache.intern(containerid).put(metric, 0);
		}
	}

	/**
	 * Listeners added here run on every later successful inspectContainer call.
	 */
	public void addContainerInfoListener(H1<ContainerInfo> listener) {
		containerInfoListeners.add(listener);
	}

	/**
	 * Synchronous form of the cached listing. It applies the same spec mapping as listContainersEx
	 * to the cached array, with no inspect and no stats requests.
	 */
	public void listContainersExCache(H1<ContainerSpec> h1) {
		ContainerSummary[] containers = getAllContainerFromCache();
		if (containers == null) {
			return;
		}
		iterateContainerSpec(containers, h1);
	}

	/**
	 * Replaced wholesale by reference, under the same lock as getAllContainerFromCache.
	 */
	public synchronized void setContainerSpecCache(ContainerSummary[] containerSummaries) {
		containerSummaryCache = containerSummaries;
	}

	/**
	 * A mutable holder lets the anonymous response handlers set a flag, since they can capture
	 * only effectively final locals.
	 */
	class ContainerTypeCheck {
		public boolean isContainerd;
	}

}
