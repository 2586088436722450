/*
 * Launches, probes and kills operating-system processes. It picks a branch by the prefix of the
 * "os.name" property: bash on Linux, cmd.exe and wmic on Windows, and an IOException for any other
 * system. The shared helpers do the low-level work: shellQuote builds single-quoted bash
 * arguments, readAsync drains stderr on its own thread, and execLinuxCmd/execWinCmd return stderr
 * joined with commas, or null when stderr is empty. The higher-level methods build command strings
 * and pass them through these helpers. Process lookups are serialized per platform on the oWin and
 * oLinux lock arrays.
 */
package com.lorvetro.nmsclient.util;

import com.lorvetro.nmsclient.common.Contants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * @desc 进程,命令操作的工具类
 */
public class ProcessUtil {

	static Logger logger = Logger.getLogger(ProcessUtil.class);
	/**
	 * Both helper scripts are resolved under Contants.LOCAL_SCRIPT_PATH. runExec and
	 * runExecGetResult pass EXEC_CMD_FILE's canonical path to bash, and checkUserPass passes
	 * CHECK_USERPASS_FILE's.
	 */
	private static final String EXEC_CMD_FILE = Contants.LOCAL_SCRIPT_PATH + "/execCmdBySu.sh";
	private static final String CHECK_USERPASS_FILE = Contants.LOCAL_SCRIPT_PATH + "/check_userpass.sh";
	/** execCmdBySu.sh 从这一环境变量取密码(不放到命令行上, 免得列进程时被看到) */
	private static final String EXEC_CMD_PASSWD_ENV = "EXEC_CMD_PASSWD";
	

	/**
	 * linux/windows 通过files 获取 进程id
	 * @param pidFile
	 *            pid 文件
	 * @return
	 * @throws Exception
	 */
	public static String[] getProcessIdByFile(File pidFile) throws Exception {
		// Stays null when the file is missing or its first entry is blank, so callers must
		// null-check before indexing.
		String[] pids = null;
		if (pidFile.exists()) {
			String[] values = FileWrUtil.cfgFileReader(pidFile);
			if (values != null && values.length > 0 && values[0].trim().length() > 0) {
				// Only the first entry is used, split on commas: "123,456" gives ["123","456"].
				// The pieces are not trimmed individually, so "123, 456" yields " 456", which
				// isProcessExistByPid trims later.
				pids = values[0].trim().split(",");
			}
		}
		return pids;
	}

	/**
	 * 判断进程id的进程是否存在
	 * 
	 * @param pid
	 *            进程id
	 * @return
	 * @throws Exception
	 */
	public static boolean isProcessExistByPid(String pid) throws Exception {
		boolean flag = false;
		String os = System.getProperty("os.name");

		// Dispatch is by prefix, so any "Windows ..." or "Linux ..." name matches. Each branch
		// receives a trimmed pid, and a null pid fails here with a NullPointerException.
		if (os.startsWith("Windows")) {
			flag = isWinProcessExistByPid(pid.trim());
		} else if (os.startsWith("Linux")) {
			flag = isLinuxProcessExistByPid(pid.trim());
		} else {
			throw new IOException("unknown operating system: " + os);
		}
		return flag;
	}

	/**
	 * Linux判断进程
	 * 
	 * @param pid
	 * @return
	 */
	public static boolean isLinuxProcessExistByPid(String pid) {
		// "ps -p" prints a header plus at most one row for the pid. The grep keeps only lines
		// containing the pid, and grep -v drops zombie (defunct) rows. Any surviving awk output
		// line makes the result true.
		String cmd = "ps -p " + shellQuote(pid.trim()) + " | grep " + shellQuote(pid.trim()) + " | grep -v defunct | awk '{print $1}'";
		String[] shellCmd = new String[] { "/bin/bash", "-c", cmd };
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;

		String line = null;
		boolean flag = false;

		logger.info("isLinuxProcessExistByPid cmd-----" + cmd);

		// Shares the oLinux lock with getLinuxProcessId, so only one Linux process query runs at a
		// time across threads.
		synchronized (oLinux) {
			try {
				process = Runtime.getRuntime().exec(shellCmd);
				// Closing the child's stdin gives it end-of-input at once, so nothing in the
				// pipeline waits for input from this JVM.
				process.getOutputStream().close();
				bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

				// Reads stdout to the end before touching stderr; the content of a line is not
				// checked, only that one exists.
				while ((line = bReader.readLine()) != null) {
					logger.debug("isLinuxProcessExistByPid line-----" + line);
					flag = true;
				}

				while ((line = errorReader.readLine()) != null) {
					logger.debug("isLinuxProcessExistByPid error line--->" + line);
				}
			} catch (IOException e) {
				// Start or read failures are logged and the method answers false, the same as
				// "process not found".
				logger.error(Utils.printExceptionStack(e));
			} finally {
				try {
					if (bReader != null)
						bReader.close();

					if (errorReader != null)
						errorReader.close();

					if (process != null)
						process.destroy();
				} catch (IOException e) {
					logger.error(Utils.printExceptionStack(e));
				}
			}
		}

		return flag;
	}

