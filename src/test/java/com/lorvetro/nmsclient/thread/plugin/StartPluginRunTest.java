/*
 * Runs the agent's plugin handling end to end under JUnit. The start method creates a PluginMaster
 * and starts an SSLServer on a daemon thread. Push plays the master's half of the script-push
 * exchange over a socket from PluginMaster.toAgent. The other tests build settings with
 * PluginMaster.config, set and rule, launch them through Common.startPluginDetec or
 * DetecConfReqHandle, and then check the alarms read back through master, the pid files, the live
 * processes and the CSVs under the Contants paths. The server and master are shared by every test
 * in the class, so both must exist before any test connects.
 */
package com.lorvetro.nmsclient.thread.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.config.DetecConfReqHandle;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.socket.CommonSocket;
import com.lorvetro.nmsclient.thread.socket.SSLServer;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The plugin jobs as the agent runs them: script push, start-once, periodic and stopping plugins. */
public class StartPluginRunTest {
	/**
	 * Shared by every test and created once in start; alarm and anyAlarm on it are asked about one
	 * setting id at a time.
	 */
	static PluginMaster master;
	/**
	 * Folder where the agent keeps plugin scripts; pushed scripts and pid files are looked for
	 * here.
	 */
	static File scripts = new File(Contants.localPluginScriptPath);

	@BeforeClass
	public static void start() throws Exception {
		master = new PluginMaster();
		// Fixed uuid; periodicPluginResultBecomesCsvAndAlarms expects it, 7, as the first cell of
		// the merged CSV.
		Contants.AGENT_HOST_UUID = 7L;
		// Daemon thread, so the listening server does not keep the JVM alive after the last test.
		Thread agent = new Thread(new SSLServer());
		agent.setDaemon(true);
		agent.start();
	}

	/** The master's half of char:sendPluginScriptFile. */
	static class Push extends CommonSocket {
		Push(Socket s) throws Exception {
			super(s);
		}

		/**
		 * Each step waits for the agent's "success" before the next: the command, then the
		 * comma-separated name prefixes, then the files sent relative to dir (or with a null root
		 * when dir is null), then one more acknowledgement once the files are through.
		 */
		void push(String prefixes, File dir, File... files) throws Exception {
			sendMessageByChar("char:sendPluginScriptFile");
			assertEquals("success", receiveMessageByChar());
			sendMessageByChar(prefixes);
			assertEquals("success", receiveMessageByChar());
			bpSendFileByBath(Arrays.asList(files), dir == null ? null : dir.getAbsolutePath());
			assertEquals("success", receiveMessageByChar());
		}
	}

	@Test
	public void scriptPushReplacesNamedScripts() throws Exception {
		File old = new File(scripts, "old_p1.sh");
		File other = new File(scripts, "other_p1.sh");
		FileUtils.writeStringToFile(old, "old", "UTF-8");
		FileUtils.writeStringToFile(other, "other", "UTF-8");
		// basedir must be set as a system property to the project root, or the source folder
		// resolves to the wrong place.
		File src = new File(System.getProperty("basedir"), "src/test/resources/plugins");
		try (Socket s = PluginMaster.toAgent()) {
			// Prefix list "old_,x": old_p1.sh matches "old_" and must be deleted, while
			// other_p1.sh matches neither prefix and must survive.
			new Push(s).push("old_,x", src, new File(src, "plugin.sh"));
		}
		File pushed = new File(scripts, "plugin.sh");
		// The execute bit may appear only after the exchange returns, so this polls up to 50 times
		// at 100 ms, about 5 s, before asserting.
		for (int i = 0; i < 50 && !pushed.canExecute(); i++) {
			Thread.sleep(100);
		}
		assertTrue(pushed.canExecute());
		assertTrue(FileUtils.contentEquals(new File(src, "plugin.sh"), pushed));
		assertFalse(old.exists());
		assertTrue(other.exists());
	}

	@Test
	public void scriptPushWithoutRootPutsScriptsInScriptFolder() throws Exception {
		File src = new File(System.getProperty("basedir"), "src/test/resources/plugins");
		try (Socket s = PluginMaster.toAgent()) {
			// With a null dir no root path is sent; the script still lands in the script folder
			// under its own name.
			new Push(s).push("plugin", null, new File(src, "plugin.sh"));
		}
		assertTrue(FileUtils.contentEquals(new File(src, "plugin.sh"), new File(scripts, "plugin.sh")));
	}

