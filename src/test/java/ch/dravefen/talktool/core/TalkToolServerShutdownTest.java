/*
 * Starts a server on a free port, connects two TlsPeers and this JVM's TalkToolClient, waits until
 * the client's list holds all three, and stops the server. Both peers must then read a
 * SERVER_SHUTDOWN carrying "Server shutdown...". The client must show that text in red in its
 * history and end up with an empty client list.
 */
package ch.dravefen.talktool.core;

import static ch.dravefen.talktool.core.TlsPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dravefen.talktool.core.client.ConnectedClientsHandler;
import ch.dravefen.talktool.core.client.HistoryHandler;
import ch.dravefen.talktool.core.client.TalkToolClient;
import ch.dravefen.talktool.core.messagehandling.MessageType;
import ch.dravefen.talktool.core.server.TalkToolServer;

import org.junit.Test;

/**
 * Server shutdown, in a JVM of its own: the server is stopped with three clients connected.
 */
public class TalkToolServerShutdownTest {

	@Test
	public void serverShutdownReachesEveryConnectedClient() throws Exception {
		int port = TlsPeer.freePort();
		TalkToolServer.startServer(port);
		waitFor(TalkToolServer::isServerRunning);
		TlsPeer first = new TlsPeer(port, "first");
		TlsPeer second = new TlsPeer(port, "second");
		TalkToolClient.startClient("localhost", port).sendMessage(MessageType.CLIENT_LOGIN, null, null, null, null, false);
		// Three is the two peers plus this JVM's own client.
		waitFor(() -> ConnectedClientsHandler.getInstance().getConnectedClients().size() == 3);

		TalkToolServer.stopServer();

		assertEquals("Server shutdown...", first.read(MessageType.SERVER_SHUTDOWN).getMessageText());
		assertEquals("Server shutdown...", second.read(MessageType.SERVER_SHUTDOWN).getMessageText());
		waitFor(() -> HistoryHandler.getInstance().getHistory().contains("color=ff0000>Server shutdown...<"));
		// This is checked only once, after the history wait has passed.
		assertTrue(ConnectedClientsHandler.getInstance().getConnectedClients().isEmpty());
	}
}
