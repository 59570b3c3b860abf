/*
 * Holds the chat client's settings in one shared, lazily created instance and keeps them in
 * talktool.cfg as key=value lines. loadConfigurationFromFile reads the file line by line and
 * passes each recognised key's value to the matching setter, while saveConfigurationToFile writes
 * every setting back in a fixed order. Every caller of getInstance reads and changes the same
 * fields, so a value set anywhere is what the next save writes. Keys missing from the file keep
 * their current values. The AsHex getters turn the stored colors into six-digit strings for HTML.
 */
package ch.dravefen.talktool.core.utils;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A singleton handling the interface to talktool.cfg
 * 
 * Currently not thread-safe!
 * 
 */
public class ConfigurationHandler {

	/**
	 * Stays null until the first getInstance call creates the one shared object.
	 */
	private static ConfigurationHandler instance = null;

	/**
	 * These initial values stay in effect until a load finds the matching key in the file.
	 */
	private String language = "";
	private boolean enable_autoclient = false;
	private boolean enable_autoserver = false;
	private String autoclient_nickname = "";
	private String autoclient_server = "";
	/**
	 * Ports are kept as the exact text read or set, with no numeric check in this class.
	 */
	private String autoclient_port = "";
	private String autoserver_port = "";
	private boolean send_empty_messages = false;
	private boolean enable_errorlog = true;
	private boolean enable_start_minimized = false;
	private boolean show_logonlogoff_messages = false;
	/**
	 * The load method reuses these same color values as fallbacks when parsing fails, so changing
	 * a default here means changing it in the catch block too.
	 */
	private Color standardMessageColor = new Color(0xff000000);
	private Color systemMessageColor = new Color(0xffff0000);
	private Color whisperMessageColor = new Color(0xffff9900);
	private Color loginLogoffMessageColor = new Color(0xff009900);
	private boolean retryLogin = true;
	/**
	 * Matches the fallback of 5 that the load method uses for an unparsable retryLoginTimer line.
	 */
	private int retryLoginTimer = 5;


	/**
	 * Construct a new ConfigurationHandler class
	 */
	private ConfigurationHandler() {

	}


	/**
	 * Returns the ConfigurationHandler instance
	 * @return ConfigurationHandler instance
	 */
	public static ConfigurationHandler getInstance() {
		// The check and the assignment are not synchronized, so two threads calling this at the
		// same moment could each create an instance.
		if (null == instance) {
			instance = new ConfigurationHandler();
		}
		return instance;
	}


