/*
 * Provides a table cell editor that shows one shared whisper button instead of the cell's value.
 * Starting an edit stores the cell value's text as a client id, and a click opens a whisper dialog
 * for that id.
 */
package ch.dravefen.talktool.gui.utils;

import ch.dravefen.talktool.gui.WhisperDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ConnectedClientsWhisperButtonCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	JButton button = null;
	String clientID = null;
	
	public ConnectedClientsWhisperButtonCellEditor() {
		super();
		this.button = new JButton();
		this.button.setText(ResourceBundle.getBundle("ch/dravefen/talktool/gui/ressources/ressourceBundle").getString("Whisper_to..."));
		this.button.setFocusable(false);
		this.button.addActionListener(this);
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		// Any event starts editing, so the first click on a cell already reaches the button.
		return true;
	}

	@Override
	public Object getCellEditorValue() {
		return clientID;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// The cell value must be non-null, because its text is the id the button uses.
		this.clientID = value.toString();
		return this.button;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WhisperDialog ws = new WhisperDialog(null, true, clientID);
		ws.setVisible(true);
		// The button changes no value, so editing ends without writing the id back to a row.
		cancelCellEditing();
	}

}
