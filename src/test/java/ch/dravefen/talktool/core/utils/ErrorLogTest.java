/*
 * Switches the error-log setting between calls to show that ErrorLog appends to error.log in the
 * working directory only while logging is enabled, one line per entry prefixed by a parenthesised
 * part. It also shows that reset leaves the file empty.
 */
package ch.dravefen.talktool.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class ErrorLogTest {

	@Test
	public void logsOnlyWhileEnabledAndResetEmptiesTheFile() throws Exception {
		ConfigurationHandler.getInstance().setEnable_errorlog(true);
		// The file is reset first, so lines from earlier runs do not count toward the two
		// expected.
		ErrorLog.reset();
		ErrorLog.logError("first");
		ConfigurationHandler.getInstance().setEnable_errorlog(false);
		ErrorLog.logError("hidden");
		ConfigurationHandler.getInstance().setEnable_errorlog(true);
		ErrorLog.logError("second");

		List<String> lines = Files.readAllLines(Paths.get("error.log"));
		assertEquals(2, lines.size());
		// Only the parenthesised prefix is checked, not its content.
		assertTrue(lines.get(0), lines.get(0).matches("\\(.+\\) first"));
		assertTrue(lines.get(1).endsWith(") second"));

		ErrorLog.reset();
		assertEquals(0, Files.size(Paths.get("error.log")));
	}
}
