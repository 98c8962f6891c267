// Tests of the web start server's jobs, over HTTP against the started stand-in server, as the client launcher calls it.
package com.obnefen.eas.webstart.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnefen.eas.service.J2EEManagementServiceImpl;
import com.obnefen.eas.web.container.WebContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebStartServerTest
{
	/**
	 * JUnit creates this folder before startServer runs and deletes it, with everything in it,
	 * after the last test, so each run starts with no hash cache file and no leftover archives.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once by startServer and shared by all tests; the server keeps running between tests, so
	 * files it writes, such as the hash cache, carry over from one test to the next.
	 */
	static File installDir;
	static File domainDir;
	static int port;
	static String host;
	static Server server;

	/**
	 * Builds the install and domain trees the server reads, then sets the system properties and
	 * starts it; the properties must come first, because WebContainer.start reads the port through
	 * Util.getServerPort. The repository follows repository/<container>/<archive>/<client>.tda, so
	 * a/x/c.tda is client c of archive x in container a.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		installDir = tmp.newFolder("install");
		domainDir = tmp.newFolder("domain");
		write(new File(installDir, "lib/kernel.jar"), "kernel bytes");
		write(new File(installDir, "lib/launcher.jar"), "launcher bytes");
		write(new File(installDir, "lib/unlisted.jar"), "not for clients");
		write(new File(domainDir, "client-config/x.xml"), "<config/>");
		// Written so that clientContainerDownloadRefusesPathsOutOfTheList can check that its
		// download gives an empty body.
		write(new File(domainDir, "client-config/old..xml"), "listed, with two dots");
		write(new File(domainDir, "repository/a/x/c.tda"), "client c");
		write(new File(domainDir, "repository/b/y/d.tda"), "client d");
		write(new File(domainDir, "repository/b/z/e.tda"), "client e");

		// Binding port 0 lets the system choose a free port; closing the socket frees it again for
		// Jetty to bind in WebContainer.start.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		System.setProperty("obnefen.install.dir", installDir.getPath());
		System.setProperty("obnefen.domain.dir", domainDir.getPath());
		System.setProperty("obnefen.server.port", Integer.toString(port));
		// Each system container registered at start reports this host with this naming port, which
		// hostsAndPortsOfAStandAloneSystem expects as host:1099.
		System.setProperty("obnefen.naming.port", "1099");
		// The name the server's answers are compared against; Util.getLocalHost asks InetAddress
		// the same way, but turns a failed lookup into localhost, where this line throws and fails
		// the setup.
		host = InetAddress.getLocalHost().getHostName();
		server = WebContainer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}

	@Test
	public void serverVersionIsThePomsVersion() throws Exception
	{
		String pom = new String(Files.readAllBytes(new File("pom.xml").toPath()), "UTF-8");
		Matcher m = Pattern.compile("<artifactId>webstart-server</artifactId>\\s*<version>([^<]+)</version>").matcher(pom);
		assertTrue(m.find());
		// Each value in a webservice answer ends with a newline, so a single value comes back as
		// the value plus \n.
		assertEquals(m.group(1) + "\n", get("webservice?command=getServerVersion"));
	}

	@Test
	public void hostnameIsThisMachines() throws Exception
	{
		assertEquals(host + "\n", get("webservice?command=getHostname"));
	}

	@Test
	public void downloadAddressesNameHostAndGivenPort() throws Exception
	{
		// The URLs carry the port given in the request, 1234, not the port this server listens on.
		assertEquals("http://" + host + ":1234/cl/clientcontainer/\n", get("webservice?command=getClientContainerUrl&port=1234"));
		assertEquals("http://" + host + ":1234/cl/repository\n", get("webservice?command=getRepositoryUrl&port=1234"));
	}

	@Test
	public void clientContainerFilesListCrcAndSize() throws Exception
	{
		// Each line is path,CRC-32,size in bytes; the text kernel bytes is 12 bytes long.
		// lib/jdom.jar is never written, so a file missing from disk is still listed, with 0 for
		// both numbers.
		Set lines = lines(get("webservice?command=getClientContainerFiles"));
		assertEquals(36, lines.size());
		assertTrue(lines.contains("lib/kernel.jar," + crc("kernel bytes") + ",12"));
		assertTrue(lines.contains("client-config/x.xml," + crc("<config/>") + ",9"));
		assertTrue(lines.contains("lib/jdom.jar,0,0"));
		// Answering the request stores each file's CRC and lastModified, keyed by absolute path,
		// in hashValues.properties under the install dir.
		assertEquals(crc("kernel bytes") + "," + new File(installDir, "lib/kernel.jar").lastModified(),
				hashValues().getProperty(new File(installDir, "lib/kernel.jar").getAbsolutePath()));
	}

	@Test
	public void hashCacheIsUsedOnlyWhileTheTimestampMatches() throws Exception
	{
		File launcher = new File(installDir, "lib/launcher.jar");
		String key = launcher.getAbsolutePath();
		String fresh = crc("launcher bytes") + "," + launcher.lastModified();

		// With the file's real timestamp the made-up CRC 12345 comes back as is, which shows the
		// cached value is used without reading the file; 14 is the byte count of launcher bytes.
		storeHashValue(key, "12345," + launcher.lastModified());
		assertTrue(lines(get("webservice?command=getClientContainerFiles")).contains("lib/launcher.jar,12345,14"));

		// An entry 1000 ms older than the file, one with no timestamp and one whose timestamp is
		// not a number; each must make the server compute the real CRC and rewrite the entry as
		// crc,lastModified.
		String[] staleOrBroken = { "12345," + (launcher.lastModified() - 1000), "12345", "12345,yesterday" };
		for(int i = 0; i < staleOrBroken.length; i++)
		{
			storeHashValue(key, staleOrBroken[ i ]);
			assertTrue(staleOrBroken[ i ], lines(get("webservice?command=getClientContainerFiles")).contains("lib/launcher.jar," + crc("launcher bytes") + ",14"));
			assertEquals(fresh, hashValues().getProperty(key));
		}
	}

	@Test
	public void clientInfoListsEveryClientArchiveWithCrc() throws Exception
	{
		// Rows are container,archive,client name without .tda,CRC-32,size; over HTTP the fourth
		// field is the CRC, where defaultWebStartGivesLastModifiedInPlaceOfHashCodes sees
		// lastModified.
		assertEquals(set(new String[]{ "a,x,c," + crc("client c") + ",8", "b,y,d," + crc("client d") + ",8",
				"b,z,e," + crc("client e") + ",8" }), lines(get("webservice?command=getClientInfo")));
	}

	@Test
	public void clientInfoFiltersBySystemsAndApps() throws Exception
	{
		// systemNames is a comma-separated list, so b gives its two archives and a,b all three
		// rows; getClientInfo3 narrows one system to the listed apps.
		assertEquals(set(new String[]{ "b,y,d," + crc("client d") + ",8", "b,z,e," + crc("client e") + ",8" }),
				lines(get("webservice?command=getClientInfo2&systemNames=b")));
		assertEquals(3, lines(get("webservice?command=getClientInfo2&systemNames=a,b")).size());
		assertEquals(set(new String[]{ "b,z,e," + crc("client e") + ",8" }), lines(get("webservice?command=getClientInfo3&systemName=b&appNames=z")));
	}

	@Test
	public void hostsAndPortsOfAStandAloneSystem() throws Exception
	{
		assertEquals(host + ":1099\n", get("webservice?command=hostsAndPorts&systemName=a"));
	}

	@Test
	public void hostsAndPortsOfAClusterListsEveryServersContainer() throws Exception
	{
		// Registers a cluster whose system container name points at server one's container named
		// clustered, and that container on two servers; the answer must list both naming
		// addresses, in any order. JMX refuses a second registration under the same ObjectName
		// with InstanceAlreadyExistsException, and these MBeans stay in the platform MBean server
		// after the test.
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		mbs.registerMBean(new Cluster(), new ObjectName("obnefen:j2eeType=Cluster,name=cl"));
		mbs.registerMBean(new J2EEManagementServiceImpl.SystemContainer("one:1100"), new ObjectName("obnefen:J2EEServer=one,j2eeType=J2EESystemContainer,name=clustered"));
		mbs.registerMBean(new J2EEManagementServiceImpl.SystemContainer("two:1200"), new ObjectName("obnefen:J2EEServer=two,j2eeType=J2EESystemContainer,name=clustered"));
		assertEquals(set(new String[]{ "one:1100", "two:1200" }),
				set(get("webservice?command=hostsAndPorts&systemName=clustered").trim().split(",")));
	}

	@Test
	public void hostsAndPortsFallsBackToThisServerWhenTheLookupFails() throws Exception
	{
		// With no system container for the name, the answer is this host with the HTTP port from
		// obnefen.server.port.
		assertEquals(host + ":" + port + "\n", get("webservice?command=hostsAndPorts&systemName=unknown"));
	}

	@Test
	public void clientContainerDownloadGivesTheFile() throws Exception
	{
		assertEquals("kernel bytes", get("clientcontainer/?file=lib/kernel.jar"));
		assertEquals("<config/>", get("clientcontainer/?file=client-config/x.xml"));
	}

	@Test
	public void clientContainerDownloadRefusesPathsOutOfTheList() throws Exception
	{
		// An empty body, not an error status: openStream in get throws IOException on a 4xx or 5xx
		// answer.
		assertEquals("", get("clientcontainer/?file=client-config/old..xml"));
		assertEquals("", get("clientcontainer/?file=lib/unlisted.jar"));
	}

	@Test
	public void clientArchiveDownloadGivesTheTdaFile() throws Exception
	{
		// The client name works with or without the .tda ending; an unknown container gives an
		// empty body.
		assertEquals("client c", get("repository?command=getclients&containerName=a&archiveName=x&clientName=c"));
		assertEquals("client d", get("repository?command=getclients&containerName=b&archiveName=y&clientName=d.tda"));
		assertEquals("", get("repository?command=getclients&containerName=unknown&archiveName=x&clientName=c"));
	}

	@Test
	public void defaultWebStartGivesLastModifiedInPlaceOfHashCodes() throws Exception
	{
		// Calls WebStartImpl directly rather than over HTTP; it reads the system properties set in
		// startServer. Index 6 of its file list is lib/kernel.jar, so that list keeps a fixed
		// order.
		WebStart ws = new WebStartImpl();
		assertEquals(Arrays.asList(new String[]{ "lib/kernel.jar", Long.toString(new File(installDir, "lib/kernel.jar").lastModified()), "12" }),
				Arrays.asList(ws.getClientContainerFiles()[ 6 ]));
		String[][] clientInfo = ws.getClientInfo3("a", new String[]{ "x" });
		assertEquals(1, clientInfo.length);
		assertEquals(Arrays.asList(new String[]{ "a", "x", "c", Long.toString(new File(domainDir, "repository/a/x/c.tda").lastModified()), "8" }),
				Arrays.asList(clientInfo[ 0 ]));
	}

	/**
	 * JMX takes a public interface named after the class plus MBean as its management interface,
	 * so Cluster exposes the one attribute SystemContainerName.
	 */
	public interface ClusterMBean
	{
		public String getSystemContainerName();
	}

	public static class Cluster implements ClusterMBean
	{
		public String getSystemContainerName()
		{
			return "obnefen:J2EEServer=one,j2eeType=J2EESystemContainer,name=clustered";
		}
	}

	/**
	 * Fetches a path under the /cl context on this server and returns the whole body decoded as
	 * UTF-8.
	 */
	static String get(String path) throws IOException
	{
		InputStream in = new URL("http://localhost:" + port + "/cl/" + path).openStream();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8000];
			for(int len = in.read(buffer); len != -1; len = in.read(buffer))
			{
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * String.split drops trailing empty strings, so the final newline adds no empty line; a set
	 * ignores the lines' order and any repeats.
	 */
	static Set lines(String text)
	{
		return set(text.split("\n"));
	}

	static Set set(String[] items)
	{
		return new HashSet(Arrays.asList(items));
	}

	/**
	 * Matches what CRC32Hash computes over a file that write filled with this text, since both
	 * work on the UTF-8 bytes.
	 */
	static long crc(String text) throws IOException
	{
		CRC32 crc32 = new CRC32();
		crc32.update(text.getBytes("UTF-8"));
		return crc32.getValue();
	}

	static void write(File file, String text) throws IOException
	{
		// mkdirs creates the parents, such as repository/a/x, that the fixture needs.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Throws FileNotFoundException until the server has written the cache file once.
	 */
	static Properties hashValues() throws IOException
	{
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(new File(installDir, "hashValues.properties"));
		try
		{
			props.load(in);
		}
		finally
		{
			in.close();
		}
		return props;
	}

	/**
	 * Replaces the whole cache file with this single entry, so entries the server stored earlier
	 * are gone. Properties.store escapes the colons and backslashes an absolute path may hold, so
	 * Properties.load reads the key back unchanged.
	 */
	static void storeHashValue(String key, String value) throws IOException
	{
		Properties props = new Properties();
		props.setProperty(key, value);
		FileOutputStream out = new FileOutputStream(new File(installDir, "hashValues.properties"));
		try
		{
			props.store(out, null);
		}
		finally
		{
			out.close();
		}
	}
}
