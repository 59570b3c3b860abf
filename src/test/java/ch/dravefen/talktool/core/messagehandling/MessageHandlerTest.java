/*
 * Round-trips a Message through MessageHandler's string form. It checks that <, > and & in the
 * user name, text and file name are escaped as XML entities and come back exactly, and that null
 * fields are left out and read back as empty strings or null. A second test checks that input that
 * is not well formed yields an empty message.
 */
package ch.dravefen.talktool.core.messagehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dravefen.talktool.core.messagehandling.vo.Message;

import org.junit.Test;

public class MessageHandlerTest {

	@Test
	public void writesAndReadsBackAMessageWithEscapedTextAndNullElementsLeftOut() {
		Message message = new Message();
		message.setMessageType(MessageType.CHAT_MESSAGE);
		message.setMessageDate("01.02.2026");
		message.setMessageTime("12:34:56");
		message.setMessageVersion("1.6");
		message.setSenderUsername("<Tom & Jerry>");
		// The text already contains "&lt;", which must come back as literal text and not be
		// decoded a second time.
		message.setMessageText("a < b && c > d &lt;");
		message.setReceiverId("42");
		message.setSenderId(null);
		message.setFileName("Tom & Jerry <1>.txt");
		message.setFileData("aGVsbG8=");

		String xml = MessageHandler.getInstance().createMessageString(message);
		assertTrue(xml.contains("<SenderUsername>&lt;Tom &amp; Jerry&gt;</SenderUsername>"));
		// A null field produces no element at all, not an empty one.
		assertFalse(xml.contains("SenderId"));
		assertFalse(xml.contains("MessageChunkNo"));

		Message read = MessageHandler.getInstance().readIncomingMessage(xml);
		assertEquals(MessageType.CHAT_MESSAGE, read.getMessageType());
		assertEquals("01.02.2026", read.getMessageDate());
		assertEquals("12:34:56", read.getMessageTime());
		assertEquals("1.6", read.getMessageVersion());
		assertEquals("<Tom & Jerry>", read.getSenderUsername());
		assertEquals("a < b && c > d &lt;", read.getMessageText());
		assertEquals("42", read.getReceiverId());
		assertEquals("Tom & Jerry <1>.txt", read.getFileName());
		assertEquals("aGVsbG8=", read.getFileData());
		// Omitted string fields come back as "", while the chunk numbers stay null.
		assertEquals("", read.getSenderId());
		assertNull(read.getMessageChunkNo());
		assertNull(read.getMessageTotalChunks());
	}

	@Test
	public void aMessageThatIsNotWellFormedIsReadAsAnEmptyMessage() {
		// The input is cut off mid-element. The result is type 0 and an empty version, not an
		// exception.
		Message read = MessageHandler.getInstance().readIncomingMessage("<Message><MessageType>1</MessageType><MessageText>cut");
		assertEquals(0, read.getMessageType());
		assertEquals("", read.getMessageVersion());
	}
}
