package com.lorvetro.nmsclient.thread.plugin;

import com.lorvetro.nmsclient.TestKeys;
import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.config.DetecConfReqHandle;
import com.lorvetro.nmsclient.model.AlarmInfo;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.socket.CommonSocket;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;


import org.apache.commons.io.FileUtils;

/**
 * Test fixture playing the master on loopback for the plugin tests: answers char:init with
 * {@link #initJson} and records every char:alarm; also builds the settings JSON the master sends.
 */
public class PluginMaster extends Thread {
	final List<String> alarms = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * "{}" is answered until a test sets initJson.
	 */
	String initJson = "{}";
	private final java.net.ServerSocket ss;

	public PluginMaster() throws Exception {
		TestKeys.make();
		// the folders the tests read: scripts, settings, plugin results
		for (String d : new String[] { Contants.localPluginScriptPath, Contants.localDetecConfPath,
				Contants.localTempDataIncomingPath, Contants.localDataFilePath }) {
			FileUtils.forceMkdir(new File(d));
			FileUtils.cleanDirectory(new File(d));
		}
		// Binds server_port, where the agent connects to reach its master.
		ss = TestKeys.masterContext().getServerSocketFactory().createServerSocket(Contants.SOCKET_SERVER_PORT);
		setDaemon(true);
		start();
	}

	/** A master connection to the agent's port. */
	static Socket toAgent() throws Exception {
		return TestKeys.masterContext().getSocketFactory().createSocket("localhost", Contants.SOCKET_AGENT_PORT);
	}

	public void run() {
		while (true) {
			// Each connection carries one exchange and is then closed. Other commands are read and
			// dropped.
			try (Socket s = ss.accept()) {
				CommonSocket c = new CommonSocket(s);
				String cmd = c.receiveMessageByChar();
				if ("char:init".equals(cmd)) {
					c.sendMessageByChar(initJson);
					// The agent's closing message is read before the socket closes.
					c.receiveMessageByChar();
				} else if ("char:alarm".equals(cmd)) {
					c.sendMessageByChar("success");
					alarms.add(c.receiveMessageByChar());
					c.sendMessageByChar("success");
				}
			} catch (Exception e) {
				// next connection
			}
		}
	}

	/** Waits up to 30 s for an alarm of the setting whose text holds part; returns its fields. */
	String[] alarm(long setId, String part) throws InterruptedException {
		// 300 × 100 ms gives the 30 s limit.
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			for (String a : alarms.toArray(new String[0])) {
				// The "$@$" suffix keeps setting 1 from matching alarms of setting 10.
				if (a.startsWith(setId + "$@$") && a.contains(part)) {
					// A limit of -1 keeps trailing empty fields, so the field positions stay
					// fixed.
					return a.split("\\$@\\$", -1);
				}
			}
		}
		throw new AssertionError("no alarm " + setId + " " + part + " in " + alarms);
	}

	boolean anyAlarm(long setId) {
		for (String a : alarms.toArray(new String[0])) {
			if (a.startsWith(setId + "$@$")) {
				return true;
			}
		}
		return false;
	}

	/** A plugin setting (isSchedule 1) as the master sends it. */
	static String set(long id, String type, String iden, String controlStart, String checkState) {
		// isSchedule "1" marks a plugin setting. Unlike MonitorTest's settings, this one has no
		// checkMaxTimes.
		return "{\"id\":" + id + ",\"checkTypeName\":\"" + type + "\",\"processIden\":\"" + iden + "\",\"checkState\":\""
				+ checkState + "\",\"checkWay\":\"1\",\"isSchedule\":\"1\",\"isControlStart\":\"" + controlStart
				+ "\",\"checkGap\":1}";
	}

	/** A rule: column col (1-based) compared by sym with val, at level. */
	static String rule(long setId, int col, String sym, String val, int level) {
		return "{\"setInfoId\":" + setId + ",\"showNum\":" + col + ",\"policeSysmbols\":\"" + sym + "\",\"policeValue\":\""
				+ val + "\",\"policeLevel\":" + level + ",\"filedCommonts\":\"c" + col + "\",\"policeUnit\":\"%\"}";
	}

	static String config(String sets, String rules) {
		return "{\"setInfo\":[" + sets + "],\"alarmInfo\":[" + rules + "],\"showAutoAlarm\":true}";
	}

	/** Loads a configuration as the agent's start does (NmsClient: handlerConfigByInit, then the plugin cache). */
	static List<SetInfo> init(String json) {
		List<SetInfo> sets = new LinkedList<SetInfo>();
		// The rule map is filled and then discarded; only the settings are kept.
		new DetecConfReqHandle().handlerConfigByInit(json, sets, new HashMap<Long, List<AlarmInfo>>());
		for (SetInfo s : sets) {
			Common.putPluginDetecSetInfo(s.getId(), s);
		}
		return sets;
	}

	/** Copies the test plugin into nc_detecScript under name, executable. */
	static File script(String name) throws Exception {
		File f = new File(Contants.localPluginScriptPath, name);
		FileUtils.copyFile(new File(System.getProperty("basedir"), "src/test/resources/plugins/plugin.sh"), f);
		f.setExecutable(true);
		return f;
	}
}
