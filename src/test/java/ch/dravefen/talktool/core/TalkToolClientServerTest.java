/*
 * Starts the real server once per class on a free loopback port and drives it through this JVM's
 * TalkToolClient plus TlsPeer sockets logged in under fixed nicknames. Before each test the
 * configuration flags, history and client list are reset, and afterwards the client and every peer
 * are closed. The server keeps running across tests, so logons and logoffs of earlier tests'
 * parties can still arrive. Assertions cover both the messages the peers read off the wire and the
 * HTML history and client list built on the client side.
 */
package ch.dravefen.talktool.core;

import static ch.dravefen.talktool.core.TlsPeer.freePort;
import static ch.dravefen.talktool.core.TlsPeer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dravefen.talktool.core.client.ConnectedClientsHandler;
import ch.dravefen.talktool.core.client.HistoryHandler;
import ch.dravefen.talktool.core.client.TalkToolClient;
import ch.dravefen.talktool.core.client.vo.ClientData;
import ch.dravefen.talktool.core.messagehandling.MessageHandler;
import ch.dravefen.talktool.core.messagehandling.MessageType;
import ch.dravefen.talktool.core.messagehandling.vo.Message;
import ch.dravefen.talktool.core.server.TalkToolServer;
import ch.dravefen.talktool.core.utils.ConfigurationHandler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login, chat, whisper, file transfer and version conflict over real TLS on loopback, through the
 * project's server and client; the other parties are TlsPeers. A server in this JVM is started
 * once, so its shutdown is tested apart.
 */
public class TalkToolClientServerTest {

