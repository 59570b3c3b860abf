/*
 * Shows a borderless, fixed-size dialog that renders a changelog HTML resource, read as UTF-8, in
 * a read-only editor pane inside a scroll pane. The dialog disposes itself when a mouse button is
 * released over it or over the pane. The constructor must build the components first, because the
 * centering step reads the size they set and the loading step needs the pane and its HTML editor
 * kit to exist before setText is called.
 */
package ch.dravefen.talktool.changelog;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingx.JXEditorPane;

public class ChangelogDialog extends JDialog
{

	private JScrollPane jScrollPane1;
	private JXEditorPane jXEditorPane2;

	/** Creates new form ChangelogDialog */
	public ChangelogDialog(Dialog parent, boolean modal)
	{
		/* Call the superclass constructor of the JDialog */
		super(parent, modal);

		/* Init the components */
		initComponents();

		/* Get the screen height and width */
		int iScreenHeight = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		// Example: on a 1920x1080 screen with the 615x552 size from initComponents, the left edge
		// is 960 - 307 = 653 and the top is 540 - 276 = 264, one pixel right of the 652 that
		// initComponents computed, because each half is divided separately.
		int iScreenWidth = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();

		/* Set the bounds of the JDialog and put it in the center of the screen */
		Rectangle rect = new Rectangle((iScreenWidth / 2) - (this.getWidth() / 2), (iScreenHeight / 2) - (this.getHeight() / 2), this.getWidth(), this.getHeight());
		this.setBounds(rect);

		/* Open a UTF-8 Reader on the resource */
		try(Reader reader = new InputStreamReader(this.getClass().getResourceAsStream("/ch/dravefen/talktool/changelog/changelog.html"), "UTF-8"))
		{
			// The text is gathered one char at a time and handed to the pane in one setText call
			// once the stream is fully read.
			StringBuffer stringBuffer = new StringBuffer();

			/* Read to the end of the stream */
			for(int readChar = reader.read(); readChar != -1; readChar = reader.read())
			{
				// For each char, read returns a value from 0 to 65535, so the cast keeps it
				// exactly; only the end of the stream yields -1 and stops the loop.
				stringBuffer.append((char) readChar);
			}

			/* Put the Stream into the EditorPane */
			jXEditorPane2.setText(stringBuffer.toString());
		}
		catch(IOException ex)
		{
			// When reading fails, the trace is printed and the dialog still opens, with the pane
			// showing whatever it held before.
			ex.printStackTrace();
		}

		// Puts the caret at the start so that the dialog opens scrolled to the top of the
		// changelog.
		jXEditorPane2.setCaretPosition(0);
	}

	/* This method is called from within the constructor to initialize the form. */
	private void initComponents()
	{
		jScrollPane1 = new JScrollPane();
		jXEditorPane2 = new JXEditorPane();

		/* Set default close operation */
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        /* Not resizable */
		setResizable(false);

        /* No Border */
		setUndecorated(true);

		// Releasing a mouse button anywhere on the dialog itself disposes it.
		addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent evt)
			{
				formMouseReleased(evt);
			}
		});

		jScrollPane1.setBackground(new Color(0, 0, 0));
		jScrollPane1.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0), 2));
		jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane1.setDoubleBuffered(true);
		jScrollPane1.setFocusable(false);
		jScrollPane1.setOpaque(false);
		jScrollPane1.setRequestFocusEnabled(false);
		jScrollPane1.setVerifyInputWhenFocusTarget(false);

		jXEditorPane2.setBorder(null);
		jXEditorPane2.setDocument(new HTMLDocument());
		jXEditorPane2.setEditable(false);
		jXEditorPane2.setEditorKit(new HTMLEditorKit());
		jXEditorPane2.setAutoscrolls(false);
		jXEditorPane2.setDoubleBuffered(true);
		jXEditorPane2.setMargin(new Insets(0, 0, 0, 0));
		jXEditorPane2.setRequestFocusEnabled(false);
		// The pane fills the scroll pane's view, so most clicks reach it rather than the dialog;
		// this listener gives it the same close-on-release behavior.
		jXEditorPane2.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent evt)
			{
				jXEditorPane2MouseReleased(evt);
			}
		});

		jScrollPane1.setViewportView(jXEditorPane2);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(jScrollPane1));
		// The scroll pane starts at 552 pixels high and may grow up to Short.MAX_VALUE.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 552, Short.MAX_VALUE));

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// The 615x552 size set here is the size the constructor reads back for its own centering,
		// so changing these numbers moves both.
		setBounds((d.width - 615) / 2, (d.height - 552) / 2, 615, 552);
	}

	private void jXEditorPane2MouseReleased(MouseEvent evt)
	{
		this.dispose();
	}

	private void formMouseReleased(MouseEvent evt)
	{
		this.dispose();
	}
}
