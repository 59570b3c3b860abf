package ch.dravefen.talktool.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class ConfigurationHandlerTest {

	private final ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();

	@Test
	public void savesAndLoadsEveryKey() throws Exception {
		configurationHandler.setLanguage("de");
		configurationHandler.setEnable_autoclient(true);
		configurationHandler.setAutoclient_nickname("nick");
		configurationHandler.setAutoclient_server("localhost");
		configurationHandler.setAutoclient_port("4711");
		configurationHandler.setEnable_autoserver(true);
		configurationHandler.setAutoserver_port("4712");
		configurationHandler.setSend_empty_messages(true);
		configurationHandler.setEnable_errorlog(false);
		configurationHandler.setEnable_start_minimized(true);
		configurationHandler.setShow_logonlogoff_messages(true);
		configurationHandler.setStandardMessageColor(new Color(0xff112233));
		configurationHandler.setSystemMessageColor(new Color(0xff445566));
		configurationHandler.setWhisperMessageColor(new Color(0xff778899));
		configurationHandler.setLoginLogoffMessageColor(new Color(0xffaabbcc));
		configurationHandler.setRetryLogin(false);
		configurationHandler.setRetryLoginTimer(9);
		configurationHandler.saveConfigurationToFile();

		List<String> lines = Files.readAllLines(Paths.get("talktool.cfg"));
		assertTrue(lines.contains("autoclient_enabled=true"));
		assertTrue(lines.contains("errorlog_enabled=false"));
		assertTrue(lines.contains("standardMessageColor=" + 0xff112233));

		configurationHandler.setLanguage("");
		configurationHandler.setEnable_autoclient(false);
		configurationHandler.setAutoclient_nickname("");
		configurationHandler.setAutoclient_server("");
		configurationHandler.setAutoclient_port("");
		configurationHandler.setEnable_autoserver(false);
		configurationHandler.setAutoserver_port("");
		configurationHandler.setSend_empty_messages(false);
		configurationHandler.setEnable_errorlog(true);
		configurationHandler.setEnable_start_minimized(false);
		configurationHandler.setShow_logonlogoff_messages(false);
		configurationHandler.setStandardMessageColor(Color.WHITE);
		configurationHandler.setSystemMessageColor(Color.WHITE);
		configurationHandler.setWhisperMessageColor(Color.WHITE);
		configurationHandler.setLoginLogoffMessageColor(Color.WHITE);
		configurationHandler.setRetryLogin(true);
		configurationHandler.setRetryLoginTimer(1);
		configurationHandler.loadConfigurationFromFile();

		assertEquals("de", configurationHandler.getLanguage());
		assertTrue(configurationHandler.isEnable_autoclient());
		assertEquals("nick", configurationHandler.getAutoclient_nickname());
		assertEquals("localhost", configurationHandler.getAutoclient_server());
		assertEquals("4711", configurationHandler.getAutoclient_port());
		assertTrue(configurationHandler.isEnable_autoserver());
		assertEquals("4712", configurationHandler.getAutoserver_port());
		assertTrue(configurationHandler.isSend_empty_messages());
		assertFalse(configurationHandler.isEnable_errorlog());
		assertTrue(configurationHandler.isEnable_start_minimized());
		assertTrue(configurationHandler.isShow_logonlogoff_messages());
		assertEquals(new Color(0xff112233), configurationHandler.getStandardMessageColor());
		assertEquals(new Color(0xff445566), configurationHandler.getSystemMessageColor());
		assertEquals(new Color(0xff778899), configurationHandler.getWhisperMessageColor());
		assertEquals("aabbcc", configurationHandler.getLoginLogoffMessageColorAsHex());
		assertFalse(configurationHandler.isRetryLogin());
		assertEquals(9, configurationHandler.getRetryLoginTimer());
	}

	@Test
	public void unparsableColourAndTimerFallBackAndAMissingFileChangesNothing() throws Exception {
		Files.write(Paths.get("talktool.cfg"), "systemMessageColor=ff0000\nretryLoginTimer=soon\n".getBytes());
		configurationHandler.setSystemMessageColor(Color.BLUE);
		configurationHandler.setRetryLoginTimer(9);
		configurationHandler.loadConfigurationFromFile();
		assertEquals(new Color(0xffff0000), configurationHandler.getSystemMessageColor());
		assertEquals(5, configurationHandler.getRetryLoginTimer());

		new File("talktool.cfg").delete();
		configurationHandler.setAutoclient_nickname("kept");
		configurationHandler.loadConfigurationFromFile();
		assertEquals("kept", configurationHandler.getAutoclient_nickname());
	}
}
