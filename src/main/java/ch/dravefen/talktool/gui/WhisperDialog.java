/*
 * Shows a small dialog labelled with the target's user name, or with the raw id when that id is
 * not in the connected-clients list, plus a text field and a Send button. Enter or Send sends the
 * text as a chat message addressed to that client id and then closes the dialog.
 */
package ch.dravefen.talktool.gui;

import ch.dravefen.talktool.core.client.ConnectedClientsHandler;
import ch.dravefen.talktool.core.client.TalkToolClient;
import ch.dravefen.talktool.core.client.vo.ClientData;
import ch.dravefen.talktool.core.messagehandling.MessageType;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Dialog that sends a whisper message, seen only by the given client and the sender.
 */
public class WhisperDialog extends JDialog implements ActionListener {

	String clientID = null;
	JTextField textField = new JTextField(30);

	public WhisperDialog(Frame parent, boolean modal, String clientID) {
		super(parent, modal);
		this.clientID = clientID;
		ResourceBundle bundle = ResourceBundle.getBundle("ch/dravefen/talktool/gui/ressources/ressourceBundle");
		ClientData clientData = ConnectedClientsHandler.getInstance().getConnectedClientById(clientID);
		this.setTitle(bundle.getString("Whisper_to..."));

		JButton sendButton = new JButton(bundle.getString("Send"));
		sendButton.addActionListener(this);
		this.textField.addActionListener(this);

		// The fallback keeps the dialog usable when the client list has no entry for the id.
		this.getContentPane().add(new JLabel(null == clientData ? clientID : clientData.getUserName()), BorderLayout.NORTH);
		this.getContentPane().add(this.textField, BorderLayout.CENTER);
		this.getContentPane().add(sendButton, BorderLayout.EAST);
		this.pack();
		this.setLocationRelativeTo(parent);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The client id as receiver restricts who gets the message. The dialog sends whatever text
		// is in the field, even empty, and closes after that one message.
		TalkToolClient.getInstance().sendMessage(MessageType.CHAT_MESSAGE, this.textField.getText(), this.clientID, null, null, true);
		this.dispose();
	}

}
