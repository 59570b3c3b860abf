/*
 * Writes talktool.cfg in the working directory, loads it into the ConfigurationHandler singleton
 * and checks a sample of the parsed values. It then saves again and compares the result byte for
 * byte with the input, so this text fixes the key order and format of saving. A second test covers
 * values that do not parse and a missing file.
 */
package ch.dravefen.talktool.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ConfigurationHandlerTest {

	private final ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();

	@Test
	public void loadsAndSavesEveryKey() throws Exception {
		String cfg = "language=de\nautoclient_enabled=true\nautoclient_nickname=nick\nautoclient_server=localhost\n"
				+ "autoclient_port=4711\nautoserver_enabled=true\nautoserver_port=4712\nsend_empty_messages=true\n"
				+ "errorlog_enabled=false\nstart_minimized_enabled=true\nshow_logonlogoff_messages=true\n"
				+ "standardMessageColor=-15654349\nsystemMessageColor=-12298906\nwhisperMessageColor=-8943463\n"
				+ "loginLogoffMessageColor=-5588020\nretryLogin=false\nretryLoginTimer=9\n";
		Files.write(Paths.get("talktool.cfg"), cfg.getBytes());

		configurationHandler.loadConfigurationFromFile();
		assertEquals("nick", configurationHandler.getAutoclient_nickname());
		assertTrue(configurationHandler.isEnable_autoserver());
		assertFalse(configurationHandler.isEnable_errorlog());
		assertEquals(new Color(0xff112233), configurationHandler.getStandardMessageColor());
		assertEquals("aabbcc", configurationHandler.getLoginLogoffMessageColorAsHex());
		assertEquals(9, configurationHandler.getRetryLoginTimer());

		// The file is deleted first, so the comparison sees only what saveConfigurationToFile
		// writes.
		new File("talktool.cfg").delete();
		configurationHandler.saveConfigurationToFile();
		assertEquals(cfg, new String(Files.readAllBytes(Paths.get("talktool.cfg"))));
	}

	@Test
	public void unparsableColourAndTimerFallBackAndAMissingFileChangesNothing() throws Exception {
		// Neither value is a decimal int. The test expects the colour to come out as opaque red
		// and the timer to drop to 5, not keep the 9 set just before.
		Files.write(Paths.get("talktool.cfg"), "systemMessageColor=ff0000\nretryLoginTimer=soon\n".getBytes());
		configurationHandler.setSystemMessageColor(Color.BLUE);
		configurationHandler.setRetryLoginTimer(9);
		configurationHandler.loadConfigurationFromFile();
		assertEquals(new Color(0xffff0000), configurationHandler.getSystemMessageColor());
		assertEquals(5, configurationHandler.getRetryLoginTimer());

		// With no file present, loading leaves the value that was set in memory.
		new File("talktool.cfg").delete();
		configurationHandler.setAutoclient_nickname("kept");
		configurationHandler.loadConfigurationFromFile();
		assertEquals("kept", configurationHandler.getAutoclient_nickname());
	}
}
