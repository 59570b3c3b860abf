/*
 * Holds one TLS connection to a chat server and turns its traffic into HTML history rows and
 * updates to the connected-client list. startClient loads a bundled JKS trust store, opens the
 * socket, moves cipher suites that match the AES/256 pattern to the front, and builds the
 * instance. The constructor starts a listener thread running run, which reads one UTF string at a
 * time and passes each to receiveMessage for dispatch by message type. sendMessage and sendFile
 * wrap outgoing data in a Message and write it on the same stream. Socket, listener, connection
 * flag and instance are static, so a second startClient replaces the references from the first.
 */
package ch.dravefen.talktool.core.client;

import ch.dravefen.talktool.core.client.utils.Html2Text;
import ch.dravefen.talktool.core.messagehandling.MessageHandler;
import ch.dravefen.talktool.core.messagehandling.MessageType;
import ch.dravefen.talktool.core.messagehandling.vo.Message;
import ch.dravefen.talktool.core.utils.ConfigurationHandler;
import ch.dravefen.talktool.core.utils.ErrorLog;
import ch.dravefen.talktool.core.utils.VersionHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;

public class TalkToolClient implements Runnable
{
    /**
     * Shared by startClient and stopClient; closing it in stopClient makes the listener's blocking
     * readUTF throw, which ends run.
     */
    private static SSLSocket socket = null;
    protected DataInputStream inputStream = null;
    protected DataOutputStream outputStream = null;
    protected static Thread listener = null;
    /**
     * Becomes true once the listener thread enters run, not when the socket opens, and false once
     * the read loop ends.
     */
    private static boolean clientConnected = false;
    private static TalkToolClient instance = null;
    private long messageIdCounter = 1;

    private TalkToolClient(InputStream in, OutputStream out)
    {
        inputStream = new DataInputStream(new BufferedInputStream(in));
        outputStream = new DataOutputStream(new BufferedOutputStream(out));
        // The listener starts before instance is assigned, so until this constructor returns,
        // getInstance still yields the previous value, or null on the first call.
        listener = new Thread(this);
        listener.start();
        instance = this;
    }

    public static TalkToolClient getInstance()
    {
        return instance;
    }

    /**
     * Loops until readUTF throws, whether at end of stream or because the socket was closed; the
     * finally block then clears the flag and closes the output side.
     */
    public void run()
    {
        try
        {
            clientConnected = true;

            while(true)
            {
                // readUTF reads a two-byte length followed by that many bytes of modified UTF-8,
                // so each call consumes exactly one writeUTF record from the peer.
                String messageString = inputStream.readUTF();
                receiveMessage(messageString);
            }
        }
        catch(IOException ex)
        {
            ErrorLog.logError(ex.getMessage());
            clientConnected = false;
        }
        finally
        {
            clientConnected = false;

            try
            {
                outputStream.close();
            }
            catch(IOException ex)
            {
                ErrorLog.logError(ex.getMessage());
            }
        }
    }

    /**
     * Start a new network connection.
     */
    public static TalkToolClient startClient(String host, int port) throws UnknownHostException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException
    {
        // find matches "AES" followed anywhere later by "256", so
        // TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 matches, and so does
        // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 through its SHA256 suffix.
        Pattern pattern = Pattern.compile("AES.*256");
        char[] passphrase = "keystore-password-placeholder".toCharArray();
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(TalkToolClient.class.getResourceAsStream("/ch/dravefen/talktool/core/talktoolkeystore"), passphrase);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(keystore);
        SSLContext context = SSLContext.getInstance("TLS");

        TrustManager[] trustManagers = tmf.getTrustManagers();
        // Passing no key managers means the client presents no certificate of its own; the server
        // is checked against the trust store loaded above, and null selects the default random
        // source.
        context.init(null, trustManagers, null);

        SSLSocketFactory sslFact = context.getSocketFactory();

        socket = (SSLSocket) sslFact.createSocket(host, port);

        /* Put the AES-256 suites first, all others at the end */
        String[] cipherSuites = socket.getEnabledCipherSuites();
        int len = cipherSuites.length;
        String[] orderedSuites = new String[len];

        int baseIndex = 0;
        // Matching suites fill the array from the front and the rest from the back; together they
        // number len, so every slot is written once. Example: [A256, X, B256, Y] becomes [A256,
        // B256, Y, X], with the non-matching suites in reverse order.
        int supplementalIndex = len - 1;

        for(int i = 0; i < len; i++)
        {
            if(pattern.matcher(cipherSuites[i]).find())
            {
                orderedSuites[baseIndex++] = cipherSuites[i];
            }
            else
            {
                orderedSuites[supplementalIndex--] = cipherSuites[i];
            }
        }

        // Only the preference order changes; the set of enabled suites stays the same.
        socket.setEnabledCipherSuites(orderedSuites);

        return new TalkToolClient(socket.getInputStream(), socket.getOutputStream());
    }

