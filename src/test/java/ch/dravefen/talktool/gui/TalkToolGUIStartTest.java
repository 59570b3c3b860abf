/*
 * Tests the start path where the login details come from a dialog instead of the config. It writes
 * talktool.cfg, launches main and fills the prompt's server and port. Then it checks that the port
 * was saved, the German locale and the iconified window. Last, it checks that a refused connection
 * is logged and that the client connects once a server listens on that port. It borrows
 * freePort/waitFor from TlsPeer and the window and component lookups from TalkToolGUITest.
 */
package ch.dravefen.talktool.gui;

import static ch.dravefen.talktool.core.TlsPeer.freePort;
import static ch.dravefen.talktool.core.TlsPeer.waitFor;
import static ch.dravefen.talktool.gui.TalkToolGUITest.find;
import static ch.dravefen.talktool.gui.TalkToolGUITest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ch.dravefen.talktool.core.client.TalkToolClient;
import ch.dravefen.talktool.core.server.TalkToolServer;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The start without autoclient: the login prompt, the saved answers, the language, the iconified
 * window, and a failed connection tried again until a server is up.
 */
public class TalkToolGUIStartTest {

	@Test
	public void asksForTheLoginSavesItAndRetriesUntilTheServerIsUp() throws Exception {
		int port = freePort();
		// The config gives a nickname but no autoclient server or port, and the test expects the
		// prompt to show that nickname in its first field.
		Files.write(Paths.get("talktool.cfg"),
				"language=de\nautoclient_nickname=asked\nstart_minimized_enabled=true\nretryLoginTimer=1\n".getBytes());
		// A stale error.log from an earlier run could already contain "refused" and let the later
		// wait pass too early.
		Files.deleteIfExists(Paths.get("error.log"));

		TalkToolGUI.main(new String[0]);

		waitFor(() -> showing(JDialog.class) != null);
		JDialog prompt = showing(JDialog.class);
		List<JTextField> fields = find(prompt, JTextField.class);
		assertEquals("asked", fields.get(0).getText());
		// Runs on the event thread. The test relies on the dialog's fields being found in the
		// order nickname, server, port.
		SwingUtilities.invokeAndWait(() -> {
			fields.get(1).setText("localhost");
			fields.get(2).setText(String.valueOf(port));
			find(prompt, JButton.class).get(0).doClick();
		});
		waitFor(() -> new String(read("talktool.cfg")).contains("autoclient_port=" + port));
		assertEquals("de", Locale.getDefault().getLanguage());
		assertEquals(Frame.ICONIFIED, Frame.getFrames()[0].getExtendedState());

		// Nothing listens on the free port yet, so the first attempt must fail. The client
		// connecting only after startServer shows the login is retried.
		waitFor(() -> new String(read("error.log")).contains("refused"));
		assertFalse(TalkToolClient.isClientConnected());
		TalkToolServer.startServer(port);
		waitFor(TalkToolClient::isClientConnected);
	}

	/**
	 * A missing file reads as empty, so the waitFor conditions above keep polling instead of
	 * throwing.
	 */
	private static byte[] read(String fileName) {
		try {
			return Files.readAllBytes(Paths.get(fileName));
		} catch (Exception ex) {
			return new byte[0];
		}
	}
}
