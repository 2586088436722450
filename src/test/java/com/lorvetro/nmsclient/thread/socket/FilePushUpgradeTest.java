/*
 * Tests the agent's file push and upgrade handling from end to end. start() launches one daemon
 * SSLServer on the agent port, and each test opens a Master, a CommonSocket on a TLS connection
 * built from masterCtx, to act as the master. Master.push runs the exchange in a fixed order:
 * command, task JSON, files through bpSendFileByBathMD5, then the agent's reply and an ack. The
 * helpers write fixture files, build task JSON, gather result files from
 * Contants.localTaskResultPath, and start or kill shell processes tracked by pid files. All tests
 * share the working folder, so "data" and "m" are cleared once before any of them runs.
 */
package com.lorvetro.nmsclient.thread.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvetro.nmsclient.TestKeys;
import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.common.VersionCfg;
import com.lorvetro.nmsclient.model.CommandPO;
import com.lorvetro.nmsclient.thread.task.AgentCommand;
import com.lorvetro.nmsclient.thread.task.TaskReqHandle;
import com.lorvetro.nmsclient.thread.task.TaskResultOper;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.socket.utils.FileComment;

/**
 * File push and upgrades through SSLServer (byte:filePush, byte:upgrade) and AgentCommand; the
 * master's side is CommonSocket on a TLS connection to the agent's port.
 */
public class FilePushUpgradeTest {
	/**
	 * TLS context holding the master's keys from TestKeys. start() sets it before any Master is
	 * built, because the constructor needs it.
	 */
	static SSLContext masterCtx;

	/** The master: its half of bpReceiveFileByBathMd5 is CommonSocket.bpSendFileByBathMD5. */
	static class Master extends CommonSocket {
		/**
		 * Overwritten on every receiveObject. After push, tests cast it to a list of FileComment
		 * to see which files and offsets were requested; for example, one entry with start 5 means
		 * 5 bytes of a part file already existed.
		 */
		Object kept; // the list the agent asks for

		Master() throws Exception {
			// Connects to localhost on the agent port, where the SSLServer launched in start()
			// accepts connections.
			super(masterCtx.getSocketFactory().createSocket("localhost", Contants.SOCKET_AGENT_PORT));
			// A 20 s read timeout makes a test fail instead of hanging when the agent stops
			// answering.
			socket.setSoTimeout(20000);
		}

		protected Object receiveObject() throws Exception {
			// Records each received object and still returns it, so the protocol runs as it would
			// without the override.
			return kept = super.receiveObject();
		}

		/** Sends cmd, the task JSON and the files, then ack; returns the agent's reply (null: closed). */
		String push(String cmd, String ack, String json, File... files) throws Exception {
			// Each send is followed by a read of the agent's answer, and that answer is not
			// checked. The command has to go before the task JSON.
			sendMessageByChar(cmd);
			receiveMessageByChar();
			sendMessageByChar(json);
			receiveMessageByChar();
			List<FileComment> list = new ArrayList<FileComment>();
			for (File f : files) {
				// Files whose names start with "bad" are sent with a fixed MD5 string instead of
				// null, and wrongMd5OrMissingFileIsRefused expects that file to be refused.
				list.add(new FileComment(f.getAbsolutePath(), 0, 0, f.getName().startsWith("bad") ? "0123456789abcdef0123456789abcdef" : null));
			}
			bpSendFileByBathMD5(list);
			String reply = receiveMessageByChar();
			// A null reply means the agent closed the connection. In that case no ack is sent and
			// null goes back to the caller.
			if (reply != null) {
				sendMessageByChar(ack);
			}
			return reply;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestKeys.make();
		// "data" holds the agent's temp, upload and result folders, and "m" holds the master-side
		// fixtures. Clearing both keeps files from earlier runs out of the resume and skip checks.
		FileUtils.deleteDirectory(new File("data"));
		FileUtils.deleteDirectory(new File("m"));
		masterCtx = TestKeys.masterContext();
		Contants.AGENT_HOST_UUID = 1L;
		Thread t = new Thread(new SSLServer());
		// Daemon thread, so the server's accept loop does not keep the JVM alive after the tests
		// finish.
		t.setDaemon(true);
		t.start();
	}


	static File write(String path, String text) throws Exception {
		File f = new File(path);
		FileUtils.writeStringToFile(f, text, "UTF-8");
		// Marked executable so that pushed scripts such as p.sh and prog.sh can be started once
		// they are copied.
		f.setExecutable(true);
		return f.getAbsoluteFile();
	}