	private static int port;
	private final ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();
	private final List<TlsPeer> peers = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		TalkToolServer.startServer(port);
		// Polls up to five seconds, because startServer can return before the server is listening.
		waitFor(TalkToolServer::isServerRunning);
	}

	@Before
	public void reset() {
		// ConfigurationHandler is a shared singleton, and the chat test turns send_empty_messages
		// on, so the defaults are set again for each test.
		configurationHandler.setShow_logonlogoff_messages(true);
		configurationHandler.setSend_empty_messages(false);
		configurationHandler.setAutoclient_nickname("me");
		HistoryHandler.getInstance().clearHistory();
		ConnectedClientsHandler.getInstance().clearList();
	}

	@After
	public void logout() throws IOException {
		if (TalkToolClient.isClientConnected()) {
			TalkToolClient.stopClient();
		}
		// JUnit makes a new instance per test, so this list only ever holds the current test's
		// peers.
		for (TlsPeer peer : peers) {
			peer.socket.close();
		}
	}

	@Test
	public void loginListsEveryClientEverywhereAndLogoutRemovesIt() throws Exception {
		// The peer logs in before the client, so it is already listening when the client's
		// CLIENT_LOGIN goes out.
		TlsPeer peer = peer("present");
		login();
		Message login = peer.read(MessageType.CLIENT_LOGIN);
		assertEquals("me", login.getSenderUsername());
		ConnectedClientsHandler connectedClients = ConnectedClientsHandler.getInstance();
		// Both list entries must exist before the client's ClientData is read.
		waitFor(() -> null != clientId("present") && null != connectedClients.getConnectedClientById(login.getSenderId()));
		ClientData me = connectedClients.getConnectedClientById(login.getSenderId());
		assertEquals("127.0.0.1", me.getIp());
		assertTrue(me.getLogonDate().matches("\\d\\d\\.\\d\\d\\.\\d{4}") && me.getLogonTime().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(HistoryHandler.getInstance().getHistory().contains("color=009900>Client localhost (IP: 127.0.0.1) connected"));

		String peerId = clientId("present");
		// The socket is closed without a logout, so the removal and the "disconnected" line have
		// to come from the server noticing the dropped connection.
		peer.socket.close();
		waitFor(() -> null == connectedClients.getConnectedClientById(peerId));
		assertTrue(HistoryHandler.getInstance().getHistory().contains("color=009900>Client localhost (IP: 127.0.0.1) disconnected"));

		TlsPeer other = peer("other");
		TalkToolClient.stopClient();
		// read already skips other message types, and this loop also drops CLIENT_LOGOUT messages
		// whose sender id is not the client's.
		while (!login.getSenderId().equals(other.read(MessageType.CLIENT_LOGOUT).getSenderId())) {
			// logoffs of earlier tests' parties may come first
		}
	}

	@Test
	public void chatReachesEveryoneWithTagsFilteredAndEmptyTextOnlyWhenAllowed() throws Exception {
		TlsPeer peer = peer("listener");
		TalkToolClient client = login();
		// The flag is off, so this empty text must never arrive. The peer's first chat message
		// being "hi there" proves it was dropped.
		client.sendMessage(MessageType.CHAT_MESSAGE, "", null, null, null, true);
		client.sendMessage(MessageType.CHAT_MESSAGE, "<b>hi</b> there", null, null, null, true);
		Message chat = peer.read(MessageType.CHAT_MESSAGE);
		assertEquals("hi there", chat.getMessageText());
		assertEquals("me", chat.getSenderUsername());
		waitFor(() -> HistoryHandler.getInstance().getHistory().matches(".*color=000000>\\(\\d\\d:\\d\\d:\\d\\d\\) me</td>.*color=000000>hi there<.*"));

		// With the flag on, the same empty text now reaches the peer.
		configurationHandler.setSend_empty_messages(true);
		client.sendMessage(MessageType.CHAT_MESSAGE, "", null, null, null, true);
		assertEquals("", peer.read(MessageType.CHAT_MESSAGE).getMessageText());
	}

	@Test
	public void whisperReachesOnlyTheTargetAndTheSender() throws Exception {
		TlsPeer target = peer("whisperTarget");
		TlsPeer bystander = peer("whisperBystander");
		TalkToolClient client = login();
		waitFor(() -> null != clientId("whisperTarget"));
		client.sendMessage(MessageType.CHAT_MESSAGE, "psst", clientId("whisperTarget"), null, null, true);
		// The bystander's first chat read must be "all". Had it received "psst", read would return
		// that message and the equality check would fail.
		client.sendMessage(MessageType.CHAT_MESSAGE, "all", null, null, null, true);

		assertEquals("psst", target.read(MessageType.CHAT_MESSAGE).getMessageText());
		assertEquals("all", bystander.read(MessageType.CHAT_MESSAGE).getMessageText());
		// The sender's own history shows the whisper in the whisper colour ff9900.
		waitFor(() -> HistoryHandler.getInstance().getHistory().contains("color=ff9900>psst<"));
	}

	@Test
	public void fileReachesItsTargetAndIsWrittenUnderItsOwnName() throws Exception {
		TlsPeer target = peer("fileTarget");
		TlsPeer bystander = peer("fileBystander");
		TalkToolClient client = login();
		waitFor(() -> null != clientId("fileTarget"));
		// The data includes 0, 0xff and a newline, so the check would catch any byte that is lost
		// or changed in the Base64 round trip.
		byte[] data = { 0, 1, 2, (byte) 0xff, 'x', '\n' };
		File source = new File(Files.createTempDirectory("send").toFile(), "sent.bin");
		Files.write(source.toPath(), data);
		// The final check expects a file of this name in the working directory. Deleting it first
		// keeps a leftover from an earlier run from passing.
		File received = new File("sent.bin");
		received.delete();

		client.sendFile(source, clientId("fileTarget"));
		// A FILE_EXCHANGE reaching the bystander would make its read fail on an unexpected type,
		// so getting "after" first shows the file went only to the target.
		client.sendMessage(MessageType.CHAT_MESSAGE, "after", null, null, null, true);

		Message file = target.read(MessageType.FILE_EXCHANGE);
		assertEquals("sent.bin", file.getFileName());
		assertArrayEquals(data, Base64.getDecoder().decode(file.getFileData()));
		assertEquals("after", bystander.read(MessageType.CHAT_MESSAGE).getMessageText());
		// The file is written asynchronously, so the test waits until its length matches before
		// comparing the bytes.
		waitFor(() -> received.length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));
	}

	@Test
	public void versionConflictIsAnsweredWithTheServersTextAndADisconnect() throws Exception {
		TlsPeer bystander = peer("conflictBystander");
		// A null nickname connects without logging in, acting as an old client.
		TlsPeer old = peer(null);
		Message rejected = new Message();
		rejected.setMessageText("from 0.9");
		// Version "0.9" differs from the server's 1.6, which triggers the conflict reply.
		old.send(MessageType.CHAT_MESSAGE, "0.9", rejected);
		Message conflict = old.read(MessageType.VERSION_CONFLICT);
		assertTrue(conflict.getMessageText().startsWith("Version conflict! Your Version: 0.9 / Servers Version: 1.6"));
		// read(-1) never matches a type, so it can only end by an exception.
		// SocketTimeoutException is itself an IOException, so it has to be caught first to tell a
		// still-open socket apart from a closed one.
		try {
			old.read(-1);
			fail("still connected");
		} catch (SocketTimeoutException ex) {
			fail("still connected");
		} catch (IOException expected) {
			// disconnected
		}
		Message after = new Message();
		after.setMessageText("after");
		// The bystander must still be served after the other connection was rejected.
		bystander.send(MessageType.CHAT_MESSAGE, "1.6", after);
		assertEquals("after", bystander.read(MessageType.CHAT_MESSAGE).getMessageText());

		// The client shows that text when it gets it from a server.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(TlsPeer.keystore(), TlsPeer.PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagerFactory.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, and try-with-resources closes the listening
		// socket.
		try (SSLServerSocket fakeServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0)) {
			TalkToolClient.startClient("localhost", fakeServer.getLocalPort());
			SSLSocket socket = (SSLSocket) fakeServer.accept();
			// A fake entry is added, so the final empty-list wait proves that the conflict message
			// cleared the list.
			ConnectedClientsHandler.getInstance().addClient("1", "x", "", "", "", "", "");
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The very conflict message received from the real server is replayed to the client.
			out.writeUTF(MessageHandler.getInstance().createMessageString(conflict));
			socket.close();
		}
		waitFor(() -> HistoryHandler.getInstance().getHistory().contains("color=ff0000>Version conflict!"));
		waitFor(() -> ConnectedClientsHandler.getInstance().getConnectedClients().isEmpty());
	}

	private TlsPeer peer(String userName) throws Exception {
		TlsPeer peer = new TlsPeer(port, userName);
		peers.add(peer);
		return peer;
	}

	private TalkToolClient login() throws Exception {
		TalkToolClient client = TalkToolClient.startClient("localhost", port);
		client.sendMessage(MessageType.CLIENT_LOGIN, null, null, null, null, false);
		return client;
	}

	/**
	 * Returns the id of the first listed client with this user name, or null if there is none,
	 * which callers poll with waitFor.
	 */
	private static String clientId(String userName) {
		for (Object client : ConnectedClientsHandler.getInstance().getConnectedClients().toArray()) {
			if (userName.equals(((ClientData) client).getUserName())) {
				return ((ClientData) client).getClientId();
			}
		}
		return null;
	}

}
