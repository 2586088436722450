/*
 * Runs the whole agent in one JVM, and tests a to i then share what that single start leaves.
 * startAgent wipes stored configuration, binds a TLS master on loopback, starts the agent's
 * SSLServer and calls NmsClient.run once. The shared state is the .cfg files, the CSV folders
 * under incoming, Common's counters and the exchanges recorded in got. Later tests build on
 * earlier ones; for example, c relies on the memory alarm that startAgent's rule raises. The
 * helpers set, rule and conf write configuration JSON, command plays the master on the agent's
 * port, and csv, alarms and await poll for results.
 */
package com.lorvetro.nmsclient;

import static org.junit.Assert.*;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.AlarmInfo;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.alarm.AlarmPO;
import com.lorvetro.nmsclient.thread.alarm.AlarmThread;
import com.lorvetro.nmsclient.thread.socket.CommonSocket;
import com.lorvetro.nmsclient.thread.socket.SSLServer;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.systeminfo.thread.GetInfoRun;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The monitoring jobs as the agent joins them: NmsClient.run against a loopback master (CommonSocket
 * on server_port) that answers char:init and records every char:alarm / char:ncErrorInfo, and the
 * agent's SSLServer for the master's commands. The methods run in name order on one agent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitorTest {
	/**
	 * Answer threads add entries while tests read, so the list is synchronized and readers iterate
	 * over a toArray copy. Each entry is the command, a space, then the payload.
	 */
	static final List<String> got = Collections.synchronizedList(new ArrayList<String>());
	static SSLContext ctx;
	static String initJson;
	/**
	 * incoming is where each check writes CSV files into a type_iden folder. conf holds the
	 * type_iden.cfg files the agent writes for active settings.
	 */
	static File incoming = new File(Contants.localDataFilePath), conf = new File(Contants.localDetecConfPath);
	/**
	 * Folder names (type_processIden) of the eight settings that initJson activates at once.
	 * Setting 9 (checkState 0) and setting 10 (planned a day ahead) are not listed.
	 */
	static final String[] CHECKS = { "cpu_1", "memory_2", "disk_3", "net_4", "systemdate_5", "process_6", "process_nmsclient", "systeminfo_8" };

	/**
	 * Writes a setting in single-quoted JSON, which conf later turns into double quotes. more is
	 * pasted before the closing brace, so it must be empty or start with a comma.
	 */
	static String set(long id, String type, String iden, String state, String more) {
		return "{'id':" + id + ",'checkTypeName':'" + type + "','processIden':'" + iden + "','checkState':'" + state
				+ "','checkWay':'1','isSchedule':'0','checkGap':1,'checkMaxTimes':1" + more + "}";
	}

	/**
	 * show is the column the rule compares, sym and val are the operator and threshold, and level
	 * is the level a matching alarm carries.
	 */
	static String rule(long setId, int show, String sym, String val, int level) {
		return "{'setInfoId':" + setId + ",'showNum':" + show + ",'policeSysmbols':'" + sym + "','policeValue':'" + val
				+ "','policeLevel':" + level + ",'filedCommonts':'f'}";
	}

	/**
	 * Every single quote becomes a double quote, so no value passed through these helpers may
	 * contain a quote character.
	 */
	static String conf(String sets, String rules, String more) {
		return ("{'setInfo':[" + sets + "],'alarmInfo':[" + rules + "]" + more + "}").replace('\'', '"');
	}

	@BeforeClass
	public static void startAgent() throws Exception {
		TestKeys.make();
		// Deleting both folders first means every .cfg and CSV file the tests find was written by
		// this run.
		FileUtils.deleteDirectory(conf);
		FileUtils.deleteDirectory(new File(Contants.localDataCollection));
		// RuntimeMXBean names commonly read pid@host. The part before @ is this JVM's pid, written
		// as the agent's pid file.
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		FileUtils.writeStringToFile(new File(Contants.localAgentPidFile), pid, "UTF-8");
		ctx = TestKeys.masterContext();
		// Bound before NmsClient.run so the agent's char:init reaches this loopback master.
		final ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(Contants.SOCKET_SERVER_PORT);
		Thread master = new Thread() {
			public void run() {
				while (true) {
					try {
						final CommonSocket s = new CommonSocket(ss.accept());
						new Thread() {
							public void run() {
								answer(s);
							}
						}.start();
					} catch (Exception e) {
						// accept throws once the socket is closed, which ends the loop. Each
						// accepted connection gets its own thread, so one slow exchange does not
						// hold up the rest.
						return;
					}
				}
			}
		};
		// A daemon thread, so the accept loop does not keep the JVM alive after the tests.
		master.setDaemon(true);
		master.start();
		// Ten settings: 1 to 8 active, 9 disabled, and 10 planned 86400000 ms (one day) ahead. The
		// single rule alarms setting 2 at level 2 when column 6 is greater than 0, and
		// showAutoAlarm switches active alarms on.
		initJson = conf(set(1, "cpu", "1", "1", "") + "," + set(2, "memory", "2", "1", "") + "," + set(3, "disk", "3", "1", "")
				+ "," + set(4, "net", "4", "1", "") + "," + set(5, "systemdate", "5", "1", "") + ","
				+ set(6, "process", "6", "1", ",'isControlStart':'1','processPath':'sleep 67','processSearchKeyCode':'sleep 67'")
				+ "," + set(7, "process", "nmsclient", "1", ",'isControlStart':'0'") + "," + set(8, "systeminfo", "8", "1", "")
				+ "," + set(9, "memory", "9", "0", "") + ","
				+ set(10, "cpu", "later", "1", ",'planCheckTime':" + (System.currentTimeMillis() + 86400000L)),
				rule(2, 6, ">", "0", 2), ",'showAutoAlarm':true");
		// Set before run so the cfg's pubInfo and every CSV's first column carry 7, which tests a
		// and b check.
		Contants.AGENT_HOST_UUID = 7L;
		// The agent's command server starts on its own thread. NmsClient.run then returns on this
		// thread once start-up is done, letting the tests begin.
		new Thread(new SSLServer()).start();
		new NmsClient().run();
	}


	// the master's half: char:init gets the configuration, char:systemdate a fixed time, others are recorded
	static void answer(CommonSocket s) {
		try {
			// init and systemdate get one data reply and handshake a bare success. Every other
			// command goes through success, then the payload is read, then a reply is sent; that
			// payload is what got records.
			String cmd = s.receiveMessageByChar();
			if ("char:init".equals(cmd) || "char:systemdate".equals(cmd)) {
				s.sendMessageByChar("char:init".equals(cmd) ? initJson : "1000");
			} else if (!"char:handshake".equals(cmd)) {
				s.sendMessageByChar("success");
				got.add(cmd + " " + s.receiveMessageByChar());
				// char:agentChange is answered with 0$@$ok, and every other recorded command with
				// success.
				s.sendMessageByChar("char:agentChange".equals(cmd) ? "0$@$ok" : "success");
			} else {
				s.sendMessageByChar("success");
			}
			// Reads the agent's last message before closing. Any failure falls into the empty
			// catch, and finally still closes the socket.
			s.receiveMessageByChar();
		} catch (Exception e) {
		} finally {
			s.close();
		}
	}

	// the master's command on the agent's port
	static void command(String cmd, String json) throws Exception {
		// Sends the command and reads the reply. With json it then sends the payload and reads a
		// second reply; a null json stops after the first reply, which test f relies on.
		CommonSocket c = new CommonSocket(ctx.getSocketFactory().createSocket("localhost", Contants.SOCKET_AGENT_PORT));
		c.sendMessageByChar(cmd);
		c.receiveMessageByChar();
		if (json != null) {
			c.sendMessageByChar(json);
			c.receiveMessageByChar();
		}
		c.close();
	}

	// char:alarm payloads (alarmId, uuid, type, iden, start, end, level, state, msg, showNum) of a setting
	static List<String[]> alarms(long setId) {
		List<String[]> list = new ArrayList<String[]>();
		for (String g : got.toArray(new String[0])) {
			// Strips the command prefix and splits on $@$. f[0] must equal the id, so "char:alarm
			// 2$@$..." counts for setId 2.
			String[] f = g.substring(g.indexOf(' ') + 1).split("\\$@\\$");
			if (g.startsWith("char:alarm ") && f[0].equals(setId + "")) {
				list.add(f);
			}
		}
		return list;
	}

	static List<String[]> csv(String dir, long waitMs) throws Exception {
		// Polls every 200 ms, and with waitMs 0 looks once and returns null if no CSV exists yet.
		// Only the first file that listFiles returns is parsed, so callers clear the folder when
		// they need one fresh file.
		for (long end = System.currentTimeMillis() + waitMs;; Thread.sleep(200)) {
			File[] files = new File(incoming, dir).listFiles((d, n) -> n.endsWith(".csv"));
			if (files != null && files.length > 0) {
				return FileWrUtil.csvFileParser(files[0], "UTF-8");
			}
			if (System.currentTimeMillis() > end) {
				return null;
			}
		}
	}

	static void await(String what, java.util.concurrent.Callable<Boolean> ok) throws Exception {
		// Makes up to 100 tries 200 ms apart, about 20 s, then asserts the condition one final
		// time.
		for (int i = 0; i < 100 && !ok.call(); i++) {
			Thread.sleep(200);
		}
		assertTrue(what, ok.call());
	}

	@Test
	public void a_initWritesConfigsAndSchedulesChecks() throws Exception {
		for (String c : CHECKS) {
			// Every active setting has a .cfg and a data folder, and disabled setting 9 has no
			// .cfg. The count of 9 includes setting 10, whose plan lies a day ahead.
			assertTrue(c, new File(conf, c + ".cfg").exists() && new File(incoming, c).isDirectory());
		}
		assertFalse(new File(conf, "memory_9.cfg").exists());
		String cfg = FileUtils.readFileToString(new File(conf, "memory_2.cfg"), "UTF-8");
		// The rule is stored as showNum|sym|value|level|comment, here 6|>|0|2|f, and pubInfo
		// starts with uuid 7.
		assertTrue(cfg, cfg.contains("police=6|>|0|2|f") && cfg.contains("pubInfo=7,2,memory,2"));
		assertEquals("0", Common.getDetecAlarmInfo(2L).get(0).getPoliceValue());
		assertEquals(9, Common.getSysDetecCount());
		assertTrue(Contants.ACTIIVE_ALARM_START);
	}

	@Test
	public void b_eachCheckWritesItsCsv() throws Exception {
		for (String c : CHECKS) {
			// Row 0 has 12 columns and starts with uuid 7. Row 1 is "details" followed by the
			// detail-row count n, and at least n rows come after it.
			List<String[]> rows = csv(c, 30000);
			assertNotNull(c, rows);
			assertEquals(c, 12, rows.get(0).length);
			assertEquals(c, "7", rows.get(0)[0]);
			assertEquals(c, "details", rows.get(1)[0]);
			int n = Integer.parseInt(rows.get(1)[1]);
			assertTrue(c, n > 0 && rows.size() >= n + 2);
		}
		// the memory row: swapTotal, swapFree, memTotal, memUsed, memFree, usedPercent (after 3 alarm columns)
		assertTrue(Double.parseDouble(csv("memory_2", 0).get(2)[5]) > 0);
		// Index 3 of the systemdate row holds the "1000" that answer gives to char:systemdate.
		assertEquals("1000", csv("systemdate_5", 0).get(2)[3]);
		// Setting 6 has isControlStart 1 with processPath sleep 67, and exactly one process must
		// match that command line.
		assertEquals(1, ProcessUtil.getLinuxProcessId("sleep 67").size());
		assertEquals("1", csv("process_6", 0).get(0)[9]);
		assertEquals("1", csv("process_nmsclient", 0).get(0)[9]);
	}

	@Test
	public void c_alarmRecoveryAndSwitch() throws Exception {
		// The first alarm of setting 2 has level 2, state 0 and showNum 6. A threshold of 1000
		// brings a second alarm with state 1. After showAutoAlarm is switched off, the threshold
		// goes back to 0 and the count must stay at 2.
		await("alarm", () -> alarms(2).size() == 1);
		assertEquals(Arrays.asList("2", "0", "6"), Arrays.asList(alarms(2).get(0)[6], alarms(2).get(0)[7], alarms(2).get(0)[9]));
		command("char:updateConfig", conf(set(2, "memory", "2", "1", ""), rule(2, 6, ">", "1000", 2), ""));
		await("recovery", () -> alarms(2).size() == 2);
		assertEquals("1", alarms(2).get(1)[7]);
		assertEquals("1000", Common.getDetecAlarmInfo(2L).get(0).getPoliceValue());
		command("char:isActiveAlarmStart", "{\"showAutoAlarm\":false}");
		await("switch off", () -> !Contants.ACTIIVE_ALARM_START);
		command("char:updateConfig", conf(set(2, "memory", "2", "1", ""), rule(2, 6, ">", "0", 2), ""));
		Thread.sleep(3000);
		assertEquals(2, alarms(2).size());
	}

	@Test
	public void d_updateStartsAndStops() throws Exception {
		// Setting 11 is planned 2 s ahead, so its first CSV must not appear before plan, and the
		// check count grows by one. Sending setting 1 with checkState 0 then stops cpu: the count
		// returns, the cfg is deleted and the AlarmPO is removed.
		int count = Common.getSysDetecCount();
		long plan = System.currentTimeMillis() + 2000;
		command("char:updateConfig", conf(set(11, "memory", "soon", "1", ",'planCheckTime':" + plan), "", ""));
		assertNotNull(csv("memory_soon", 15000));
		assertTrue(System.currentTimeMillis() >= plan);
		assertEquals(count + 1, Common.getSysDetecCount());
		command("char:updateConfig", conf(set(1, "cpu", "1", "0", ""), "", ""));
		await("cpu stopped", () -> Common.getSysDetecCount() == count);
		assertFalse(new File(conf, "cpu_1.cfg").exists());
		assertFalse(Common.getAlarmPOs().containsKey(1L));
	}

	@Test
	public void e_missingDataSweepAlarmsOnceAfterFourRounds() throws Exception {
		// Runs the sweep directly on this thread. Setting 10's folder gets no data because its
		// plan lies a day ahead. Three rounds bring no alarm, the fourth brings one at level 1,
		// and a fifth adds none.
		AlarmThread sweep = new AlarmThread("sweep");
		for (int i = 0; i < 3; i++) {
			sweep.run();
		}
		Thread.sleep(1000);
		assertEquals(0, alarms(10).size());
		sweep.run();
		await("sweep alarm", () -> alarms(10).size() == 1);
		assertEquals("1", alarms(10).get(0)[6]);
		sweep.run();
		Thread.sleep(1000);
		assertEquals(1, alarms(10).size());
	}

	@Test
	public void f_failedExchangeSendsErrorInfo() throws Exception {
		// The agent reports the broken exchange to the loopback master as char:ncErrorInfo, and
		// that payload starts with SocketError.
		command("char:collectNonRltTaskResult", null); // the master hangs up before "end"
		await("ncErrorInfo", () -> got.toString().contains("char:ncErrorInfo SocketError$@$"));
	}

	// the comparisons of AlarmInfo and the marker filter, on the systemdate row (server time "1000")
	@Test
	public void g_alarmRuleComparisons() throws Exception {
		// Rule i is tagged with level i+1 and compared against 1000, so only odd levels match. For
		// example, level 1 (>999) holds and level 2 (>1000) does not. Levels 17 and 18 add marker
		// rules, and of those only x|1000 matches.
		String[][] rules = { { ">", "999" }, { ">", "1000" }, { "<", "1001" }, { "<", "1000" }, { "=", "1000" }, { "=", "999" },
				{ ">=", "1000" }, { ">=", "1001" }, { "<=", "1000" }, { "<=", "999" }, { "equals", "1000" }, { "equals", "100" },
				{ "include", "00" }, { "include", "7" }, { "exclude", "7" }, { "exclude", "00" } };
		List<AlarmInfo> list = new ArrayList<AlarmInfo>();
		for (int i = 0; i < rules.length; i++) {
			list.add(bean(rule(20, 1, rules[i][0], rules[i][1], i + 1)));
		}
		list.add(bean(rule(20, 1, ">", "0", 17).replace("}", ",'marker':'x|1000','markerFiledShowNum':1}")));
		list.add(bean(rule(20, 1, ">", "0", 18).replace("}", ",'marker':'x|y','markerFiledShowNum':1}")));
		List<String[]> rows = runOnce(20, "systemdate", "rules", list);
		// Column 1 of row 2 joins the levels of the rules that matched, separated by |.
		assertEquals("1|3|5|7|9|11|13|15|17", rows.get(2)[1]);
	}

	// the cpu summary of an alarming run must not reach the next, normal run
	@Test
	public void h_summaryIsNotCarriedToTheNextRun() throws Exception {
		// The rule compares column 7 with >= 0, so the first run alarms and column 11 holds
		// cpuShiyonglv_n81i. A threshold of 1000 makes the second run normal. runOnce reuses one
		// GetInfoRun for id 21, so state could carry from the first run into the second.
		AlarmInfo a = bean(rule(21, 7, ">=", "0", 1).replace("'f'", "'i18n_client.GetInfoRun.ZongShiYongLv_n81i'"));
		assertTrue(runOnce(21, "cpu", "sum", Arrays.asList(a)).get(0)[11].contains("cpuShiyonglv_n81i0%"));
		a.setPoliceValue("1000");
		assertFalse(runOnce(21, "cpu", "sum", Arrays.asList(a)).get(0)[11].contains("cpuShiyonglv_n81i"));
	}

	// a 12-hour gap looks back 48 hours: data delivered yesterday (in done/<yesterday>) counts
	@Test
	public void i_dataDeliveredYesterdayCountsForAShortGap() throws Exception {
		// A plug/yday AlarmPO with gap 720. Its only data file sits in yesterday's done folder and
		// carries yesterday's modification time.
		AlarmPO po = new AlarmPO(40, "plug", "yday", 720, false, null, null, null, null, "1");
		new File(incoming, "plug_yday").mkdirs();
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		File data = new File(Contants.localDataDonePath, "plug_yday/" + DateUtil.getStingDate(DateUtil.YYYYMMDD, yesterday) + "/1.csv");
		FileUtils.writeStringToFile(data, "x", "UTF-8");
		data.setLastModified(yesterday.getTime());
		Common.addOrUpdateAlarmPO(po);
		try {
			AlarmThread sweep = new AlarmThread("sweep");
			sweep.run();
			assertFalse(sweep.alarm(po));
		} finally {
			// Removing setting 40 keeps it out of Common for any later sweep.
			Common.removeAlarmPO(40L);
		}
	}

	static AlarmInfo bean(String json) {
		// json-lib maps the double-quoted JSON keys onto AlarmInfo's bean properties.
		return (AlarmInfo) JSONObject.toBean(JSONObject.fromObject(json.replace('\'', '"')), AlarmInfo.class);
	}

	/**
	 * Shared by runOnce calls. A new GetInfoRun is built only when the setting id changes, so
	 * repeated calls with one id reuse the same instance.
	 */
	static GetInfoRun run;

	static List<String[]> runOnce(long id, String type, String iden, List<AlarmInfo> rules) throws Exception {
		SetInfo s = (SetInfo) JSONObject.toBean(JSONObject.fromObject(set(id, type, iden, "1", "").replace('\'', '"')), SetInfo.class);
		// Clearing the type_iden folder first lets csv with wait 0 return only this run's file.
		FileUtils.deleteDirectory(new File(incoming, type + "_" + iden));
		if (run == null || run.getSetInfo().getId() != id) {
			run = new GetInfoRun("t", s, new Date(), rules);
		}
		// The given rules replace the earlier ones on every call, even when the run is reused.
		run.setAlarmInfos(rules);
		run.run();
		return csv(type + "_" + iden, 0);
	}
}
