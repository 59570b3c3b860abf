package ch.dravefen.talktool.core;

import static org.junit.Assert.assertTrue;

import ch.dravefen.talktool.core.messagehandling.MessageHandler;
import ch.dravefen.talktool.core.messagehandling.MessageType;
import ch.dravefen.talktool.core.messagehandling.vo.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A second or third party for the tests, since TalkToolClient keeps one connection per JVM: a plain
 * TLS socket with the shipped keystore that speaks through MessageHandler.
 */
public class TlsPeer {

	public static final char[] PASSWORD = "keystore-password-placeholder".toCharArray();
	public final SSLSocket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	/** Connects, and logs in under the nickname when one is given. */
	public TlsPeer(int port, String userName) throws Exception {
		// The keystore is the only trust source. No client key is presented.
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
		trustManagerFactory.init(keystore());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagerFactory.getTrustManagers(), null);
		socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port);
		// A message that never comes fails a read after 5 s instead of hanging the test.
		socket.setSoTimeout(5000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		if (null != userName) {
			Message login = new Message();
			login.setSenderUsername(userName);
			// 1.6 is the server's version; another version gets a version conflict.
			send(MessageType.CLIENT_LOGIN, "1.6", login);
			// Logons of other parties may come first.
			while (!userName.equals(read(MessageType.CLIENT_LOGIN).getSenderUsername())) {
				// logged in once its own logon comes back
			}
		}
	}

	public void send(int type, String version, Message message) throws IOException {
		// A null message sends an empty one with only type and version set.
		Message sent = null == message ? new Message() : message;
		sent.setMessageType(type);
		sent.setMessageVersion(version);
		// writeUTF prefixes a 2-byte length, so one encoded message can hold at most 65535 bytes.
		out.writeUTF(MessageHandler.getInstance().createMessageString(sent));
		out.flush();
	}

	/** Reads until a message of the given type arrives; only logons and logoffs may come between. */
	public Message read(int type) throws IOException {
		while (true) {
			Message message = MessageHandler.getInstance().readIncomingMessage(in.readUTF());
			if (message.getMessageType() == type) {
				return message;
			}
			// Any other type fails the test, so a read also proves nothing unexpected came in
			// between.
			assertTrue("unexpected message type " + message.getMessageType(),
					message.getMessageType() == MessageType.CLIENT_LOGIN || message.getMessageType() == MessageType.CLIENT_LOGOUT);
		}
	}

	public static KeyStore keystore() throws Exception {
		KeyStore keystore = KeyStore.getInstance("JKS");
		keystore.load(TlsPeer.class.getResourceAsStream("/ch/dravefen/talktool/core/talktoolkeystore"), PASSWORD);
		return keystore;
	}

	public static int freePort() throws IOException {
		// The port is released on close, so it is only likely to be free when the server binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Waits up to five seconds for the condition. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 × 50 ms = 5 s. The condition is checked once more, so a late success still
		// passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
