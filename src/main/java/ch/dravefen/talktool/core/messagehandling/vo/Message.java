package ch.dravefen.talktool.core.messagehandling.vo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Message {

    private int messageType = 0;

    private String messageTime = "";
    private String messageDate = "";
    private String messageVersion = "";

    private String clientMessageMessageText = "";
    private String clientMessageSenderId = "";
    private String clientMessageSenderUsername = "";
    private String clientMessageSenderIP = "";
    private String clientMessageSenderHostname = "";
    private String clientMessageSenderPort = "";
    private String receiverId = null;

    private static SimpleDateFormat timeFormat = new SimpleDateFormat(
            "HH:mm:ss");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd.MM.yyyy");

    public String getClientMessageMessageText() {
        return clientMessageMessageText;
    }

    public void setClientMessageMessageText(String clientMessageMessageText) {
        this.clientMessageMessageText = clientMessageMessageText;
    }

    public String getClientMessageSenderUsername() {
        return clientMessageSenderUsername;
    }

    public void setClientMessageSenderUsername(String clientMessageSenderUsername) {
        this.clientMessageSenderUsername = clientMessageSenderUsername;
    }


    public String getClientMessageSenderIP() {
        return clientMessageSenderIP;
    }

    public void setClientMessageSenderIP(String clientMessageSenderIP) {
        this.clientMessageSenderIP = clientMessageSenderIP;
    }

    public String getClientMessageSenderPort() {
        return clientMessageSenderPort;
    }

    public void setClientMessageSenderPort(String clientMessageSenderPort) {
        this.clientMessageSenderPort = clientMessageSenderPort;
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

    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageTime(Date date) {
        this.messageTime = timeFormat.format(date);
    }

    public String getMessageDate() {
        return messageDate;
    }

    public void setMessageDate(String messageDate) {
        this.messageDate = messageDate;
    }

    public void setMessageDate(Date date) {
        this.messageDate = dateFormat.format(date);
    }

    public String getClientMessageSenderId() {
        return clientMessageSenderId;
    }

    public void setClientMessageSenderId(String clientMessageSenderId) {
        this.clientMessageSenderId = clientMessageSenderId;
    }

    public String getClientMessageSenderHostname() {
        return clientMessageSenderHostname;
    }

    public void setClientMessageSenderHostname(String clientMessageSenderHostname) {
        this.clientMessageSenderHostname = clientMessageSenderHostname;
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


}
