package ch.dravefen.talktool.core.utils;

/**
 * Singleton handling the interface to the talktool version
 * 
 */
public class VersionHandler {
	
	/**
	 * Created lazily by getInstance() with no locking.
	 */
	private static VersionHandler instance = null;
	
	/**
	 * Fixed in code; nothing here reads it from a file.
	 */
	private String currentVersion = "1.6";
	
	
	/**
	 * Construct a new VersionHandler class
	 */
	private VersionHandler() {
		
	}



	/**
	 * Returns the versionhandler instance
	 * @return versionhandler instance
	 */
	public static VersionHandler getInstance() {
		if (null == instance) {
			instance = new VersionHandler();
		}
		return instance;
	}
	
	
	public String getCurrentVersion() { return this.currentVersion; }

}
