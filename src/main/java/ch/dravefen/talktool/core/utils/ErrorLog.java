package ch.dravefen.talktool.core.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * The ErrorLog class implements a small error
 * logging utility which supports only the
 * reset and the logging-method.
 * 
 * You can switch off this error logging by
 * using the ConfigurationHandler to set
 * "errorlog_enabled" to false.
 *
 * @see ConfigurationHandler
 */
public class ErrorLog {

	private ErrorLog() {}
	
    /**
     * Appends the error message with a timestamp to the log file.
     * @param errormsg the error message which appears in the log file
     */
    public static void logError(String errormsg) {

        ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();
        // Nothing is logged unless the configuration setting is on; that setting is true until a
        // loaded configuration turns it off.
        if (configurationHandler.isEnable_errorlog()) {

            Date datum = new Date(System.currentTimeMillis());

            // The second argument true opens the file to append, so the log grows until
            // reset() truncates it.
            try (FileWriter fw = new FileWriter("error.log", true)) {
                fw.write("(" + datum.toString() + ") " + errormsg + "\n");
            } catch (IOException ex) {
            	ex.printStackTrace();
            }
        }
    }

    /**
     * This method resets the error logging.
     */
    public static void reset() {
        ConfigurationHandler configurationHandler = ConfigurationHandler.getInstance();
        if (configurationHandler.isEnable_errorlog()) {
            try {
                // The second argument false truncates the file; this happens only while logging is
                // enabled.
                FileWriter fw = new FileWriter("error.log", false);
                fw.close();
            } catch (IOException ex) {
            	ex.printStackTrace();
            }
        }
    }
    
}
