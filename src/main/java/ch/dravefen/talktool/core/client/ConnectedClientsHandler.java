/*
 * Keeps one shared, ordered list of ClientData entries for connected clients, added from plain
 * strings and found or removed by client id. Each add, each successful remove and each clear set a
 * flag that changed() reads and resets, so a caller polling it sees each batch of edits once.
 */
package ch.dravefen.talktool.core.client;

import ch.dravefen.talktool.core.client.vo.ClientData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectedClientsHandler {
  // Das Singleton
  private static ConnectedClientsHandler instance = null;
  private List connectedClients = new ArrayList();
  private boolean listWasChanged = false;

  private ConnectedClientsHandler() {
  }

  public static ConnectedClientsHandler getInstance() {
    if (null == instance) {
      instance = new ConnectedClientsHandler();
    }
    return instance;
  }

  /**
   * Read-and-reset: after two adds the first call returns true and the next returns false until
   * another edit.
   */
  public boolean changed() {
    if (listWasChanged) {
      listWasChanged = false;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the live list, not a copy.
   */
  public List getConnectedClients() {
    return connectedClients;
  }

  public void addClient(String clientId, String userName, String ip, String port, String hostname, String logonDate, String logonTime) {
    ClientData clientData = new ClientData();
    clientData.setClientId(clientId);
    clientData.setUserName(userName);
    clientData.setIp(ip);
    clientData.setPort(port);
    clientData.setHostname(hostname);
    clientData.setLogonDate(logonDate);
    clientData.setLogonTime(logonTime);

    connectedClients.add(clientData);

    listWasChanged = true;
  }

  /**
   * Removes only the first entry with a matching id; with no match the flag stays unchanged.
   */
  public void removeClient(String clientID) {
    ClientData clientData;
    Iterator iterator = connectedClients.iterator();

    while (iterator.hasNext()) {
      clientData = (ClientData) iterator.next();
      if (clientData.getClientId().equals(clientID)) {
        connectedClients.remove(clientData);
        listWasChanged = true;
        break;
      }
    }
  }

  public void clearList() {
    connectedClients.clear();
    listWasChanged = true;
  }

  /**
   * Returns the first match, or null when no entry matches.
   */
  public ClientData getConnectedClientById(String clientID) {
    ClientData clientData = null;
    Iterator iterator = connectedClients.iterator();

    while (iterator.hasNext()) {
      clientData = (ClientData) iterator.next();
      if (clientData.getClientId().equals(clientID)) {
        return clientData;
      }
    }
    return null;
  }
}
