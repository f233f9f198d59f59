/*
 * Tests the IP reconfiguration tool end to end. Before each case a script installs a fresh
 * Director tree in a temporary folder. Each case then launches the tool as a separate JVM whose
 * host-name lookup reads a one-line hosts file mapping this machine's name to the address under
 * test. Refused runs are checked by comparing a snapshot of every file's content taken before and
 * after the run. The configuration log shows which credentials reached Agent Manager. The install
 * script and the class path are relative, so the tests must run from the project root.
 */
package com.ibm.director.base.ipreconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs IPReconfiguration as its own java process on a fresh stand-in Director (stubs/install-director.sh),
 * the machine's host name mapped by a hosts file to the address each case needs.
 */
public class IPReconfigurationTest {

	/**
	 * The tests expect the installed tree to start out carrying CONFIGURED_IP. Resolving the host
	 * name to NEW_IP is what makes the tool see a changed address.
	 */
	private static final String CONFIGURED_IP = "127.0.0.3";
	private static final String NEW_IP = "127.0.0.2";
	private static final String AM_PLUGIN = "lwi/runtime/agentmanager/eclipse/plugins/com.ibm.tivoli.cas.manager";
	private static final String AM_PROPERTIES = AM_PLUGIN + "/WEB-INF/classes/resources/AgentManager.properties";
	/**
	 * After a reconfiguration, each of these files must contain the new address and no trace of
	 * the old one.
	 */
	private static final String[] IP_FILES = {"tpm/xml/tpmserver.xml", "tpm/config/tcdrivermanager.xml", AM_PROPERTIES};
	/**
	 * This is the exact log text, newline included, expected when the tool falls back to the
	 * credentials it decrypts from the tree.
	 */
	private static final String STORED_CREDENTIALS = "-user agentmgr -agtmgrpass amSecret7 -regpass regSecret9\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File director;

	@Before
	public void installDirector() throws Exception {
		director = new File(tmp.getRoot(), "director");
		// Setup fails unless the install script exits with 0. inheritIO sends the script's output
		// to the test output.
		assertEquals(0, new ProcessBuilder("stubs/install-director.sh", director.getPath()).inheritIO().start().waitFor());
	}

	@Test
	public void helpPrintsTheSyntax() throws Exception {
		assertTrue(run(CONFIGURED_IP, "-help").contains("Syntax:\n\njava -jar [-help]"));
	}

	@Test
	public void wrongOptionsAreRefusedAndChangeNothing() throws Exception {
		Map<String, String> before = tree();
		assertTrue(run(NEW_IP, "-bogus").contains("Wrong option specified : -bogus"));
		assertTrue(run(NEW_IP, "-force", "-x").contains("Wrong option specified : -x"));
		assertTrue(run(NEW_IP, "-amcred", "U", "P", "R", "-x").contains("Wrong option specified : -x"));
		assertTrue(run(NEW_IP, "-amcred", "U", "P").contains("Please specify correct number of arguments"));
		assertTrue(run(NEW_IP, "-force", "-amcred", "U").contains("Please specify correct number of arguments"));
		assertEquals(before, tree());
	}

	@Test
	public void activeServerIsLeftAlone() throws Exception {
		// This case creates the pid file so the tool should treat the server as running.
		assertTrue(new File(director, "lwi/lwi.pid").createNewFile());
		Map<String, String> before = tree();
		assertTrue(run(NEW_IP).contains("Director Server must be Inactive"));
		assertEquals(before, tree());
		assertTrue(new File(director, "lwi/bin/lwistatus.sh").delete()); // its status cannot be read
		// The deleted script is also dropped from the old snapshot, so the comparison checks only
		// what the tool itself changed.
		before.remove("lwi/bin/lwistatus.sh");
		assertTrue(run(NEW_IP).contains("Director Server must be Inactive"));
		assertEquals(before, tree());
	}

	@Test
	public void changedAddressReconfiguresWithStoredCredentials() throws Exception {
		assertTrue(run(NEW_IP).contains("Re-configuring Agent Manager Completed Successfully"));
		assertEquals(STORED_CREDENTIALS, configAgtMgrLog());
		for (String removed : new String[] {"proddata/agentmanagerconfig.properties", "lwi/runtime/core/DATABASE",
				AM_PLUGIN + "/certs", "lwi/runtime/agentmanager/toolkit/certs", "log/agentmanagerlock.lck"}) {
			assertFalse(removed, new File(director, removed).exists());
		}
		// The data folder must remain but be emptied.
		assertEquals(0, new File(director, "data").list().length);
		for (String file : IP_FILES) {
			String text = read(file);
			assertTrue(file, text.contains(NEW_IP) && !text.contains(CONFIGURED_IP));
		}
		assertFalse(read(AM_PROPERTIES).contains("AgentManager.InstID"));
		assertTrue(new File(director, "log/ipreconfig.log").length() > 0);
	}

