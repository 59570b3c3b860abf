package ch.dravefen.talktool.core.server;

import ch.dravefen.talktool.core.messagehandling.MessageHandler;
import ch.dravefen.talktool.core.messagehandling.MessageType;
import ch.dravefen.talktool.core.messagehandling.vo.Message;
import ch.dravefen.talktool.core.utils.ErrorLog;
import ch.dravefen.talktool.core.utils.VersionHandler;

import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * This class handles the server connection. A new instance opens a server socket on the port specified as
 * parameter. This class utilizes JKS secured SSL sockets for communication between client and server. If a connection
 * gets established successfully a new Handler object gets instantiated for each connection.
 * 
 */
public class TalkToolServer implements Runnable {

	/**
	 * SSL server socket.
	 */
	private static SSLServerSocket server = null;
	/**
	 * Listener thread.
	 */
	private static Thread listener;
	/**
	 * Port to listen.
	 */
	private int port;
	/**
	 * True if server is running, false otherwise.
	 */
	private static boolean isServerRunning = false;

	/**
	 * SimpleDateFormat object (for date/time calculations).
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Standard constructor for a new server instance. Starts the listener thread.
	 * 
	 * @param port
	 *            The port the server should listen on.
	 * @throws IOException
	 *             declared for callers, not thrown here
	 */
	private TalkToolServer(final int port) throws IOException {
		this.port = port;

		// The socket is opened on the listener thread, so startServer returns before the port is
		// bound and isServerRunning is still false at that point.
		listener = new Thread(this);
		listener.start();

	}

	/**
	 * Getter for the isServerRunning flag.
	 * 
	 * @return a boolean value indicating whether the server is currently running
	 */
	public static boolean isServerRunning() {
		return isServerRunning;
	}

	/**
	 * Starts the server by creating and returning a new server instance.
	 * 
	 * @param port
	 *            The port the server should listen on
	 * @return A TalkToolServer instance
	 * @throws IOException
	 *             if the server connection fails
	 */
	public static TalkToolServer startServer(final int port) throws IOException {
		return new TalkToolServer(port);
	}

	/**
	 * Stops the server by closing the created server socket connection.
	 */
	public static void stopServer() {
		try {
			isServerRunning = false;
			// Interrupting does not unblock accept; closing the server socket makes accept throw,
			// which ends the loop.
			listener.interrupt();
			server.close();
		} catch (final IOException ex) {
			ErrorLog.logError(ex.getMessage());
		}
	}

	@Override
	public void run() {
		// Any suite name containing "AES" followed somewhere later by "256" matches, for example
		// TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384.
		final Pattern pattern = Pattern.compile("AES.*256");

		TalkToolClientHandler handler = null;
		try {

			final char[] passphrase = "keystore-password-placeholder".toCharArray();
			final KeyStore keystore = KeyStore.getInstance("JKS");
			keystore.load(getClass().getResourceAsStream("/ch/dravefen/talktool/core/talktoolkeystore"), passphrase);

			final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keystore, passphrase);

			final SSLContext context = SSLContext.getInstance("TLS");

			final KeyManager[] keyManagers = kmf.getKeyManagers();

			// With no trust managers given, the context falls back to its defaults; the server
			// presents only the keystore key.
			context.init(keyManagers, null, null);
			final SSLServerSocketFactory sslSrvFact = context.getServerSocketFactory();

			server = (SSLServerSocket) sslSrvFact.createServerSocket(port);

			isServerRunning = true;

			while (true) {
				final SSLSocket client = (SSLSocket) server.accept();

				final String[] cipherSuites = client.getEnabledCipherSuites();
				final int len = cipherSuites.length;
				final String[] orderedSuites = new String[len];

				// Matching suites fill the array from the front in their original order and the
				// rest fill it from the back in reverse, so with suites A, b, C, d (capitals
				// matching) the result is A, C, d, b.
				int baseIndex = 0;
				int supplementalIndex = len - 1;

				// AES-256 suites go to the front, all others to the back
				for (int i = 0; i < len; i++) {
					if (pattern.matcher(cipherSuites[i]).find()) {
						orderedSuites[baseIndex++] = cipherSuites[i];
					} else {
						orderedSuites[supplementalIndex--] = cipherSuites[i];
					}
				}

				// The suites enabled by default stay enabled; the ordering only sets which are preferred.
				client.setEnabledCipherSuites(orderedSuites);

				handler = new TalkToolClientHandler(client);
				handler.start();
			}

		} catch (final IOException ex) {
			ErrorLog.logError(ex.getMessage());
			isServerRunning = false;
		} catch (final Exception ex) {
			ErrorLog.logError(ex.getMessage());
			isServerRunning = false;
		} finally {
			try {
				// notify clients that server is going offline

				final Date datum = new Date();
				final Message serverShutdown = new Message();
				serverShutdown.setMessageTime(datum);
				serverShutdown.setMessageDate(datum);
				serverShutdown.setMessageVersion(VersionHandler.getInstance().getCurrentVersion());
				serverShutdown.setMessageType(MessageType.SERVER_SHUTDOWN);
				serverShutdown.setMessageText(ResourceBundle.getBundle("ch/dravefen/talktool/core/ressourceBundle")
						.getString("Server_shutdown..."));
				serverShutdown.setSenderUsername("TALKTOOL");

				TalkToolClientHandler talkToolHandler;
				// This loop walks a copy, since each handler whose socket is closed removes itself
				// from the shared list.
				final Iterator handlersIter = new ArrayList(TalkToolClientHandler.handlers).iterator();
				while (handlersIter.hasNext()) {
					talkToolHandler = (TalkToolClientHandler) handlersIter.next();
					try {
						synchronized (talkToolHandler.outputStream) {

							talkToolHandler.outputStream.writeUTF(MessageHandler.getInstance().createMessageString(
									serverShutdown));
						}

						talkToolHandler.outputStream.flush();

					} catch (final IOException ex) {
						// If an exception occurs when trying to write to the
						// client, assume the client has gone offline.
						ErrorLog.logError(ex.getMessage());
						talkToolHandler.interrupt();

					}
					// Closing each socket makes that handler's read fail, so its thread ends and
					// removes itself from the list.
					talkToolHandler.socket.close();
				}

				isServerRunning = false;

				// The server may be null if setup failed before the socket was created.
				if (null != server) {
					server.close();
				}
			} catch (final IOException ex) {
				ErrorLog.logError(ex.getMessage());
			}
		}

	}

}