	static String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(path), "UTF-8");
	}

	/** The task line; params end with a line break as the agent's trims expect (json-lib would parse a bare "{..}"). */
	static String task(String paramKey, long taskId, String commandName, String params) {
		JSONObject task = new JSONObject().element("taskId", taskId).element(paramKey, params + "\n");
		// Only upgrade tasks pass a commandName, and they also get taskType 6 and state 1. File
		// pushes send just taskId and taskParam.
		if (commandName != null) {
			task.element("taskType", 6).element("state", 1).element("commandName", commandName);
		}
		return new JSONObject().element("typeInfo", 6).element("taskInfo", task).toString();
	}

	/** The task's results, one a line; await: wait first for its run to end. */
	static String results(long taskId, boolean await) throws Exception {
		// Polls every 500 ms, up to 120 times (60 s), until the task's future exists and is done.
		// When await is false the loop is skipped.
		for (int i = 0; await && i < 120 && (Common.getTaskFuture(taskId) == null || !Common.getTaskFuture(taskId).isDone()); i++) {
			Thread.sleep(500);
		}
		StringBuilder sb = new StringBuilder();
		for (File f : new File(Contants.localTaskResultPath).listFiles()) {
			// Result files are named tasktype6_<taskId>_..., and the trailing underscore keeps
			// task 2 from matching files of task 21.
			if (f.getName().startsWith("tasktype6_" + taskId + "_")) {
				sb.append(read(f.getPath())).append('\n');
			}
		}
		return sb.toString();
	}

	/** Starts "sh -c script" and waits for the pid file it writes. */
	static Process run(String script, String pidFile) throws Exception {
		// The old pid file is deleted first, so the wait below does not accept a stale pid.
		new File(pidFile).delete();
		Process p = new ProcessBuilder("sh", "-c", script).start();
		// Waits at most 20 × 250 ms = 5 s for the pid file to become non-empty, and returns even
		// if it never does.
		for (int i = 0; i < 20 && new File(pidFile).length() == 0; i++) {
			Thread.sleep(250);
		}
		return p;
	}

	static void kill(String pidFile) throws Exception {
		// waitFor makes sure the kill has been sent before the caller goes on.
		new ProcessBuilder("sh", "-c", "kill $(cat " + pidFile + ")").start().waitFor();
	}

	@Test
	public void filePushCopiesWithPermissionAndCoversOnlyWhenAsked() throws Exception {
		String dest = new File("push").getAbsolutePath();
		write("push/b.txt", "old");
		File a = write("m/a_1700000000.txt", "alpha"), b = write("m/b.txt", "beta");
		// Two specs joined by @&##&@: a.txt with permission 640 and isCover Y, and b.txt with
		// neither. The master's a_1700000000.txt is expected to arrive as a.txt.
		String reply = new Master().push("byte:filePush", "success", task("taskParam", 11, null, "{fileName:'a.txt',destPath:'" + dest
				+ "',permisson:'640',isCover:'Y'}@&##&@{fileName:'b.txt',destPath:'" + dest + "'}"), a, b);
		assertTrue(reply, reply.startsWith("0$@$"));
		assertEquals("alpha", read("push/a.txt"));
		// Permission 640 in octal is rw-r----- as POSIX text.
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dest, "a.txt").toPath())));
		// b.txt already existed and its spec has no isCover Y, so its old content stays.
		assertEquals("old", read("push/b.txt"));
		// The per-task temp folder filepush_<taskId> is expected to be gone once the push
		// completes.
		assertFalse(new File("data/nc_temp/filepush_11").exists());
	}

	@Test
	public void wrongMd5OrMissingFileIsRefused() throws Exception {
		File bad = write("m/bad.txt", "gamma");
		// A wrong MD5 makes the agent close the connection, so push returns null and the file is
		// not left in temp. The second case sends m/none.txt, which was never written.
		assertNull(new Master().push("byte:filePush", "success", task("taskParam", 12, null, "{fileName:'bad.txt'}"), bad));
		assertFalse(new File("data/nc_temp/filepush_12/bad.txt").exists());
		assertNull(new Master().push("byte:filePush", "success", task("taskParam", 13, null, "{fileName:'none.txt'}"), new File("m/none.txt")));
	}

	@Test
	public void failedReceiveIsReportedAsFailure() throws Exception {
		// Port 0 picks a free port. A plain socket without TLS is enough because
		// TaskReqHandle.filePush is called directly here, not through SSLServer.
		final ServerSocket ss = new ServerSocket(0);
		Thread master = new Thread(() -> {
			try {
				// Tries to send a file that does not exist. The exception is swallowed because
				// only the agent's side is checked.
				new CommonSocket(new Socket("localhost", ss.getLocalPort())).bpSendFileByBathMD5(
						Collections.singletonList(new FileComment(new File("m/none.txt").getAbsolutePath(), 0, 0, null)));
			} catch (Exception e) {
			}
		});
		master.setDaemon(true);
		master.start();
		try {
			// Failure results start with "1$@$", while successful pushes elsewhere start with
			// "0$@$".
			String msg = new TaskReqHandle().filePush(new CommonSocket(ss.accept()), "{fileName:'none.txt'}\n", 15, false);
			assertTrue(msg, msg.startsWith("1$@$"));
		} finally {
			ss.close();
		}
	}

	@Test
	public void resumesPartFileAndSkipsFileWithSameMd5() throws Exception {
		File d = write("m/d.txt", "already here"), e = write("m/e.txt", "0123456789");
		// d.txt already sits complete in task 14's temp folder, and e.txt has a 5-byte part file
		// ("01234") with the .tp suffix.
		FileUtils.copyFile(d, new File("data/nc_temp/filepush_14/d.txt"));
		write("data/nc_temp/filepush_14/e.txt.tp", "01234");
		Master m = new Master();
		String reply = m.push("byte:filePush", "success", task("taskParam", 14, null, "{fileName:'d.txt'}@&##&@{fileName:'e.txt'}"), d, e);
		assertTrue(reply, reply.startsWith("0$@$"));
		List<?> kept = (List<?>) m.kept;
		// Only e.txt is requested, at offset 5, the length of its part file. d.txt is skipped
		// because its MD5 matches.
		assertEquals(1, kept.size());
		assertEquals(5, ((FileComment) kept.get(0)).getStart());
		// Received files end up under data/nc_uploads/<taskId>.
		assertEquals("0123456789", read("data/nc_uploads/14/e.txt"));
		assertEquals("already here", read("data/nc_uploads/14/d.txt"));
	}

	@Test
	public void reissuedUpgradeReusesReceivedFiles() throws Exception {
		File p = write("m/p.sh", "echo p");
		// Puts p.sh in task 40's upload folder, as if an earlier upgrade had already received it.
		FileUtils.copyFile(p, new File("data/nc_uploads/40/p.sh"));
		Master m = new Master();
		// Adds oldTaskId 40 straight after taskId 41 by editing the JSON text.
		String json = task("commandParam", 41, "upgrade_other", "{fileName:'p.sh'}").replace("\"taskId\":41", "\"taskId\":41,\"oldTaskId\":40");
		// The ack is "not now" rather than "success". The test checks only the reply, the empty
		// request list and the copy into task 41's folder.
		String reply = m.push("byte:upgrade", "not now", json, p);
		// Upgrade replies start with "40$@$", the same as in the other upgrade tests.
		assertTrue(reply, reply.startsWith("40$@$"));
		assertEquals(0, ((List<?>) m.kept).size());
		assertEquals("echo p", read("data/nc_uploads/41/p.sh"));
	}

	@Test
	public void agentUpgradeRunsRestartShAndNextStartRecordsVersion() throws Exception {
		// restart.sh is copied from the project folder named by the basedir system property into
		// the working folder.
		FileUtils.copyFile(new File(System.getProperty("basedir"), "restart.sh"), new File("restart.sh"));
		new File("restart.sh").setExecutable(true);
		write("target/classes/myconfig.properties", "local.agent.pidfile = data/nmsclient.pid\r\n"); // as SysConfig writes it
		// When run, nmsclient.sh starts a background sleep and writes its pid to
		// data/nmsclient.pid, so a restart shows up as a changed pid.
		write("nmsclient.sh", "#!/bin/sh\nsleep 30 >/dev/null 2>&1 &\necho $! > data/nmsclient.pid\n");
		write("cover/keep.txt", "old");
		// The shell writes its own pid and then execs sleep, so the pid in the file belongs to the
		// sleeping process until it exits.
		Process agent = run("echo $$ > data/nmsclient.pid; exec sleep 30", "data/nmsclient.pid");
		String oldPid = read("data/nmsclient.pid");
		File zip = new File("m/up.zip");
		// A zip with a single entry, lib/new.txt containing "v2", which should be unpacked into
		// the cover folder.
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		z.putNextEntry(new ZipEntry("lib/new.txt"));
		z.write("v2".getBytes());
		z.close();
		// The original NA_version is saved and restored in finally, because this test changes it.
		String version = VersionCfg.getValue("NA_version");
		try {
			// The backups entry asks for "." to be backed up to "agent" under
			// Contants.localBackupPath.
			String reply = new Master().push("byte:upgrade", "success", task("commandParam", 21, "upgrade_agent", "{fileName:'up.zip',cover:'"
					+ new File("cover").getAbsolutePath() + "',backups:[{backup:'.',backupTo:'agent'}]}"), zip);
			assertTrue(reply, reply.startsWith("40$@$"));
			assertTrue("restart.sh stops the agent", agent.waitFor(30, TimeUnit.SECONDS));
			results(21, true);
			assertFalse(oldPid.equals(read("data/nmsclient.pid")));
			assertEquals("v2", read("cover/lib/new.txt"));
			// keep.txt is not in the zip, so unpacking must not remove it.
			assertEquals("old", read("cover/keep.txt"));
			assertEquals(1, new File(Contants.localBackupPath, "agent").list().length);
			// Runs what the agent does when it starts next: records the upgrade result and the
			// version.
			TaskResultOper.handerAgentUpgradeResult(true); // the next start
			// After a successful agent upgrade, NA_version becomes the task id, 21.
			assertEquals("21", VersionCfg.getValue("NA_version"));
			assertTrue(read(Contants.localTaskResultPath + "/tasktype6_21.result").contains("$@$0$@$"));
		} finally {
			VersionCfg.setValue("NA_version", version);
			// Kills whichever process nmsclient.sh started, whether or not the assertions passed.
			kill("data/nmsclient.pid");
		}
	}

	/** upgrade_other/upgrade_server of a script program: returns the task's results. */
	static String upgradeProgram(long taskId, String commandName) throws Exception {
		// Each upgrade gets its own folder named after the task id, for example prog31 or prog51.
		String dir = new File("prog" + taskId).getAbsolutePath();
		new File(dir).mkdirs();
		Process old = run("echo $$ > " + dir + "/prog.pid; exec sleep 30", dir + "/prog.pid");
		String oldPid = read(dir + "/prog.pid");
		// The new prog.sh moves to its own folder and writes its pid to prog.pid there, which
		// replaces the old pid.
		File prog = write("m/prog.sh", "#!/bin/sh\ncd \"$(dirname \"$0\")\"\necho $$ > prog.pid\nexec sleep 30\n");
		try {
			// pidFile names the process to kill, and startupFile is the command that starts the
			// new version.
			String reply = new Master().push("byte:upgrade", "success", task("commandParam", taskId, commandName, "{fileName:'prog.sh',cover:'" + dir
					+ "',pidFile:'" + dir + "/prog.pid',startupFile:'sh " + dir + "/prog.sh'}"), prog);
			assertTrue(reply, reply.startsWith("40$@$"));
			assertTrue("the old process is killed", old.waitFor(30, TimeUnit.SECONDS));
			String results = results(taskId, true);
			assertFalse(oldPid.equals(read(dir + "/prog.pid")));
			// The pid now in the file must belong to a live process.
			assertTrue(ProcessUtil.isProcessExistByPid(read(dir + "/prog.pid").trim()));
			return results;
		} finally {
			// Stops the new process even if an assertion failed.
			kill(dir + "/prog.pid");
		}
	}

	@Test
	public void otherUpgradeKillsOldProcessAndStartsNewOne() throws Exception {
		String results = upgradeProgram(31, "upgrade_other");
		assertTrue(results, results.contains("$@$0$@$"));
	}

	@Test
	public void serverUpgradeAsksTheServerThenSetsNsVersion() throws Exception {
		final List<String> asked = new ArrayList<String>();
		// Acts as the server on SOCKET_SERVER_PORT with the master's TLS context. Each line it
		// receives is recorded and answered with "success" until the peer closes the connection.
		final ServerSocket server = masterCtx.getServerSocketFactory().createServerSocket(Contants.SOCKET_SERVER_PORT);
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						CommonSocket s = new CommonSocket(server.accept());
						for (String line; (line = s.receiveMessageByChar()) != null; s.sendMessageByChar("success")) {
							asked.add(line);
						}
						s.close();
					}
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		String version = VersionCfg.getValue("NS_version");
		try {
			String results = upgradeProgram(51, "upgrade_server");
			assertTrue(results, results.contains("$@$0$@$"));
			assertTrue(asked.contains("char:upgradeServer"));
			// A server upgrade sets NS_version to the task id, 51.
			assertEquals("51", VersionCfg.getValue("NS_version"));
		} finally {
			VersionCfg.setValue("NS_version", version);
			// Closing the socket makes accept throw, which ends the listener thread.
			server.close();
		}
	}

	@Test
	public void upgradeNotNewerThanInstalledVersionIsRefused() throws Exception {
		// The command is built directly and run with exec, with no socket involved.
		CommandPO c = new CommandPO();
		c.setExecId(1L);
		c.setExecType(6);
		c.setExecState(1);
		c.setCommandParam("{fileName:'x.zip'}");
		// Pairs each command name with the failure description key it should report.
		for (String[] t : new String[][] { { "upgrade_agent", "execFailDesc5" }, { "upgrade_server", "execFailDesc12" } }) {
			c.setCommandName(t[0]);
			assertFalse(new AgentCommand(c).exec());
			// No waiting is needed because exec has already returned by this point.
			String results = results(1, false);
			assertTrue(results, results.contains("$@$1$@$i18n_client.AgentCommand." + t[1] + "_n81i"));
		}
	}
}
