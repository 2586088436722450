/*
 * Drives the agent's delivery paths against a master played by the test. DataSendThread pushes
 * heartbeat, CSV, return and result frames to a TLS ServerSocket the test opens on
 * DATA_SEND_THREAD_PORT. SSLServer, started once as a daemon, answers the byte:collectData,
 * byte:cert, char:collectNonRltTaskResult, char:handshake and char:systemdate commands that send
 * writes. start shrinks the zip and return batch limits in myconfig.properties before the server
 * can read them, and restore writes the original text back. clear empties the data collection and
 * task folders before each test, so every test sees only the files it makes through csv, result
 * and ret. Checks cover both what crosses the wire and which files end in the dated done folders.
 */
package com.lorvetro.nmsclient.thread.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvetro.nmsclient.TestKeys;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.ReturnFilePO;
import com.lorvetro.nmsclient.thread.task.TaskResultOper;
import com.lorvetro.nmsclient.thread.task.TaskReturnHandle;
import com.lorvetro.nmsclient.thread.upload.DataSendThread;
import com.lorvetro.nmsclient.util.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipFile;


import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data delivery and the master's other commands: the agent's DataSendThread, SSLServer and
 * ServerCollectData, with the master's side played by CommonSocket on loopback.
 */
public class DataDeliveryTest {
	/**
	 * The settings file on the classpath and its text from before start edited it, so restore can
	 * put it back.
	 */
	private static File conf;
	private static String confText;
	/**
	 * Name of the date subfolder under which moved files are expected in the done folders.
	 */
	private static String today;

	/**
	 * A fresh temporary folder for each test, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		TestKeys.make();
		// the batching limits come from myconfig.properties: set them small before the agent reads it
		conf = new File(DataDeliveryTest.class.getClassLoader().getResource("myconfig.properties").toURI());
		confText = FileUtils.readFileToString(conf, "UTF-8");
		// Properties.load keeps the last value of a repeated key, so these appended lines win.
		// With them, one CSV goes as a plain item and three go zipped, as the two collectData
		// tests expect.
		FileUtils.writeStringToFile(conf, confText + "\ncommon.zip.min.size = 2\ncommon.max.return.size = 1\n", "UTF-8");
		Thread server = new Thread(new SSLServer());
		server.setDaemon(true);
		server.start();
		today = DateUtil.getCurrentDate(DateUtil.YYYYMMDD);
	}

	@AfterClass
	public static void restore() throws Exception {
		FileUtils.writeStringToFile(conf, confText, "UTF-8");
	}

	@Before
	public void clear() throws Exception {
		// Both folders are deleted and made again, so files left by one test are not sent or
		// counted in the next.
		for (String d : new String[] { Contants.localDataCollection, Contants.localTaskPath }) {
			FileUtils.deleteDirectory(new File(d));
			new File(d).mkdirs();
		}
	}

	private static CommonSocket send(String cmd) throws Exception {
		// Opens a new TLS connection to the agent's port with the master's keys from TestKeys and
		// sends the command; reading the reply and closing are left to the caller.
		CommonSocket m = new CommonSocket(TestKeys.masterContext().getSocketFactory().createSocket("localhost", Contants.SOCKET_AGENT_PORT));
		m.sendMessageByChar(cmd);
		return m;
	}

	private static void csv(String set, String name) throws Exception {
		// The content is the file's own name plus ",1", so a received payload can be matched back
		// to its file.
		FileUtils.writeStringToFile(new File(Contants.localDataFilePath + "/" + set, name), name + ",1\n", "UTF-8");
	}

	private static void result(long taskId) {
		// Records a result for the id with task type 4; such results later appear as strings
		// beginning id$@$4$@$.
		TaskResultOper.sendTaskResult(taskId, 4, 0, "ok", "", new Date(), new Date(), false, 0);
	}

	/** A task's return file, recorded the way a finished task records it. */
	private void ret(long taskId) throws Exception {
		// The file content "R" plus the id lets the received bytes be matched to the task.
		File src = tmp.newFile("ret" + taskId + ".txt");
		FileUtils.writeStringToFile(src, "R" + taskId, "UTF-8");
		ReturnFilePO po = new ReturnFilePO();
		po.setTaskId(taskId);
		po.setTaskType(4);
		// Fixed start time, 1700000000123 ms, which the return message is later matched on.
		po.setStartTime(new Date(1700000000123L));
		po.setEndTime(new Date());
		// A null record here would mean the return was not recorded, and the later checks would
		// have nothing to find.
		assertNotNull(new TaskReturnHandle().taskReturnFileHandle(po, Arrays.asList(src.getPath())));
	}