	@Test
	public void unchangedAddressChangesNothing() throws Exception {
		Map<String, String> before = tree();
		run(CONFIGURED_IP);
		run("127.0.0.1"); // a lone loopback address: the network is not set up
		assertEquals(before, tree());
	}

	@Test
	public void forceReconfiguresUnchangedAddress() throws Exception {
		assertTrue(run(CONFIGURED_IP, "-force").contains("Re-configuring Agent Manager Completed Successfully"));
		assertEquals(STORED_CREDENTIALS, configAgtMgrLog());
	}

	@Test
	public void givenCredentialsNeedAChangeOrForce() throws Exception {
		Map<String, String> before = tree();
		assertTrue(run(CONFIGURED_IP, "-amcred", "U", "P", "R").contains("IP has not changed"));
		assertEquals(before, tree());
		// With -force the same run must go through, and the credentials given on the command line
		// must replace the stored ones in the log.
		run(CONFIGURED_IP, "-force", "-amcred", "U", "P", "R");
		assertEquals("-user U -agtmgrpass P -regpass R\n", configAgtMgrLog());
	}

	@Test
	public void unreadableCredentialsAskForAmcredAndChangeNothing() throws Exception {
		// Deletions accumulate across iterations. The snapshot is taken after each deletion, so
		// only the tool's own changes are compared.
		for (String unreadable : new String[] {"lib/StandaloneCrypto.jar", "tpm/config/crypto.xml"}) {
			assertTrue(new File(director, unreadable).delete());
			Map<String, String> before = tree();
			assertTrue(run(NEW_IP).contains("Use the -amcred option"));
			assertEquals(before, tree());
		}
	}

	@Test
	public void failingConfigurationScriptIsReported() throws Exception {
		// When an empty user name is passed on, the tool must report the configuration as failed
		// rather than completed.
		assertTrue(run(CONFIGURED_IP, "-amcred", "", "P", "R", "-force").contains("Re-configuring Agent Manager Failed"));
	}

	/** Runs the program as its users do, the machine's host name resolving to ip; returns what it printed. */
	private String run(String ip, String... args) throws Exception {
		// The hosts file must name exactly what the hostname command prints, because that is the
		// name the tool resolves.
		String hostName = output(new ProcessBuilder("hostname").start()).trim();
		File hosts = new File(tmp.getRoot(), "hosts");
		Files.write(hosts.toPath(), (ip + " " + hostName + "\n").getBytes("UTF-8"));
		// The jdk.net.hosts.file property makes the child JVM resolve names from this file instead
		// of the system resolver. The java binary comes from the running JDK.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=" + hosts, "-cp", "target/classes", IPReconfiguration.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged so that messages on either stream are returned.
		return output(new ProcessBuilder(command).redirectErrorStream(true).start());
	}

	private static String output(Process process) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The output is copied on a separate thread while waiting, so the child cannot block on a
		// full pipe. Joining after waitFor ensures every byte is copied before it is decoded.
		ProcessStreamReader reader = new ProcessStreamReader(process.getInputStream(), bytes);
		reader.start();
		process.waitFor();
		reader.join();
		return bytes.toString("UTF-8");
	}

	private String read(String file) throws IOException {
		// ISO-8859-1 maps each byte to one char, so any file reads without decoding errors and
		// compares byte for byte.
		return new String(Files.readAllBytes(new File(director, file).toPath()), "ISO-8859-1");
	}

	private String configAgtMgrLog() throws IOException {
		// A missing log means the configuration script never ran. Returning "" lets assertEquals
		// show a plain difference.
		return new File(director, "log/configAgtMgr.log").exists() ? read("log/configAgtMgr.log") : "";
	}

	/** Every file of the tree with its content, but the tool's own log. */
	private Map<String, String> tree() throws IOException {
		Map<String, String> files = new TreeMap<String, String>();
		Stream<Path> paths = Files.walk(director.toPath());
		// Casting the method reference to Iterable lets for-each walk the stream. The stream is
		// closed afterwards to release the directory handles Files.walk holds open.
		for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
			String name = director.toPath().relativize(path).toString();
			// The tool's own log is excluded because even a refused run may write to it.
			if (!name.startsWith("log/ipreconfig.log")) {
				files.put(name, read(name));
			}
		}
		paths.close();
		return files;
	}
}