    public static void stopClient()
    {
        try
        {
            // Clears the client list before closing the socket; the listener thread then leaves
            // run through its exception path.
            ConnectedClientsHandler.getInstance().clearList();
            /* Close the socket */
            socket.close();
        }
        catch(IOException ex)
        {
            ErrorLog.logError(ex.getMessage());
        }
    }

    public static boolean isClientConnected()
    {
        return clientConnected;
    }

    /**
     * Sends a file to the server/client. Be careful, don't send files that are too large.
     * @param file Filehandle to the file that is to be sent.
     */
    public void sendFile(File file, String targetId)
    {
        try(InputStream is = new BufferedInputStream(new FileInputStream(file)))
        {
            StringBuilder sb = new StringBuilder();

            // The buffer holds the whole file, so one read normally fills it. An empty file gives
            // a zero-length buffer, on which read returns 0, so the loop never runs and an empty
            // string is sent as the file data.
            byte[] buffer = new byte[(int)file.length()];

            while (is.read(buffer) > 0)
            {
                sb.append(new String(Base64.encodeBase64(buffer), "UTF-8"));
            }

            // The file name and the Base64 text travel in their own fields with no message text,
            // and no HTML filtering is applied. writeUTF rejects strings whose encoded form
            // exceeds 65535 bytes with an IOException, which sendMessage logs.
            sendMessage(MessageType.FILE_EXCHANGE, null, targetId, file.getName(), sb.toString(), false);
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public void sendMessage(int messageType, String messageString, String targetId, String fileName, String fileData, boolean filterHtmlTags)
    {
        try
        {
            ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();

            // Applies only to chat messages and only when the configuration disallows empty ones;
            // null and "" both count as empty, so the method returns without writing anything.
            if(!configurationHandler.isSend_empty_messages() && (null == messageString || 0 == messageString.length()) && messageType == MessageType.CHAT_MESSAGE)
            {
                return;
            }

            /* Create a new Message instance */
            Message message = new Message();
            /* Current date and time */
            Date datum = new Date();
            /* Set the time */
            message.setMessageTime(datum);
            /* Set the date */
            message.setMessageDate(datum);
            /* Set the MessageType */
            message.setMessageType(messageType);

            /* Set the Version */
            message.setMessageVersion(VersionHandler.getInstance().getCurrentVersion());

            /* Filter HTML-Tags if option was set */
            if(filterHtmlTags)
            {
                message.setMessageText(Html2Text.filterHtml2Text(messageString));
            }
            else
            {
                message.setMessageText(messageString);
            }

            /* Set the nickname of the user */
            message.setSenderUsername(configurationHandler.getAutoclient_nickname());

            message.setReceiverId(targetId);
            message.setFileName(fileName);
            message.setFileData(fileData);

            // The output stream is buffered, so the flush is what actually puts the record on the
            // socket.
            outputStream.writeUTF(MessageHandler.getInstance().createMessageString(message));

            outputStream.flush();
        }
        catch(IOException ex)
        {
            ErrorLog.logError(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Handles only the types tested below; a message of any other type is read and then ignored.
     * Runs on the listener thread.
     */
    private void receiveMessage(String messageString)
    {
        Message message = MessageHandler.getInstance().readIncomingMessage(messageString);

        if(message.getMessageType() == MessageType.CHAT_MESSAGE)
        {
            /*
             Check if message is a whisper message or a regular message.
             -> If whisperMessage, show differently.
             */
            if(null != message.getReceiverId() && message.getReceiverId().length() > 0 && !message.getReceiverId().equals("null"))
            {
                HistoryHandler.getInstance().addToHistory("<tr><td align=left valign=top><font face=arial size=4 color=" + ConfigurationHandler.getInstance().getWhisperMessageColorAsHex() + ">(" + message.getMessageTime() + ") " + escapeHtml(message.getSenderUsername()) + "</td><td align=left valign=top><font face=arial size=4 color=" + ConfigurationHandler.getInstance().getWhisperMessageColorAsHex() + ">" + message.getMessageText() + "</font></td></tr>");
            }
            else
            {
                HistoryHandler.getInstance().addToHistory("<tr><td align=left valign=top><font face=arial size=4 color=" + ConfigurationHandler.getInstance().getStandardMessageColorAsHex() + ">(" + message.getMessageTime() + ") " + escapeHtml(message.getSenderUsername()) + "</td><td align=left valign=top><font face=arial size=4 color=" + ConfigurationHandler.getInstance().getStandardMessageColorAsHex() + ">" + message.getMessageText() + "</font></td></tr>");
            }
        }

        if(message.getMessageType() == MessageType.CLIENT_LOGIN)
        {
            if(ConfigurationHandler.getInstance().isShow_logonlogoff_messages())
            {
                HistoryHandler.getInstance().addToHistory("<tr><td align=left valign=top><font face=arial size=4  color=" + ConfigurationHandler.getInstance().getLoginLogoffMessageColorAsHex() + ">(" + message.getMessageTime() + ") </td><td align=left valign=top><font face=arial size=4 color=" + ConfigurationHandler.getInstance().getLoginLogoffMessageColorAsHex() + ">" + ResourceBundle.getBundle("ch/dravefen/talktool/core/ressourceBundle").getString("Client") + " " + escapeHtml(message.getSenderHostname()) + " (" + ResourceBundle.getBundle("ch/dravefen/talktool/core/ressourceBundle").getString("IP:") + escapeHtml(message.getSenderIP()) + ") " + ResourceBundle.getBundle("ch/dravefen/talktool/core/ressourceBundle").getString("connected") + "</font></td></tr>");
            }

            // The client is added to the list whether or not the login notice is shown.
            ConnectedClientsHandler.getInstance().addClient(message.getSenderId(), message.getSenderUsername(), message.getSenderIP(), message.getSenderPort(), message.getSenderHostname(), message.getMessageDate(), message.getMessageTime());
        }

        if(message.getMessageType() == MessageType.CLIENT_LOGOUT)
        {
            if(ConfigurationHandler.getInstance().isShow_logonlogoff_messages())
            {
                HistoryHandler.getInstance().addToHistory("<tr><td align=left valign=top><font face=arial size=4  color=" + ConfigurationHandler.getInstance().getLoginLogoffMessageColorAsHex() + ">(" + message.getMessageTime() + ") </td><td align=left valign=top><font face=arial size=4 color=" + ConfigurationHandler.getInstance().getLoginLogoffMessageColorAsHex() + ">" + ResourceBundle.getBundle("ch/dravefen/talktool/core/ressourceBundle").getString("Client") + " " + escapeHtml(message.getSenderHostname()) + " (" + ResourceBundle.getBundle("ch/dravefen/talktool/core/ressourceBundle").getString("IP:") + escapeHtml(message.getSenderIP()) + ") " + ResourceBundle.getBundle("ch/dravefen/talktool/core/ressourceBundle").getString("disconnected") + "</font></td></tr>");
            }

            ConnectedClientsHandler.getInstance().removeClient(message.getSenderId());
        }

        if(message.getMessageType() == MessageType.VERSION_CONFLICT)
        {
            HistoryHandler.getInstance().addToHistory("<tr><td align=left valign=top><font face=arial size=4 color=" + ConfigurationHandler.getInstance().getSystemMessageColorAsHex() + ">(" + message.getMessageTime() + ") </td><td align=left valign=top><font face=arial size=4  color=" + ConfigurationHandler.getInstance().getSystemMessageColorAsHex() + ">" + message.getMessageText() + "</font></td></tr>");

            // Both version conflicts and server shutdowns empty the client list after writing the
            // system-colored notice.
            ConnectedClientsHandler.getInstance().clearList();
        }

        if(message.getMessageType() == MessageType.SERVER_SHUTDOWN)
        {
            HistoryHandler.getInstance().addToHistory("<tr><td align=left valign=top><font face=arial size=4 color=" + ConfigurationHandler.getInstance().getSystemMessageColorAsHex() + ">(" + message.getMessageTime() + ") </td><td align=left valign=top><font face=arial size=4 color=" + ConfigurationHandler.getInstance().getSystemMessageColorAsHex() + ">" + message.getMessageText() + "</font></td></tr>");

            ConnectedClientsHandler.getInstance().clearList();
        }

        if(message.getMessageType() == MessageType.FILE_EXCHANGE)
        {
            // A relative file name resolves against the process working directory, and an existing
            // file with that name is overwritten.
            try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(message.getFileName())))
            {
                byte[] decoded = Base64.decodeBase64(message.getFileData().getBytes("UTF-8"));
                bos.write(decoded);
                bos.flush();
            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns value as text with &, <, >, " and ' replaced by entities. null becomes "null", "a<b"
     * becomes "a&lt;b", and an existing entity such as "&amp;" becomes "&amp;amp;", because & is
     * replaced too.
     */
    private static String escapeHtml(Object value)
    {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());

        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }
}
