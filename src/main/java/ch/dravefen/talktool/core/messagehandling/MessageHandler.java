package ch.dravefen.talktool.core.messagehandling;

import ch.dravefen.talktool.core.messagehandling.vo.Message;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The message handler class. Handles creation of the message string and reads the incoming messages.
 * TalkTool uses XML for message exchange between client and server.
 * 
 */
public class MessageHandler {

	/**
	 * The single class instance.
	 */
	private static MessageHandler instance = null;

	/**
	 * Hidden standard constructor.
	 */
	private MessageHandler() {
		// hide
	}

	/**
	 * Returns the single instance of this class.
	 * 
	 * @return A MessageHandler object
	 */
	public static MessageHandler getInstance() {
		// The instance is created lazily without synchronization, so two threads calling this for
		// the first time at once may each create one; the handler holds no state, so either works.
		if (null == instance) {
			instance = new MessageHandler();
		}
		return instance;
	}

	/**
	 * Escapes characters that would otherwise break the XML structure.
	 * 
	 * @param text
	 *            The raw text
	 * @return the escaped text
	 */
	private static String escapeXml(final String text) {
		// The ampersand must be replaced first, or the ampersands produced by the later
		// replacements would be escaped again, turning "<" into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Method that creates the message string out of the message object.
	 * 
	 * @param message
	 *            The message object
	 * @return the message string
	 */
	public String createMessageString(final Message message) {
		final StringBuilder messageStringbuilder = new StringBuilder();

		// The element order below does not matter to readMessage parsing, which matches elements
		// by name at any depth.
		messageStringbuilder.append("<Message>");
		messageStringbuilder.append("<MessageType>").append(message.getMessageType()).append("</MessageType>");
		messageStringbuilder.append("<MessageDate>").append(message.getMessageDate()).append("</MessageDate>");
		messageStringbuilder.append("<MessageTime>").append(message.getMessageTime()).append("</MessageTime>");
		messageStringbuilder.append("<MessageVersion>").append(message.getMessageVersion()).append("</MessageVersion>");

		// Optional fields are written only when non-null, so a reader sees a missing element and
		// the setter is never called for it.
		if (null != message.getMessageChunkNo()) {
			messageStringbuilder.append("<MessageChunkNo>")
					.append(message.getMessageChunkNo()).append("</MessageChunkNo>");
		}

		if (null != message.getMessageTotalChunks()) {
			messageStringbuilder.append("<MessageTotalChunks>")
					.append(message.getMessageTotalChunks()).append("</MessageTotalChunks>");
		}

		if (null != message.getSenderUsername()) {
			// Only the username, the message text and the file name are escaped; every other value
			// is appended as it stands.
			messageStringbuilder.append("<SenderUsername>")
					.append(escapeXml(message.getSenderUsername())).append("</SenderUsername>");
		}

		if (null != message.getSenderId()) {
			messageStringbuilder.append("<SenderId>").append(message.getSenderId()).append("</SenderId>");
		}

		if (null != message.getSenderIP()) {
			messageStringbuilder.append("<SenderIP>").append(message.getSenderIP()).append("</SenderIP>");
		}

		if (null != message.getSenderHostname()) {
			messageStringbuilder.append("<SenderHostname>")
					.append(message.getSenderHostname()).append("</SenderHostname>");
		}

		if (null != message.getSenderPort()) {
			messageStringbuilder.append("<SenderPort>").append(message.getSenderPort()).append("</SenderPort>");
		}

		if (null != message.getReceiverId()) {
			messageStringbuilder.append("<ReceiverId>").append(message.getReceiverId()).append("</ReceiverId>");
		}

		if (null != message.getMessageText()) {
			messageStringbuilder.append("<MessageText>")
					.append(escapeXml(message.getMessageText())).append("</MessageText>");
		}

		if (null != message.getFileName()) {
			messageStringbuilder.append("<FileName>").append(escapeXml(message.getFileName())).append("</FileName>");
		}

		if (null != message.getFileData()) {
			messageStringbuilder.append("<FileData>").append(message.getFileData()).append("</FileData>");
		}

		messageStringbuilder.append("</Message>");

		return messageStringbuilder.toString();
	}

	/**
	 * Method that parses the incoming message string into a XML structure and stores the values into a message object.
	 * 
	 * @param messageString
	 *            The incoming message string
	 * @return A message object with the incoming values set
	 */
	public Message readIncomingMessage(final String messageString) {
		final Message message = new Message();

		Document doc = null;
		DocumentBuilderFactory dbf;
		try {
			// A parse failure is only printed, leaving the document null; the message then stays
			// empty.
			dbf = DocumentBuilderFactory.newInstance();
			// incoming messages never carry a DOCTYPE, so external entities are rejected
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(new StringReader(messageString)));
		} catch (final SAXException ex) {
			ex.printStackTrace();
		} catch (final ParserConfigurationException ex) {
			ex.printStackTrace();
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
		// Parsing starts at the document node, so the walk reaches the root Message element and
		// everything below it.
		if (null != doc) {
			messageParseXML(doc, 0, message);
		}
		return message;
	}

	/**
	 * Method that iterates over the XML structure and stores the values into a message object.
	 * 
	 * @param message
	 *            The Message object which will store the values
	 * @param node
	 *            The XML structure
	 * @param level
	 *            The current XML node level
	 * @return Returns a message object with the incomming values set
	 */
	public Message messageParseXML(final Node node, int level, final Message message) {
		// This function is called recursively every time we find an element
		// which has children
		if (node instanceof Element) {

			// Elements are matched by name alone, whatever their depth; if a name appears twice,
			// the one visited last wins.
			if (node.getNodeName().equals("MessageType")) {
				// A MessageType whose content is not an integer throws NumberFormatException here,
				// which is not caught.
				message.setMessageType(Integer.parseInt(node.getTextContent()));
			}
			if (node.getNodeName().equals("MessageDate")) {
				message.setMessageDate(node.getTextContent());
			}
			if (node.getNodeName().equals("MessageTime")) {
				message.setMessageTime(node.getTextContent());
			}
			if (node.getNodeName().equals("MessageVersion")) {
				message.setMessageVersion(node.getTextContent());
			}
			if (node.getNodeName().equals("MessageChunkNo")) {
				message.setMessageChunkNo(node.getTextContent());
			}
			if (node.getNodeName().equals("MessageTotalChunks")) {
				message.setMessageTotalChunks(node.getTextContent());
			}
			if (node.getNodeName().equals("SenderUsername")) {
				message.setSenderUsername(node.getTextContent());
			}
			if (node.getNodeName().equals("SenderId")) {
				message.setSenderId(node.getTextContent());
			}
			if (node.getNodeName().equals("SenderIP")) {
				message.setSenderIP(node.getTextContent());
			}
			if (node.getNodeName().equals("SenderHostname")) {
				message.setSenderHostname(node.getTextContent());
			}
			if (node.getNodeName().equals("SenderPort")) {
				message.setSenderPort(node.getTextContent());
			}
			if (node.getNodeName().equals("ReceiverId")) {
				message.setReceiverId(node.getTextContent());
			}
			if (node.getNodeName().equals("MessageText")) {
				message.setMessageText(node.getTextContent());
			}
			if (node.getNodeName().equals("FileName")) {
				message.setFileName(node.getTextContent());
			}
			if (node.getNodeName().equals("FileData")) {
				message.setFileData(node.getTextContent());
			}

		}
		// Here we recursively call this function for all the children
		if (node.hasChildNodes()) {
			final NodeList children = node.getChildNodes();
			// The level is only incremented and passed on; no decision in this method depends on
			// it.
			level++;
			final int len = children.getLength();
			for (int i = 0; i < len; i++) {
				messageParseXML(children.item(i), level, message);
			}
		}
		return message;
	}

}
