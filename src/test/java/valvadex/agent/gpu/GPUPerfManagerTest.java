/*
 * Serves a Prometheus-style DCGM metrics file from DcgmExporterStub on port 9400 and boots the
 * agent with gpuEnabled. It then checks that the three samples for one GPU and one container come
 * back merged into a single container_gpu TagCountPack. The pod started by PodFixture gives the
 * labelled container the ID that the pack must carry as containerid.
 */
package valvadex.agent.gpu;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.PodFixture;
import valvadex.lang.pack.TagCountPack;
import valvadex.stubs.DcgmExporterStub;

/**
 * The DCGM exporter stand-in on its fixed port 9400, and a pod whose container the metrics name (see
 * PodFixture for the environment it needs).
 */
public class GPUPerfManagerTest {
	static final String ID = "e5".repeat(32);

	@Test
	public void dcgmMetricsAreSentPerGpuAndContainer() throws Exception {
		PodFixture.start(new String[] { "shop", "train-1", "trainer", ID });
		File metrics = File.createTempFile("dcgm", ".txt");
		// Every sample shares these labels, so all three values belong to the same GPU UUID and
		// container and are expected in one pack's fields.
		String labels = "{gpu=\"0\",UUID=\"GPU-7f1\",device=\"nvidia0\",modelName=\"Tesla T4\",Hostname=\"test-node\","
				+ "container=\"trainer\",namespace=\"shop\",pod=\"train-1\"}";
		Files.writeString(metrics.toPath(), "# HELP DCGM_FI_DEV_GPU_UTIL GPU utilization (in %).\n"
				+ "DCGM_FI_DEV_GPU_UTIL" + labels + " 42\n" + "DCGM_FI_DEV_FB_USED" + labels + " 1024\n"
				+ "DCGM_FI_PROF_PIPE_FP64_ACTIVE" + labels + " 0.25\n");
		new DcgmExporterStub(metrics, 9400).start();

		// Waits up to 90 s for the first container_gpu pack; boot's first argument, 7, is what the
		// pack reports as its pcode.
		TagCountPack p = (TagCountPack) AgentHarness.await(AgentHarness.boot(7, "NODE_NAME=test-node", "gpuEnabled=true"),
				x -> x instanceof TagCountPack && "container_gpu".equals(((TagCountPack) x).category), 90000);
		// The UUID label is the only one checked as a tag; container identity and model name are
		// asserted among the fields.
		assertEquals("GPU-7f1", p.tags.getText("uuid"));
		assertEquals(ID, p.fields.getText("containerid"));
		assertEquals("trainer", p.fields.getText("container"));
		assertEquals("Tesla T4", p.fields.getText("modelName"));
		assertEquals(42f, p.fields.getFloat("DCGM_FI_DEV_GPU_UTIL"), 0f);
		assertEquals(1024f, p.fields.getFloat("DCGM_FI_DEV_FB_USED"), 0f);
		assertEquals(0.25f, p.fields.getFloat("DCGM_FI_PROF_PIPE_FP64_ACTIVE"), 0f);
		assertEquals(7, p.pcode);
	}
}
