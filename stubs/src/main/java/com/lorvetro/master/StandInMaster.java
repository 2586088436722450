// Stands in for the master (the server that commands the agents); not part of the agent.
package com.lorvetro.master;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.util.DESUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Stands in for the master (the server that commands the agents), for trying the agent on one
 * machine. serve: answers the agent's requests on server_port and takes DataSendThread's frames on
 * the data port, logging what the agent sends; send: runs one master command against the agent's
 * agent_port; encrypt: DES-encrypts a task password with the agent's DESUtil key.
 * <p>
 * Settings are key=value arguments; the ports and key folder default to the agent's
 * myconfig.properties on the class path.
 */
public class StandInMaster {
	Logger logger = Logger.getLogger(StandInMaster.class);
	/** 存储密码与私钥密码（stubs/make-keys.sh） */
	static final String STORE_PASS = "server";
	static final String KEY_PASS = "server";
	static final List<String> KEYS = Arrays.asList("server_port", "data_port", "agent_host", "agent_port",
			"server_ks", "server_ts", "config", "tasks", "upload_dir");
	static final List<String> PAYLOAD_CMDS = Arrays.asList("char:collectNonRltTaskResult", "char:updateConfig",
			"char:sendPluginScriptFile", "byte:filePush", "byte:upgrade", "char:task", "char:taskCancel",
			"char:isActiveAlarmStart");

	private Properties settings = new Properties();
	private AtomicLong uuid = new AtomicLong();
	private AtomicLong seq = new AtomicLong();
	private List<ServerSocket> servers = new ArrayList<ServerSocket>();
	/** 收到的每个请求、告警、结果、帧与文件（同日志行） */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	boolean printReplies = false;

	public StandInMaster(Properties args) {
		settings.setProperty("server_port", Contants.SOCKET_SERVER_PORT + "");
		settings.setProperty("data_port", Contants.DATA_SEND_THREAD_PORT + "");
		settings.setProperty("agent_host", "localhost");
		settings.setProperty("agent_port", Contants.SOCKET_AGENT_PORT + "");
		settings.setProperty("server_ks", Contants.keyPath + File.separator + "server_ks");
		settings.setProperty("server_ts", Contants.keyPath + File.separator + "server_ts");
		settings.setProperty("upload_dir", "master");
		settings.putAll(args);
	}

	public String get(String key) {
		return settings.getProperty(key);
	}

	/**
	 * 监听 server_port 与 data port，每个连接一个线程
	 */
	public void serve() throws Exception {
		SSLContext ctx = getSSLContext();
		for (final String port : new String[] { "server_port", "data_port" }) {
			final SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(Integer.parseInt(get(port)));
			ss.setNeedClientAuth(true);
			servers.add(ss);
			Thread t = new Thread("Stand-in master " + port) {
				public void run() {
					while (!ss.isClosed()) {
						try {
							final Socket s = ss.accept();
							Thread c = new Thread(getName() + " " + s.getInetAddress().getHostAddress()) {
								public void run() {
									try {
										MasterSocket ms = new MasterSocket(StandInMaster.this, s);
										if ("server_port".equals(port)) {
											ms.serveRequest();
										} else {
											ms.serveFrames();
										}
									} catch (Exception e) {
										logger.error(Utils.printExceptionStack(e));
									}
								}
							};
							c.setDaemon(true);
							c.start();
						} catch (Exception e) {
							if (!ss.isClosed()) {
								logger.error(Utils.printExceptionStack(e));
							}
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
			logger.info("Stand-in master listening on " + port + " " + get(port));
		}
	}

	public void stop() throws Exception {
		for (ServerSocket ss : servers) {
			ss.close();
		}
	}

	/**
	 * 连接agent的agent_port，执行一条命令
	 */
	public List<String> send(String cmd, String payload, List<File> files) throws Exception {
		Socket s = getSSLContext().getSocketFactory().createSocket(get("agent_host"), Integer.parseInt(get("agent_port")));
		s.setSoTimeout(5 * 60 * 1000);
		return new MasterSocket(this, s).sendCommand(cmd, payload, files);
	}

	void seen(String what, String detail) {
		String line = what + " " + detail;
		logger.info(line);
		events.add(line);
	}

	long nextUuid() {
		return uuid.incrementAndGet();
	}

	long nextSeq() {
		return seq.incrementAndGet();
	}

	File uploadFile(String type, String name) {
		File file = new File(get("upload_dir") + File.separator + type, name);
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * 文件内容合为一行（未给文件时为空串）
	 */
	String readLine(String path) throws Exception {
		if (path == null || path.length() == 0) {
			return "";
		}
		return FileUtils.readFileToString(new File(path), "UTF-8").replaceAll("[\r\n]+", "");
	}

	public SSLContext getSSLContext() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		KeyStore ks = KeyStore.getInstance("JCEKS");
		ks.load(new FileInputStream(get("server_ks")), STORE_PASS.toCharArray());
		kmf.init(ks, KEY_PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		KeyStore tks = KeyStore.getInstance("JCEKS");
		tks.load(new FileInputStream(get("server_ts")), STORE_PASS.toCharArray());
		tmf.init(tks);
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
		return ctx;
	}

	/**
	 * 任务参数中的密码：与 DESUtil.desDecrypt 相反
	 */
	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DESUtil.KEY)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
	}

	public static void main(String[] args) throws Exception {
		String usage = "usage: serve [key=value ...] | send <command> [key=value ...] [payloadFile] [file ...] | encrypt <text>\n"
				+ "keys: " + KEYS;
		if (args.length == 0 || (!"serve".equals(args[0]) && args.length < 2)) {
			System.err.println(usage);
			System.exit(2);
		}
		if ("encrypt".equals(args[0])) {
			System.out.println(encrypt(args[1]));
			return;
		}
		// 只输出到控制台，不写agent的日志文件
		System.setProperty("log4j.defaultInitOverride", "true");
		BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%d %-5p %c{1} - %m%n")));
		Logger.getRootLogger().setLevel("serve".equals(args[0]) ? Level.INFO : Level.WARN);

		Properties props = new Properties();
		List<String> rest = new ArrayList<String>();
		for (int i = "serve".equals(args[0]) ? 1 : 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0 && KEYS.contains(args[i].substring(0, eq))) {
				props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
			} else {
				rest.add(args[i]);
			}
		}
		StandInMaster master = new StandInMaster(props);
		if ("serve".equals(args[0])) {
			master.serve();
			Thread.currentThread().join();
		} else if ("send".equals(args[0])) {
			String payload = null;
			if (PAYLOAD_CMDS.contains(args[1]) && !rest.isEmpty()) {
				payload = FileUtils.readFileToString(new File(rest.remove(0)), "UTF-8");
			}
			List<File> files = new ArrayList<File>();
			for (String f : rest) {
				files.add(new File(f));
			}
			master.printReplies = true;
			master.send(args[1], payload, files);
		} else {
			System.err.println(usage);
			System.exit(2);
		}
	}
}
