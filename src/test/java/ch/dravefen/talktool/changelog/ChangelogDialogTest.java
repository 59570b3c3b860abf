/*
 * Checks on the event thread that ChangelogDialog's editor pane, the view of its first scroll
 * pane, holds text containing "Version 1.6", and that a mouse release on that pane disposes the
 * dialog.
 */
package ch.dravefen.talktool.changelog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ChangelogDialogTest {

	@Test
	public void showsTheChangelogAndAClickClosesIt() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ChangelogDialog dialog = new ChangelogDialog(null, false);
			// made displayable without being shown
			dialog.pack();
			assertTrue(dialog.isDisplayable());
			JEditorPane pane = (JEditorPane) ((JScrollPane) dialog.getContentPane().getComponent(0)).getViewport().getView();
			assertTrue(pane.getText().contains("Version 1.6"));

			// A synthetic release at 5,5 with click count 1. Losing displayability proves the
			// dialog was disposed.
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
			assertFalse(dialog.isDisplayable());
		});
	}
}
