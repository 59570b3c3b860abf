/*
 * Accumulates text into one shared history string; each append or clear sets a flag that
 * wasHistoryChanged() reads and resets.
 */
package ch.dravefen.talktool.core.client;

public class HistoryHandler {
  private String history = "";
  // Das Singleton
  private static HistoryHandler instance = null;
  private boolean historyWasChanged = false;

  private HistoryHandler() {
  }

  public static HistoryHandler getInstance() {
    if (null == instance) {
      instance = new HistoryHandler();
    }
    return instance;
  }

  public boolean wasHistoryChanged() {
    if (historyWasChanged) {
      historyWasChanged = false;
      return true;
    } else {
      return false;
    }
  }

  public String getHistory() {
    // Adds the html and body tags on each call; the stored text holds none.
    return "<html><body>" + history + "</body></html>";
  }

  public int getHistoryLenght() {
    // Counts the raw text only, without the added tags.
    return history.length();
  }

  public void addToHistory(String text) {
    history = history + text;
    historyWasChanged = true;
  }

  public void clearHistory() {
    history = "";
    historyWasChanged = true;
  }
}