	/**
	 * Lines that match no key are ignored. When a key appears more than once, the last line wins
	 * because each match overwrites the field.
	 */
	public void loadConfigurationFromFile() {

		// The relative name is resolved against the process working directory. Try-with-resources
		// closes the reader on both normal exit and exception.
		try (BufferedReader in = new BufferedReader(new FileReader("talktool.cfg"))) {

			String configLine = "";
			// Reading stops once the reader reports no more buffered or readily available input.
			while (in.ready()) {
				configLine = in.readLine();
				// here goes the code for parsing config lines
				if (configLine.startsWith("language=")) { setLanguage(configLine.replaceAll("language=", "")); }

				// A prefix is matched case-sensitively, but the whole line is compared ignoring
				// case. So "autoclient_enabled=TRUE" gives true, while "autoclient_enabled=yes" or
				// a trailing space gives false.
				if (configLine.startsWith("autoclient_enabled=")) {
					if (configLine.equalsIgnoreCase("autoclient_enabled=true")) {
						setEnable_autoclient(true);
					}
					else {
						setEnable_autoclient(false);
					}
				}

				// The value is the line with the key text removed, for example
				// "autoclient_nickname=bob" gives "bob". A key with nothing after "=" stores an
				// empty string.
				if (configLine.startsWith("autoclient_nickname=")) {
					setAutoclient_nickname(configLine.replaceAll("autoclient_nickname=", ""));
				}

				if (configLine.startsWith("autoclient_server=")) {
					setAutoclient_server(configLine.replaceAll("autoclient_server=", ""));
				}

				if (configLine.startsWith("autoclient_port=")) {
					setAutoclient_port(configLine.replaceAll("autoclient_port=", ""));
				}

				if (configLine.startsWith("autoserver_enabled=")) {
					if (configLine.equalsIgnoreCase("autoserver_enabled=true")) {
						setEnable_autoserver(true);
					}
					else {
						setEnable_autoserver(false);
					}
				}

				if (configLine.startsWith("autoserver_port=")) {
					setAutoserver_port(configLine.replaceAll("autoserver_port=", ""));
				}

				if (configLine.startsWith("send_empty_messages=")) {
					if (configLine.equalsIgnoreCase("send_empty_messages=true")) {
						setSend_empty_messages(true);
					}
					else {
						setSend_empty_messages(false);
					}
				}

				if (configLine.startsWith("errorlog_enabled=")) {
					if (configLine.equalsIgnoreCase("errorlog_enabled=true")) {
						setEnable_errorlog(true);
					}
					else {
						setEnable_errorlog(false);
					}
				}

				if (configLine.startsWith("start_minimized_enabled=")) {
					if (configLine.equalsIgnoreCase("start_minimized_enabled=true")) {
						setEnable_start_minimized(true);
					}
					else {
						setEnable_start_minimized(false);
					}
				}

				if (configLine.startsWith("show_logonlogoff_messages=")) {
					if (configLine.equalsIgnoreCase("show_logonlogoff_messages=true")) {
						setShow_logonlogoff_messages(true);
					}
					else {
						setShow_logonlogoff_messages(false);
					}
				}

				if (configLine.startsWith("standardMessageColor=")) {
					try {
						// Integer.parseInt parses a signed decimal int, which matches what save
						// writes with getRGB(). Opaque colors are negative, e.g. 0xff000000 is
						// written as -16777216. Hex text fails to parse and falls back to the
						// default.
						setStandardMessageColor(new Color(Integer.parseInt(configLine.replaceAll("standardMessageColor=", ""))));
					} catch (Exception e) { 
						// enable default value 
						setStandardMessageColor(new Color(0xff000000));
					}
				}

				if (configLine.startsWith("systemMessageColor=")) {
					try {
						setSystemMessageColor(new Color(Integer.parseInt(configLine.replaceAll("systemMessageColor=", ""))));
					} catch (Exception e) {
						// enable default value 
						setSystemMessageColor(new Color(0xffff0000));
					}
				}

				if (configLine.startsWith("whisperMessageColor=")) {
					try {
						setWhisperMessageColor(new Color(Integer.parseInt(configLine.replaceAll("whisperMessageColor=", ""))));
					} catch (Exception e) {
						// enable default value 
						setWhisperMessageColor(new Color(0xffff9900));
					}
				}

				if (configLine.startsWith("loginLogoffMessageColor=")) {
					try {
						setLoginLogoffMessageColor(new Color(Integer.parseInt(configLine.replaceAll("loginLogoffMessageColor=", ""))));
					} catch (Exception e) { 
						// enable default value 
						setLoginLogoffMessageColor(new Color(0xff009900));
					}
				}

				// The trailing "=" keeps this prefix from matching "retryLoginTimer=" lines,
				// because "T" differs from "=" at that position.
				if (configLine.startsWith("retryLogin=")) {
					if (configLine.equalsIgnoreCase("retryLogin=true")) {
						setRetryLogin(true);
					}
					else {
						setRetryLogin(false);
					}
				}

				// Integer.parseInt does not trim, so "retryLoginTimer= 7" fails and falls back to
				// 5. Any int that parses, including 0 or a negative value, is stored unchanged.
				if (configLine.startsWith("retryLoginTimer=")) {
					try {
						setRetryLoginTimer(Integer.parseInt(configLine.replaceAll("retryLoginTimer=", "")));
					} catch (Exception e) { setRetryLoginTimer(5); }
				}


			}

			// Keys already parsed before a failed read keep their new values.

		} catch (IOException e) { 
			// a missing or unreadable file leaves the current values untouched
		}

	}


