package com.lorvetro.nmsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvetro.master.StandInMaster;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.common.SysConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The start job: NmsClient's start steps against the stand-in master on loopback. */
public class NmsClientStartTest {

	@Test(timeout = 60000)
	public void firstStartTakesUuidAndConfigAndSecondStartKeepsUuid() throws Exception {
		TestKeys.make();
		// before any agent class loads: no stored identity, no configuration
		FileUtils.deleteDirectory(new File("data/nc_sysconf"));
		FileUtils.deleteDirectory(new File("data/nc_config"));
		Properties p = new Properties();
		p.setProperty("config", new File(System.getProperty("basedir"), "stubs/example-config.json").getPath());
		StandInMaster master = new StandInMaster(p);
		master.serve();
		try {
			new NmsClient().run();
			String seen = master.events.toString();
			// Order matters: handshake, then the uuid request, then agentChange with the new uuid,
			// then init.
			assertTrue(seen, seen.startsWith("[char:handshake 127.0.0.1, char:uuid 1 for 127.0.0.1, "
					+ "char:agentChange 1$@$1 ip 127.0.0.1, char:init "));
			assertEquals(Long.valueOf(1), Contants.AGENT_HOST_UUID);
			assertEquals("127.0.0.1", Contants.AGENT_LOCAL_IP);
			assertTrue(new File(Contants.localDetecConfPath, "memory" + Contants.localDetecConfSuffix).isFile());

			// second start: the agent's classes loaded afresh, as in a new process
			master.events.clear();
			List<URL> urls = new ArrayList<URL>();
			for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
				urls.add(new File(path).toURI().toURL());
			}
			// The parent skips the class path, so agent classes, including the static Contants,
			// load again instead of being shared with the first start.
			ClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
			// Code that looks classes up through the context loader then finds the fresh copies
			// too.
			Thread.currentThread().setContextClassLoader(fresh);
			Class<?> client = fresh.loadClass(NmsClient.class.getName());
			client.getMethod("run").invoke(client.newInstance());
			// The uuid comes from the file the first start stored, so no char:uuid is sent.
			assertEquals(1L, fresh.loadClass(Contants.class.getName()).getField("AGENT_HOST_UUID").get(null));
			seen = master.events.toString();
			assertTrue(seen, seen.contains("char:handshake") && seen.contains("char:init"));
			assertFalse(seen, seen.contains("char:uuid"));
		} finally {
			master.stop();
		}
	}

	/** The agent's classes loaded afresh, as in a new process, with the folders in first ahead of the class path. */
	static ClassLoader freshStart(File... first) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		for (File dir : first) {
			urls.add(new URL(dir.toURI().toASCIIString())); // as java -cp gives it: non-ASCII characters percent-escaped
		}
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(path).toURI().toURL());
		}
		return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
	}

	// a stored uuid that is not a number does not stop the start, and a new one that is not a number is not stored
	@Test(timeout = 60000)
	public void aNonNumericUuidNeitherStopsTheStartNorIsStored() throws Exception {
		File stored = new File("data/nc_sysconf/host_uuid.properties");
		// ISO-8859-1 is the encoding Properties.load reads.
		FileUtils.writeStringToFile(stored, "agent_host_uuid=abc\n", "ISO-8859-1");
		try {
			ClassLoader fresh = freshStart();
			Class<?> contants = Class.forName(Contants.class.getName(), true, fresh);
			// A stored value that is not a number leaves the uuid null instead of failing the
			// class load.
			assertNull(contants.getField("AGENT_HOST_UUID").get(null));
			fresh.loadClass(SysConfig.class.getName()).getMethod("setUUIDValue", String.class).invoke(null, "xyz");
			assertFalse(FileUtils.readFileToString(stored, "ISO-8859-1").contains("xyz"));
		} finally {
			FileUtils.deleteDirectory(new File("data/nc_sysconf"));
		}
	}

	// settings in a folder whose name the class path percent-escapes are read, and an updated value reads back
	@Test(timeout = 60000)
	public void settingsInAnEscapedFolderLoadAndAnUpdatedPathReadsBack() throws Exception {
		// The space and the ä are both percent-escaped in the folder's URL.
		File dir = new File(System.getProperty("basedir"), "target/conf \u00e4");
		FileUtils.deleteDirectory(dir);
		FileUtils.copyFileToDirectory(new File(System.getProperty("basedir"), "target/test-classes/myconfig.properties"), dir);
		Class<?> sys = Class.forName(SysConfig.class.getName(), true, freshStart(dir));
		assertEquals("localhost", sys.getMethod("getStringVal", String.class, String[].class).invoke(null, "server_host", new String[0]));
		// Backslashes and non-ASCII characters must survive Properties escaping and read back
		// unchanged.
		String path = "C:\\nmsclient\\\u6570\u636e";
		sys.getMethod("updateConfigFile", String.class, String.class).invoke(null, "local.ssl.path", path);
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(dir, "myconfig.properties"));
		p.load(in);
		in.close();
		assertEquals(path, p.getProperty("local.ssl.path"));
	}
}
