/*
 * Checks CAdvisorHelper's conversion of Kubernetes quantity strings to bytes: binary suffixes
 * multiply by powers of 1024 and decimal ones by powers of 1000.
 */
package valvadex.agent.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CAdvisorHelperTest {

	@Test
	public void memoryQuantitiesAreReadWithDecimalAndBinarySuffixes() {
		CAdvisorHelper h = CAdvisorHelper.getInstance();
		assertEquals(1073741824L, h.parseMemory("1Gi"));
		assertEquals(1000000000L, h.parseMemory("1G"));
		assertEquals(128L * 1024 * 1024, h.parseMemory("128Mi"));
		// 1500m is 1.5 bytes and comes back as 1; text that cannot be parsed gives 0.
		assertEquals(1L, h.parseMemory("1500m"));
		assertEquals(0L, h.parseMemory("lots"));
	}

	@Test
	public void ephemeralStorageReadsTheKiloSuffixAsKubernetesWritesIt() {
		assertEquals(10000L, CAdvisorHelper.parseEphemeralStorage("10k"));
		assertEquals(10240L, CAdvisorHelper.parseEphemeralStorage("10Ki"));
	}
}
