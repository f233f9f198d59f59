package com.ibm.director.base.ipreconfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IPReconfiguration {

	private static final String CLASS_NAME = IPReconfiguration.class
			.getName();
    private static final Logger LOGGER = Logger.getLogger(IPReconfiguration.class.getPackage().getName());
    
    // File at this path contains the path where Director was installed
	private static final String UNIX_TWGSERVER_FILE = File.separator
	+ "etc" + File.separator
	+ "ibm" + File.separator
	+ "director" + File.separator
	+ "twgserver" + File.separator
	+ "twgserver";
	
	private static final String USMI_ROOTDIR = "USMI_ROOTDIR";

	// System Newline character
	private static final String NEWLINE = System.getProperty("line.separator");
	
	// OS Specifics
	private static final boolean IS_WINDOWS = System.getProperty("os.name").toUpperCase().contains("WINDOWS");
	private static final String SCRIPT_EXT = IS_WINDOWS ? ".bat" : ".sh";

	/**
	 * Every path below is built by appending directly to DIRECTOR_ROOT, so the root must end in a
	 * separator. On Unix one is added here; on Windows the registry value is used as returned.
	 * This runs during class initialisation, so IS_WINDOWS, LOGGER and UNIX_TWGSERVER_FILE must
	 * stay declared above it, or they would still be false or null when getDirectorRoot reads
	 * them.
	 */
	private static final String DIRECTOR_ROOT = IS_WINDOWS ? getDirectorRoot() : getDirectorRoot() + File.separator;
	private static final String DIRECTOR_BIN_DIR = DIRECTOR_ROOT + "bin";
	
	private static final String LWI_BIN = DIRECTOR_ROOT + "lwi" + File.separator + "bin";
	private static final String LWI_STATUS = LWI_BIN + File.separator + "lwistatus" + SCRIPT_EXT;
	
	private static final String WIN_CONFIG_AM = DIRECTOR_BIN_DIR + File.separator + "cfgserver" + SCRIPT_EXT;
	private static final String UNIX_CONFIG_AM = DIRECTOR_BIN_DIR + File.separator + "configAgtMgr" + SCRIPT_EXT;
	
	private static final String LWI_RUNTIME_DIR = DIRECTOR_ROOT + "lwi" + File.separator + "runtime";
	private static final String LWI_RUNTIME_AM_DIR = LWI_RUNTIME_DIR + File.separator + "agentmanager";
	
	private static final String AM_CONFIG_PROPERTIES = DIRECTOR_ROOT + "proddata" + File.separator + "agentmanagerconfig.properties";
	
	private static final String LWI_DATABASE_DIR = LWI_RUNTIME_DIR + File.separator + "core" + File.separator + "DATABASE";
	
	private static final String AM_CERTS_DIR = LWI_RUNTIME_AM_DIR + File.separator + "eclipse" + File.separator + "plugins" + File.separator + "com.ibm.tivoli.cas.manager" + File.separator + "certs";
	private static final String AM_TOOLKIT_CERTS_DIR = LWI_RUNTIME_AM_DIR + File.separator + "toolkit" + File.separator + "certs";
	
	private static final String AMLOCK_LCK = DIRECTOR_ROOT + "log" + File.separator + "agentmanagerlock.lck";
	
	private static final String DIRECTOR_DATA_DIR = DIRECTOR_ROOT + "data";
	private static final String DIRECTOR_DATA_AMDATA_DIR = DIRECTOR_DATA_DIR + File.separator + "AMData"; 
	private static final String DIRECTOR_DATA_CASQUERYDATE_IDX = DIRECTOR_DATA_DIR + File.separator + "CasQueryDate.idx";
	private static final String DIRECTOR_DATA_CASQUERYDATE_DAT = DIRECTOR_DATA_DIR + File.separator + "CasQueryDate.dat";
	private static final String DIRECTOR_DATA_CASCLIENT_IDX = DIRECTOR_DATA_DIR + File.separator + "com.ibm.usmi.client.cas.CasClient.idx";
	private static final String DIRECTOR_DATA_CASCLIENT_DAT = DIRECTOR_DATA_DIR + File.separator + "com.ibm.usmi.client.cas.CasClient.dat";
	
	private static final String AM_PROPERTIES = LWI_RUNTIME_AM_DIR + File.separator + "eclipse" + File.separator + "plugins"
	+ File.separator + "com.ibm.tivoli.cas.manager"
	+ File.separator + "WEB-INF"
	+ File.separator + "classes"
	+ File.separator + "resources"
	+ File.separator + "AgentManager.properties";
	
	private static final String AM_INSTID = "AgentManager.InstID";
	/**
	 * This is read once, during class initialisation, from AgentManager.properties, so
	 * AM_PROPERTIES must stay declared above it. The value is captured before updateIPInFiles
	 * drops the InstID line from that file, so the CASAM file names below still carry it.
	 */
	private static final String AM_INSTID_VALUE = getAMInstID();
	
	/**
	 * With an InstID of "abc1" this becomes data/com.ibm.usmi.client.casAgentManagerABC1.idx. With
	 * no InstID it becomes data/com.ibm.usmi.client.casAgentManager.idx.
	 */
	private static final String DIRECTOR_DATA_CASAM_IDX = DIRECTOR_DATA_DIR + File.separator + "com.ibm.usmi.client.casAgentManager" + AM_INSTID_VALUE + ".idx";
	private static final String DIRECTOR_DATA_CASAM_DAT = DIRECTOR_DATA_DIR + File.separator + "com.ibm.usmi.client.casAgentManager" + AM_INSTID_VALUE + ".dat";
	private static final String DIRECTOR_TPM_DIR = DIRECTOR_ROOT + "tpm";
	private static final String TPMSERVER_XML = DIRECTOR_TPM_DIR + File.separator + "xml" + File.separator + "tpmserver.xml";
	private static final String TCDRIVERMANAGER_XML = DIRECTOR_TPM_DIR + File.separator + "config" + File.separator + "tcdrivermanager.xml";
	private static final String CRYPTO_XML_FILE = DIRECTOR_TPM_DIR + File.separator + "config" + File.separator + "crypto.xml";
	
	private static final String DIRECTOR_JRE_BIN_DIR = DIRECTOR_ROOT + "jre" + File.separator + "bin";
	private static final String JAVA_CMD = DIRECTOR_JRE_BIN_DIR + File.separator + "java";
	private static final String LIB_CRYPTO_JAR = DIRECTOR_ROOT + "lib" + File.separator + "StandaloneCrypto.jar";
	
	private static final String LOG_FILE = DIRECTOR_ROOT + "log" + File.separator + "ipreconfig.log";
	
	private static final String ARS_HOST ="ARS.host";
	private static final String AM_USERID = "AgentManagerUserID";
	private static final String AM_PWD ="AgentManagerPassword";
	private static final String MGR_REG_PWD ="ManagerRegistrationPassword";
	
	private static final String INSTALL_CRYPTO_UTILS = "com.thinkdynamics.installation.InstallCryptoUtils";
	private static final String ELEMENT_CONFIGURATION_KEY = "configuration-key";
	
	
	
	
	
	// Contains the list of files that need to be removed
	static String[] removableFiles = {AM_CONFIG_PROPERTIES,  
		LWI_DATABASE_DIR, 
		AM_CERTS_DIR, 
		AM_TOOLKIT_CERTS_DIR, 
		AMLOCK_LCK, 
		DIRECTOR_DATA_AMDATA_DIR, 
		DIRECTOR_DATA_CASQUERYDATE_IDX, 
		DIRECTOR_DATA_CASQUERYDATE_DAT, 
		DIRECTOR_DATA_CASCLIENT_IDX, 
		DIRECTOR_DATA_CASCLIENT_DAT,
		DIRECTOR_DATA_CASAM_IDX,
		DIRECTOR_DATA_CASAM_DAT
		};

	// Contains the list of files where new IP Address needs to be written
	static String [] ipUpdatableFiles = {
		TPMSERVER_XML,
		TCDRIVERMANAGER_XML,
		AM_PROPERTIES
		};
	
	public static void main(final String[] args) {
		FileHandler fh = null;
		// If the log file cannot be opened, a warning is logged and the run continues without file
		// logging.
		try {
			fh = new FileHandler(LOG_FILE,false);
			LOGGER.addHandler(fh);
			LOGGER.setLevel(Level.ALL);
			SimpleFormatter formatter = new SimpleFormatter();  
			fh.setFormatter(formatter); 
		} catch (SecurityException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "main", "exception:",e);
		} catch (IOException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "main", "exception:",e);
		}
				
		// Check LWI status
		ProcessResult lwiStatus = getLwiStatus();
		// executeProcess never returns null. If the status script cannot start, stdout is empty,
		// not "INACTIVE", and the tool stops here, so the status check is never skipped.
		if(null != lwiStatus && !lwiStatus.getStdout().trim().equalsIgnoreCase("INACTIVE")){
			System.out.println("Director Server must be Inactive to re-configure IP Adrress or Agent Manager.");
			LOGGER.log(Level.FINER,"Director Server must be Inactive to re-configure IP Adrress or Agent Manager.");
			return;
		}
	
		
		//Check for any the options passed in command line arguments
		String amUserID = null;
		String amPwd = null;
		String mgrRegPwd = null;
		boolean enableForce = false;
		boolean enableAMCred = false;
		
		if(args.length != 0){
			if(args[0].equals("-help")){
				System.out.println("Syntax:\n\njava -jar [-help]\n		  [-force] [-amcred {amUserID} {amPwd} {mgrRegPass}]\n"
						+ "\n-help   Gives brief help\n-force  Forces the execution to IP Reconfiguration\n"
						+ "-amcred {amUserID} {amPwd} {mgrRegPass}\n	Re-configures Agent Manager with the user given credentials\n");
				return;
			}
			else if(args[0].equals("-force")){
				// The accepted -force forms are "-force" alone and "-force -amcred id pwd regpwd".
				// Any other length reaches the else branch, where args[1] is sure to exist.
				if(args.length == 1 || (args.length == 5 && args[1].equals("-amcred") )){
					enableForce = true;
					if(args.length == 5){
						enableAMCred = true;
						amUserID = args[2];
						amPwd = args[3];
						mgrRegPwd = args[4];
					}
				}
				else{
					if(args[1].startsWith("-")  && !args[1].equals("-amcred")){
						System.out.println("Wrong option specified : " + args[1] + "\nUse the -help option for more information.");						
						return;
					}
					else{
						System.out.println("Please specify correct number of arguments to configure AgentManager.\nUse the -help option for more information."); 
						return;
					}
				}
			} 
			else if(args[0].equals("-amcred")){
				// The accepted -amcred forms are exactly three values, optionally followed by
				// -force as the fifth argument.
				if(args.length == 4 ||( args.length == 5 && args[4].equals("-force") )){
					enableAMCred = true;
					amUserID = args[1];
					amPwd = args[2];
					mgrRegPwd = args[3];
					if(args.length == 5)
						enableForce = true;
				}
				else{
					// A fifth argument that looks like an option but is not -force is reported as
					// a wrong option. Every other bad count gets the argument-count message.
					if(args.length == 5 && args[4].startsWith("-") && !args[4].equals("-force")){
						System.out.println("Wrong option specified : " + args[4] + "\nUse the -help option for more information.");						
						return;
					}
					else{
						System.out.println("Please specify correct number of arguments to configure AgentManager.\nUse the -help option for more information."); 
						return;
					}
				}
			}
			else{
				System.out.println("Wrong option specified : " + args[0] + "\nUse the -help option for more information.");
				return;
			}
		}
		
		String oldIPAddress = null;
		String newIPAddress = null;
		boolean ipHasChanged = false;
		String configKey = null;
		Properties prop = new Properties();
	
		//Retrieve the old IP address from AgentManager.properties file	
		oldIPAddress = getOldIPAddress();
		
		if(oldIPAddress == null || oldIPAddress.equals("")){
			LOGGER.log(Level.WARNING, "Failed to retrieve oldIPAddress");
			return;
		}
		else{
			newIPAddress = getNewIPAddress();
		}
		
		if(newIPAddress ==null || newIPAddress.equals("")){
			LOGGER.log(Level.WARNING, "Failed to retrieve newIPAddress");
			return;
		}
		else{
			// hasIPChanged rereads ARS.host and compares it with every address the host name
			// resolves to. newIPAddress holds only the single getLocalHost address, and that one
			// is what gets written into the files.
			ipHasChanged = hasIPChanged();	
		}
		
		// Credentials given with -amcred alone are applied only when the IP has changed. Adding
		// -force applies them even when it has not.
		if(enableAMCred && !ipHasChanged && !enableForce){
			System.out.println("IP has not changed to configure Agent Manager with the user given credentials");
			return;
		}
		
		if (ipHasChanged || enableForce) {
			// The key is fetched even when -amcred supplies the passwords; it is only used to
			// decrypt stored ones.
			configKey = getCryptoKey();
			if (ipHasChanged) {
				System.out.println("Server IP Address has changed...Please wait while configuring new IP Address to the Director Server");
				LOGGER.log(Level.FINER,"Server IP Address has changed...Please wait while configuring new IP Address to the Director Server");
			}
			
			if (!enableAMCred) {
				// The same Properties object is loaded from AM_CONFIG_PROPERTIES by each of these
				// three getters. Later loads overlay the earlier ones with the same keys.
				String encryptedAMPwd = getEncryptedAMPwd(prop);
				String encryptedMgrRegPwd = getEncryptedMgrRegPwd(prop);
				amUserID = getAgtMgrUserID(prop);
				
				if(null == amUserID || null == encryptedAMPwd || null == encryptedMgrRegPwd || null == configKey){
					LOGGER.log(Level.WARNING, "Failed to retrieve the stored Agent Manager credentials");
				}else{
					amPwd = getAgtMgrPwd(encryptedAMPwd, configKey);
					mgrRegPwd = getMgrRegPwd(encryptedMgrRegPwd, configKey);
				}
				// This also catches decryption failures, since getAgtMgrPwd and getMgrRegPwd
				// return null when the crypto tool fails. Returning here leaves every file
				// untouched.
				if(null == amPwd || null == mgrRegPwd){
					System.out.println("Could not read the stored Agent Manager credentials. Use the -amcred option to give them.\nUse the -help option for more information.");
					return;
				}
			}

			// The stored credentials must be read before this step, because AM_CONFIG_PROPERTIES
			// is in removableFiles and is deleted here. Any exit for missing credentials has to
			// happen above, before anything is removed.
			System.out.println("Removing last agent manager configuration files...");
			LOGGER.log(Level.FINER,"Removing last agent manager configuration files...");
			// Remove files that should be removed
			removeFiles(removableFiles);
			
			System.out.println("Updating IP Address in required files...");
			LOGGER.log(Level.FINER,"Updating IP Address in required files...");
			// AM_PROPERTIES is not in removableFiles, so it survives the removal step and is
			// rewritten here. Its AgentManager.InstID line is dropped.
			updateIPInFiles(ipUpdatableFiles, oldIPAddress, newIPAddress);

			System.out.println("Re-configuring Agent Manager...Please wait");
			LOGGER.log(Level.FINER,"Re-configuring Agent Manager...Please wait");
			ProcessResult result = reConfigureAgentManager(amUserID, amPwd, mgrRegPwd);
			// The outcome depends only on the configuration script's exit code; details go to the
			// log file.
			if (null != result) {
				if (result.succeeded()) {
					System.out.println("Re-configuring Agent Manager Completed Successfully");
					LOGGER.log(Level.FINER,"Re-configuring Agent Manager Completed Successfully");
				} else {
					System.out.println("Re-configuring Agent Manager Failed");
					LOGGER.log(Level.FINER,"Re-configuring Agent Manager Failed");
				}
				System.out.println("See " + LOG_FILE
						+ " for more information");
			}
			
			
		}
	}
	
	
	/**
	 * Check if the IP for Director currently has changed from the last IP for which it was configured.
	 * This gets the IP of the machine, Director was installed on and checks if it has changed
	 * 
	 * @return  true, if IP of Director has changed, false otherwise
	 */
	private static boolean hasIPChanged() {
		LOGGER.entering(CLASS_NAME, "hasIPChanged");
		String configuredIP = getOldIPAddress();
		// "default_ip", an empty value or a missing value counts as "not changed". In that case
		// neither the IP update nor the AM reconfiguration runs unless -force is given.
		if(null == configuredIP || configuredIP.equals("") || configuredIP.equals("default_ip")){
			LOGGER.log(Level.WARNING, "Failed to retrieve the configured IP address");
			LOGGER.exiting(CLASS_NAME, "hasIPChanged", Boolean.FALSE);
			return false;
		}
		
		List<String> localHostCurrentIPs = getCurrentIPAddresses();
		
		if (null == localHostCurrentIPs || localHostCurrentIPs.isEmpty()) {
			LOGGER.log(Level.WARNING, "Failed to retrieve newIPAddress");
			LOGGER.exiting(CLASS_NAME, "hasIPChanged", Boolean.FALSE);
			return false;
		}
		
		/*
		 * Compare IP address in file to the hostname's IP address.
		 */
		if (!localHostCurrentIPs.contains(configuredIP)) {
			/* if loop back address is present and condition is like localHostCurrentIPs.size() == 1
			 * means loop back address is only IP present, then return false here and 
			 * add warning message in logs for network configuration
			 * otherwise return true as in normal case.
			 */
			String loopbackIP = "127.0.0.1";
			if (localHostCurrentIPs.size() == 1 && loopbackIP.equals(localHostCurrentIPs.get(0))) {
				LOGGER.log(Level.WARNING, "Got loopback IP as the current IP, netowork config is not proper");
				LOGGER.exiting(CLASS_NAME, "hasIPChanged", Boolean.FALSE);
				return false;
			}
			else {
				LOGGER.exiting(CLASS_NAME, "hasIPChanged", Boolean.TRUE);
				return true;
			}
		}
		LOGGER.exiting(CLASS_NAME, "hasIPChanged", Boolean.FALSE);	
		return false;
	}


	/**
	 * Get the current IP address for local machine.
	 * In some cases the network stack may not be up and the name/address lookup can fail.
	 * 
	 * The list is in no particular order.
	 * 
	 * @return the list of current IP address of Local Machine.
	 */
	private static List<String> getCurrentIPAddresses() {
		LOGGER.entering(CLASS_NAME, "getCurrentIPAddresses");
		String hostName = "";
		String localhostIP = "";
		List<String> localHostCurrentIPs = new ArrayList<String>();
		try {
			// On a lookup failure the list comes back empty, not null, and hasIPChanged then
			// reports no change.
			hostName = InetAddress.getLocalHost().getHostName();
			InetAddress[] addr = InetAddress.getAllByName(hostName);
			
			for (InetAddress inetAddress : addr) {
				localhostIP = inetAddress.getHostAddress();
				if (null != localhostIP ) {
					LOGGER.log(Level.FINER, "Current IP Address: " + localhostIP);
					localHostCurrentIPs.add(localhostIP);
				}
		    }
		} catch (UnknownHostException e) {
			LOGGER.logp(Level.SEVERE, CLASS_NAME, "getCurrentIPAddresses", "exception:", e);
		}
		LOGGER.exiting(CLASS_NAME, "getCurrentIPAddresses");
		return localHostCurrentIPs;
	}
	
	/**
	 * Get LWI status
	 * 
	 * @return  {@link ProcessResult} of the LWI status script
	 */
	private static ProcessResult getLwiStatus(){
		LOGGER.entering(CLASS_NAME, "getLwiStatus");
		ProcessBuilder pb = null;
		
		// On Windows the status script is given -exit.
		if(IS_WINDOWS)
			pb = new ProcessBuilder(LWI_STATUS, "-exit");
		else
			pb = new ProcessBuilder(LWI_STATUS);
		
		// The script runs from its own bin directory with stderr merged, so any error text lands
		// in the stdout that main compares against "INACTIVE".
		pb.directory(new File(LWI_BIN));
		pb.redirectErrorStream(true);
		ProcessResult result = executeProcess(pb);
		LOGGER.exiting(CLASS_NAME, "getLwiStatus");
		return result;
	}
	
	
	/**
	 * Get AgeentManager InstID
	 * 
	 * @return  Agent Manager Instance ID
	 */
	private static String getAMInstID() {
		LOGGER.entering(CLASS_NAME, "getAMInstID");
		Properties prop = new Properties();
		String amInstID = null;
		
		try {
			//load a properties file
			prop.load(new FileInputStream(AM_PROPERTIES));
			//get the property value and return
			amInstID = prop.getProperty(AM_INSTID);
		} catch (FileNotFoundException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getAMInstID", "exception:",e);
		} catch (IOException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getAMInstID", "exception:",e);
		}
		if(null == amInstID){
			LOGGER.log(Level.WARNING, "Failed to retrieve Agent Manager Instance ID");
			LOGGER.exiting(CLASS_NAME, "getAMInstID");
			// An empty string, not null, is returned so the CASAM file names can still be
			// concatenated.
			return "";
		}
		LOGGER.exiting(CLASS_NAME, "getAMInstID");
		// The InstID is upper-cased to match the CASAM data file names.
		return amInstID.toUpperCase();
	}

	/**
	 * Update the IP Address in the set of files containing the old IP. 
	 * The string replacement will be done throughout the file
	 * 
	 * @param ipUpdatableFiles  List of files where replacing IP needs to be done
	 * @param oldIPAddress  Old IP Address
	 * @param newIPAddress  New IP Address
	 */
	private static void updateIPInFiles(String[] ipUpdatableFiles, String oldIPAddress,String newIPAddress) {
		LOGGER.entering(CLASS_NAME, "updateIPInFiles");
		for(String file : ipUpdatableFiles){
	        try{
	        	File file2IPUpd = new File(file);
	        	// A missing file is logged and skipped, so one absent file never stops the others
	        	// from being updated.
	        	if(!file2IPUpd.exists()){
	        		LOGGER.logp(Level.WARNING, CLASS_NAME, "updateIPInFiles","File not found: ", file2IPUpd);
	        		continue;
	        	}
	        	 
        		BufferedReader reader = new BufferedReader (new FileReader(file2IPUpd));
        		String line = "";
        		StringBuffer originalText =  new StringBuffer();
        		
        		// Lines are rejoined with the platform newline, so line endings are normalised and
        		// the last line always ends with a newline.
        		while((line = reader.readLine()) != null){
        			/*
        			 * Leave the AgentManager.InstID line out of AgentManager.properties
        			 */
        			if( file.contains("AgentManager.properties") && line.contains(AM_INSTID))
        				continue;
        			
        			originalText.append(line + NEWLINE);
        		}
        		reader.close();
        		
        		String allText = new String(originalText);
        		// Every occurrence in the file is replaced, not only the ones in known keys.
        		String newtext = allText.replaceAll(oldIPAddress,newIPAddress);
        		
        		 FileWriter writer = new FileWriter(file);
        		 writer.write(newtext);
        		 writer.flush();
                 writer.close();
	        }
	        catch(FileNotFoundException e){
	        	LOGGER.logp(Level.WARNING, CLASS_NAME, "updateIPInFiles", "exception:", e);
	        }
	        catch(IOException e){
	        	LOGGER.logp(Level.WARNING, CLASS_NAME, "updateIPInFiles", "exception:", e);
	        }
		}
		LOGGER.exiting(CLASS_NAME, "updateIPInFiles");
	}

	
	/**
	 * For each file path, remove the file
	 * 
	 * @param remFiles List of files to be removed
	 */
	private static void removeFiles(String[] remFiles) {
		for(String file : remFiles){
			removeFile(file);
		}
	}

	
	/**
	 * <ul>
	 * <li>Load the Agent Manager properties file as a property
	 * <li>Get the Agent Manager Password
	 * <li>If the encrypted password is null, log a warning and return null
	 * <li>Else remove the back slashes from encrypted password
	 * </ul> 
	 * 
	 * @param prop Properties file
	 * @return String returns removed back slashes from Agent Manager password
	 */
	private static String getEncryptedAMPwd(Properties prop) {
		LOGGER.entering(CLASS_NAME, "getEncryptedAMPwd");
		String encryptedAMPass = null;

		try {
			//load a properties file
			prop.load(new FileInputStream(AM_CONFIG_PROPERTIES));
	 		encryptedAMPass = prop.getProperty(AM_PWD);
		} catch (FileNotFoundException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getEncryptedAMPwd", "exception:", e);
		} catch (IOException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getEncryptedAMPwd","exception:", e);
		}
		
		if (null == encryptedAMPass) {
			LOGGER.log(Level.WARNING, "Failed to retrieve Agent Manager Password");
			LOGGER.exiting(CLASS_NAME, "getEncryptedAMPwd");
			return null;
		}
		LOGGER.exiting(CLASS_NAME, "getEncryptedAMPwd");
		// Properties.load has already processed escapes; any backslash still left is removed. For
		// example, a file value a\\\\b loads as a\\b and is returned as ab. The regex "\\\\"
		// matches a single backslash.
		return encryptedAMPass.replaceAll("\\\\", "");
	}
	
	/**
	 * <ul>
	 * <li>Load the Agent Manager properties file as a property
	 * <li>Get the Agent Manager registration Password
	 * <li>If the encrypted password is null, log a warning and return null
	 * <li>Else remove the back slashes from encrypted password
	 * </ul>
	 *  
	 * @param prop Properties file
	 * @return String e removed back slashes from Agent Manager registration password
	 */
	private static String getEncryptedMgrRegPwd(Properties prop) {
		LOGGER.entering(CLASS_NAME, "getEncryptedMgrRegPwd");
		String amEncryptedRegPass = null;
		
		try {
			//load a properties file
			prop.load(new FileInputStream(AM_CONFIG_PROPERTIES));
	 		amEncryptedRegPass = prop.getProperty(MGR_REG_PWD);
		} catch (FileNotFoundException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getEncryptedMgrRegPwd", "exception:", e);
		} catch (IOException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getEncryptedMgrRegPwd","exception:", e);
		}
		
		if (null == amEncryptedRegPass) {
			LOGGER.log(Level.WARNING, "Failed to retrieve Agent Manager Encrypted Registration Password");
			LOGGER.exiting(CLASS_NAME, "getEncryptedMgrRegPwd");
			return null;
		}
		LOGGER.exiting(CLASS_NAME, "getEncryptedMgrRegPwd");
		// Backslashes are stripped the same way as in getEncryptedAMPwd, so both values reach the
		// decrypt tool in the same form.
		return amEncryptedRegPass.replaceAll("\\\\", "");
	}

	
	/**
	 * Get the crypto key from "crypto.xml" file. This method uses SAX parser to parse the document
	 * 
	 * @return String crypt key
	 */
	private static  String getCryptoKey() {
		LOGGER.entering(CLASS_NAME, "getCryptoKey");
		
		String key = null;
		try {
			final StringBuilder sb = new StringBuilder();
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(false);
		    // Do not resolve external entities
		    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    SAXParser sp = spf.newSAXParser();
		    File cryptoFile = new File(CRYPTO_XML_FILE);
		    if (!cryptoFile.exists()) {
		    	LOGGER.log(Level.WARNING, "crypto.xml file does not exist, return null");
		    	return null;
		    }
		    // SAX may deliver the element text in several characters() calls, so it is
		    // accumulated. Any end tag clears inElement, so text after a nested element is not
		    // collected. If the file holds several configuration-key elements, their texts are
		    // concatenated.
		    sp.parse(cryptoFile, new DefaultHandler() {
		        boolean inElement;
		        @Override
		        public void startElement(String uri, String localName, String qName, 
		                Attributes attributes)
		                throws SAXException {
		            inElement = ELEMENT_CONFIGURATION_KEY.equals(qName);
		        }
		        @Override
		        public void characters(char[] ch, int start, int length) throws SAXException {
		            if (inElement) {
		                sb.append(ch, start, length);
		            }
		        }
		        @Override
		        public void endElement(String uri, String localName, String qName)
		                throws SAXException {
		            inElement = false;
		        }
		    });
		    // Text made only of whitespace counts as no key, and null is returned.
		    String sbKey = sb.toString().trim();
		    if (sbKey.length() > 0) {
		    	key = sbKey;
		    }
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.WARNING, "exception:", e);
		}
		
		if (null == key) {
			LOGGER.log(Level.WARNING, "Failed to retrieve crypto key");
		}
		
		LOGGER.exiting(CLASS_NAME, "getCryptoKey");
	    return key;
	}

	
	/**
	 * This method decrypts the Agent Manager Password.
	 * 
	 * @param encryptedAMPwd  encrypted Agent Manager password
	 * @param sconfigurationkey configuration key used to decrypt the password
	 * @return String  decrypted Agent Manager password
	 */
	private static String getAgtMgrPwd(String encryptedAMPwd, String sconfigurationkey) {
		LOGGER.entering(CLASS_NAME, "getAgtMgrPwd");
		// Decryption runs in a separate JVM from the Director JRE. stderr is merged into stdout,
		// so the password is everything the tool printed, trimmed.
		ProcessBuilder pb = new ProcessBuilder(JAVA_CMD, "-cp", LIB_CRYPTO_JAR, INSTALL_CRYPTO_UTILS, "decrypt", sconfigurationkey, encryptedAMPwd);
		String agtMgrPwd = null;
		pb.directory(new File(DIRECTOR_JRE_BIN_DIR));
		pb.redirectErrorStream(true);
		ProcessResult result = executeProcess(pb);
		if(result != null && result.succeeded())
			agtMgrPwd = result.getStdout().trim();
		else{
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getMgrRegPwd", "Could not get Agent Manager Password");
		}
		LOGGER.exiting(CLASS_NAME, "getAgtMgrPwd");
		return agtMgrPwd;
	}
		
	
	/**
	 * This method decrypts the Agent Manager Registration Password.
	 * 
	 * @param encryptedMgrRegPwd  encrypted Agent Manager registration password
	 * @param sconfigurationkey  configuration key used to decrypt the password
	 * @return String decrypted Agent Manager registration password
	 */
	private static String getMgrRegPwd(String encryptedMgrRegPwd, String sconfigurationkey) {
		LOGGER.entering(CLASS_NAME, "getMgrRegPwd");
		String mgrRegPwd = null;
		// This uses the same decrypt invocation as getAgtMgrPwd. A non-zero exit from the tool
		// yields null.
		ProcessBuilder pb = new ProcessBuilder(JAVA_CMD, "-cp", LIB_CRYPTO_JAR, INSTALL_CRYPTO_UTILS, "decrypt", sconfigurationkey, encryptedMgrRegPwd);
		pb.directory(new File(DIRECTOR_JRE_BIN_DIR));
		pb.redirectErrorStream(true);
		ProcessResult result = executeProcess(pb);
		if(result != null && result.succeeded())
			mgrRegPwd = result.getStdout().trim();
		else{
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getMgrRegPwd", "Could not get Agent Registartion Password");
		}
		LOGGER.exiting(CLASS_NAME, "getMgrRegPwd");
		return mgrRegPwd;
	}

	
	
	/**
	 * This method returns the Agent Manager User ID to be used to configure Agent Manager 
	 * 
	 * @param prop, properties file
	 * @return String returns Agent Manager User ID
	 */
	private static String getAgtMgrUserID(Properties prop) {
		LOGGER.entering(CLASS_NAME, "getAgtMgrUserID");
		String amUserID = null;
		try {
			//load a properties file
			prop.load(new FileInputStream(AM_CONFIG_PROPERTIES));
	 		amUserID = prop.getProperty(AM_USERID);
		} catch (FileNotFoundException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getAgtMgrUserID", "exception:", e);
		} catch (IOException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getAgtMgrUserID", "exception:", e);
		}
		LOGGER.exiting(CLASS_NAME, "getAgtMgrUserID");
		return amUserID;
	}

	
	/**
	 * Invokes the external Agent Manager config scripts to configure AmangentManager with the new Passwords 
	 * and the new IP
	 * 
	 * @param amUserID Agent Manager user ID
	 * @param amPwd  Agent Manager Password
	 * @param mgrRegPwd  Agent Manager registration password
	 */ 
	private static ProcessResult reConfigureAgentManager(String amUserID, String amPwd, String mgrRegPwd) {
		LOGGER.entering(CLASS_NAME, "reConfigureAgentManager");
		ProcessBuilder pb = null;
		// Windows and Unix scripts take different argument forms: positional after -amext on
		// Windows, named flags on Unix.
		if (IS_WINDOWS)
			pb = new ProcessBuilder(WIN_CONFIG_AM, "-amext", amUserID, amPwd, mgrRegPwd);
		else
			pb = new ProcessBuilder(UNIX_CONFIG_AM, "-user", amUserID, "-agtmgrpass", amPwd, "-regpass", mgrRegPwd);
		
		pb.directory(new File(DIRECTOR_BIN_DIR));
		pb.redirectErrorStream(true);
		ProcessResult result = executeProcess(pb);
		LOGGER.exiting(CLASS_NAME, "reConfigureAgentManager");
		return result;
	}

	
	/**
	 * Execute a process based on ProcessBuilder
	 * 
	 * @param pb {@link ProcessBuilder} object to start a new process
	 * @return {@link ProcessResult} object as a result of process invocation
	 */
	private static ProcessResult executeProcess(ProcessBuilder pb) {
		LOGGER.entering(CLASS_NAME, "executeProcess", pb.command().get(0));
		ProcessResult result = null;
		int rc = -1;
		Process process = null;
		try {
			// Start the process
			process = pb.start();

			// Redirect standard output
			ByteArrayOutputStream stdoutBytes = new ByteArrayOutputStream();
			// stdout is drained on its own thread while waitFor blocks. Otherwise a child that
			// fills the pipe buffer would never exit.
			ProcessStreamReader stdout = new ProcessStreamReader(process.getInputStream(), stdoutBytes);
			stdout.start();

			// Redirect standard error, but only if it is not already
			// redirected
			ProcessStreamReader stderr = null;
			ByteArrayOutputStream stderrBytes = new ByteArrayOutputStream();
			// When the error stream is merged into stdout, no stderr reader runs, and stderrBytes
			// stays empty.
			if (!pb.redirectErrorStream()) {
				stderr = new ProcessStreamReader(process.getErrorStream(), stderrBytes);
				stderr.start();
			}

			// Wait for it to finish
			boolean done = false;
			// An interrupt does not abandon the wait; it is printed and waitFor is retried until
			// the child exits.
			while (!done) {
				try {
					rc = process.waitFor();
					done = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Wait for readers to finish
			done = false;
			// Joining the reader ensures all output has been copied before stdoutBytes is read.
			while (!done) {
				try {
					stdout.join();
					done = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (null != stderr) {
				done = false;
				while (!done) {
					try {
						stderr.join();
						done = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Return result
			result = new ProcessResult(rc, stdoutBytes.toString("UTF-8"), stderrBytes.toString("UTF-8"));

		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "exception:", e);
			// A start or read failure still yields a result, exit code -1 with empty output, so
			// callers never receive null.
			result = new ProcessResult(-1, "", "");
		} finally {
			if (null != process) {
				// rc stays -1 only if waitFor never completed, which means the child may still be
				// running. A child that itself exits with -1 is also destroyed, which has no
				// effect on a finished process.
				if (rc == -1) { // process could be running
					try {
						process.destroy(); // try to terminate process
					} catch (Exception e) {
						LOGGER.log(Level.WARNING, "exception:", e);
					}
				}
			}
		}
		LOGGER.exiting(CLASS_NAME, "executeProcess", result.getExitCode());
		return result;
	}

	
	/**
	 * <ul>
	 * <li> This method returns director root path based on OS
	 * <li> On Windows, Get the path from Registry Key else from UNIX_TWGSERVER_FILE for UNIX
	 * </ul>
	 *  
	 * @return String Director root path
	 */
	private static String getDirectorRoot() {
		LOGGER.entering(CLASS_NAME, "getDirectorRoot");
		String line = "";
		String directorRoot = ""; 
		File file = null;
		
		if(IS_WINDOWS){
			directorRoot = RegQuery.getDirectorRootPath();
		}else{
			file = new File(UNIX_TWGSERVER_FILE); 
			if(file.exists()){
				try {
					BufferedReader reader = new BufferedReader (new FileReader(file));
					while((line = reader.readLine()) != null){
						// If several lines name USMI_ROOTDIR, the last one wins. The value is the
						// text between the first and second '='.
						if (line.contains(USMI_ROOTDIR)) {
							String[] temp = line.split("=");
							directorRoot = temp[1];
						}
					}
					reader.close();
				} catch (FileNotFoundException e) {
					LOGGER.logp(Level.WARNING, CLASS_NAME, "getDirectorRoot", "exception:", e);
				} catch (IOException e) {
					LOGGER.logp(Level.WARNING, CLASS_NAME, "getDirectorRoot", "exception:", e);
				}
			}
			// A missing file or key falls back to /opt/ibm/director. The Windows branch has no
			// such default.
			if(null == directorRoot || directorRoot.equals("")){
				directorRoot = File.separator + "opt" + File.separator  + "ibm" + File.separator  + "director";
			}
		}
		LOGGER.exiting(CLASS_NAME, "getDirectorRoot");
		return directorRoot;
	}

	
	/**
	 * Removes file specified by the argument from file system
	 * It recursively deletes all the files contained within the file arg{@link filePath} is a directory
	 * 
	 * @param filePath path of the file which needs to be removed
	 */
	private static void removeFile(String filePath) {
		LOGGER.entering(CLASS_NAME, "removeFile", filePath);
		File file2Del = new File(filePath);
		boolean delResult = false;
		
		// Children are deleted first because File.delete fails on a non-empty directory. A path
		// that does not exist is only logged.
		if(file2Del.exists()){
			if(file2Del.isDirectory()){
				File[] files = file2Del.listFiles();
				for(File file : files){
					removeFile(file.getAbsolutePath());
				}
			}
			// A failed delete is recorded only in the exiting log entry; removal goes on with the
			// next path.
			delResult = file2Del.delete();
			
		}else{
			LOGGER.log(Level.WARNING, "File does not exist : " + filePath);
		}
		LOGGER.exiting(CLASS_NAME, "removeFile", delResult);
		return;
	}

	
	/**
	 * <ul>
	 * <li> Gets the IP address of the host on which Director Server is installed
	 * <li> Used <code>java.net.InetAdress</code> to get the IPAddress of HOST Name
	 * </ul>
	 * 
	 * @return String IP address of Director Server machine. Returns Empty String on any Exception.
	 */
	private static String getNewIPAddress() {
		LOGGER.entering(CLASS_NAME, "getNewIPAddress");
		String newIPAddress = "";
		try {
			
			// This returns an empty string, never null, when the local host cannot be resolved.
			newIPAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getNewIPAddress", "exception:",e);
		}
		LOGGER.exiting(CLASS_NAME, "getNewIPAddress",newIPAddress);
		return newIPAddress;
	}

	
	/**
	 * <ul>
	 * <li>Load AgentManager properties file as a Property
	 * <li>Get the old IP from properties file
	 * </ul>
	 * 
	 * @return String Old IP address of Director server machine configured in properties file
	 */
	private static String getOldIPAddress() {
		LOGGER.entering(CLASS_NAME, "getOldIPAddress");
		Properties prop = new Properties();
		String oldIPAddress = null;
		try {
			//load a properties file
			prop.load(new FileInputStream(AM_PROPERTIES));
	 		//get the property value and return
			oldIPAddress= prop.getProperty(ARS_HOST);
		} catch (FileNotFoundException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getOldIPAddress", "exception:",e);
		} catch (IOException e) {
			LOGGER.logp(Level.WARNING, CLASS_NAME, "getOldIPAddress", "exception:",e);
		}
		LOGGER.exiting(CLASS_NAME, "getOldIPAddress",oldIPAddress);
		return oldIPAddress;
	}

	
}
