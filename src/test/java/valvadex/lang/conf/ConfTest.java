/*
 * Checks ConfigMake.reset and load on a temporary config file, and that ConfObserver.run keeps
 * calling later callbacks after one of them throws.
 */
package valvadex.lang.conf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import valvadex.lang.value.MapValue;

public class ConfTest {

	@Test
	public void resetChangesOnlyTheNamedKeys() throws Exception {
		File f = File.createTempFile("valvadex", ".conf");
		f.deleteOnExit();
		Files.write(f.toPath(), Arrays.asList("# agent settings", "a=1", "", "b = 2", "c:3", "b=old"), StandardCharsets.UTF_8);

		// b takes 20 in place of its first line and its later duplicate is dropped, d is appended
		// and c is removed, while the comment and blank line stay. The backslash in d is written
		// escaped and loads back as a single one.
		ConfigMake.reset(f, Arrays.asList("b", "d"), Arrays.asList("20", "C:\\tmp"), Arrays.asList("c"));

		assertEquals(Arrays.asList("# agent settings", "a=1", "", "b=20", "d=C:\\\\tmp"),
				Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
		MapValue m = ConfigMake.load(f);
		assertEquals("{a=1, b=20, d=C:\\tmp}", m.toString());
	}

	@Test
	public void observerRunGoesOnPastAFailingCallback() {
		final List<String> ran = new ArrayList<String>();
		ConfObserver.add("first", new Runnable() {
			public void run() {
				throw new IllegalStateException("broken");
			}
		});
		ConfObserver.add("second", new Runnable() {
			public void run() {
				ran.add("second");
			}
		});
		ConfObserver.run();
		assertEquals(Arrays.asList("second"), ran);
	}
}
