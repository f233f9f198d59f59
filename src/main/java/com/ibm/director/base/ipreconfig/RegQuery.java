package com.ibm.director.base.ipreconfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads Director's install folder from the Windows registry with Windows' <code>reg query</code>.
 */
public class RegQuery {

	private static final String CLASS_NAME = RegQuery.class.getName();
	private static final Logger LOGGER = Logger.getLogger(RegQuery.class.getPackage().getName());

	// Assumed: nothing in the project names the key and value where Director's installer records its folder
	private static final String DIRECTOR_KEY = "HKLM\\SOFTWARE\\IBM\\Director\\CurrentVersion";
	private static final String INSTALL_DIR_VALUE = "InstallDir";

	/**
	 * @return Director's install folder as stored in the registry (ending in a separator), "" when it cannot be read
	 */
	public static String getDirectorRootPath() {
		LOGGER.entering(CLASS_NAME, "getDirectorRootPath");
		String rootPath = "";
		try {
			ProcessBuilder pb = new ProcessBuilder("reg", "query", DIRECTOR_KEY, "/v", INSTALL_DIR_VALUE);
			// Merging error output into the one stream read below keeps the child from stalling on
			// a full error pipe.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// e.g. "    InstallDir    REG_SZ    C:\Program Files\IBM\Director\"
				String[] parts = line.trim().split("\\s+REG_\\w+\\s+", 2);
				// Splitting on the type column keeps spaces inside the path; if several lines
				// match, the last one wins, and none leaves rootPath empty.
				if (parts.length == 2 && parts[0].equalsIgnoreCase(INSTALL_DIR_VALUE)) {
					rootPath = parts[1];
				}
			}
			reader.close();
			// Waiting only after the output has been read to its end avoids a deadlock; the exit
			// code is not checked.
			process.waitFor();
		} catch (IOException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getDirectorRootPath", "exception:", e);
		} catch (InterruptedException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getDirectorRootPath", "exception:", e);
		}
		LOGGER.exiting(CLASS_NAME, "getDirectorRootPath", rootPath);
		return rootPath;
	}
}
