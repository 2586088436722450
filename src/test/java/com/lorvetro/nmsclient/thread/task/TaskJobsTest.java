/*
 * Sends master task jobs of typeInfo 4 through TaskReqHandle.taskHandle and reads the results back
 * from tasktype4_<id>_* files in Contants.localTaskResultPath, each split on "$@$". The helpers
 * build the task JSON, poll for result files, run bash commands, and tie up pool threads with
 * latches so that queued work times out. The nested Master listens on the server port with the
 * master's TLS context and answers initTask, taskResult, handshake and bpUploadFile, which lets
 * task init and result sending be tested. Tests share Common's thread pools and folders, so every
 * test uses its own task ids to keep their result files apart.
 */
package com.lorvetro.nmsclient.thread.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorvetro.nmsclient.TestKeys;
import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.thread.socket.CommonSocket;
import com.lorvetro.nmsclient.thread.socket.SSLClient;
import com.lorvetro.nmsclient.util.DESUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;

/** The task jobs of the master, each sent through TaskReqHandle.taskHandle as SSLServer does. */
public class TaskJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void clean() throws Exception {
		// The task and backup folders are cleared once, so results from earlier runs cannot be
		// counted.
		for (String dir : new String[] { Contants.localTaskPath, Contants.localBackupPath }) {
			FileUtils.deleteDirectory(new File(dir));
		}
	}

	/** A char:task payload; the master ends commandParam with a line break, which json-lib keeps as text. */
	static String task(long id, String commandName, String extra, String... params) {
		// params are joined with AgentCommand.PARAM_SEPRATOR, followed by "\n", and quoted as a
		// single JSON string. extra is raw JSON spliced into taskInfo, so it must begin with a
		// comma, for example ",\"isLoop\":1".
		return "{\"typeInfo\":4,\"taskInfo\":{\"taskId\":" + id + ",\"taskType\":4,\"commandType\":1,\"commandName\":\""
				+ commandName + "\",\"commandParam\":" + JSONUtils.quote(String.join(AgentCommand.PARAM_SEPRATOR, params) + "\n")
				+ extra + "}}";
	}

	static String[] run(long id, String commandName, String... params) throws Exception {
		new TaskReqHandle().taskHandle(task(id, commandName, "", params));
		// Waits up to 30 s and returns the first result line.
		return results(id, 1, 30000).get(0);
	}

	/** The result lines of a task in the order they were written, once there are n of them. */
	static List<String[]> results(long id, int n, long waitMs) throws Exception {
		List<String[]> lines = new ArrayList<String[]>();
		// Rescans every 200 ms until n lines are found or waitMs runs out. The list is cleared on
		// each pass so every file is counted only once.
		for (long end = System.currentTimeMillis() + waitMs; lines.size() < n && System.currentTimeMillis() < end; Thread.sleep(200)) {
			File[] fs = new File(Contants.localTaskResultPath).listFiles((d, name) -> name.startsWith("tasktype4_" + id + "_"));
			lines.clear();
			if (fs != null) {
				// Files sort by path name, and the loop tests read entries 0, 1 and 2 in that
				// order.
				Arrays.sort(fs);
				for (File f : fs) {
					// Only the first line of each file is read. The limit -1 keeps trailing empty
					// fields, so "a$@$$@$b" gives three fields and an empty resultConfig still
					// counts.
					lines.add(FileWrUtil.cfgFileReader(f)[0].split("\\$@\\$", -1));
				}
			}
		}
		assertTrue("results of task " + id + ": " + lines.size(), lines.size() >= n);
		return lines;
	}

	static String json(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			// kv alternates key and value. Values may be String or String[], and json-lib writes
			// the arrays as JSON arrays.
			o.element((String) kv[i], kv[i + 1]);
		}
		return o.toString();
	}

	static String sh(String cmd) throws Exception {
		// Error output is merged into standard output, and reading ends when the process closes
		// the stream.
		Process p = new ProcessBuilder("bash", "-c", cmd).redirectErrorStream(true).start();
		return IOUtils.toString(p.getInputStream(), "UTF-8");
	}

	@Test
	public void singleExecWritesOutputInResultLine() throws Exception {
		long before = System.currentTimeMillis();
		String[] r = run(601, "single_exec", json("execCmd", "uname -s"));
		// taskId, taskType, uuid, isLoop, startMs, endMs, resultConfig, state, desc
		assertEquals(9, r.length);
		assertEquals(Arrays.asList("601", "4", String.valueOf(Contants.AGENT_HOST_UUID), "0"), Arrays.asList(r).subList(0, 4));
		assertTrue(Long.parseLong(r[4]) >= before && Long.parseLong(r[5]) >= Long.parseLong(r[4]));
		assertEquals("", r[6]);
		assertEquals("0", r[7]);
		assertTrue(r[8], r[8].contains("Linux"));
	}

	@Test
	public void singleExecReturnsFileAsIsAndSeveralAsTarGz() throws Exception {
		File f = tmp.newFile("f.txt");
		FileUtils.writeStringToFile(f, "one", "UTF-8");
		File d = tmp.newFolder("d");
		FileUtils.writeStringToFile(new File(d, "x.txt"), "two", "UTF-8");
		// With returnFlag Y the state is 80, whether one path or two are returned.
		assertEquals("80", run(602, "single_exec", json("execCmd", "true", "returnFlag", "Y", "returnPath", f.getPath()))[7]);
		assertEquals("80", run(603, "single_exec", json("execCmd", "true", "returnFlag", "Y", "returnPath", f.getPath()),
				json("execCmd", "true", "returnFlag", "Y", "returnPath", d.getPath()))[7]);
		File one = returned(602), pack = returned(603);
		// A single returned file keeps its name and extension, with _T<id>_ and digits added in
		// between.
		assertTrue(one.getName(), one.getName().matches("f_T602_\\d+.*\\.txt"));
		assertEquals("one", FileUtils.readFileToString(one, "UTF-8"));
		// Two returned paths are packed into return_<id>_relative.tar.gz.
		assertEquals("return_603_relative.tar.gz", pack.getName());
		String list = sh("tar -tzf " + pack.getAbsolutePath());
		assertTrue(list, list.matches("(?s).*f_T603_.*\\.txt.*") && list.matches("(?s).*d_T603_[^/]*/x\\.txt.*"));
	}

	/** Waits for the .return record TaskReturnHandle writes and gives the file it names. */
	static File returned(long id) throws Exception {
		File rec = new File(Contants.localTaskReturnPath, "tasktype4_" + id + ".return");
		// Waits up to 100 × 200 ms = 20 s for the record to have content.
		for (int i = 0; i < 100 && rec.length() == 0; i++) {
			Thread.sleep(200);
		}
		JSONObject po = JSONObject.fromObject(FileWrUtil.cfgFileReader(rec)[0]);
		File f = new File(Contants.localTaskReturnPath, po.getString("returnFileName"));
		assertTrue(f.getPath(), f.isFile());
		return f;
	}

	@Test
	public void failuresAreReported() throws Exception {
		// An unknown command name is reported with execFailDesc4 and state 1.
		String[] r = run(611, "no_such_step", json("execCmd", "true"));
		assertEquals(Arrays.asList("1", "i18n_client.AgentCommand.execFailDesc4_n81i"), Arrays.asList(r).subList(7, 9));
		// A payload without taskInfo yields a format error, which is filed under task id 0.
		new TaskReqHandle().taskHandle("{\"typeInfo\":4}");
		r = results(0, 1, 5000).get(0);
		assertEquals(Arrays.asList("1", "i18n_client.TaskReqHandle.sendInfoFormatErr_n81i"), Arrays.asList(r).subList(7, 9));
		r = run(612, "single_exec", json("execCmd", "ls /nonexistent"));
		assertEquals("1", r[7]);
		assertTrue(r[8], r[8].contains("No such file"));
		// no error output: the exit status decides
		assertEquals("1", run(613, "single_exec", json("execCmd", "false"))[7]);
	}

	/** Pool threads that wait until released; get() on their futures throws if one was stopped. */
	static List<Future<?>> block(ExecutorService pool, int n, final CountDownLatch release) throws Exception {
		// The started latch makes sure all n blockers hold a thread before this returns. Each
		// blocker returns await's boolean, which is true only if it was released within 300 s.
		final CountDownLatch started = new CountDownLatch(n);
		List<Future<?>> blockers = new ArrayList<Future<?>>();
		for (int i = 0; i < n; i++) {
			blockers.add(pool.submit(() -> {
				started.countDown();
				return release.await(300, TimeUnit.SECONDS);
			}));
		}
		started.await(30, TimeUnit.SECONDS);
		return blockers;
	}

	@Test
	public void singleExecTimeoutStopsOnlyItsOwnCommand() throws Exception {
		File mark = new File(tmp.getRoot(), "first");
		// the second command times out while queued behind other work, on the thread the first ran on among them
		new TaskReqHandle().taskHandle(task(614, "single_exec", "", json("execCmd", "touch " + mark + "; sleep 2", "maxWaitTime", "10"),
				json("execCmd", "true", "maxWaitTime", "1")));
		// Waits for the first command to create the mark file, so it is running before the pool
		// fills up.
		for (int i = 0; i < 100 && !mark.exists(); i++) {
			Thread.sleep(50);
		}
		CountDownLatch release = new CountDownLatch(1);
		// Ties up all COMMON_THREAD_SOCKET_SIZE threads of Common.service, so the second command
		// stays queued past its 1 s maxWaitTime.
		List<Future<?>> others = block(Common.service, Contants.COMMON_THREAD_SOCKET_SIZE, release);
		String[] r = results(614, 1, 30000).get(0);
		release.countDown();
		// The second command's timeout is reported as singleCmdFail4 with state 1.
		assertTrue(r[8], r[7].equals("1") && r[8].contains("singleCmdFail4"));
		for (Future<?> f : others) {
			// Each blocker must return true, which shows the timeout did not interrupt them.
			assertTrue((Boolean) f.get(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void muchErrorOutputIsReportedInTime() throws Exception {
		// more error output than a pipe holds, written before standard output ends
		String[] r = run(615, "single_exec", json("execCmd", "seq 1 20000 >&2; echo done"));
		// State 1 comes from the error output even though echo succeeds. The last number, 20000,
		// must appear, so all of the output was read.
		assertEquals(r[8], "1", r[7]);
		assertTrue(r[8], r[8].contains(",20000"));
	}

	@Test
	public void runsAsAnotherUser() throws Exception {
		// Skipped unless the tests run as root.
		Assume.assumeTrue("root".equals(System.getProperty("user.name")));
		assertEquals("1", run(621, "single_exec", json("execCmd", "false", "username", "root"))[7]);
		// with a password: through local.script.path/execCmdBySu.sh
		FileUtils.copyFileToDirectory(new File(System.getProperty("basedir"), "script/execCmdBySu.sh"), new File(Contants.LOCAL_SCRIPT_PATH));
		new File(Contants.LOCAL_SCRIPT_PATH, "execCmdBySu.sh").setExecutable(true);
		// Reads DESUtil's private KEY field by reflection and encrypts "secret" with
		// DES/ECB/PKCS5Padding and Base64, giving the password passed as param1.
		java.lang.reflect.Field key = DESUtil.class.getDeclaredField("KEY");
		key.setAccessible(true);
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec((byte[]) key.get(null))));
		String pass = java.util.Base64.getEncoder().encodeToString(c.doFinal("secret".getBytes("UTF-8")));
		String[] r = run(622, "single_exec", json("execCmd", "id -un; pwd", "username", "root", "param1", pass));
		assertEquals("0", r[7]);
		// Output lines come back joined by commas, so "root,/root" is the output of id -un
		// followed by pwd.
		assertTrue(r[8], r[8].contains("root,/root"));
		assertEquals("1", run(623, "single_exec", json("execCmd", "false", "username", "root", "param1", pass))[7]);
		// the script's command line, as any user can list it while the command runs, has no password
		r = run(625, "single_exec", json("execCmd", "pgrep -af execCmdBySu", "username", "root", "param1", pass));
		assertEquals(r[8], "0", r[7]);
		// The listed command line shows the script with "0" and the command, and must not contain
		// the plain password.
		assertTrue(r[8], r[8].contains("execCmdBySu.sh 0 pgrep"));
		assertFalse(r[8], r[8].contains("secret"));
	}

	@Test
	public void quotedCommandRunsAsAnotherUser() throws Exception {
		Assume.assumeTrue("root".equals(System.getProperty("user.name")));
		String[] r = run(624, "single_exec", json("execCmd", "echo \"two  spaces\"", "username", "root"));
		assertEquals(r[8], "0", r[7]);
		assertTrue(r[8], r[8].contains("two  spaces"));
	}

	@Test
	public void startsResidentAndOneOffPrograms() throws Exception {
		File pid = new File(tmp.getRoot(), "app.pid"), out = new File(tmp.getRoot(), "once.out");
		File app = tmp.newFile("app.sh"), once = tmp.newFile("once.sh");
		FileUtils.writeStringToFile(app, "echo $$ > " + pid + "; exec sleep 300\n", "UTF-8");
		FileUtils.writeStringToFile(once, "echo '0|ran once' > " + out + "\n", "UTF-8");
		// Resident program: its pid file is the execResult, and residentFlag is Y.
		String resident = json("execCmd", "/bin/sh " + app, "execResult", pid.getPath(), "residentFlag", "Y", "maxWaitTime", "1");
		try {
			// Task 632 is submitted without waiting, and its result is read at the end.
			new TaskReqHandle().taskHandle(task(632, "upgrade_exec", "", json("execCmd", "/bin/sh " + once, "execResult", out.getPath(), "maxWaitTime", "1")));
			String[] r = run(631, "upgrade_start", resident);
			assertEquals(r[8], "0", r[7]);
			String first = FileUtils.readFileToString(pid, "UTF-8");
			// already running and forceExec not Y: left alone
			r = run(633, "upgrade_start", resident.replace("}", ",\"forceExec\":\"N\"}"));
			assertTrue(r[8], r[7].equals("0") && r[8].contains("startCmdSuccess2"));
			// The pid file is unchanged, so no second instance was started.
			assertEquals(first, FileUtils.readFileToString(pid, "UTF-8"));
			r = results(632, 1, 30000).get(0);
			assertTrue(r[8], r[7].equals("0") && r[8].contains("ran once"));
		} finally {
			// Kills the resident app started by task 631.
			sh("kill $(cat " + pid + ")");
		}
	}

	@Test
	public void passesParamsWithQuotesToProgramRunAsAnotherUser() throws Exception {
		Assume.assumeTrue("root".equals(System.getProperty("user.name")));
		File out = new File(tmp.getRoot(), "params.out"), prog = tmp.newFile("params.sh");
		// The script writes "0|$1;$2;" to out, and the agent reads that file as execResult.
		FileUtils.writeStringToFile(prog, "echo \"0|$1;$2;\" > " + out + "\n", "UTF-8");
		String[] r = run(634, "upgrade_exec", json("execCmd", "/bin/sh " + prog, "execParams", new String[] { "it's", "a  b" },
				"username", "root", "execResult", out.getPath(), "maxWaitTime", "1"));
		assertEquals(r[8], "0", r[7]);
		assertTrue(r[8], r[8].contains("it's;a  b;"));
	}

	@Test
	public void killsProcessesNamedByPidFiles() throws Exception {
		File pid = new File(tmp.getRoot(), "k.pid");
		sh("sleep 300 >/dev/null 2>&1 & echo $! > " + pid);
		String p = FileUtils.readFileToString(pid, "UTF-8").trim();
		// One pid file names a live process and the other does not exist; each gives its own
		// success message key.
		String[] r = run(641, "upgrade_kill_process", pid.getPath(), new File(tmp.getRoot(), "none.pid").getPath());
		assertTrue(r[8], r[7].equals("0") && r[8].contains("killProcSuccess4") && r[8].contains("killProcSuccess2"));
		String stat = sh("ps -o stat= -p " + p).trim();
		// The ps state must be empty or start with Z. A zombie entry that is still listed counts
		// as stopped.
		assertTrue(stat, stat.isEmpty() || stat.startsWith("Z"));
	}

	@Test
	public void backupThenUpdateThenRecover() throws Exception {
		File app = tmp.newFolder("app"), pkg = tmp.newFolder("pkg");
		FileUtils.writeStringToFile(new File(app, "a.txt"), "v1", "UTF-8");
		FileUtils.writeStringToFile(new File(app, "old.txt"), "old", "UTF-8");
		FileUtils.writeStringToFile(new File(app, "skip.log"), "s", "UTF-8");
		FileUtils.writeStringToFile(new File(pkg, "a.txt"), "v2", "UTF-8");
		// except leaves skip.log out of the archive.
		String[] r = run(651, "upgrade_backup", json("backup", app.getPath(), "backupTo", "b6", "except", new String[] { "skip.log" }));
		assertEquals(r[8], "0", r[7]);
		// The archive goes to <backupTo>/<folder>_<taskId>_bak_relative.tar.gz under
		// Contants.localBackupPath.
		File bak = new File(Contants.localBackupPath, "b6/app_651_bak_relative.tar.gz");
		String list = sh("tar -tzf " + bak.getAbsolutePath());
		assertTrue(list, list.contains("a.txt") && list.contains("old.txt") && !list.contains("skip.log"));

		// cover receives the source file, and delete removes old.txt from it.
		r = run(652, "upgrade_update", json("source", new File(pkg, "a.txt").getPath(), "cover", app.getPath(), "delete", new String[] { "old.txt" }));
		assertEquals(r[8], "0", r[7]);
		assertEquals("v2", FileUtils.readFileToString(new File(app, "a.txt"), "UTF-8"));
		assertFalse(new File(app, "old.txt").exists());

		// Recovering from the archive restores a.txt as v1 and brings back old.txt.
		r = run(653, "upgrade_recover", json("source", bak.getAbsolutePath(), "cover", app.getPath()));
		assertEquals(r[8], "0", r[7]);
		assertEquals("v1", FileUtils.readFileToString(new File(app, "a.txt"), "UTF-8"));
		assertEquals("old", FileUtils.readFileToString(new File(app, "old.txt"), "UTF-8"));
	}

	@Test
	public void loopRepeatsReportsOverrunAndStopsWhenCancelled() throws Exception {
		File n = new File(tmp.getRoot(), "n");
		// run 0: at once (start time passed); run 1: first cycle 2 s later, overruns the 1 minute; run 2: next cycle
		String cmd = "n=$(cat " + n + " 2>/dev/null || echo 0); echo $((n+1)) > " + n + "; [ $n = 1 ] && sleep 65; echo run$n";
		long now = System.currentTimeMillis();
		// startTime is 58 s in the past and endTime is 10 minutes ahead.
		new TaskReqHandle().taskHandle(task(661, "single_exec", ",\"isLoop\":1,\"loopDelay\":1,\"startTime\":" + (now - 58000)
				+ ",\"endTime\":" + (now + 600000), json("execCmd", cmd, "maxWaitTime", "90")));
		// Waits up to 75 s for three results.
		List<String[]> r = results(661, 3, 75000);
		assertTrue(r.get(0)[8], r.get(0)[3].equals("1") && r.get(0)[7].equals("0") && r.get(0)[8].contains("run0"));
		// Run 1 overruns its cycle and is reported with loopTaskOuttime and state 1.
		assertEquals(Arrays.asList("1", "i18n_client.LoopTaskThread.loopTaskOuttime_n81i"), Arrays.asList(r.get(1)).subList(7, 9));
		assertTrue(r.get(2)[8], r.get(2)[8].contains("run2"));
		// char:taskCancel
		ScheduledFuture<?> future = Common.getTaskFuture(661L);
		// Cancels the loop in the same way char:taskCancel does.
		Common.cancleTaskFuture(661L, 0L);
		// Waits up to 50 × 100 ms = 5 s for the future to be removed.
		for (int i = 0; i < 50 && Common.getTaskFuture(661L) != null; i++) {
			Thread.sleep(100);
		}
		assertNull(Common.getTaskFuture(661L));
		assertTrue(future.isCancelled());
	}

	@Test
	public void loopCycleTimeoutStopsOnlyItsOwnRun() throws Exception {
		long now = System.currentTimeMillis();
		// The first cycle starts 2 s from now.
		new TaskReqHandle().taskHandle(task(662, "single_exec", ",\"isLoop\":1,\"loopDelay\":1,\"startTime\":" + (now + 2000)
				+ ",\"endTime\":" + (now + 600000), json("execCmd", "echo cycle")));
		assertEquals("0", results(662, 1, 30000).get(0)[7]);
		// all scheduler threads but one busy with other work: the next cycle starts, its run stays queued and overruns
		CountDownLatch release = new CountDownLatch(1);
		// COMMON_THREAD_SCHEDULE_SIZE - 1 blockers leave one scheduler thread. The next cycle
		// starts on it, but its run stays queued until it overruns.
		List<Future<?>> others = block(Common.scheduled, Contants.COMMON_THREAD_SCHEDULE_SIZE - 1, release);
		try {
			// Waits up to 140 s for the second result.
			List<String[]> r = results(662, 2, 140000);
			assertEquals(Arrays.asList("1", "i18n_client.LoopTaskThread.loopTaskOuttime_n81i"), Arrays.asList(r.get(1)).subList(7, 9));
		} finally {
			// Cancels before releasing the blockers, even when the assertion fails.
			Common.cancleTaskFuture(662L, 0L);
			release.countDown();
		}
		for (Future<?> f : others) {
			assertTrue((Boolean) f.get(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void initTasksAndResultsAtStart() throws Exception {
		// Uploaded files are received into the test's temporary folder.
		Master.upload = tmp.getRoot();
		Master.start();
		// Master reads this static field when a request arrives, so setting it after start() still
		// counts.
		Master.tasks = "[" + task(671, "single_exec", "", json("execCmd", "echo init")) + "]";
		// The char:initTask exchange hands this task list to the agent, which runs task 671.
		new SSLClient("init", "char:initTask", null).call();
		assertTrue(results(671, 1, 10000).get(0)[8].contains("init"));
		// few results: one char:taskResult each, then moved to done
		File dir = new File(Contants.localTaskResultPath);
		// Names are taken before sending so the test can check afterwards that the result file was
		// moved away.
		String[] names = dir.list((d, name) -> name.startsWith("tasktype4_671_"));
		TaskResultOper.initSendAllTaskResult();
		assertTrue(Master.got.toString(), Master.got.stream().anyMatch(s -> s.startsWith("671$@$4$@$")));
		assertFalse(new File(dir, names[0]).exists());
		// many results: zipped by common.zip.max.size and sent by byte:bpUploadFile
		for (int i = 0; i <= Contants.COMMON_ZIP_MAX_SIZE; i++) {
			TaskResultOper.sendTaskResult(672 + i, 4, 0, "x", "", new java.util.Date(), new java.util.Date(), false, 0);
		}
		TaskResultOper.initSendAllTaskResult();
		// The last entry in got is the name of the uploaded zip.
		String zip = Master.got.get(Master.got.size() - 1);
		assertTrue(zip, zip.startsWith("taskresult"));
		try (ZipFile z = new ZipFile(new File(tmp.getRoot(), zip))) {
			assertEquals((int) Contants.COMMON_ZIP_MAX_SIZE, z.size());
		}
	}

	/** Plays the master's side on server_port: char:initTask, char:taskResult, char:handshake, byte:bpUploadFile. */
	static class Master extends CommonSocket implements Runnable {
		/**
		 * Synchronized because every connection runs on its own thread.
		 */
		static final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		static String tasks = "[]";
		/**
		 * Must be set before any byte:bpUploadFile request arrives.
		 */
		static File upload;

		Master(Socket s) throws Exception {
			super(s);
		}

		static void start() throws Exception {
			TestKeys.make();
			// Listens on SOCKET_SERVER_PORT with the master's TLS context. The accept loop ends on
			// the first exception.
			final ServerSocket ss = TestKeys.masterContext().getServerSocketFactory().createServerSocket(Contants.SOCKET_SERVER_PORT);
			Thread t = new Thread(() -> {
				while (true) {
					try {
						// Each accepted connection runs run() on a new thread.
						new Thread(new Master(ss.accept())).start();
					} catch (Exception e) {
						return;
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}


		public void run() {
			try {
				// Handles one command per connection. Other commands get no answer, and the socket
				// is closed.
				String cmd = receiveMessageByChar();
				if ("char:handshake".equals(cmd)) {
					sendMessageByChar("success");
				} else if ("char:initTask".equals(cmd)) {
					// initTask order: acknowledge, read the agent's request, send tasks, then read
					// the agent's final message.
					sendMessageByChar("success");
					receiveMessageByChar();
					sendMessageByChar(tasks);
					receiveMessageByChar();
				} else if ("char:taskResult".equals(cmd)) {
					sendMessageByChar("success");
					// The result line is recorded for the tests to match by prefix.
					got.add(receiveMessageByChar());
					sendMessageByChar("success");
				} else if (cmd.startsWith("byte:bpUploadFile")) {
					sendMessageByChar("success");
					String name = receiveMessageByChar();
					sendMessageByChar("success");
					// Receives the file as upload/<name>, where name is the file name the agent
					// sent before.
					bpReceiveFile(new File(upload, name).getPath());
					sendMessageByChar("success");
					got.add(name);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The socket is closed whether the exchange succeeded or failed.
				close();
			}
		}
	}
}
