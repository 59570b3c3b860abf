/*
 * Builds the main chat window and drives one client session from it. main loads the configuration,
 * empties the error log and applies the configured language, then builds and starts the window on
 * the Swing event thread. start may launch a local server first. It then connects either at once
 * from the saved autoclient settings or after the login dialog has saved new ones, on a separate
 * thread so retries never block the window. A 250 ms timer polls the history and connected-client
 * handlers and redraws only what they report as changed, while sending and closing go through the
 * static TalkToolClient and TalkToolServer controls.
 */
package ch.dravefen.talktool.gui;

import ch.dravefen.talktool.core.client.ConnectedClientsHandler;
import ch.dravefen.talktool.core.client.HistoryHandler;
import ch.dravefen.talktool.core.client.TalkToolClient;
import ch.dravefen.talktool.core.client.vo.ClientData;
import ch.dravefen.talktool.core.messagehandling.MessageType;
import ch.dravefen.talktool.core.server.TalkToolServer;
import ch.dravefen.talktool.core.utils.ConfigurationHandler;
import ch.dravefen.talktool.core.utils.ErrorLog;
import ch.dravefen.talktool.core.utils.VersionHandler;
import ch.dravefen.talktool.gui.utils.ConnectedClientsWhisperButtonCellEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The TalkTool main window. Starts the server and the client as talktool.cfg says, and shows the
 * history and the connected clients.
 */
public class TalkToolGUI extends JFrame implements ActionListener {

	/**
	 * The bundle is looked up when the window is constructed, and main sets the default locale
	 * before that, so the configured language picks the labels.
	 */
	ResourceBundle bundle = ResourceBundle.getBundle("ch/dravefen/talktool/gui/ressources/ressourceBundle");
	JEditorPane historyPane = new JEditorPane("text/html", "");
	JTextField messageField = new JTextField();
	DefaultTableModel clientsModel = null;
	// HistoryHandler and ConnectedClientsHandler only flag their changes, so they are polled.
	Timer refreshTimer = new Timer(250, e -> refresh());

	public TalkToolGUI() {
		super("TalkTool " + VersionHandler.getInstance().getCurrentVersion());
		// There are six columns. Column 5 carries the client id and is the only editable cell, so
		// a click there reaches the whisper editor while all other cells stay read-only.
		this.clientsModel = new DefaultTableModel(new Object[] { bundle.getString("Nickname"), bundle.getString("Host"),
				bundle.getString("IP"), bundle.getString("Date"), bundle.getString("Time"), bundle.getString("Whisper_to...") }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 5;
			}
		};
		JTable clientsTable = new JTable(this.clientsModel);
		// The whisper cell holds the client id; its editor opens the whisper dialog for that id.
		TableColumn whisperColumn = clientsTable.getColumnModel().getColumn(5);
		whisperColumn.setCellEditor(new ConnectedClientsWhisperButtonCellEditor());
		// A second editor instance serves only to paint the whisper cells, so rows that are not
		// being edited look like the editor's component.
		ConnectedClientsWhisperButtonCellEditor buttonRenderer = new ConnectedClientsWhisperButtonCellEditor();
		whisperColumn.setCellRenderer((table, value, isSelected, hasFocus, row, column) -> buttonRenderer
				.getTableCellEditorComponent(table, value, isSelected, row, column));