	/**
	 * FileWriter truncates talktool.cfg on open and rewrites every key. Each line written here is
	 * one that loadConfigurationFromFile recognises, so a save followed by a load restores the
	 * same values.
	 */
	public void saveConfigurationToFile() {

		// Uses the same working-directory-relative name as the load method, so both read and write
		// the same file.
		try (FileWriter fw = new FileWriter("talktool.cfg")) {
			fw.write("language=" + getLanguage() + "\n");

			if (isEnable_autoclient()) {
				fw.write("autoclient_enabled=true" + "\n");
			}
			else {
				fw.write("autoclient_enabled=false" + "\n");
			}
			fw.write("autoclient_nickname=" + getAutoclient_nickname() + "\n");
			fw.write("autoclient_server=" + getAutoclient_server() + "\n");
			fw.write("autoclient_port=" + getAutoclient_port() + "\n");
			if (isEnable_autoserver()) {
				fw.write("autoserver_enabled=true" + "\n");
			}
			else {
				fw.write("autoserver_enabled=false" + "\n");
			}
			fw.write("autoserver_port=" + getAutoserver_port() + "\n");
			if (isSend_empty_messages()) {
				fw.write("send_empty_messages=true" + "\n");
			}
			else {
				fw.write("send_empty_messages=false" + "\n");
			}
			if (isEnable_errorlog()) {
				fw.write("errorlog_enabled=true" + "\n");
			}
			else {
				fw.write("errorlog_enabled=false" + "\n");
			}
			if (isEnable_start_minimized()) {
				fw.write("start_minimized_enabled=true" + "\n");
			}
			else {
				fw.write("start_minimized_enabled=false" + "\n");
			}
			if (isShow_logonlogoff_messages()) {
				fw.write("show_logonlogoff_messages=true" + "\n");
			}
			else {
				fw.write("show_logonlogoff_messages=false" + "\n");
			}
			// Colors are written as signed decimals from getRGB, which is the form
			// Integer.parseInt in the load method expects back.
			fw.write("standardMessageColor=" + getStandardMessageColor().getRGB() + "\n");
			fw.write("systemMessageColor=" + getSystemMessageColor().getRGB() + "\n");
			fw.write("whisperMessageColor=" + getWhisperMessageColor().getRGB() + "\n");
			fw.write("loginLogoffMessageColor=" + getLoginLogoffMessageColor().getRGB() + "\n");

			if (isRetryLogin()) {
				fw.write("retryLogin=true" + "\n");
			}
			else {
				fw.write("retryLogin=false" + "\n");
			}
			fw.write("retryLoginTimer=" + getRetryLoginTimer() + "\n");

		} catch (IOException ex) {
			// The file has already been truncated when it was opened, so after a failed write it
			// may hold only the keys written before the error.
			ex.printStackTrace();
		}

	}


	/**
	 * The getters and setters below store and return values as given, with no validation or
	 * copying.
	 */
	public String getLanguage() { return language; }
	public void setLanguage(String aLanguage) { this.language = aLanguage; }

	public boolean isEnable_autoclient() { return enable_autoclient; }
	public void setEnable_autoclient(boolean aEnable_autoclient) { this.enable_autoclient = aEnable_autoclient; }

	public boolean isEnable_autoserver() { return enable_autoserver; }
	public void setEnable_autoserver(boolean aEnable_autoserver) { this.enable_autoserver = aEnable_autoserver; }

	public String getAutoclient_nickname() { return autoclient_nickname; }
	public void setAutoclient_nickname(String aAutoclient_nickname) { this.autoclient_nickname = aAutoclient_nickname; }

	public String getAutoclient_server() { return autoclient_server; }
	public void setAutoclient_server(String aAutoclient_server) { this.autoclient_server = aAutoclient_server; }

	public String getAutoclient_port() { return autoclient_port; }
	public void setAutoclient_port(String aAutoclient_port) { this.autoclient_port = aAutoclient_port; }

