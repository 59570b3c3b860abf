package ch.dravefen.talktool.core.server;

import ch.dravefen.talktool.core.messagehandling.MessageHandler;
import ch.dravefen.talktool.core.messagehandling.MessageType;
import ch.dravefen.talktool.core.messagehandling.vo.Message;
import ch.dravefen.talktool.core.utils.ErrorLog;
import ch.dravefen.talktool.core.utils.VersionHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Class that handles the client connections on server side. A new instance of this class gets created for each
 * connection that gets established.
 * 
 */
public class TalkToolClientHandler extends Thread {
	/**
	 * Client socket.
	 */
	protected SSLSocket socket;
	/**
	 * Client inputstream.
	 */
	protected DataInputStream inputStream;
	/**
	 * Client outputstream.
	 */
	protected DataOutputStream outputStream;
	/**
	 * List of all client handlers; adding and removing lock it, as the loops over it do.
	 */
	protected static List handlers = Collections.synchronizedList(new ArrayList());
	/**
	 * The client username.
	 */
	private String clientUserName;
	/**
	 * The client IP.
	 */
	private String clientIP;
	/**
	 * The client hostname.
	 */
	private String clientHostname;
	/**
	 * The client port.
	 */
	private String clientPort;
	/**
	 * The client id.
	 */
	private String clientId;
	/**
	 * The client logon date.
	 */
	private String logonDate;
	/**
	 * The client logon time.
	 */
	private String logonTime;

