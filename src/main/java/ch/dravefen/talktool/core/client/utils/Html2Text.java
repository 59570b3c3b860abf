package ch.dravefen.talktool.core.client.utils;

/**
 * Static helper only; the private constructor blocks instances.
 */
public class Html2Text {
  private Html2Text() {
  }

  /**
   * Returns the text with its HTML tags taken out.
   */
  public static String filterHtml2Text(String text) {
    if (null == text) {
      return null;
    }
    // Drops everything from a "<" to the next ">", for example "<b>hi</b> there" gives "hi there".
    // A null text returns null.
    return text.replaceAll("<[^>]*>", "");
  }
}