	public String getAutoserver_port() { return autoserver_port; }
	public void setAutoserver_port(String aAutoserver_port) { this.autoserver_port = aAutoserver_port; }

	public boolean isSend_empty_messages() { return send_empty_messages; }
	public void setSend_empty_messages(boolean aSend_empty_messages) { this.send_empty_messages = aSend_empty_messages; }

	public boolean isEnable_errorlog() { return enable_errorlog; }
	public void setEnable_errorlog(boolean enable_errorlog) { this.enable_errorlog = enable_errorlog; }

	public boolean isEnable_start_minimized() { return enable_start_minimized; }
	public void setEnable_start_minimized(boolean enable_start_minimized) { this.enable_start_minimized = enable_start_minimized; }

	public boolean isShow_logonlogoff_messages() { return show_logonlogoff_messages; }
	public void setShow_logonlogoff_messages(boolean show_logonlogoff_messages) { this.show_logonlogoff_messages = show_logonlogoff_messages; }

	public Color getStandardMessageColor() { return standardMessageColor; }
	public void setStandardMessageColor(Color standardMessageColor) { this.standardMessageColor = standardMessageColor; }

	public Color getSystemMessageColor() { return systemMessageColor; }
	public void setSystemMessageColor(Color systemMessageColor) { this.systemMessageColor = systemMessageColor; }

	public Color getWhisperMessageColor() { return whisperMessageColor; }
	public void setWhisperMessageColor(Color whisperMessageColor) { this.whisperMessageColor = whisperMessageColor; }

	public Color getLoginLogoffMessageColor() { return loginLogoffMessageColor; }
	public void setLoginLogoffMessageColor(Color loginLogoffMessageColor) { this.loginLogoffMessageColor = loginLogoffMessageColor; }


	/**
	 * Return a hex value for embedding this color in a HTML file
	 * @return hex html representation of the color
	 */
	public String getStandardMessageColorAsHex() { 
		// For a color built with Color(int), alpha is 255, so getRGB's top byte is ff and
		// toHexString gives eight digits. Dropping the first two leaves the RGB part, for example
		// 0xffff9900 becomes "ffff9900" and then "ff9900".
		String rgb = Integer.toHexString(this.standardMessageColor.getRGB());
		return rgb.substring(2,  rgb.length()); 
	}


	/**
	 * Return a hex value for embedding this color in a HTML file
	 * @return hex html representation of the color
	 */
	public String getSystemMessageColorAsHex() { 
		// Same conversion as the standard color: drop the two alpha digits from the eight-digit
		// hex string.
		String rgb = Integer.toHexString(this.systemMessageColor.getRGB());
		return rgb.substring(2,  rgb.length()); 
	}


	/**
	 * Return a hex value for embedding this color in a HTML file
	 * @return hex html representation of the color
	 */
	public String getWhisperMessageColorAsHex() { 
		// Same conversion as above, applied to the whisper color.
		String rgb = Integer.toHexString(this.whisperMessageColor.getRGB());
		return rgb.substring(2,  rgb.length()); 
	}


	/**
	 * Return a hex value for embedding this color in a HTML file
	 * @return hex html representation of the color
	 */
	public String getLoginLogoffMessageColorAsHex() { 
		// Same conversion as above, applied to the login/logoff color.
		String rgb = Integer.toHexString(this.loginLogoffMessageColor.getRGB());
		return rgb.substring(2,  rgb.length()); 
	}


	public int getRetryLoginTimer() { return retryLoginTimer; }
	/**
	 * No range check here. The value is stored as given and written unchanged by the save method.
	 */
	public void setRetryLoginTimer(int retryLoginTimer) { this.retryLoginTimer = retryLoginTimer; }

	/**
	 * The load method sets this to true only for a line equal to "retryLogin=true", ignoring case.
	 * Any other value on that key sets it to false.
	 */
	public boolean isRetryLogin() { return retryLogin; }
	public void setRetryLogin(boolean retryLogin) { this.retryLogin = retryLogin; }

}