	/**
	 * Constructor.
	 * 
	 * @param s
	 *            A SSLSocket
	 * @throws IOException
	 *             in case of IO exceptions
	 */
	public TalkToolClientHandler(final SSLSocket s) throws IOException {
		socket = s;

		inputStream = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		outputStream = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));

	}

	@Override
	public void run() {
		try {
			setClientHostname(socket.getInetAddress().getHostName());
			setClientIP(socket.getInetAddress().getHostAddress());
			setClientPort(String.valueOf(socket.getPort()));
			setClientId(String.valueOf(getId()));

			// Known clients are sent before this handler joins the list, so the new client never
			// receives a login entry for itself.
			sendConnectedClients(this);

			handlers.add(this);

			while (true) {
				// Waiting for incoming messages...
				final String messageString = inputStream.readUTF();

				// Read the incoming XML messageStream and store it into the
				// message object
				final Message message = MessageHandler.getInstance().readIncomingMessage(messageString);

				// Conflict in versions?
				if (!message.getMessageVersion().equals(VersionHandler.getInstance().getCurrentVersion())) {
					sendVersionConflict(this, message.getMessageVersion());
					break;
				}

				// The username and logon time are stored only from a login message; they stay null
				// until one arrives.
				if (message.getMessageType() == MessageType.CLIENT_LOGIN) {
					setClientUserName(message.getSenderUsername());
					setLogonDate(message.getMessageDate());
					setLogonTime(message.getMessageTime());

				}

				// Set certain attributes in the message object usually unknown
				// to the client (eg. client id etc.)
				message.setSenderId(getClientId());
				message.setSenderIP(getClientIP());
				message.setSenderPort(getClientPort());
				message.setSenderHostname(getClientHostname());

				broadcastMessage(message);

			}
		} catch (final IOException ex) {
			// connection closed
		} finally {
			// Client disconnected.

			handlers.remove(this);

			final Date datum = new Date();

			final Message clientLogout = new Message();
			clientLogout.setMessageTime(datum);
			clientLogout.setMessageDate(datum);
			clientLogout.setMessageType(MessageType.CLIENT_LOGOUT);
			clientLogout.setMessageVersion(VersionHandler.getInstance().getCurrentVersion());
			clientLogout.setSenderUsername(getClientUserName());
			clientLogout.setSenderId(getClientId());
			clientLogout.setSenderIP(getClientIP());
			clientLogout.setSenderPort(getClientPort());
			clientLogout.setSenderHostname(getClientHostname());

			// notify all remaining clients and clean up
			broadcastMessage(clientLogout);
			try {
				socket.close();
			} catch (final IOException ex) {
				ErrorLog.logError(ex.getMessage());

			}

		}

	}

	/**
	 * Method that broadcasts a message to all clients or a specific one.
	 * 
	 * @param message
	 *            The message object
	 */
	protected static void broadcastMessage(final Message message) {
		// Holding the handlers lock during writes means one slow client delays every other
		// broadcast and any connect or disconnect.
		synchronized (handlers) { // This method is static, so we must
			// synchronize on handlers here
			final Iterator handlersIter = handlers.iterator();
			while (handlersIter.hasNext()) {
				final TalkToolClientHandler handler = (TalkToolClientHandler) handlersIter.next();
				try {
					// Locking the target's stream keeps a message from interleaving with another
					// thread writing to the same client.
					synchronized (handler.outputStream) {

						// A missing, empty or literal "null" receiver id means broadcast to
						// everyone; otherwise only the receiver and the sender itself get a copy.
						if ((null == message.getReceiverId()) || (message.getReceiverId().equals("null"))
								|| (message.getReceiverId().length() == 0)
								|| (handler.getClientId().equals(message.getReceiverId()))
								|| (handler.getClientId().equals(message.getSenderId()))) {
							handler.outputStream.writeUTF(MessageHandler.getInstance().createMessageString(message));
							handler.outputStream.flush();
						}
					}
				} catch (final IOException ex) {
					// If an exception occurs when trying to write to the
					// client, assume the client has gone offline.
					ErrorLog.logError(ex.getMessage());
					// A failed write only interrupts the target thread; it stays in the list until
					// its own read fails.
					handler.interrupt();

				}
			}
		}
	}

	/**
	 * When a new client connects this method send all already connected clients to the new client.
	 * 
	 * @param newClientsHandler
	 *            The handler of the new client which connected
	 */
	protected static void sendConnectedClients(final TalkToolClientHandler newClientsHandler) {
		synchronized (handlers) { // This method is static, so we must
			// synchronize on handlers here
			final Iterator handlersIter = handlers.iterator();
			while (handlersIter.hasNext()) {
				final TalkToolClientHandler handler = (TalkToolClientHandler) handlersIter.next();
				try {
					synchronized (handler.outputStream) {

						final Message clientLogin = new Message();
						// Logon date and time are re-sent as stored at login; for a client that
						// has not logged in yet they are null and the elements are omitted.
						clientLogin.setMessageTime(handler.getLogonTime());
						clientLogin.setMessageDate(handler.getLogonDate());
						clientLogin.setMessageType(MessageType.CLIENT_LOGIN);
						clientLogin.setMessageVersion(VersionHandler.getInstance().getCurrentVersion());
						clientLogin.setSenderId(handler.getClientId());
						clientLogin.setSenderUsername(handler.getClientUserName());
						clientLogin.setSenderIP(handler.getClientIP());
						clientLogin.setSenderPort(handler.getClientPort());
						clientLogin.setSenderHostname(handler.getClientHostname());

						// This lock is on the existing handler's stream, while the write goes to
						// the new client's stream.
						newClientsHandler.outputStream.writeUTF(MessageHandler.getInstance().createMessageString(
								clientLogin));

					}

					newClientsHandler.outputStream.flush();

				} catch (final IOException ex) {
					// If an exception occurs when trying to write to the
					// client, assume the client has gone offline.
					ErrorLog.logError(ex.getMessage());
					newClientsHandler.interrupt();

				}
			}
		}
	}

	/**
	 * Simple message to send to the client when there is a version conflict.
	 * 
	 * @param talkToolClientHandler
	 *            The client's handler
	 * @param clientVersion
	 *            The version string sent by the client
	 * @throws IOException
	 *             if the messages cant be sent to the client
	 */
	private void sendVersionConflict(final TalkToolClientHandler talkToolClientHandler, final String clientVersion)
			throws IOException {

		// The same instant is used for both date and time, so they always agree.
		final Date datum = new Date();

		final Message versionConflict = new Message();
		versionConflict.setMessageDate(datum);
		versionConflict.setMessageTime(datum);
		versionConflict.setMessageVersion(VersionHandler.getInstance().getCurrentVersion());
		versionConflict.setMessageType(MessageType.VERSION_CONFLICT);
		versionConflict.setSenderUsername("TALKTOOL");
		versionConflict.setMessageText("Version conflict! Your Version: " + clientVersion + " / Servers Version: "
				+ VersionHandler.getInstance().getCurrentVersion() + " -> Get the required version at blog.talktool.example!");

		talkToolClientHandler.outputStream.writeUTF(MessageHandler.getInstance().createMessageString(versionConflict));
		talkToolClientHandler.outputStream.flush();
		// The caller leaves its read loop after this, which triggers the logout broadcast.
		talkToolClientHandler.socket.close();
		talkToolClientHandler.interrupt();

	}

	/**
	 * Returns the clientUserName.
	 * 
	 * @return String
	 */
	public String getClientUserName() {
		return clientUserName;
	}

	/**
	 * Sets the clientUserName.
	 * 
	 * @param clientUserName
	 *            The clientUserName to set
	 */
	public void setClientUserName(final String clientUserName) {
		this.clientUserName = clientUserName;
	}

	/**
	 * Returns the clientIP.
	 * 
	 * @return String
	 */
	public String getClientIP() {
		return clientIP;
	}

	/**
	 * Sets the clientIP.
	 * 
	 * @param clientIP
	 *            The clientIP to set
	 */
	public void setClientIP(final String clientIP) {
		this.clientIP = clientIP;
	}

	/**
	 * Returns the clientPort.
	 * 
	 * @return String
	 */
	public String getClientPort() {
		return clientPort;
	}

	/**
	 * Sets the clientPort.
	 * 
	 * @param clientPort
	 *            The clientPort to set
	 */
	public void setClientPort(final String clientPort) {
		this.clientPort = clientPort;
	}

	/**
	 * Returns the clientId.
	 * 
	 * @return String
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * Sets the clientId.
	 * 
	 * @param clientId
	 *            The clientId to set
	 */
	public void setClientId(final String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Returns the clientHostname.
	 * 
	 * @return String
	 */
	public String getClientHostname() {
		return clientHostname;
	}

	/**
	 * Sets the clientHostname.
	 * 
	 * @param clientHostname
	 *            The clientHostname to set
	 */
	public void setClientHostname(final String clientHostname) {
		this.clientHostname = clientHostname;
	}

	/**
	 * Returns the logonDate.
	 * 
	 * @return String
	 */
	public String getLogonDate() {
		return logonDate;
	}

	/**
	 * Sets the logonDate.
	 * 
	 * @param logonDate
	 *            The logonDate to set
	 */
	public void setLogonDate(final String logonDate) {
		this.logonDate = logonDate;
	}

	/**
	 * Returns the logonTime.
	 * 
	 * @return String
	 */
	public String getLogonTime() {
		return logonTime;
	}

	/**
	 * Sets the logonTime.
	 * 
	 * @param logonTime
	 *            The logonTime to set
	 */
	public void setLogonTime(final String logonTime) {
		this.logonTime = logonTime;
	}

}
