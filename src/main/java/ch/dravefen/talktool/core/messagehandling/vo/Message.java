/*
 * Holds one chat message as a mutable bean: sender details, text, type, optional receiver and
 * optional chunk or file data. Callers fill it through setters and read it back through getters.
 * Time and date can be set as ready-made strings or from a Date, which the object formats with its
 * own formatters. No setter checks or cross-links its value against other fields.
 */
package ch.dravefen.talktool.core.messagehandling.vo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Message {

    /**
     * Stays 0 until setMessageType is called; the class puts no range on it.
     */
    private int messageType = 0;

    private String messageTime = "";
    private String messageDate = "";
    private String messageVersion = "";

    private String messageText = "";
    private String senderId = "";
    private String senderUsername = "";
    private String senderIP = "";
    private String senderHostname = "";
    private String senderPort = "";
    /**
     * Unlike the text and sender fields above, which start as empty strings, the receiver, chunk
     * and file fields start as null, so readers must check for null before using them as strings.
     */
    private String receiverId = null;
    private String messageChunkNo = null;
    private String messageTotalChunks = null;
    private String fileName = null;
    private String fileData = null;

    /**
     * Each Message owns its own pair of formatters; they format with the JVM's default time zone,
     * and the time pattern uses a 24-hour clock.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat(
            "HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd.MM.yyyy");

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getSenderUsername() {
        return senderUsername;
    }

    public void setSenderUsername(String senderUsername) {
        this.senderUsername = senderUsername;
    }


    public String getSenderIP() {
        return senderIP;
    }

    public void setSenderIP(String senderIP) {
        this.senderIP = senderIP;
    }

    public String getSenderPort() {
        return senderPort;
    }

    public void setSenderPort(String senderPort) {
        this.senderPort = senderPort;
    }


    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getMessageTime() {
        return messageTime;
    }

    /**
     * Stores the string as given, with no check against the HH:mm:ss pattern that the Date
     * overload produces.
     */
    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageTime(Date date) {
        // For example, a Date at 9:05:07 in the evening in the default time zone becomes
        // "21:05:07".
        this.messageTime = timeFormat.format(date);
    }

    public String getMessageDate() {
        return messageDate;
    }

    public void setMessageDate(String messageDate) {
        this.messageDate = messageDate;
    }

    public void setMessageDate(Date date) {
        // Keeps only the day part of the Date, so passing the same Date to both Date setters fills
        // time and date from one instant.
        this.messageDate = dateFormat.format(date);
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderHostname() {
        return senderHostname;
    }

    public void setSenderHostname(String senderHostname) {
        this.senderHostname = senderHostname;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(String messageVersion) {
        this.messageVersion = messageVersion;
    }

    public String getMessageChunkNo() {
        return messageChunkNo;
    }

    public void setMessageChunkNo(String messageChunkNo) {
        this.messageChunkNo = messageChunkNo;
    }

    public String getMessageTotalChunks() {
        return messageTotalChunks;
    }

    public void setMessageTotalChunks(String messageTotalChunks) {
        this.messageTotalChunks = messageTotalChunks;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileData() {
        return fileData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }


}