	/**
	 * Empty arrays used only as monitors. oWin guards isWinProcessExistByPid and
	 * getWindowsProcessId; oLinux guards isLinuxProcessExistByPid and getLinuxProcessId.
	 */
	private static Byte[] oWin = new Byte[0];
	private static Byte[] oLinux = new Byte[0];

	/**
	 * windows 判断进程
	 * 
	 * @param pid
	 * @return
	 */
	public static boolean isWinProcessExistByPid(String pid) {

		// The pid is spliced unquoted into the cmd.exe command line below, so anything other than
		// plain digits is answered false without running a command.
		if (!pid.trim().matches("\\d+")) {
			logger.debug("isWinProcessExistByPid invalid pid-----" + pid);
			return false;
		}

		// wmic prints a "ProcessId" header and, when the process exists, a row holding just that
		// number.
		String[] cmd = new String[] { "cmd.exe", "/C",
				"wmic process where processId=" + pid.trim() + " get processId" };
		logger.info("isWinProcessExistByPid cmd-----" + cmd[2]);

		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;

		String line = null;

		boolean flag = false;

		synchronized (oWin) {
			try {
				process = Runtime.getRuntime().exec(cmd);
				process.getOutputStream().close();
				bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

				while ((line = bReader.readLine()) != null) {
					logger.debug("isWinProcessExistByPid line-----" + line);
					// Only an exact match of the trimmed line counts, so the header line or a
					// different pid never sets the flag.
					if (line.trim().equals(pid.trim())) {
						flag = true;
					}
				}

				while ((line = errorReader.readLine()) != null) {
					logger.debug("isWinProcessExistByPid error line--->" + line);
				}
			} catch (IOException e) {
				logger.error(Utils.printExceptionStack(e));
			} finally {
				try {
					if (bReader != null)
						bReader.close();

					if (errorReader != null)
						errorReader.close();

					if (process != null)
						process.destroy();
				} catch (IOException e) {
					logger.error(Utils.printExceptionStack(e));
				}
			}
		}

		return flag;
	}

	/**
	 * linux 命令执行
	 * 
	 * @param cmd
	 * @throws Exception
	 */
	public static String execLinuxCmd(String cmd) throws Exception {
		// Same as the two-argument form with no extra environment variables.
		return execLinuxCmd(cmd, null);
	}

	/**
	 * linux 命令执行
	 * 
	 * @param cmd
	 * @param env
	 *            另加给命令的环境变量(如密码, 不放到命令行上), 可为null
	 * @throws Exception
	 */
	public static String execLinuxCmd(String cmd, Map<String, String> env) throws Exception {
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;

		try {
			String[] shellCmd = new String[] { "/bin/bash", "-c", cmd };
			ProcessBuilder pb = new ProcessBuilder(shellCmd);
			// Entries are added on top of the inherited environment, so a passed value overrides a
			// same-named inherited variable for this child only.
			if (env != null) {
				pb.environment().putAll(env);
			}
			process = pb.start();

			process.getOutputStream().close();

			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Stderr is drained on a separate thread while stdout is read here. If one pipe fills
			// while the other is being read, the child can block and this call can hang.
			FutureTask<byte[]> error = readAsync(process.getErrorStream());

			String line = null;
			while ((line = bReader.readLine()) != null) {
				logger.debug("execLinuxCmd line--->" + line);
			}

			// future.get() blocks until the stderr stream reaches end of stream, normally when the
			// child exits; an exception in the reader thread surfaces here wrapped in an
			// ExecutionException.
			errorReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(error.get())));
			StringBuffer errorSb = new StringBuffer();
			while ((line = errorReader.readLine()) != null) {
				logger.debug("execLinuxCmd error line--->" + line);
				errorSb.append(line + ",");
			}

			// Stderr lines are joined with commas and the trailing comma is removed: lines "a" and
			// "b" give "a,b". The exit code is never read, so success is reported only through a
			// null return.
			if (errorSb.toString().length() > 0) {
				errorSb.deleteCharAt(errorSb.length() - 1);
				return errorSb.toString();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
				}

