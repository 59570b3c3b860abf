/*
 * Runs the whole program from a talktool.cfg that starts a server and connects a client to it on
 * one free port. It finds the frame's table, history pane and message field, then waits for the
 * user list to show the client's own nickname. It sends a chat line and a whisper and checks each
 * one in the history. Closing the window must disconnect the client, stop the server and dispose
 * the frame. The static helpers showing and find are also used by TalkToolGUIStartTest.
 */
package ch.dravefen.talktool.gui;

import static ch.dravefen.talktool.core.TlsPeer.freePort;
import static ch.dravefen.talktool.core.TlsPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dravefen.talktool.core.client.TalkToolClient;
import ch.dravefen.talktool.core.server.TalkToolServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The program as the README starts it, on a talktool.cfg that starts a server and connects to it.
 */
public class TalkToolGUITest {

	@Test
	public void startsServerAndClientChatsWhispersAndLogsOutOnClose() throws Exception {
		int port = freePort();
		Files.write(Paths.get("talktool.cfg"), ("autoserver_enabled=true\nautoserver_port=" + port
				+ "\nautoclient_enabled=true\nautoclient_server=localhost\nautoclient_port=" + port
				+ "\nautoclient_nickname=guitest\n").getBytes());

		TalkToolGUI.main(new String[0]);

		waitFor(() -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing());
		TalkToolGUI frame = (TalkToolGUI) Frame.getFrames()[0];
		JTable table = find(frame, JTable.class).get(0);
		JEditorPane history = find(frame, JEditorPane.class).get(0);
		JTextField messageField = find(frame, JTextField.class).get(0);
		// With one client connected, the user list holds exactly one row whose first column is its
		// nickname.
		waitFor(() -> table.getRowCount() == 1 && "guitest".equals(table.getValueAt(0, 0)));

		SwingUtilities.invokeAndWait(() -> {
			// The check below passes only if the italic tags no longer sit between "hello" and
			// "gui" in the history's text.
			messageField.setText("<i>hello</i> gui");
			messageField.postActionEvent();
		});
		waitFor(() -> history.getText().contains("hello gui"));

		// The whisper cell's button opens the modal whisper dialog for that row's client.
		SwingUtilities.invokeLater(() -> {
			// Uses invokeLater because invokeAndWait would not return while the modal dialog
			// blocks the click. That would leave the test thread unable to fill the dialog.
			table.editCellAt(0, 5);
			((JButton) table.getEditorComponent()).doClick();
		});
		waitFor(() -> showing(WhisperDialog.class) != null);
		WhisperDialog dialog = showing(WhisperDialog.class);
		assertEquals("guitest", find(dialog, JLabel.class).get(0).getText());
		SwingUtilities.invokeAndWait(() -> {
			JTextField whisperField = find(dialog, JTextField.class).get(0);
			whisperField.setText("psst");
			whisperField.postActionEvent();
		});
		// Sending the whisper must also dispose the dialog, not just add the text to the history.
		waitFor(() -> history.getText().contains("psst") && !dialog.isDisplayable());
		assertTrue(history.getText().contains("color=\"ff9900\""));

		// Closing through a WINDOW_CLOSING event runs the frame's own close handling, which the
		// next wait expects to log out and shut the server down.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !TalkToolClient.isClientConnected() && !TalkToolServer.isServerRunning() && !frame.isDisplayable());
	}

	/** The first showing window of the given type, or null. */
	static <T extends Window> T showing(Class<T> type) {
		// Window.getWindows also returns windows that are hidden or disposed but not yet
		// collected, so only showing ones count.
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()) {
				return type.cast(window);
			}
		}
		return null;
	}

	/**
	 * Walks the tree depth first in component order, parents before their children. The tests'
	 * get(0), get(1) indexes depend on this order.
	 */
	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}
}