		this.historyPane.setEditable(false);
		// Enter in the message field and the Send button both end up in actionPerformed.
		this.messageField.addActionListener(this);
		JButton sendButton = new JButton(bundle.getString("Send"));
		sendButton.addActionListener(this);
		JButton sendFileButton = new JButton(bundle.getString("Send_file..."));
		sendFileButton.addActionListener(e -> sendFile());

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(sendButton);
		buttonPanel.add(sendFileButton);
		JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.add(this.messageField, BorderLayout.CENTER);
		inputPanel.add(buttonPanel, BorderLayout.EAST);
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(this.historyPane), new JScrollPane(clientsTable));
		splitPane.setDividerLocation(300);
		this.getContentPane().add(splitPane, BorderLayout.CENTER);
		this.getContentPane().add(inputPanel, BorderLayout.SOUTH);

		// The window is disposed rather than exiting the JVM. The listener below stops polling
		// first, then closes the client and the local server, each only if it is running.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				refreshTimer.stop();
				if (TalkToolClient.isClientConnected()) {
					TalkToolClient.stopClient();
				}
				if (TalkToolServer.isServerRunning()) {
					TalkToolServer.stopServer();
				}
			}
		});
		this.setSize(700, 500);
		this.setLocationRelativeTo(null);
	}

	public static void main(String[] args) {
		ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();
		configurationHandler.loadConfigurationFromFile();
		ErrorLog.reset();
		// An empty language keeps the JVM's default locale, while a value such as "de" replaces
		// it. This has to happen before invokeLater builds the window and loads the bundle.
		if (configurationHandler.getLanguage().length() > 0) {
			Locale.setDefault(new Locale(configurationHandler.getLanguage()));
		}
		SwingUtilities.invokeLater(() -> new TalkToolGUI().start());
	}

	private void start() {
		ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();
		if (configurationHandler.isEnable_start_minimized()) {
			this.setExtendedState(ICONIFIED);
		}
		this.setVisible(true);
		// Polling starts before the server or connection is set up, so messages that arrive during
		// login already show.
		this.refreshTimer.start();

		// A non-numeric port or a failed start is only logged, and the window still tries to
		// connect as a client afterwards.
		if (configurationHandler.isEnable_autoserver()) {
			try {
				TalkToolServer.startServer(Integer.parseInt(configurationHandler.getAutoserver_port()));
			} catch (Exception ex) {
				ErrorLog.logError(ex.getMessage());
			}
		}
		// Because of the short-circuit, askLogin is skipped when autoclient is on. A cancelled
		// dialog leaves the window open with no connection.
		if (configurationHandler.isEnable_autoclient() || askLogin()) {
			// This is a daemon thread, so a retry loop that is still sleeping does not keep the
			// JVM alive after the window is gone, and the event thread stays free.
			Thread connector = new Thread(this::connect);
			connector.setDaemon(true);
			connector.start();
		}
	}

	/**
	 * Asks for nickname, server and port, and saves the answers to talktool.cfg.
	 */
	private boolean askLogin() {
		ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();
		JTextField nicknameField = new JTextField(configurationHandler.getAutoclient_nickname());
		JTextField serverField = new JTextField(configurationHandler.getAutoclient_server());
		JTextField portField = new JTextField(configurationHandler.getAutoclient_port());
		Object[] fields = { bundle.getString("Nickname"), nicknameField, bundle.getString("Server"), serverField,
				bundle.getString("Port"), portField };
		// Any answer other than OK, including closing the dialog, returns false and leaves the
		// configuration untouched.
		if (JOptionPane.showConfirmDialog(this, fields, this.getTitle(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return false;
		}
		configurationHandler.setAutoclient_nickname(nicknameField.getText());
		configurationHandler.setAutoclient_server(serverField.getText());
		configurationHandler.setAutoclient_port(portField.getText());
		// The values are saved unchecked before connecting. A non-numeric port fails later in
		// connect's parseInt, and that failure is logged like any other.
		configurationHandler.saveConfigurationToFile();
		return true;
	}

	/**
	 * Connects and logs in; a failed connection is tried again every retryLoginTimer seconds while
	 * retryLogin is on.
	 */
	private void connect() {
		ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();
		try {
			// startServer returns before the port is bound
			for (int i = 0; i < 50 && configurationHandler.isEnable_autoserver() && !TalkToolServer.isServerRunning(); i++) {
				Thread.sleep(100);
			}
			// Each failed attempt is logged. With retryLogin off, the first failure ends the
			// thread. Otherwise the loop sleeps retryLoginTimer seconds between attempts, for
			// example 5 gives 5000 ms, and tries again.
			while (true) {
				try {
					TalkToolClient.startClient(configurationHandler.getAutoclient_server(),
							Integer.parseInt(configurationHandler.getAutoclient_port()))
							.sendMessage(MessageType.CLIENT_LOGIN, null, null, null, null, false);
					return;
				} catch (Exception ex) {
					ErrorLog.logError(ex.getMessage());
					if (!configurationHandler.isRetryLogin()) {
						return;
					}
				}
				// Multiplying by 1000L does the arithmetic in long, so a large timer value cannot
				// overflow int.
				Thread.sleep(configurationHandler.getRetryLoginTimer() * 1000L);
			}
		} catch (InterruptedException ex) {
			ErrorLog.logError(ex.getMessage());
		}
	}

	private void refresh() {
		// The whole history text is replaced, and moving the caret to the end scrolls to the
		// newest message.
		if (HistoryHandler.getInstance().wasHistoryChanged()) {
			this.historyPane.setText(HistoryHandler.getInstance().getHistory());
			this.historyPane.setCaretPosition(this.historyPane.getDocument().getLength());
		}
		if (ConnectedClientsHandler.getInstance().changed()) {
			// The table is cleared and rebuilt from a toArray copy of the client collection, not
			// by iterating the live collection.
			this.clientsModel.setRowCount(0);
			for (Object client : ConnectedClientsHandler.getInstance().getConnectedClients().toArray()) {
				ClientData clientData = (ClientData) client;
				this.clientsModel.addRow(new Object[] { clientData.getUserName(), clientData.getHostname(), clientData.getIp(),
						clientData.getLogonDate(), clientData.getLogonTime(), clientData.getClientId() });
			}
		}
	}

	private void sendFile() {
		JFileChooser fileChooser = new JFileChooser(".");
		// Without a connection no chooser is shown. The null second argument gives no target id.
		if (TalkToolClient.isClientConnected() && fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			TalkToolClient.getInstance().sendFile(fileChooser.getSelectedFile(), null);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (TalkToolClient.isClientConnected()) {
			// The null receiver id matches how the tests send chat to everyone. The field is
			// cleared only when a message was sent, so typed text survives while disconnected.
			TalkToolClient.getInstance().sendMessage(MessageType.CHAT_MESSAGE, this.messageField.getText(), null, null, null, true);
			this.messageField.setText("");
		}
	}

}