				if (errorReader != null) {
					errorReader.close();
				}

				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}
		// Null means nothing was written to stderr; stdout is only logged.
		return null;
	}

	/**
	 * windows 命令执行
	 * 
	 * @param cmd
	 * @throws Exception
	 */
	public static String execWinCmd(String cmd) throws Exception {
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;

		try {
			logger.debug("execWinCmd start-------" + cmd);
			String[] cmdArr = new String[] { "cmd.exe", "/C", cmd };
			process = Runtime.getRuntime().exec(cmdArr);

			// Commands ending in ".exe" are treated as program launches whose output is not
			// collected; every other command is run and read to the end.
			if (!cmd.endsWith(".exe")) {

				process.getOutputStream().close();

				// Console output is decoded with the platform's file-name encoding
				// (sun.jnu.encoding) instead of the JVM default, for both stdout and stderr.
				Charset code = Charset.forName(System.getProperty("sun.jnu.encoding"));
				bReader = new BufferedReader(new InputStreamReader(process.getInputStream(), code));
				FutureTask<byte[]> error = readAsync(process.getErrorStream());
				String line = null;
				while ((line = bReader.readLine()) != null) {
					logger.debug("execWinCmd line--->" + line);
				}
				errorReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(error.get()), code));

				StringBuffer errorSb = new StringBuffer();
				while ((line = errorReader.readLine()) != null) {
					logger.debug("execWinCmd error--->" + line);
					errorSb.append(line + ",");
				}

				if (errorSb.length() > 0) {
					errorSb.deleteCharAt(errorSb.length() - 1);
					return errorSb.toString();
				}

			} else {
				// Object.wait on the Process monitor pauses the caller for up to five seconds. The
				// three streams are then closed unread, and the finally block destroys the Process
				// object.
				synchronized (process) {
					process.wait(5000);
				}
				process.getOutputStream().close();
				process.getInputStream().close();
				process.getErrorStream().close();
			}

			logger.debug("execWinCmd end-------" + cmd);

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
				}
				if (errorReader != null) {
					errorReader.close();
				}

				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}

		return null;
	}

	/**
	 * 执行命令
	 * 
	 * @param cmd
	 *            命令
	 * @param cmdParams
	 * @param username
	 * @param passwd
	 * @throws IOException
	 */
	public static String runExec(String cmd, String[] cmdParams, String username, String passwd) throws IOException {
		// Defaults isDaemon to false, so on Windows the command runs in the foreground and its
		// stderr is collected.
		return runExec(cmd, cmdParams, username, passwd, false);
	}

	/**
	 * 
	 * 执行命令
	 * 
	 * @param cmd
	 * @param cmdParams
	 * @param username
	 * @param passwd
	 * @param isDaemon
	 *            Windows下是否用 start /b 方式执行命令
	 * @return
	 * @throws IOException
	 */
	public static String runExec(String cmd, String[] cmdParams, String username, String passwd, boolean isDaemon)
			throws IOException {
		String os = System.getProperty("os.name");
		Process process = null;
		try {
			logger.debug("runExec start-------" + cmd);
			String error = null;
			if (os.startsWith("Windows")) {

				StringBuffer sb = new StringBuffer();
				if (isDaemon) {
					// Daemon mode on Windows: "start /b" launches the command without a new
					// window. Each token is passed through handlerWinSpace, and all output is sent
					// to nul, so no error text can be returned.
					sb.append("start /b " + handlerWinSpace(cmd));
					if (cmdParams != null && cmdParams.length > 0) {
						for (String param : cmdParams) {
							sb.append(" " + handlerWinSpace(param));
						}
					}

					sb.append(" >nul 2>&1");

					logger.info("runExec Windows-------" + sb.toString());
					String[] cmdArr = new String[] { "cmd.exe", "/C", sb.toString() };
					process = Runtime.getRuntime().exec(cmdArr);

					synchronized (process) {
						// Same bounded five-second pause as in execWinCmd before the streams are
						// closed.
						process.wait(5000);
					}

					process.getOutputStream().close();
					process.getInputStream().close();
					process.getErrorStream().close();

				} else {

					// Foreground mode: the joined command goes to execWinCmd, whose stderr text
					// becomes the return value.
					sb.append(handlerWinSpace(cmd));
					if (cmdParams != null && cmdParams.length > 0) {
						for (String param : cmdParams) {
							sb.append(" " + handlerWinSpace(param));
						}
					}

					logger.info("runExec Windows-------" + sb.toString());
					error = execWinCmd(sb.toString());
				}
			} else if (os.startsWith("Linux")) {

				StringBuffer sb = new StringBuffer();
				Map<String, String> env = null;

				// cmd is not quoted, so it may carry its own arguments; each cmdParams entry is
				// trimmed and single-quoted. For example, "/opt/a/run.sh" with ["-d"] becomes
				// "nohup /opt/a/run.sh '-d' >/dev/null 2>&1 &" after the suffix below.
				sb.append("nohup " + cmd.trim());
				if (cmdParams != null && cmdParams.length > 0) {
					for (String param : cmdParams) {
						sb.append(" " + shellQuote(param.trim()));
					}
				}

				// The trailing "&" backgrounds the program, so bash returns at once and
				// execLinuxCmd only sees errors from the shell itself, such as a syntax error.
				sb.append(" >/dev/null 2>&1 &");
				logger.info("runExec Linux-------" + sb.toString());

				// A blank or null username keeps the plain nohup command. A username with a
				// password goes through the helper script, and a username alone goes through "su -
				// -c".
				if (username != null && username.trim().length() > 0) {
					if (passwd != null && passwd.trim().length() > 0) {
						File file = new File(EXEC_CMD_FILE);

						// The helper script gets mode "1", the whole nohup command as one quoted
						// argument, and the user name. The outer nohup/& on the next lines
						// backgrounds the script call itself.
						String temp = shellQuote(file.getCanonicalPath()) + " 1 " + shellQuote(sb.toString()) + " " + shellQuote(username.trim());

						logger.info("runExec-->" + temp);
						// The value returned by DESUtil.desDecrypt is put into the child's
						// environment under EXEC_CMD_PASSWD_ENV and is not written into the logged
						// command string.
						env = Collections.singletonMap(EXEC_CMD_PASSWD_ENV, DESUtil.desDecrypt(passwd.trim()));
						sb.delete(0, sb.length());
						sb.append("nohup " + temp + " >/dev/null 2>&1 &");
					} else {
						// The whole nohup command is quoted as the single -c argument, with the
						// user name after it.
						String temp = "su - -c " + shellQuote(sb.toString()) + " " + shellQuote(username.trim());
						logger.info("runExec-->" + temp);

						sb.delete(0, sb.length());
						sb.append(temp);
					}
				}

				// env is still null unless the helper-script branch ran.
				error = execLinuxCmd(sb.toString(), env);

			} else {
				throw new IOException("unknown operating system: " + os);
			}

			logger.debug("sleep: 10 seconds");
			// Waits ten seconds after every launch on either platform before returning the
			// collected stderr text (or null).
			Thread.sleep(10000);
			logger.debug("runExec end-------" + cmd);
			return error;
		} catch (Exception e) {
			logger.error(Utils.printExceptionStack(e));
			// Any failure, including an interrupted sleep or an unknown system, is logged and
			// returned as text starting with "Abnormality：" instead of being thrown.
			return "Abnormality：" + e.getMessage();
		} finally {
			try {
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * 赋予权限
	 * 
	 * @param permit
	 * @param path
	 */
	public static void permit(long permit, File path) {
		String os = System.getProperty("os.name");

		logger.debug("permit-----" + "path=" + path.getAbsolutePath());

		try {
			// Only acts on Linux and on paths that exist; other cases do nothing.
			if (os.startsWith("Linux") && path != null && path.exists()) {

				if (path.isDirectory() && path.listFiles().length > 0) {
					execLinuxCmd("chmod " + permit + " " + shellQuote(path.getCanonicalPath()) + File.separator + "*");

					// Subdirectories are handled by recursion, which chmods their own entries in
					// turn; a directory with no entries goes to the else branch and is chmodded
					// itself.
					for (File file : path.listFiles()) {
						if (file.isDirectory()) {
							permit(permit, file);
						}
					}
				} else {
					execLinuxCmd("chmod " + permit + " " + shellQuote(path.getCanonicalPath()));
				}

			}
		} catch (Exception e) {
			// chmod output and errors from execLinuxCmd are ignored, and exceptions are only
			// logged.
			logger.error(Utils.printExceptionStack(e));
		}

	}

	/**
	 * 杀进程
	 * 
	 * @param processId
	 * @throws IOException
	 */
	public static void killProcess(String processId) throws IOException {
		String os = System.getProperty("os.name");
		try {

			if (os.startsWith("Windows")) {
				// The Windows pid goes unquoted into the wmic command line, so it must be all
				// digits.
				if (!processId.trim().matches("\\d+")) {
					throw new IOException("invalid process id: " + processId);
				}
				String cmd = "wmic process where processId=" + processId + " delete";

				logger.debug("killProcess win cmd-------" + cmd);
				execWinCmd(cmd);
			} else if (os.startsWith("Linux")) {
				// "kill -9" sends SIGKILL. The pid is quoted, so shell characters in it cannot
				// start extra commands.
				String cmd = "kill -9 " + shellQuote(processId.trim());

				logger.debug("killProcess linux cmd-------" + cmd);
				execLinuxCmd(cmd);
			} else {
				throw new IOException("unknown operating system: " + os);
			}

			// Pauses five seconds after the command so the process has time to go away before the
			// caller checks again.
			Thread.sleep(5000);
		} catch (Exception e) {
			// The IOExceptions thrown above are caught here too, so invalid pids and unknown
			// systems are logged, not propagated.
			logger.error(Utils.printExceptionStack(e));
		}
	}

	/**
	 * 单条命令执行,需要返回结果
	 * 
	 * @param cmd
	 * @param username
	 * @param passwd
	 * @return 返回结构：0|success 或 1|errorMsg(两种情况皆返回)
	 * @throws Exception
	 */
	public static String runExecGetResult(String cmd, String username, String passwd) throws Exception {
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;
		String seprator = "|";// 分隔符
		try {
			logger.debug("runExecGetResult start-------" + cmd);
			String os = System.getProperty("os.name");

			// Starts as "0|". It stays that way when the command writes nothing to either stream.
			String result = "0" + seprator;

			String[] cmdArr = null;
			Map<String, String> env = null;

			if (os.startsWith("Windows")) {
				// cmd.exe runs "echo 0" after success or "echo 1" after failure, so the last
				// stdout line carries the status flag that is parsed below.
				String tempCmd = handlerWinSpace(cmd) + " && echo 0 || echo 1";
				logger.info("runExecGetResult-->" + tempCmd);
				cmdArr = new String[] { "cmd.exe", "/C", tempCmd };
			} else if (os.startsWith("Linux")) {
				String tempCmd = cmd.trim();
				if (username != null && username.trim().length() > 0) {
					if (passwd != null && passwd.trim().length() > 0) {
						File file = new File(EXEC_CMD_FILE);

						// The helper script gets mode "0", the quoted command and the user. It
						// adds no "echo $?" here, so the flag is whatever last line the script
						// prints.
						tempCmd = shellQuote(file.getCanonicalPath()) + " 0 " + shellQuote(cmd.trim()) + " " + shellQuote(username.trim());
						logger.info("runExecGetResult-->" + tempCmd);
						env = Collections.singletonMap(EXEC_CMD_PASSWD_ENV, DESUtil.desDecrypt(passwd.trim()));
					} else {
						// "echo $?" runs inside the su shell right after the command, so its exit
						// status becomes the last stdout line.
						tempCmd = "su - -c " + shellQuote(cmd.trim() + ";echo $?") + " " + shellQuote(username.trim());
						logger.info("runExecGetResult-->" + tempCmd);
					}
				} else {
					// Without a user, bash runs the command and then prints its exit status as the
					// final line.
					tempCmd += ";echo $?";
					logger.info("runExecGetResult-->" + tempCmd);
				}

				cmdArr = new String[] { "/bin/bash", "-c", tempCmd };
			} else {
				throw new IOException("unknown operating system: " + os);
			}

			ProcessBuilder pb = new ProcessBuilder(cmdArr);
			if (env != null) {
				pb.environment().putAll(env);
			}
			process = pb.start();

			process.getOutputStream().close();
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Stderr is drained concurrently, as in execLinuxCmd, so a chatty stderr cannot stall
			// the stdout loop.
			FutureTask<byte[]> error = readAsync(process.getErrorStream());

			String line = null;
			StringBuffer sb = new StringBuffer();
			while ((line = bReader.readLine()) != null) {
				sb.append(line + ",");
				logger.debug("runExecGetResult right-->" + line);
			}
			errorReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(error.get())));

			StringBuffer errorSb = new StringBuffer();
			while ((line = errorReader.readLine()) != null) {
				errorSb.append(line + ",");
				logger.debug("runExecGetResult error-->" + line);
			}

			// Any stderr output wins over stdout: the result becomes "1|" plus the stderr lines
			// joined with commas, whatever the exit flag said.
			if (errorSb.length() > 0) {// 有错误返回错误信息
				errorSb.deleteCharAt(errorSb.length() - 1);
				result = "1" + seprator + errorSb.toString();
			} else if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
				String flag = "";
				// The stdout lines are joined with commas and the last field is split off as the
				// flag. For example, "a", "b", "0" gives "a,b,0", flag "0" and body "a,b", hence
				// "0|a,b". A single line "1" gives flag "1" and body "", hence "1|".
				int lastIndex = sb.lastIndexOf(",");
				logger.debug("runExecGetResult lastIndex-->" + lastIndex);
				if (lastIndex != -1) {
					flag = sb.substring(lastIndex + 1, sb.length()).trim();
					sb.delete(lastIndex, sb.length());
				} else {
					flag = sb.toString().trim();
					sb.delete(0, sb.length());
				}

				logger.debug("runExecGetResult flag-->" + flag);

				// Any flag other than exactly "0", including a non-numeric last line, is reported
				// as failure.
				if ("0".equals(flag)) {
					result = "0" + seprator + sb.toString();
				} else {
					result = "1" + seprator + sb.toString();
				}
			}

			logger.debug("runExecGetResult result-->" + result);
			logger.debug("runExecGetResult end-------" + cmd);
			return result;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
				}
				if (errorReader != null) {
					errorReader.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * su 用户，groups 用户组
	 * 
	 * @param username
	 * @param userGroup
	 * @return
	 * @throws Exception
	 */
	public static boolean checkUserOrGroupExist(String username, String userGroup) throws Exception {

		try {
			boolean flag = false;
			logger.debug("checkUserOrGroupExist start-------");

			String os = System.getProperty("os.name");
			if (os.startsWith("Windows")) {
				// On Windows no check is made and the answer is always true.
				flag = true;
			} else if (os.startsWith("Linux")) {
				if (username == null && userGroup == null) {
					flag = true;

				} else {
					// Builds "su 'user';groups 'group';" from whichever names are non-null; both
					// null means nothing to check, so the answer is true.
					StringBuffer sb = new StringBuffer();
					if (username != null) {
						sb.append("su " + shellQuote(username.trim()) + ";");
					}

					if (userGroup != null) {
						sb.append("groups " + shellQuote(userGroup.trim()) + ";");
					}

					// Existence is inferred from silence: the answer is true only when neither
					// command wrote to stderr, since execLinuxCmd returns null exactly then.
					if (execLinuxCmd(sb.toString()) == null) {
						flag = true;
					}
				}
			} else {
				throw new IOException("unknown operating system: " + os);
			}
			logger.debug("checkUserOrGroupExist end-------");
			return flag;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 检测用户密码
	 * 
	 * @param username
	 * @param passwd
	 * @return
	 * @throws Exception
	 */
	public static boolean checkUserPass(String username, String passwd) throws Exception {

		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;
		try {
			boolean flag = false;
			logger.debug("checkUserPass start-------");

			String os = System.getProperty("os.name");

			if (os.startsWith("Windows")) {
				// On Windows no check is made and the answer is always true.
				flag = true;
			} else if (os.startsWith("Linux")) {

				File file = new File(CHECK_USERPASS_FILE);

				StringBuffer sb = new StringBuffer();
				// Arguments are the script path, the value from Utils.getLocalIp, then the quoted
				// user and, only when a user is given, the quoted result of DESUtil.desDecrypt on
				// the password.
				sb.append(file.getCanonicalPath() + " " + Utils.getLocalIp());
				if (username != null) {
					sb.append(" " + shellQuote(username.trim()));

					if (passwd != null) {
						sb.append(" " + shellQuote(DESUtil.desDecrypt(passwd.trim())));
					}
				}

				// The script's own output is discarded, and "echo $?" then prints its exit status
				// as the only stdout line.
				sb.append(" >/dev/null 2>&1;");

				sb.append("echo $?");

				String[] cmdArr = new String[] { "/bin/bash", "-c", sb.toString() };
				process = Runtime.getRuntime().exec(cmdArr);

				process.getOutputStream().close();
				bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

				String line = null;
				while ((line = bReader.readLine()) != null) {
					logger.debug("checkUserPass line-------" + line);
					// True only when that status line is exactly "0".
					if (line.trim().equals("0")) {
						flag = true;
					}
				}

				while ((line = errorReader.readLine()) != null) {
					logger.debug("checkUserPass error line--->" + line);
				}
			} else {
				throw new IOException("unknown operating system: " + os);
			}
			logger.debug("runExecGetResult end-------");
			return flag;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
				}
				if (errorReader != null) {
					errorReader.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 判断文件或命令是否存在
	 * 
	 * @param cmd
	 *            非Windows, 可执行文件路径或命令名; Windows，启动文件路径
	 * @return
	 * @throws IOException
	 */
	public static boolean isFileOrCmdExist(String cmd) throws IOException {
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;

		boolean flag = false;
		logger.debug("isFileOrCmdExist start-------" + cmd);
		String line = null;
		try {
			String os = System.getProperty("os.name");
			if (os.startsWith("Windows")) {
				logger.debug("isFileOrCmdExist Windows-------" + cmd);

				// On Windows the path must exist and be executable by this JVM; no command is run.
				File startFile = new File(cmd);
				if (startFile.exists() && startFile.canExecute()) {
					flag = true;
				}
			} else if (os.startsWith("Linux")) {
				// The status printed by "echo $?" is that of the whole "||" list: 0 when the path
				// is executable or which finds the name. which may also print a path, but only a
				// line exactly "0" sets the flag.
				String checkCmd = "[ -x " + shellQuote(cmd) + " ] || which " + shellQuote(cmd) + ";echo $?";

				logger.debug("isFileOrCmdExist linux-------" + checkCmd);
				String[] shellCmd = new String[] { "/bin/bash", "-c", checkCmd };
				process = Runtime.getRuntime().exec(shellCmd);
				process.getOutputStream().close();

				bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				while ((line = bReader.readLine()) != null) {
					logger.debug("isFileOrCmdExist linux--->" + line);
					if (line.trim().equals("0")) {
						flag = true;
					}
				}

				while ((line = errorReader.readLine()) != null) {
					logger.debug("isFileOrCmdExist linux error--->" + line);
				}
			} else {
				throw new IOException("unknown operating system: " + os);
			}
		} catch (Exception e) {
			logger.error(Utils.printExceptionStack(e));
			// Any failure, including an unknown operating system, is reported as false instead of
			// an exception.
			return false;
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
				}
				if (errorReader != null) {
					errorReader.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}
		logger.debug("isFileOrCmdExist end-------" + cmd);
		return flag;
	}

	/**
	 * Windows 判断路径是否需要加引号
	 * 
	 * @param str
	 * @return
	 */
	public static String handlerWinPath(String str) {
		if (str != null && !str.equals("")) {
			// A non-empty string containing a space or a parenthesis is wrapped in double quotes:
			// C:\My App becomes "C:\My App". Null and "" are returned unchanged.
			if (str.indexOf(" ") != -1 || str.indexOf("(") != -1 || str.indexOf(")") != -1) {
				str = "\"" + str + "\"";
			}
		}
		logger.debug("handlerWinPath---" + "str=" + str);
		return str;
	}

	/**
	 * Windows 路径中含空格的做封装
	 * 
	 * @param str
	 * @return
	 */
	public static String handlerWinSpace(String str) {

		if (str != null) {
			// Only strings with a drive marker are rewritten; anything else is returned as given.
			if (str.indexOf(":\\") != -1) {
				int index = str.indexOf(":\\");

				// 第一个"盘符:\"
				String start = str.substring(0, index + 2);
				// 除"盘符:\"以外的部分
				String end = str.substring(index + 2, str.length());

				// Walks each "name\" segment after the first drive marker and wraps every space as
				// a quoted space. "C:\Program Files\app\run.exe" becomes C:\Program"
				// "Files\app\run.exe, which cmd.exe reads as one token. The text after the last
				// backslash is appended untouched.
				while (end.indexOf("\\") != -1) {
					index = end.indexOf("\\");

					// 每部分截取的"name\"
					String middle = end.substring(0, index + 1);
					// A segment ending in ":\", such as the text before a second drive path, is
					// kept verbatim.
					if (middle.endsWith(":\\")) {
						start += middle;
					} else {
						start += middle.replace(" ", "\" \"");
					}
					end = end.substring(index + 1, end.length());
				}

				start += end;
				str = start;
			} else if (str.indexOf(":/") != -1) {
				int index = str.indexOf(":/");

				// 第一个"盘符:/"
				String start = str.substring(0, index + 2);
				// 除"盘符:/"以外的部分
				String end = str.substring(index + 2, str.length());

				while (end.indexOf("/") != -1) {
					index = end.indexOf("/");

					// 每部分截取的"name/"
					String middle = end.substring(0, index + 1);
					// In the forward-slash form a segment ending in " /" (a space right before the
					// slash) is also kept verbatim, as is one ending in ":/".
					if (middle.endsWith(":/") || middle.endsWith(" /")) {
						start += middle;
					} else {
						start += middle.replace(" ", "\" \"");
					}
					end = end.substring(index + 1, end.length());
				}

				start += end;
				str = start;
			}
		}
		logger.debug("handlerWinSpace---" + "str=" + str);
		return str;
	}

	/**
	 * Linux 路径中含空格的做封装
	 * 
	 * @param str
	 * @return
	 */
	public static String handlerLinuxSpace(String str) {

		if (str != null) {
			// Trims, then backslash-escapes each space for bash: "/opt/my app" becomes "/opt/my\
			// app".
			str = str.trim().replace(" ", "\\ ");
		}
		return str;
	}

	/**
	 * bash 单引号包装参数
	 * 
	 * @param str
	 * @return
	 */
	private static String shellQuote(String str) {
		// Wraps the value in single quotes and rewrites each embedded quote as '\'' (close,
		// escaped quote, reopen): it's becomes 'it'\''s'. A null argument fails with a
		// NullPointerException.
		return "'" + str.replace("'", "'\\''") + "'";
	}

	/**
	 * 另起线程读完子进程的一个输出流, 与另一个流同时读, 以免其管道写满使子进程阻塞
	 * 
	 * @param in
	 * @return 读到的全部字节
	 */
	static FutureTask<byte[]> readAsync(final InputStream in) {
		// IOUtils.toByteArray reads until end of stream, so the task completes only when the child
		// closes that stream.
		FutureTask<byte[]> task = new FutureTask<byte[]>(new Callable<byte[]>() {
			public byte[] call() throws IOException {
				return IOUtils.toByteArray(in);
			}
		});
		Thread thread = new Thread(task, "readAsync");
		// A daemon thread does not keep the JVM alive if the child never closes the stream.
		thread.setDaemon(true);
		thread.start();
		return task;
	}

	/**
	 * 根据关键字获取进程ID
	 * 
	 * @param procSearchKey
	 * @return
	 * @throws Exception
	 */
	public static List<String> getProcessIdBySearchKey(String procSearchKey) throws Exception {
		// Dispatches on the os.name prefix like the other methods; the list may be null or empty
		// depending on the platform branch.
		List<String> value = null;
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			value = getWindowsProcessId(procSearchKey);
		} else if (os.startsWith("Linux")) {
			value = getLinuxProcessId(procSearchKey);
		} else {
			throw new IOException("unknown operating system: " + os);
		}
		return value;
	}

	/**
	 * An n-backslash run before a double quote becomes 2n backslashes plus \" : a"b becomes a\"b,
	 * and a\"b becomes a\\\"b. That keeps the key inside the single "where" argument. The key is
	 * matched against five process properties with LIKE.
	 */
	public static List<String> getWindowsProcessId(String procSearchKey) {

		// 参数列表, 不经 cmd.exe; 关键字中的引号按 Windows 命令行规则转义, 留在 where 条件这一个参数里
		String key = procSearchKey.replaceAll("(\\\\*)\"", "$1$1\\\\\"");
		String[] cmd = new String[] {
				"wmic",
				"process",
				"where",
				"Caption like '%%" + key + "%%'" + " or CommandLine like '%%" + key
						+ "%%'" + " or Description like '%%" + key + "%%'" + " or ExecutablePath like '%%"
						+ key + "%%'" + " or Name like '%%" + key
						+ "%%'",
				"get",
				"Name,ProcessId,CommandLine" };
		logger.info("getWindowsProcessId-----" + cmd[3]);

		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;

		String line = null;

		List<String> processIDList = null;

		// Shares the oWin lock with isWinProcessExistByPid.
		synchronized (oWin) {
			try {
				process = Runtime.getRuntime().exec(cmd);
				process.getOutputStream().close();
				bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				processIDList = new ArrayList<String>();
				while ((line = bReader.readLine()) != null) {
					logger.debug("getWindowsProcessId ---- line >> " + line);
					// Any line containing "wmic" is dropped, so the query's own process is not
					// listed.
					if (line.contains("wmic")) {// wmic 自身的命令行含关键字
						continue;
					}

					// wmic pads columns with runs of spaces, so splitting on two or more
					// whitespace characters separates the fields. Every field made only of digits
					// is taken as a pid, so a purely numeric field of another column would be
					// taken as well.
					String[] tmp = line.split("\\s{2,}");
					if (tmp == null) {
						continue;
					}
					for (int i = 0; i < tmp.length; i++) {
						if (tmp[i].matches("\\d+")) {
							processIDList.add(tmp[i]);
						}
					}
				}

				while ((line = errorReader.readLine()) != null) {
					logger.debug("getWindowsProcessId error line--->" + line);
				}

			} catch (IOException e) {
				logger.error(Utils.printExceptionStack(e));
				// Null, not an empty list, signals that the query could not be run or read.
				return null;
			} finally {
				try {
					if (bReader != null)
						bReader.close();

					if (errorReader != null)
						errorReader.close();

					if (process != null)
						process.destroy();
				} catch (IOException e) {
					logger.error(Utils.printExceptionStack(e));
				}
			}
		}

		return processIDList;
	}

	public static List<String> getLinuxProcessId(String procSearchKey) {
		// awk prints the second "ps -ef" column, the PID. "grep -v grep" removes the grep lines
		// and also the bash -c line, since that command text contains "grep".
		String cmd = "ps -ef | grep " + shellQuote(procSearchKey.trim()) + " | grep -v grep " + "| awk '{print $2}'";
		logger.info("getLinuxProcessId-----" + cmd);
		String[] shellCmd = new String[] { "/bin/bash", "-c", cmd };

		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;

		String line = null;

		List<String> processIDList = null;

		// Shares the oLinux lock with isLinuxProcessExistByPid.
		synchronized (oLinux) {
			try {
				process = Runtime.getRuntime().exec(shellCmd);
				process.getOutputStream().close();
				bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				// The list is created only after the command starts, so a failed start returns
				// null while a read failure returns the lines read so far.
				processIDList = new ArrayList<String>();
				while ((line = bReader.readLine()) != null) {
					processIDList.add(line);
					logger.debug("getLinuxProcessId ---- line >> " + line);
				}
				while ((line = errorReader.readLine()) != null) {
					logger.debug("getLinuxProcessId error line--->" + line);
				}
			} catch (IOException e) {
				logger.error(Utils.printExceptionStack(e));
			} finally {
				try {
					if (bReader != null)
						bReader.close();
					if (errorReader != null)
						errorReader.close();
					if (process != null)
						process.destroy();
				} catch (IOException e) {
					logger.error(Utils.printExceptionStack(e));
				}
			}
		}
		return processIDList;
	}

	/**
	 * Returns {Integer flag, String info}: the pid file is tried first, and the search key only
	 * while the flag is still 0. When a pid is found, info is the pid. Otherwise info holds the
	 * message keys built below, and when a search key is also tried its message is appended after
	 * a comma.
	 */
	public static Object[] checkPidAndGetPid(String pidFile, String procSearchKey) throws Exception {
		int isExistFlag = 0;/* 0 进程ID不存在 1 进程ID存在 2 通过searchKey找到多个进程ID*/
		String pidInfo = "";

		// A null or empty path skips the file check but still allows the search-key fallback.
		if (pidFile == null || "".equals(pidFile)) {
			pidInfo = "i18n_client.ProcessUtil.pidFieldNull_n81i";
		} else {
			File file = new File(pidFile);
			if (file.exists()) {
				// An existing but blank pid file leaves info as "" and the flag at 0.
				String[] pidArr = ProcessUtil.getProcessIdByFile(file);
				if (pidArr != null && pidArr.length > 0) {
					// Only the first pid from the file is checked; any others are ignored.
					boolean isExist = ProcessUtil.isProcessExistByPid(pidArr[0]);
					if (isExist) {
						pidInfo = pidArr[0];
						isExistFlag = 1;
					} else {
						pidInfo = "i18n_client.ProcessUtil.processPid_n81i\"" + pidArr[0] + "\"i18n_client.ProcessUtil.notExists_n81i";
					}
				}
			} else {
				pidInfo = "i18n_client.ProcessUtil.pidFile_n81i\"" + file.getAbsolutePath() + "\"i18n_client.ProcessUtil.notExists_n81i";
			}
		}

		/* 通过pidFile未确定进程ID的情况下，通过 searchKey 确定进程ID */
		if (isExistFlag == 0 && procSearchKey != null && !"".equals(procSearchKey)) {
			// A null list, as getWindowsProcessId returns on failure, is treated the same as no
			// match.
			List<String> pidList = ProcessUtil.getProcessIdBySearchKey(procSearchKey);
			if (pidList == null || pidList.size() == 0) {
				pidInfo += (pidInfo.length() > 0 ? ", " : "") + "i18n_client.ProcessUtil.searchKey_n81i" + procSearchKey + "i18n_client.ProcessUtil.noProcess_n81i";
			} else if (pidList.size() > 1) {
				// Flag 2 marks an ambiguous key; info keeps the earlier file messages plus the
				// too-many note, and no pid is chosen.
				isExistFlag = 2;
				pidInfo += (pidInfo.length() > 0 ? ", " : "") + "i18n_client.ProcessUtil.searchKey_n81i" + procSearchKey + " i18n_client.ProcessUtil.findTooMuch_n81i";
			} else {
				// Exactly one match replaces any earlier file messages with the pid. For example,
				// a missing file plus a key matching only "42" gives {1, "42"}.
				pidInfo = pidList.get(0);
				isExistFlag = 1;
			}
		}

		// The flag is autoboxed to Integer in the array, so callers must cast element 0 to Integer
		// and element 1 to String.
		return new Object[] { isExistFlag, pidInfo };
	}

}
