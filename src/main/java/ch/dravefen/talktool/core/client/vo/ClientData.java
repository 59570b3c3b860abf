/*
 * Holds one connected client's details as plain strings, set through setters and read back through
 * getters, with every field null until it is set. TalkToolGUI copies the user name, host name, IP,
 * logon date and time and client id into one table row, and the tests look clients up by id and by
 * user name.
 */
package ch.dravefen.talktool.core.client.vo;

public class ClientData {
  private String clientId;
  private String userName;
  private String ip;
  private String port;
  private String hostname;
  /**
   * The tests expect this as two digits, dot, two digits, dot, four digits, and logonTime as three
   * colon-separated pairs of digits.
   */
  private String logonDate;
  private String logonTime;

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getLogonDate() {
    return logonDate;
  }

  public void setLogonDate(String logonDate) {
    this.logonDate = logonDate;
  }

  public String getLogonTime() {
    return logonTime;
  }

  public void setLogonTime(String logonTime) {
    this.logonTime = logonTime;
  }
}
