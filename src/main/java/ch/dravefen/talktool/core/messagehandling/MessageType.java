package ch.dravefen.talktool.core.messagehandling;

/**
 * This class defines message types used for the data exchange between server
 * and client.
 * 
 * 
 */
public class MessageType {
	/**
	 * Standard message type for chat.
	 */
	public static final int CHAT_MESSAGE = 1;
	/**
	 * Client Login.
	 */
	public static final int CLIENT_LOGIN = 2;
	/**
	 * Client Logout.
	 */
	public static final int CLIENT_LOGOUT = 3;
	/**
	 * Version conflict.
	 */
	public static final int VERSION_CONFLICT = 4;
	/**
	 * Server shutdown.
	 */
	public static final int SERVER_SHUTDOWN = 5;
	/**
	 * File exchange.
	 */
	public static final int FILE_EXCHANGE = 6;

	/**
	 * Hidden standard constructor.
	 */
	private MessageType() {
		// hide
	}
}
