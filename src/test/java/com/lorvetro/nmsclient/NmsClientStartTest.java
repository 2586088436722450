package com.lorvetro.nmsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvetro.master.StandInMaster;
import com.lorvetro.nmsclient.common.Contants;

import java.io.File;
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
			ClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
			Thread.currentThread().setContextClassLoader(fresh);
			Class<?> client = fresh.loadClass(NmsClient.class.getName());
			client.getMethod("run").invoke(client.newInstance());
			assertEquals(1L, fresh.loadClass(Contants.class.getName()).getField("AGENT_HOST_UUID").get(null));
			seen = master.events.toString();
			assertTrue(seen, seen.contains("char:handshake") && seen.contains("char:init"));
			assertFalse(seen, seen.contains("char:uuid"));
		} finally {
			master.stop();
		}
	}
}