	@Test
	public void pushedScriptIsNotWritableByOthers() throws Exception {
		// Relative to the working directory; the script sits at this folder's root, so its pushed
		// name is just perm_p8.sh.
		File src = new File("perm_push");
		FileUtils.writeStringToFile(new File(src, "perm_p8.sh"), "#!/bin/sh\necho 1\n", "UTF-8");
		try (Socket s = PluginMaster.toAgent()) {
			new Push(s).push("perm_", src, new File(src, "perm_p8.sh"));
		}
		File pushed = new File(scripts, "perm_p8.sh");
		for (int i = 0; i < 50 && !pushed.canExecute(); i++) {
			Thread.sleep(100);
		}
		assertTrue(pushed.canExecute());
		// Only the others-write bit is asserted; the owner and group bits are left unchecked.
		assertFalse(Files.getPosixFilePermissions(pushed.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void startOncePluginIsStartedAndCheckedOrAlarms() throws Exception {
		File script = PluginMaster.script("once_p2.sh");
		// Setting 21 points at a script that is never created, so its start must raise
		// startupDetecateErr1 with the missing path in field 8.
		List<SetInfo> sets = PluginMaster.init(PluginMaster.config(PluginMaster.set(2, "once", "p2", "1", "1") + ","
				+ PluginMaster.set(21, "once", "p21", "1", "1"), ""));
		for (SetInfo s : sets) {
			String name = s.getId() == 2 ? "once_p2" : "absent_p21";
			// Process path and pid file are set by hand so the launcher runs the copy in the
			// scripts folder and writes the pid where the test reads it.
			s.setProcessPath(new File(scripts, name + ".sh").getAbsolutePath());
			s.setProcessFile(new File(scripts, name + ".pid").getAbsolutePath());
			Common.startPluginDetec(s);
		}
		assertTrue(master.alarm(21, "startupDetecateErr1")[8].contains("absent_p21.sh"));
		// The first line of the pid file, trimmed, is the launched script's pid; it is killed at
		// the end so the process does not outlive the test.
		String pid = FileWrUtil.cfgFileReader(new File(scripts, "once_p2.pid"))[0].trim();
		assertTrue(ProcessUtil.isLinuxProcessExistByPid(pid));
		// One second of waiting lets any late alarm for setting 2 arrive before anyAlarm is
		// checked.
		Thread.sleep(1000);
		assertFalse(master.anyAlarm(2));
		ProcessUtil.killProcess(pid);
		assertTrue(script.exists());
	}

	@Test
	public void periodicPluginResultBecomesCsvAndAlarms() throws Exception {
		PluginMaster.script("plug_p3.sh");
		PluginMaster.script("none_p6.sh");
		PluginMaster.script("x(_p7.sh"); // a name the shell cannot run: the launch reports an error
		// Expected alarms below: setting 3 fires its only rule, column 2 > 90 at level 2; 5 has no
		// script (startupDetecateErr2); 6 gives detecateData; 7 gives startupDetecateErr3.
		List<SetInfo> sets = PluginMaster.init(PluginMaster.config(PluginMaster.set(3, "plug", "p3", "2", "1") + ","
				+ PluginMaster.set(5, "miss", "p5", "2", "1") + "," + PluginMaster.set(6, "none", "p6", "2", "1") + ","
				+ PluginMaster.set(7, "err", "p7", "2", "1"), PluginMaster.rule(3, 2, ">", "90", 2)));
		for (SetInfo s : sets) {
			Common.startPluginDetec(s);
		}
		String[] alarm = master.alarm(3, "totalAlarmInfo2");
		assertEquals(Arrays.asList("2", "0", "2"), Arrays.asList(alarm[6], alarm[7], alarm[9]));
		master.alarm(5, "startupDetecateErr2");
		master.alarm(6, "detecateData");
		master.alarm(7, "startupDetecateErr3");
		File[] csv = new File(Contants.localDataFilePath, "plug_p3").listFiles();
		assertEquals(1, csv.length);
		List<String[]> rows = FileWrUtil.csvFileParser(csv[0], "UTF-8");
		assertEquals(Arrays.asList("7", "3", "plug", "p3"), Arrays.asList(rows.get(0)).subList(0, 4));
		assertEquals("0", rows.get(0)[9]);
		assertEquals(Arrays.asList("details", "1"), Arrays.asList(rows.get(1)));
		// The fired row is prefixed with level 2, column 2 and threshold 90, before the plugin's
		// own cells load and 95.
		assertEquals(Arrays.asList("2", "2", "90", "load", "95"), Arrays.asList(rows.get(2)));
		// After the merge, the incoming temp folder for plug_p3 must be empty.
		assertEquals(0, new File(Contants.localTempDataIncomingPath, "plug_p3").list().length);
	}

	@Test
	public void disablingPluginStopsItAndKillsItsProcess() throws Exception {
		PluginMaster.script("hang_p4.sh");
		// Last field 1 enables the setting; the loop then waits up to 100 × 100 ms for the
		// script's process to appear.
		new DetecConfReqHandle().handlerConfigByUpdate(PluginMaster.config(PluginMaster.set(4, "hang", "p4", "2", "1"), ""));
		for (int i = 0; i < 100 && ProcessUtil.getLinuxProcessId("hang_p4.sh").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, ProcessUtil.getLinuxProcessId("hang_p4.sh").size());
		assertTrue(Common.containPluginDetecFuture(4L));
		// The same setting with its last field 0: the update must cancel the scheduled future and
		// kill the script, both checked right after the call with no wait.
		new DetecConfReqHandle().handlerConfigByUpdate(PluginMaster.config(PluginMaster.set(4, "hang", "p4", "2", "0"), ""));
		assertFalse(Common.containPluginDetecFuture(4L));
		assertTrue(ProcessUtil.getLinuxProcessId("hang_p4.sh").isEmpty());
	}
}