	private static String[] names(String dir) {
		String[] n = new File(dir).list();
		// A folder that does not exist counts as empty, so checks on done folders never met read
		// as 0.
		if (n == null) {
			return new String[0];
		}
		Arrays.sort(n);
		return n;
	}

	@Test(timeout = 60000)
	public void dataSendThreadSendsFramesAndMovesThemToDone() throws Exception {
		Contants.AGENT_HOST_UUID = null;
		csv("mem", "a.csv");
		csv("cpu", "b.csv");
		result(1);
		ret(2);
		final List<Object[]> frames = Collections.synchronizedList(new ArrayList<Object[]>());
		// The master's server socket is open before DataSendThread runs, so the agent's connect
		// finds it.
		final ServerSocket ss = TestKeys.masterContext().getServerSocketFactory().createServerSocket(Contants.DATA_SEND_THREAD_PORT);
		// Each frame is an int payload length, one byte of name length, one byte of type, the
		// name, then the payload; each frame is answered with a success line. The loop ends when
		// the agent closes and a read throws, which is swallowed.
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				while (true) {
					int len = in.readInt();
					byte[] name = new byte[in.read()];
					int type = in.read();
					in.readFully(name);
					byte[] payload = new byte[len];
					in.readFully(payload);
					frames.add(new Object[] { type, new String(name, "UTF-8"), payload });
					out.write("success\n".getBytes("UTF-8"));
					out.flush();
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// run is called on the test thread, so it returns only after the agent has sent
		// everything, and the checks below see the whole frame list.
		new DataSendThread(Contants.DATA_SEND_THREAD_HOST, Contants.DATA_SEND_THREAD_PORT).run();
		ss.close();

		assertEquals(5, frames.size());
		// Expected order: type 0 heartbeat, two type 2 CSV frames, one type 4 return frame, then
		// one type 3 result frame.
		int[] types = { 0, 2, 2, 4, 3 };
		for (int i = 0; i < 5; i++) {
			assertEquals(types[i], frames.get(i)[0]);
		}
		assertTrue(new String((byte[]) frames.get(0)[2], "UTF-8").matches("\\d{13}"));
		// The two CSVs may come in either order, so their payloads are compared as sets.
		assertEquals(new TreeSet<>(Arrays.asList("a.csv,1\n", "b.csv,1\n")), new TreeSet<>(Arrays.asList(
				new String((byte[]) frames.get(1)[2], "UTF-8"), new String((byte[]) frames.get(2)[2], "UTF-8"))));
		// return frame: name, then int msgLen | msg | file bytes
		String returnName = (String) frames.get(3)[1];
		// The return frame's name starts with the source file's base name, then _T and the task
		// id.
		assertTrue(returnName.startsWith("ret2_T2_"));
		DataInputStream p = new DataInputStream(new ByteArrayInputStream((byte[]) frames.get(3)[2]));
		byte[] msg = new byte[p.readInt()];
		p.readFully(msg);
		// Fields are split by $@$: task id 2, type 4, null, 0, then the fixed start time in ms.
		assertTrue(new String(msg, "UTF-8").startsWith("2$@$4$@$null$@$0$@$1700000000123$@$"));
		byte[] rest = new byte[p.available()];
		p.readFully(rest);
		assertEquals("R2", new String(rest, "UTF-8"));
		// task results as one object: the waiting one and the one the return record became
		@SuppressWarnings("unchecked")
		List<String> results = (List<String>) new ObjectInputStream(new ByteArrayInputStream((byte[]) frames.get(4)[2])).readObject();
		// Sorted so task 1's result comes first; task 2's, made from its return record, ends with
		// $@$0$@$.
		Collections.sort(results);
		assertEquals(2, results.size());
		assertTrue(results.get(0).startsWith("1$@$4$@$"));
		assertTrue(results.get(1).startsWith("2$@$4$@$") && results.get(1).endsWith("$@$0$@$"));

		// After sending, each CSV sits under done/<set>/<today>, both results under the task done
		// result folder, and the return file plus its record tasktype4_2.return under the return
		// done folder.
		assertEquals(0, names(Contants.localDataFilePath + "/mem").length);
		assertEquals(1, names(Contants.localDataDonePath + "/mem/" + today).length);
		assertEquals(1, names(Contants.localDataDonePath + "/cpu/" + today).length);
		assertEquals(0, names(Contants.localTaskResultPath).length);
		assertEquals(0, names(Contants.localTaskReturnPath).length);
		assertEquals(2, names(Contants.localTaskDonePath + "/result/" + today).length);
		assertEquals(Arrays.asList(returnName, "tasktype4_2.return"),
				Arrays.asList(names(Contants.localTaskDonePath + "/return/" + today)));
	}

	@Test(timeout = 60000)
	public void dataSendThreadReportsAReturnRecordWithoutFile() throws Exception {
		ReturnFilePO po = new ReturnFilePO();
		po.setTaskId(12L);
		po.setTaskType(4);
		po.setStartTime(new Date());
		po.setEndTime(new Date());
		assertNotNull(new TaskReturnHandle().taskReturnFileHandle(po, Arrays.asList(tmp.getRoot() + "/missing.txt")));
		final List<Integer> types = Collections.synchronizedList(new ArrayList<Integer>());
		final ServerSocket ss = TestKeys.masterContext().getServerSocketFactory().createServerSocket(Contants.DATA_SEND_THREAD_PORT);
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					// Reads the length and name length, then the type, then name and payload
					// together in one read, since only the type is kept.
					byte[] frame = new byte[in.readInt() + in.read()];
					types.add(in.read());
					in.readFully(frame);
					s.getOutputStream().write("success\n".getBytes("UTF-8"));
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		new DataSendThread(Contants.DATA_SEND_THREAD_HOST, Contants.DATA_SEND_THREAD_PORT).run();
		ss.close();
		// heartbeat, then the task result the record became
		assertEquals(Arrays.asList(0, 3), types);
		assertEquals(0, names(Contants.localTaskReturnPath).length);
		assertEquals(1, names(Contants.localTaskDonePath + "/result/" + today).length);
	}

	/** The master's side of byte:collectData: answers each item and keeps what it receives in dir. */
	private static List<String> collect(CommonSocket m, File dir, List<Object> got) throws Exception {
		List<String> types = new ArrayList<String>();
		String t;
		// Mirrors the agent's collectData loop until "end". Each item type is acknowledged;
		// csvDetectData is then read as a file batch into dir, objTaskResult as one object,
		// fileTaskReturn as its message then a named file, and any other type as a named file.
		// Each item closes with a final success.
		while (!"end".equals(t = m.receiveMessageByChar())) {
			assertNotNull(t);
			types.add(t);
			m.sendMessageByChar("success");
			if ("csvDetectData".equals(t)) {
				m.receiveFileByBath(dir.getAbsolutePath());
			} else if ("objTaskResult".equals(t)) {
				got.add(m.receiveObject());
			} else {
				if ("fileTaskReturn".equals(t)) {
					got.add(m.receiveMessageByChar());
					m.sendMessageByChar("success");
				}
				String name = m.receiveMessageByChar();
				m.sendMessageByChar("success");
				m.bpReceiveFile(new File(dir, name).getAbsolutePath());
			}
			m.sendMessageByChar("success");
		}
		return types;
	}

	@Test(timeout = 60000)
	public void collectDataBelowMinSizeSendsCsvObjectAndReturnFileAndTakesOverServerHost() throws Exception {
		csv("mem", "a.csv");
		result(3);
		ret(4);
		// No uuid and a server host of localhost: collectData must replace server_host with the
		// master's address and write it into the settings.
		Contants.AGENT_HOST_UUID = null;
		Contants.SOCKET_SERVER_HOST = "localhost";
		File dir = tmp.newFolder("master");
		List<Object> got = new ArrayList<Object>();
		CommonSocket m = send("byte:collectData");
		// Order checked: the CSV, the waiting result, the return file, then the result its record
		// became.
		assertEquals(Arrays.asList("csvDetectData", "objTaskResult", "fileTaskReturn", "objTaskResult"), collect(m, dir, got));
		assertEquals("a.csv,1\n", FileUtils.readFileToString(new File(dir, "incoming/mem/a.csv"), "UTF-8"));
		assertTrue(((List<?>) got.get(0)).get(0).toString().startsWith("3$@$4$@$"));
		assertTrue(got.get(1).toString().startsWith("4$@$4$@$null$@$0$@$1700000000123$@$"));
		String returned = names(Contants.localTaskDonePath + "/return/" + today)[0];
		assertEquals("R4", FileUtils.readFileToString(new File(dir, returned), "UTF-8"));
		// The result built from the return record ends with the transFile message key.
		assertTrue(((List<?>) got.get(2)).get(0).toString().endsWith("i18n_client.ServerCollectData.transFile_n81i"));
		// moved to done
		assertEquals(1, names(Contants.localDataDonePath + "/mem/" + today).length);
		assertEquals(2, names(Contants.localTaskDonePath + "/result/" + today).length);
		assertEquals(0, names(Contants.localTaskReturnPath).length);
		// the master's address becomes server_host (written to the settings while there is no uuid)
		String ip = m.socket.getLocalAddress().getHostAddress();
		assertEquals(ip, Contants.SOCKET_SERVER_HOST);
		assertTrue(FileUtils.readFileToString(conf, "UTF-8").contains("server_host = " + ip));
	}

	private static List<String> entries(File zip) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			List<String> n = new ArrayList<String>();
			// Entry names are sorted so they can be compared as a fixed list.
			z.stream().forEach(e -> n.add(e.getName()));
			Collections.sort(n);
			return n;
		}
	}

	/** Both ends of one loopback connection: the agent's, then the master's. */
	private static CommonSocket[] connection() throws Exception {
		// Ephemeral loopback port with backlog 1; the accepted socket stays open after the
		// listening socket closes with the try block.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CommonSocket agent = new CommonSocket(new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort()));
			return new CommonSocket[] { agent, new CommonSocket(ss.accept()) };
		}
	}

	@Test(timeout = 60000)
	public void csvBatchSendsTheFilesItListsWhenOneIsGone() throws Exception {
		File data = tmp.newFolder("nc_data");
		File a = new File(data, "incoming/mem/a.csv");
		FileUtils.writeStringToFile(a, "a,1\n", "UTF-8");
		File dir = tmp.newFolder("master");
		CommonSocket[] c = connection();
		Thread t = new Thread(() -> {
			try {
				c[1].receiveFileByBath(dir.getAbsolutePath());
				c[1].sendMessageByChar("success");
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// gone.csv does not exist and is listed ahead of a.csv; the batch must still deliver
		// a.csv, relative to data's root, and end with the receiver's success.
		c[0].sendFileByBath(data.getAbsolutePath(), Arrays.asList(new File(data, "incoming/mem/gone.csv"), a));
		assertEquals("success", c[0].receiveMessageByChar());
		assertEquals("a,1\n", FileUtils.readFileToString(new File(dir, "incoming/mem/a.csv"), "UTF-8"));
	}

	@Test(timeout = 60000)
	public void returnFileTheMasterAlreadyHasIsKept() throws Exception {
		File ret = tmp.newFile("ret.txt");
		FileUtils.writeStringToFile(ret, "R1", "UTF-8");
		File got = new File(tmp.newFolder("master"), "ret.txt");
		// The master already holds an identical copy before the transfer starts.
		FileUtils.copyFile(ret, got);
		CommonSocket[] c = connection();
		Thread t = new Thread(() -> {
			try {
				c[0].bpSendFile(ret.getAbsolutePath());
			} catch (Exception e) {
			}
		});
		t.start();
		// With the content already present, bpReceiveFile returns 0 and the copy keeps its
		// content.
		assertEquals(0, c[1].bpReceiveFile(got.getAbsolutePath()));
		assertEquals("R1", FileUtils.readFileToString(got, "UTF-8"));
	}

	@Test(timeout = 60000)
	public void collectDataAboveMinSizeSendsZips() throws Exception {
		csv("mem", "a.csv");
		csv("mem", "b.csv");
		csv("cpu", "c.csv");
		result(5);
		result(6);
		result(7);
		ret(8);
		ret(9);
		File dir = tmp.newFolder("master");
		CommonSocket m = send("byte:collectData");
		// Three CSVs, three results and two return records exceed the shrunken limits, so each
		// kind arrives as a single zip item.
		assertEquals(Arrays.asList("zipDetectData", "zipTaskResult", "zipTaskReturn"), collect(m, dir, new ArrayList<Object>()));
		File[] zips = dir.listFiles();
		// Sorted by name, the zips come as data, results, returns, and the indexes below rely on
		// that order.
		Arrays.sort(zips);
		// Zip entries are named after the set and the file, as cpu_c.csv.
		assertEquals(Arrays.asList("cpu_c.csv", "mem_a.csv", "mem_b.csv"), entries(zips[0]));
		assertEquals(3, entries(zips[1]).size());
		// Four entries: the two return files and their two records.
		assertEquals(4, entries(zips[2]).size());
		assertTrue(entries(zips[2]).containsAll(Arrays.asList("tasktype4_8.return", "tasktype4_9.return")));
		// the data and the sent zips are in done
		assertEquals(2, names(Contants.localDataDonePath + "/mem/" + today).length);
		// The sent data zip itself is moved into the data done folder, and the return zip into the
		// task done folder.
		assertTrue(new File(Contants.localDataDonePath, zips[0].getName()).exists());
		assertEquals(3, names(Contants.localTaskDonePath + "/result/" + today).length);
		assertEquals(4, names(Contants.localTaskDonePath + "/return/" + today).length);
		assertTrue(new File(Contants.localTaskDonePath, zips[2].getName()).exists());
	}

	@Test(timeout = 60000)
	public void collectDataZipsOnlyTheCsvFiles() throws Exception {
		csv("mem", "a.csv");
		csv("mem", "b.csv");
		csv("cpu", "c.csv");
		// A non-CSV file in a set folder must be neither zipped nor moved.
		File note = new File(Contants.localDataFilePath + "/mem", "note.txt");
		FileUtils.writeStringToFile(note, "not data", "UTF-8");
		File dir = tmp.newFolder("master");
		assertEquals(Arrays.asList("zipDetectData"), collect(send("byte:collectData"), dir, new ArrayList<Object>()));
		assertEquals(Arrays.asList("cpu_c.csv", "mem_a.csv", "mem_b.csv"), entries(dir.listFiles()[0]));
		assertTrue(note.exists());
	}

	@Test(timeout = 60000)
	public void collectDataKeepsAReturnFileTheMasterDidNotTake() throws Exception {
		ret(11);
		CommonSocket m = send("byte:collectData");
		assertEquals("fileTaskReturn", m.receiveMessageByChar());
		m.sendMessageByChar("success");
		m.receiveMessageByChar();
		m.sendMessageByChar("success");
		String name = m.receiveMessageByChar();
		m.sendMessageByChar("success");
		m.bpReceiveFile(new File(tmp.newFolder("master"), name).getAbsolutePath());
		// The master answers the file with fail instead of success.
		m.sendMessageByChar("fail");
		// no task result follows, and the record and its file wait for the next collection
		assertEquals("end", m.receiveMessageByChar());
		assertEquals(2, names(Contants.localTaskReturnPath).length);
		assertEquals(0, names(Contants.localTaskResultPath).length);
	}

	@Test(timeout = 60000)
	public void collectNonRltTaskResultAnswersAndMovesFoundResultsBack() throws Exception {
		result(10);
		// Result 10 is moved to the dated done folder first, so the query must look for it there.
		ServerCollectData.moveTaskResultToDateDir(new File(Contants.localTaskResultPath).listFiles());
		// A start one minute back, so the query window covers result 10's time.
		long start = System.currentTimeMillis() - 60000;
		CommonSocket m = send("char:collectNonRltTaskResult");
		assertEquals("success", m.receiveMessageByChar());
		// Each ask is id$@$type$@$flag$@$start. Id 10 with flag 0 gets 0$@$, unknown id 1 gets the
		// noResult key, id 10 with flag 1 gets the sendMsg key, and end gets success.
		String[][] asks = { { "10$@$4$@$0$@$" + start, "0$@$" },
				{ "1$@$4$@$0$@$" + start, "1$@$i18n_client.SSLServer.noResult_n81i" },
				{ "10$@$4$@$1$@$" + start, "1$@$i18n_client.SSLServer.sendMsg_n81i" }, { "end", "success" } };
		for (String[] a : asks) {
			m.sendMessageByChar(a[0]);
			assertEquals(a[1], m.receiveMessageByChar());
		}
		// The agent closes after end, so the next read gives null.
		assertNull(m.receiveMessageByChar());
		// Afterwards result 10 is back in the result folder and none is left in done.
		assertEquals(1, names(Contants.localTaskResultPath).length);
		assertEquals(0, names(Contants.localTaskDonePath + "/result/" + today).length);
	}

	@Test(timeout = 60000)
	public void certIsReceivedIntoSslPathAndImported() throws Exception {
		Contants.AGENT_HOST_UUID = 1L;
		String alias = "serverks" + today;
		File trust = new File("keys/client_ts");
		KeyStore ts = KeyStore.getInstance("JCEKS");
		ts.load(new FileInputStream(trust), "client".toCharArray());
		// Removing today's alias first means only an import made by this run can satisfy the check
		// at the end.
		if (ts.containsAlias(alias)) {
			ts.deleteEntry(alias);
			ts.store(new FileOutputStream(trust), "client".toCharArray());
		}
		File keep = new File("keys/server.cer");
		// keys/server.cer is saved because the agent removes it after the import; it is written
		// back further down.
		byte[] kept = FileUtils.readFileToByteArray(keep);
		// a certificate the trust store does not hold yet, under the name the agent imports
		File cert = new File(tmp.newFolder("m"), "server.cer");
		FileUtils.copyFile(new File("keys/client.cer"), cert);
		CommonSocket m = send("byte:cert");
		assertEquals("success", m.receiveMessageByChar());
		m.sendFileByByte(cert);
		assertEquals("success", m.receiveMessageByChar());
		// The agent closes the connection after its last reply.
		assertNull(m.receiveMessageByChar());
		assertFalse(keep.exists());
		FileUtils.writeByteArrayToFile(keep, kept);
		ts.load(new FileInputStream(trust), "client".toCharArray());
		KeyStore ks = KeyStore.getInstance("JCEKS");
		ks.load(new FileInputStream("keys/client_ks"), "client".toCharArray());
		assertEquals(ks.getCertificate("clientks"), ts.getCertificate(alias));
	}

	@Test(timeout = 60000)
	public void handshakeAndSystemdateAreAnswered() throws Exception {
		Contants.AGENT_HOST_UUID = null;
		// The reply echoes the command, then a 13-digit timestamp after the bar.
		assertTrue(send("char:handshake").receiveMessageByChar().matches("success:char:handshake\\|\\d{13}"));
		CommonSocket m = send("char:systemdate");
		// The agent answers with its clock in ms, which must lie within one minute of the local
		// clock.
		long t = Long.parseLong(m.receiveMessageByChar());
		m.sendMessageByChar("success");
		assertTrue(Math.abs(System.currentTimeMillis() - t) < 60000);
	}
}
