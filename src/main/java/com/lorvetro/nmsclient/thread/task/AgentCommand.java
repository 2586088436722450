/*
 * Runs the upgrade and command tasks sent to the agent and reports their results. exec picks a
 * handler from the command name and splits the parameter string on PARAM_SEPRATOR into pid-file
 * paths or JSON-bound parameter objects. Every handler returns a "state$@$description" string,
 * which exec splits before sending one final result through TaskResultOper. upgradeAgent and
 * upgradeOther chain the stages kill, backup, copy and start, and report an intermediate result
 * after each stage. The stepState argument lets a resumed task start at a later stage. The static
 * upgradeLock makes agent and DC upgrades wait for each other across threads.
 */
package com.lorvetro.nmsclient.thread.task;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.common.VersionCfg;
import com.lorvetro.nmsclient.model.CommandPO;
import com.lorvetro.nmsclient.model.ParamBackup;
import com.lorvetro.nmsclient.model.ParamCmdExec;
import com.lorvetro.nmsclient.model.ParamCoverUpdate;
import com.lorvetro.nmsclient.model.ParamUpgrade;
import com.lorvetro.nmsclient.model.ReturnFilePO;
import com.lorvetro.nmsclient.thread.socket.SSLClient;
import com.lorvetro.nmsclient.util.CompressFileMgr;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance wraps one CommandPO, whose execId, execType and isLoop feed every result report,
 * so the handlers are instance methods rather than static ones.
 */
public class AgentCommand {
	static Logger logger = Logger.getLogger(AgentCommand.class);

	/**
	 * Every success code is even and every failure code is odd; exec depends on this when it turns
	 * the final state into a boolean with resultState % 2.
	 */
	public static final int RESULT_OK = 0;// 成功
	public static final int RESULT_FAIL = 1;// 失败
	public static final int RESULT_SEND_OK = 40;// 传输成功
	public static final int RESULT_SEND_FAIL = 41;// 传输失败
	public static final int RESULT_KILL_OK = 50;// 停用成功
	public static final int RESULT_KILL_FAIL = 51;// 停用失败
	public static final int RESULT_BACKUP_OK = 60;// 备份成功
	public static final int RESULT_BACKUP_FAIL = 61;// 备份失败
	public static final int RESULT_UPDATE_OK = 70;// 更新成功
	public static final int RESULT_UPDATE_FAIL = 71;// 更新失败
	public static final int RESULT_START_OK = 80;// 启动成功
	public static final int RESULT_START_FAIL = 81;// 启动失败
	public static final int RESULT_RECOVER_OK = 90;// 恢复成功
	public static final int RESULT_RECOVER_FAIL = 91;// 恢复失败

	public static final int MISSION_CANCEL_CREATE = 5;
	public static final int MISSION_CANCEL_START = 6;
	public static final int MISSION_CANCEL_FINISH = 7;

	/**
	 * The plain separator joins state and description. The escaped form is needed because
	 * String.split takes a regex and '$' is special in one. A description that itself contains the
	 * separator splits into more parts, and only the first two are read.
	 */
	private static final String RESULT_SEPRATOR = "$@$";
	private static final String RESULT_SEPRATOR_SPLIT = "\\$@\\$";

	/**
	 * Separates several parameter entries inside one commandParam string; split treats it as a
	 * regex, and none of its characters is special there.
	 */
	public static final String PARAM_SEPRATOR = "@&##&@";

	/**
	 * Static, so it is shared by every AgentCommand instance and thread; exec holds it around the
	 * agent self-upgrade and the DC upgrade, so these run one at a time.
	 */
	private static final Byte[] upgradeLock = new Byte[0];
	private CommandPO command;
	/**
	 * Set by singleExecCmd to the worker thread of a command that timed out or was interrupted.
	 */
	private Thread thread;

	public AgentCommand(CommandPO command) {
		this.command = command;
	}
	
	/**
	 * Returns false when the final state is odd. For example, 60 (backup ok) gives 60 % 2 = 0 and
	 * returns true, and 81 (start failed) gives 1 and returns false. Exactly one final report is
	 * sent per call, even after an exception.
	 */
	public boolean exec() {
		String commandParam;
		Date execTime = new Date();
		// Defaults that stand when the handler result does not split into two parts or when
		// nothing else overrides them.
		String resultDesc = "i18n_client.AgentCommand.execFail_n81i";// "执行失败"
		long resultState = RESULT_FAIL;
		boolean isServer = false;
		try {
			commandParam = command.getCommandParam();
			if (commandParam == null || "".equals(commandParam)) {
				resultDesc = "i18n_client.AgentCommand.execFailDesc1_n81i";// "执行失败：执行内容为空"
				resultState = RESULT_FAIL;
			} else {
				logger.debug("commandParam 1--" + commandParam);
				commandParam = commandParam.trim();
				// Line breaks and tabs are removed everywhere, including inside JSON string
				// values, so that multi-line JSON becomes one line before splitting.
				commandParam = commandParam.replaceAll("[\\n\\t\\r]", "");
				logger.debug("commandParam 2--" + commandParam);
				// split drops trailing empty strings, so a parameter made only of separators such
				// as "@&##&@" yields an empty array and takes the length check below.
				String[] params = commandParam.trim().split(PARAM_SEPRATOR);
				if (params == null || params.length < 1) {
					resultDesc = "i18n_client.AgentCommand.execFailDesc3_n81i<" + commandParam + ">";// "执行失败：执行内容错误"
					resultState = RESULT_FAIL;
				} else {
					for (int i = 0; i < params.length; i++) {
						params[i] = params[i].trim();
					}

					// valueOf is case-sensitive and throws for a null or unknown command name; the
					// outer catch turns that into the generic failure report.
					UpgradeSteps step = UpgradeSteps.valueOf(UpgradeSteps.class, command.getCommandName());
					String resultStr = "";
					switch (step) {
					// For this step each parameter is a raw pid-file path, not JSON.
					case upgrade_kill_process:
						// 停用所有流程
						resultStr = killProcessCmd(params);
						break;
					case upgrade_backup:
						// 备份
						ParamBackup[] backups = new ParamBackup[params.length];
						for (int i = 0; i < params.length; i++) {
							logger.debug("backupCmd-->param: " + params[i]);
							ParamBackup backup = (ParamBackup) JSONObject.toBean(JSONObject.fromObject(params[i]), ParamBackup.class);
							backups[i] = backup;
						}
						// With a null base directory, relative backup paths are used as given. The
						// execId serves as the version in the archive name.
						resultStr = backupCmd(backups, null, command.getExecId());
						break;
					case upgrade_recover:
					// Recovery and update share one code path: both copy or decompress a source
					// over a target, and they differ only in the parameters the server sends.
					case upgrade_update:
						// 复制
						ParamCoverUpdate[] updates = new ParamCoverUpdate[params.length];
						for (int i = 0; i < params.length; i++) {
							logger.debug("updateCmd-->param: " + params[i]);
							ParamCoverUpdate update = (ParamCoverUpdate) JSONObject.toBean(JSONObject.fromObject(params[i]), ParamCoverUpdate.class);
							updates[i] = update;
						}
						resultStr = updateCmd(updates);
						break;
					case upgrade_exec:
					case upgrade_start:
						// 启动
						List<ParamCmdExec> execList = new ArrayList<ParamCmdExec>();
						for (String param : params) {
							logger.debug("startCmd-->param: " + param);
							ParamCmdExec exec = (ParamCmdExec) JSONObject.toBean(JSONObject.fromObject(param), ParamCmdExec.class);
							execList.add(exec);
						}
						// The command's execState is passed as stepState, so a state of 80 or 81
						// replays a recorded start result instead of running the commands again.
						resultStr = startCmd(execList, execTime, false, command.getExecState());
						break;
					case upgrade_agent:
						// The flag stays raised both while this thread waits for upgradeLock and
						// while it holds it. upgradeAgent catches its own exceptions, so the reset
						// line is reached.
						Common.NC_UPGRADE_FLAG = true;
						// nc升级
						synchronized (upgradeLock) {
							// Only the first parameter is used. The execId is passed as the
							// version compared with NA_version, and execVersion is passed as the
							// recovery version.
							resultStr = upgradeAgent(params[0], command.getSrcPath(), command.getExecState(), command.getExecId(), command.getExecVersion());
						}
						Common.NC_UPGRADE_FLAG = false;
						break;
					case upgrade_other:
						// 三方升级
						resultStr = upgradeOther(params, command.getSrcPath(), command.getExecState(), command.getExecId(), command.getExecVersion(), isServer);
						break;
					case upgrade_server:
						// DC升级
						isServer = true;
						synchronized (upgradeLock) {
							resultStr = upgradeOther(params, command.getSrcPath(), command.getExecState(), command.getExecId(), command.getExecVersion(), isServer);
						}
						break;
					case single_exec:{
						// 单次命令执行
						List<ParamCmdExec> cmdExecList = new ArrayList<ParamCmdExec>();
						for (String param : params) {
							logger.debug("singleExecCmd-->param: " + param);
							ParamCmdExec exec = (ParamCmdExec) JSONObject.toBean(JSONObject.fromObject(param), ParamCmdExec.class);
							cmdExecList.add(exec);
						}
						resultStr = singleExecCmd(cmdExecList,execTime, command.getExecState());
						break;
					}
					default:
						resultDesc = "i18n_client.AgentCommand.execFailDesc2_n81i";// "执行失败：命令传输错误"
						resultState = RESULT_FAIL;
						break;
					}
					// Adopts the handler's state and description only when both parts are present.
					// An empty resultStr splits into one element and leaves the defaults.
					String[] res = resultStr.split(RESULT_SEPRATOR_SPLIT);
					if (res != null && res.length >= 2) {
						resultState = Long.parseLong(res[0]);
						resultDesc = res[1];
					}

				}
			}
		} catch (Exception e) {
			resultDesc = "i18n_client.AgentCommand.execFailDesc4_n81i";// "执行失败"
			resultState = RESULT_FAIL;
		}
		// The start time was captured before parsing began, so the reported duration includes
		// parameter parsing.
		TaskResultOper.sendTaskResult(command.getExecId(), command.getExecType(), resultState, resultDesc, "", execTime, new Date(), isServer, command.getIsLoop());
		return resultState % 2 != RESULT_FAIL;
	}

	/**
	 * Upgrades the agent itself. It checks the version and resolves the restart script, pid file
	 * and target directory. In recovery mode the source comes from the first recovery entry. It
	 * backs up the target, stages the new files in a temp directory, and writes a failure message
	 * into a result file. It then launches the restart script with the temp dir, target dir and
	 * result file as arguments; the agent process does not overwrite its own files here.
	 */
	public String upgradeAgent(String param, String upgradePath, long stepState, Long curVersion, Long reVersion) {
		logger.info("NC升级开始……");
		String resultDesc = "i18n_client.AgentCommand.execFail_n81i";// "执行失败"
		int resultState = RESULT_FAIL;
		File tempUpdateDir = null;
		try {
			// A missing or non-numeric NA_version throws; the catch below returns it as a failure
			// that includes the exception message.
			Long curVer = Long.parseLong(VersionCfg.getValue("NA_version"));
			// An equal version also stops the upgrade. For example, NA_version 12 against
			// curVersion 12 returns "1$@$" followed by the already-latest key, and nothing is
			// copied.
			if (curVer >= curVersion) {
				resultDesc = "i18n_client.AgentCommand.execFailDesc5_n81i";// "已经是最新版本，不需要升级！"
				logger.info("NC升级结果描述信息 >> " + resultDesc);
				logger.info("NC升级结束……");
				return resultState + RESULT_SEPRATOR + resultDesc;
			} else {
				logger.debug("upgradeAgent-->param: " + param);
				ParamUpgrade cfu = (ParamUpgrade) JSONObject.toBean(JSONObject.fromObject(param), ParamUpgrade.class);
				// The agent home is the parent of SYSTEM_PATH; relative cover paths and the
				// Windows script lookup are based on it.
				String homePath = new File(Contants.SYSTEM_PATH).getParent();
				String pidFile = Contants.localAgentPidFile;
				String startFile = null;
				String os = System.getProperty("os.name");
				// Windows prefers home/script/restart.bat and falls back to
				// SYSTEM_PATH/restart.bat. On any OS other than Windows or Linux, startFile stays
				// null; new File(null) then throws, and the catch reports a failure.
				if (os.startsWith("Windows")) {
					startFile = homePath + File.separator + "script" + File.separator + "restart.bat";
					if (!new File(startFile).exists()) {
						startFile = Contants.SYSTEM_PATH + File.separator + "restart.bat";
					}
				} else if (os.startsWith("Linux")) {
					startFile = Contants.SYSTEM_PATH + File.separator + "restart.sh";
				}
				cfu.setStartupFile(new File(startFile).getCanonicalPath());
				cfu.setPidFile(new File(pidFile).getCanonicalPath());
				// A relative cover is resolved against the agent home, and an empty one means the
				// home itself.
				if (cfu.getCover() != null && !"".equals(cfu.getCover().trim())) {
					cfu.setCover(getFilePath(cfu.getCover(), homePath));
				} else {
					cfu.setCover(homePath);
				}
				// Canonical target directory; backupCmd uses it as the base for relative backup
				// paths.
				String backupOppDir = new File(cfu.getCover()).getCanonicalPath();

				logger.debug("AgentUpgrade homePath----" + homePath);
				logger.debug("AgentUpgrade restart file----" + cfu.getStartupFile());
				logger.debug("AgentUpgrade pid file----" + cfu.getPidFile());
				logger.debug("AgentUpgrade cover----" + cfu.getCover());

				// 校验
				boolean next = true;
				String srcDesc = null;
				String destDesc = null;
				File upgradeFile = null;
				File coverDirFile = null;
				// Recovery mode is chosen by the command's execVersion. Only the first recovery
				// entry is used, and its source may be a name under the backup root;
				// getRecoverSource rebuilds that path.
				if (command.getExecVersion() != null && command.getExecVersion() > 0) {
					if (cfu.getRecoverys() == null || cfu.getRecoverys().length <= 0) {
						resultDesc = "i18n_client.AgentCommand.execFailDesc6_n81i";// "执行失败：恢复列表为空"
						logger.info("NC升级结束……");
						return resultState + RESULT_SEPRATOR + resultDesc;
					} else {
						ParamCoverUpdate recover = cfu.getRecoverys()[0];
						cfu.setIsAbs(recover.getIsAbs());
						// Setting fileName to the resolved source lets the empty-name check below
						// pass in recovery mode.
						cfu.setFileName(getRecoverSource(recover, reVersion));

						// The recovery target is resolved relative to the agent's cover directory,
						// so a relative recovery cover stays inside the home.
						recover.setCover(getFilePath(recover.getCover(), cfu.getCover()));
						destDesc = "i18n_client.AgentCommand.destDesc_n81i";// "目标："
						coverDirFile = new File(recover.getCover());

						srcDesc = "i18n_client.AgentCommand.srcDesc_n81i";// "来源："
						upgradeFile = new File(getRecoverSource(recover, reVersion));

						logger.debug("AgentUpgrade recover cover----" + recover.getCover());
					}
				} else {
					// isCreateCover is normalized only in this branch. In recovery mode the raw
					// value is compared, and null matches neither "Y" nor "N" below.
					cfu.setIsCreateCover(handleYesOrNoField(cfu.getIsCreateCover()));
					srcDesc = "i18n_client.AgentCommand.srcDesc_n81i";// "来源："
					// defaultString turns a null resolved path into "", whose File never exists,
					// so a missing name fails on the checks below instead of in the constructor.
					upgradeFile = new File(StringUtils.defaultString(getFilePath(cfu.getFileName(), upgradePath)));

					destDesc = "i18n_client.AgentCommand.destDesc_n81i";// "目标："
					coverDirFile = new File(cfu.getCover());
				}

				// When the target names an existing file, its directory becomes the target.
				if (coverDirFile.isFile()) {
					coverDirFile = coverDirFile.getParentFile();
				}

				boolean isAbs = false;
				if ("Y".equals(handleYesOrNoField(cfu.getIsAbs()))) {
					isAbs = true;
				}

				// These checks record a failure without returning. The user check below runs
				// anyway and overwrites the description, so a missing user is reported in place of
				// a missing file.
				if (cfu.getFileName() == null || cfu.getFileName().trim().length() <= 0) {
					resultDesc = "i18n_client.AgentCommand.execFail_n81i："// "执行失败："
					+ srcDesc
					+ "i18n_client.AgentCommand.execFailDesc7_n81i";// "文件名不能为空;"
					resultState = RESULT_FAIL;
					next = false;
				} else if (!upgradeFile.exists()) {
					resultDesc = "i18n_client.AgentCommand.execFail_n81i："// "执行失败："
					+ srcDesc
					+ "i18n_client.AgentCommand.execFailDesc8_n81i--" + upgradeFile.getAbsolutePath();// "文件不存在--"+upgradeFile.getAbsolutePath();
					resultState = RESULT_FAIL;
					next = false;
				}
				if (!ProcessUtil.checkUserOrGroupExist(cfu.getUsername(), null)) {
					resultDesc = "i18n_client.AgentCommand.execFailDesc9_n81i;";// "执行失败：执行用户不存在;"
					resultState = RESULT_FAIL;
					next = false;
				}

				boolean isCompressFile = false;
				if (next) {
					isCompressFile = CompressFileMgr.isCompressFile(upgradeFile);
					// Outside Windows, a compressed source flagged absolute targets the filesystem
					// root and skips the directory existence checks. With isCreateCover "N" a
					// missing target fails; with "Y" it is created.
					if (!os.startsWith("Windows") && isCompressFile && isAbs) {
						coverDirFile = new File("/");
					} else if (!coverDirFile.exists() && "N".equalsIgnoreCase(cfu.getIsCreateCover())) {
						resultDesc = "i18n_client.AgentCommand.execFail_n81i："// "执行失败："
						+ destDesc
						+ "i18n_client.AgentCommand.execFailDesc8_n81i";// "目录不存在;";
						resultState = RESULT_FAIL;
						next = false;
					} else if (!coverDirFile.exists() && "Y".equalsIgnoreCase(cfu.getIsCreateCover())) {
						coverDirFile.mkdirs();
					}
				}
				boolean flag = false;
				String resultStr = "";
				// 备份
				if (next && stepState > 0 && stepState < RESULT_BACKUP_OK) {
					Date execTime = new Date();
					// Archives are named with curVersion, so the same version can later be found
					// by getRecoverSource.
					resultStr = backupCmd(cfu.getBackups(), backupOppDir, curVersion);
					String[] res = resultStr.split(RESULT_SEPRATOR_SPLIT);
					if (res != null && res.length >= 2) {
						resultState = Integer.parseInt(res[0]);
						resultDesc = res[1];
					}
					// A successful backup is promoted to 60 and reported at once with isServer
					// false; the restart block below runs only after this.
					if (resultState == RESULT_OK) {
						flag = true;
						resultState = RESULT_BACKUP_OK;
						TaskResultOper.sendTaskResult(command.getExecId(), command.getExecType(), resultState, resultDesc, "", execTime, new Date(), false, command.getIsLoop());
					} else {
						flag = false;
					}
				}

				// 复制到临时目录并通过重启脚本覆盖
				if (next && flag) {
					Date execTime = new Date();

					// Reports progress under state 60 before staging, because the restart script
					// finishes the copy outside this method.
					TaskResultOper.sendTaskResult(command.getExecId(), command.getExecType(), resultState, "i18n_client.AgentCommand.coverRestart_n81i", "", execTime, new Date(), false, command.getIsLoop());
					// The staging directory is unique per execId, so two upgrade tasks do not
					// share files.
					tempUpdateDir = new File(Contants.localTempPath + File.separator + "agent_updatedir_" + command.getExecId());
					if (upgradeFile.isDirectory()) {
						// A directory is copied as a subdirectory of the temp dir, and an archive
						// is unpacked with isAbs false. Only the unpack branch can set flag to
						// false; a failed copy throws.
						FileUtils.copyDirectoryToDirectory(upgradeFile, tempUpdateDir);
					} else if (isCompressFile) {
						CompressFileMgr cfmImpl = new CompressFileMgr();
						flag = cfmImpl.decompressFile(upgradeFile.getAbsolutePath(), tempUpdateDir.getAbsolutePath(), false);
					} else {
						FileUtils.copyFileToDirectory(upgradeFile, tempUpdateDir);
					}
					if (!flag) {
						resultDesc = "i18n_client.AgentCommand.upgradeFail_n81i";// 升级失败
						logger.info("NC升级结束……");
						return RESULT_FAIL + RESULT_SEPRATOR + resultDesc;
					}

					// The result file starts with a ready-made failure result (state 1) for this
					// task.
					String[] msgs = new String[] { TaskResultOper.getTaskResultMsg(command.getExecId(), command.getExecType(), 1L,
							"i18n_client.AgentCommand.upgradeFail_n81i", "", execTime, new Date(), command.getIsLoop()) };// 升级失败
					File resultFile = new File(TaskResultOper.getAgentUpgradeResultTempFile(command.getExecType(), command.getExecId()));
					if (!resultFile.getParentFile().exists()) {
						resultFile.getParentFile().mkdirs();
					}
					// Delete entries are resolved against the target directory and removed now,
					// before the restart; their messages go on the file's second line.
					String delMsg = delete(cfu.getDelete(), coverDirFile.getAbsolutePath());
					if (!StringUtils.isEmpty(delMsg)) {
						msgs = new String[] { msgs[0], delMsg };
					}

					FileWrUtil.cfgFilePrinter(resultFile, Charset.defaultCharset().name(), msgs);

					List<ParamCmdExec> startList = new ArrayList<ParamCmdExec>();
					// isRestart is true in the startCmd call, which skips the existing-process
					// check. The passed state of 60 is neither 80 nor 81, so validation and launch
					// run. After the wait, startCmd checks that the pid file exists and that every
					// pid in it is alive.
					ParamCmdExec exec = new ParamCmdExec();
					exec.setExecCmd(cfu.getStartupFile());
					exec.setExecParams(new String[] { tempUpdateDir.getCanonicalPath(), coverDirFile.getCanonicalPath(), resultFile.getCanonicalPath() });
					exec.setExecResult(cfu.getPidFile());
					exec.setUsername(cfu.getUsername());
					exec.setParam1(cfu.getParam1());
					exec.setForceExec("Y");
					exec.setResidentFlag("Y");
					exec.setReturnFlag("N");
					startList.add(exec);
					resultStr = startCmd(startList, execTime, true, resultState);
					String[] res = resultStr.split(RESULT_SEPRATOR_SPLIT);
					if (res != null && res.length >= 2) {
						resultState = Integer.parseInt(res[0]);
						resultDesc = res[1];
					}

					// 失败清除结果文件
					if (resultState == RESULT_FAIL && resultFile.exists()) {
						FileUtil.delDir(resultFile);
						logger.debug("upgradeAgent delete file -- " + resultFile.getAbsolutePath());
					}
				}
				else if (stepState == RESULT_BACKUP_OK) {
					resultDesc = "i18n_client.AgentCommand.restartFail_n81i";// "恢复运行失败"
					resultState = RESULT_FAIL;

					String upgradeResultFile = TaskResultOper.getAgentUpgradeResultTempFile(command.getExecType(), command.getExecId());
					File resultFile = new File(upgradeResultFile);
					if (resultFile.exists()) {
						FileUtil.delDir(resultFile);
						logger.debug("upgradeAgent delete file 2 -- " + resultFile.getAbsolutePath());
					}

				}
			}
		} catch (Exception e) {
			// The exception message is embedded between two i18n keys in the description.
			resultDesc = "i18n_client.AgentCommand.execFailDesc10_n81i，" + e.getMessage() + "，i18n_client.AgentCommand.execFailDesc10.showDetail_n81i";
			resultState = RESULT_FAIL;
			logger.error("NC upgrade exception：" + Utils.printExceptionStack(e));
		}
		logger.info("NC升级结束……");
		return resultState + RESULT_SEPRATOR + resultDesc;
	}

	/**
	 * Upgrades third-party programs, or the DC when isServer is set. Each non-blank parameter
	 * becomes a ParamUpgrade and is validated. The stages then run in order: kill pids, back up,
	 * copy with retries, start. Each stage runs when the previous one succeeded in this call or
	 * when stepState says the task resumes there: 50 for backup, 60 for copy, 70 for start. Only
	 * the DC path checks and records NS_version.
	 */
	public String upgradeOther(String[] params, String upgradePath, long stepState, long curVersion, Long reVersion, boolean isServer) {
		String pre = "Three Party Upgrade";
		if (isServer) {
			pre = "DC Upgrade";
		}
		logger.info(pre + "开始……");
		String resultDesc = "Failure to execute";// "执行失败"
		int resultState = RESULT_FAIL;
		try {
			if (params == null || params.length == 0) {
				resultDesc = "i18n_client.AgentCommand.execFailDesc11_n81i";// "执行失败：执行任务为空！";
				logger.info(pre + "结束……");
				return resultState + RESULT_SEPRATOR + resultDesc;
			}
			if (isServer) {
				// curVersion is a primitive long here, so exec's Long execId is unboxed on the
				// call. An equal installed version also returns failure with the already-latest
				// key.
				Long curVer = Long.parseLong(VersionCfg.getValue("NS_version"));
				if (curVer >= curVersion) {
					resultDesc = "i18n_client.AgentCommand.execFailDesc12_n81i";// "已经是最新版本，不需要升级！"
					logger.info(pre + "结束……");
					return resultState + RESULT_SEPRATOR + resultDesc;
				}
			}
			boolean next = true;
			List<ParamUpgrade> cfuList = new ArrayList<ParamUpgrade>();
			// Blank entries are skipped, so all-blank parameters leave cfuList empty.
			for (String param : params) {
				if (param.trim().length() > 0) {
					logger.debug("upgradeOther-->param: " + param);
					
					ParamUpgrade cfu = (ParamUpgrade) JSONObject.toBean(JSONObject.fromObject(param), ParamUpgrade.class);
					logger.debug("upgradeOther-->pidFile: " + cfu.getPidFile());
					
					// A missing user sets next false without a break; parsing continues and a
					// later error may replace the description.
					if(!ProcessUtil.checkUserOrGroupExist(cfu.getUsername(), null)) {
						resultDesc ="i18n_client.AgentCommand.execFailDesc13_n81i;";// "执行失败：执行用户不存在;";
						resultState = RESULT_FAIL;
						next = false;
					}
					
					// In recovery mode entries are taken without any file or target checks;
					// handleCoverUpdates builds their sources later.
					if (reVersion != null && reVersion > 0) {
						cfuList.add(cfu);
					} else{
						cfu.setIsCreateCover(handleYesOrNoField(cfu.getIsCreateCover()));
						boolean isAbs = false;
						if ("Y".equals(handleYesOrNoField(cfu.getIsAbs()))) {
							isAbs = true;
						}
						
						if (cfu.getFileName() != null && cfu.getFileName().trim().length() > 0) {
							File upgradeFile = new File(getFilePath(cfu.getFileName(), upgradePath));
							if (upgradeFile.exists()) {
								File coverDirFile = null;
								boolean isCompressFile = CompressFileMgr.isCompressFile(upgradeFile);
								String os = System.getProperty("os.name");
								if (!os.startsWith("Windows") && isCompressFile && isAbs) {
									coverDirFile = new File("/");
								} else {
									if (cfu.getCover() != null && cfu.getCover().trim().length() > 0) {
										coverDirFile = new File(cfu.getCover());
										// isCreateCover was normalized above, so "N" refuses a
										// missing directory and any other value creates it.
										if (!coverDirFile.exists() && "N".equalsIgnoreCase(cfu.getIsCreateCover())) {
											resultDesc = "i18n_client.AgentCommand.execFailDesc17_n81i--" + coverDirFile.getAbsolutePath();// "目标目录不存在，不允许自动创建--"+coverDirFile.getAbsolutePath();
											resultState = RESULT_FAIL;
											next = false;
											// The first invalid entry stops parsing, and the
											// remaining parameters are never read.
											break;
										} else if (!coverDirFile.exists()) {
											coverDirFile.mkdirs();
										}
									} else {
										resultDesc = "i18n_client.AgentCommand.execFailDesc16_n81i"; // "执行失败：升级目标路径为空！"
										resultState = RESULT_FAIL;
										next = false;
										break;
									}
								}

								cfuList.add(cfu);
							} else {
								resultDesc = "i18n_client.AgentCommand.execFailDesc15_n81i“"// "执行失败：源文件“"
								+ cfu.getFileName() + "”" + "i18n_client.AgentCommand.execFailDesc8_n81i--" + upgradeFile.getAbsolutePath();
								resultState = RESULT_FAIL;
								next = false;
								break;
							}
						} else {
							resultDesc = "i18n_client.AgentCommand.execFailDesc14_n81i";// "执行失败：源文件名为空！"
							resultState = RESULT_FAIL;
							next = false;
							break;
						}
					}
				}
			}
			String resultStr = "";
			boolean flag = false;
			// 停用进程
			if (next && stepState > 0 && stepState < RESULT_KILL_OK) {
				String temp = "";
				if (isServer) {
					// Sends the DC upgrade request up to five times, sleeping 30 s after each
					// failure, so five failures take at least 150 s. The outcome does not stop the
					// flow; it only prefixes the kill description.
					for(int i=0;i<5;i++){
						Future<?> future = Common.service.submit(new SSLClient(Thread.currentThread().getName()+" >> DC升级请求", "char:upgradeServer", null, Utils.getLocalIp()));
						String msg=(String) future.get();
						temp = Contants.getDescByResult(msg);
						if(Contants.isSucessByResult(msg)){
							break;
						}else{
							try {
								Thread.sleep(30*1000);
							} catch (InterruptedException e) {
								logger.error(Utils.printExceptionStack(e));
							}
						}
					}
					temp = "i18n_client.AgentCommand.DCupdate_n81i" + (temp != null && temp.trim().length() > 0 ? temp : "i18n_client.AgentCommand.fail_n81i") + ";";// "DC更新："+temp+"; "
				}

				Date execTime = new Date();
				// Pid files are taken in entry order. An empty cfuList gives an empty array, which
				// killProcessCmd reports as a failure.
				String[] pidArr = new String[cfuList.size()];
				int i = 0;
				for (ParamUpgrade cfu : cfuList) {
					pidArr[i++] = cfu.getPidFile();
				}
				resultStr = killProcessCmd(pidArr);
				String[] res = resultStr.split(RESULT_SEPRATOR_SPLIT);
				if (res != null && res.length >= 2) {
					resultState = Integer.parseInt(res[0]);
					resultDesc = temp + res[1];

				}
				// Promoted to 50 and reported, so a later resume can start from the backup stage.
				if (resultState == RESULT_OK) {
					flag = true;
					resultState = RESULT_KILL_OK;
					TaskResultOper.sendTaskResult(command.getExecId(), command.getExecType(), resultState, resultDesc, "", execTime, new Date(), isServer, command.getIsLoop());
				} else {
					flag = false;
				}
			}

			// 备份
			if (next && (flag || stepState == RESULT_KILL_OK)) {
				Date execTime = new Date();
				StringBuffer sb = new StringBuffer();
				for (ParamUpgrade cfu : cfuList) {
					// Each entry's backup is based on its own cover path. The loop stops at the
					// first failure, and the descriptions are joined with ';'.
					resultStr = backupCmd(cfu.getBackups(), cfu.getCover(), curVersion);
					String[] res = resultStr.split(RESULT_SEPRATOR_SPLIT);
					if (res != null && res.length >= 2) {
						resultState = Integer.parseInt(res[0]);
						sb.append(res[1] + ";");
					}
					if (resultState == RESULT_FAIL) {
						break;
					}
				}
				resultDesc = sb.toString();
				if (resultState == RESULT_OK) {
					flag = true;
					resultState = RESULT_BACKUP_OK;
					TaskResultOper.sendTaskResult(command.getExecId(), command.getExecType(), resultState, resultDesc, "", execTime, new Date(), isServer, command.getIsLoop());
				} else {
					flag = false;
				}
			}

			// 复制
			if (next && (flag || stepState == RESULT_BACKUP_OK)) {
				Date execTime = new Date();

				// The copy list is built once, outside the retry loop. updateCmd changes these
				// objects (flags, and cover set to "/"), so later retries see the changed values.
				ParamCoverUpdate[] updates = handleCoverUpdates(cfuList, reVersion, upgradePath);
				// Up to five copy attempts with a 30 s pause after each failure; the last
				// attempt's state and description are kept.
				for (int i = 0; i < 5; i++) {
					resultStr = updateCmd(updates);
					String[] res = resultStr.split(RESULT_SEPRATOR_SPLIT);
					if (res != null && res.length >= 2) {
						resultState = Integer.parseInt(res[0]);
						resultDesc = res[1];
					}
					if (resultState == RESULT_OK) {
						break;
					}else{
						try {
							Thread.sleep(30*1000);
						} catch (InterruptedException e) {
							logger.error(Utils.printExceptionStack(e));
						}
					}
				}
				if (resultState == RESULT_OK) {
					flag = true;
					resultState = RESULT_UPDATE_OK;
					TaskResultOper.sendTaskResult(command.getExecId(), command.getExecType(), resultState, resultDesc, "", execTime, new Date(), isServer, command.getIsLoop());
				} else {
					flag = false;
				}

				// 更新成功，记录DC版本
				if (flag && isServer) {
					Long curVer = Long.parseLong(VersionCfg.getValue("NS_version"));
					if (curVer < curVersion) {
						VersionCfg.setValue("NS_version", curVersion + "");
						logger.info("DC升级到版本" + curVersion);
					}
				}
			}

			// 启动
			if (next && (flag || stepState == RESULT_UPDATE_OK)) {
				Date execTime = new Date();
				List<ParamCmdExec> startList = new ArrayList<ParamCmdExec>();
				for (ParamUpgrade cfu : cfuList) {
					ParamCmdExec exec = new ParamCmdExec();
					exec.setExecCmd(cfu.getStartupFile());
					exec.setExecParams(cfu.getExecParams());
					exec.setExecResult(cfu.getPidFile());
					exec.setMaxWaitTime(cfu.getMaxWaitTime());
					exec.setUsername(cfu.getUsername());
					exec.setParam1(cfu.getParam1());
					exec.setForceExec("Y");
					exec.setResidentFlag("Y");
					exec.setReturnFlag("N");
					startList.add(exec);
				}
				// The state passed in is normally 70 here, neither 80 nor 81, so startCmd
				// validates and launches each entry. isRestart false lets it check for a process
				// that is already running.
				resultStr = startCmd(startList, execTime, false, resultState);
				String[] res = resultStr.split(RESULT_SEPRATOR_SPLIT);
				if (res != null && res.length >= 2) {
					resultState = Integer.parseInt(res[0]);
					resultDesc = res[1];
				}
			}
		} catch (Exception e) {
			resultDesc = "i18n_client.AgentCommand.execFailDesc18_n81i，" + e.getMessage() + "，i18n_client.AgentCommand.execFailDesc10.showDetail_n81i";
			resultState = RESULT_FAIL;
			logger.error(pre + "anormly：" + Utils.printExceptionStack(e));
		}
		logger.info(pre + "结束……");
		return resultState + RESULT_SEPRATOR + resultDesc;

	}

	/**
	 * 将备份项压缩到本地备份目录
	 * 
	 * @param backups
	 *            备份项列表
	 * @param oppositeBackupDir
	 *            相对路径的基准目录
	 * @param version
	 *            版本号，用于生成备份文件名
	 * @return 结果状态与描述
	 */
	public String backupCmd(ParamBackup[] backups, String oppositeBackupDir, Long version) {
		// Archives each backup entry into the local backup root, under an optional backupTo
		// subfolder. The loop stops at the first hard failure, and the overall state is that of
		// the last entry processed.
		logger.info("备份开始……");
		String resultDesc = "";
		long resultState = RESULT_FAIL;
		try {
			// Nothing to back up counts as success.
			if (backups == null || backups.length <= 0) {
				resultDesc = "i18n_client.AgentCommand.backupSuccess1_n81i";// "没有需要备份的源文件路径信息！"
				resultState = RESULT_OK;
			} else {
				StringBuffer sb = new StringBuffer();
				CompressFileMgr cfmImpl = new CompressFileMgr();
				for (int i = 0; i < backups.length; i++) {
					ParamBackup backup = backups[i];
					logger.debug("backupCmd---->oppositeBackupDir=" + oppositeBackupDir);
					// A relative backup path is resolved against the base. When the base is not an
					// existing directory, its parent is used instead.
					if (oppositeBackupDir != null && oppositeBackupDir.trim().length() > 0) {
						backup.setBackup(getFilePath(backup.getBackup(), oppositeBackupDir));
					}
					String backupPath = backup.getBackup();
					if (backup.getBackup() == null || backup.getBackup().trim().length() <= 0) {
						resultDesc = "i18n_client.AgentCommand.backupFail1_n81i";// "没有需要备份的源文件路径信息；"
						sb.append(resultDesc + ";");
						resultState = RESULT_FAIL;
						break;
					}
					File srcFile = new File(backup.getBackup().trim());
					if (!srcFile.exists()) {
						resultDesc = "i18n_client.AgentCommand.backup_n81i“" + backupPath + "” i18n_client.AgentCommand.backupFail2_n81i--" + srcFile.getAbsolutePath();// "文件或者目录不存在--"+srcFile.getAbsolutePath()
						sb.append(resultDesc + ";");
						resultState = RESULT_FAIL;
						break;
					} else if (srcFile.isDirectory() && srcFile.list().length <= 0) {
						resultDesc = "i18n_client.AgentCommand.backup_n81i“" + backupPath + "”i18n_client.AgentCommand.backupSuccess2_n81i";// "备份目录为空，略过不备份"
						sb.append(resultDesc + ";");
						resultState = RESULT_OK;
					} else {
						boolean isAbs = false;
						if ("Y".equals(handleYesOrNoField(backup.getIsAbs()))) {
							isAbs = true;
						}
						if (backup.getBackupTo() != null && backup.getBackupTo().trim().length() > 0) {
							// The archive goes into a backupTo subfolder of the backup root, or
							// into the root itself when backupTo is empty.
							backup.setBackupTo(Contants.localBackupPath + File.separator + backup.getBackupTo().trim());
						} else {
							backup.setBackupTo(Contants.localBackupPath);
						}

						// For example, source "conf" with version 12 gives "conf_12_bak" plus the
						// OS-specific suffix; getRecoverSource rebuilds the same name to find it.
						String compressName = backup.getBackupTo() + File.separator + getBakFileName(srcFile.getName(), version, isAbs);
						File destDirFile = new File(compressName);
						if (!destDirFile.exists()) {
							if (!destDirFile.getParentFile().exists()) {
								destDirFile.getParentFile().mkdirs();
							}
							// 可写校验
							if (!destDirFile.getParentFile().canWrite()) {
								resultDesc = "i18n_client.AgentCommand.backup_n81i“" + backupPath + "”i18n_client.AgentCommand.backupFail4_n81i”" + backup.getBackupTo() + "“"
										+ "i18n_client.AgentCommand.readonly_n81i";// "文件夹不可写--"+backup.getBackupTo()
								sb.append(resultDesc + ";");
								resultState = RESULT_FAIL;
								break;
							} else {
								// Exclusions are resolved against the backup path and written back
								// into the same array.
								String[] excepts = backup.getExcept();
								if (excepts != null && excepts.length > 0) {
									for (int j = 0; j < excepts.length; j++) {
										if (excepts[j] != null && excepts[j].trim().length() > 0) {
											excepts[j] = getFilePath(excepts[j], backup.getBackup());
										}
									}
								}
								boolean flag = cfmImpl.compressFile(srcFile.getAbsolutePath(), destDirFile.getAbsolutePath(), excepts, isAbs);
								resultDesc = flag ? "i18n_client.AgentCommand.backup_n81i“" + backupPath + "”i18n_client.AgentCommand.backupSuccess3_n81i"
										+ destDirFile.getAbsolutePath()
										: "i18n_client.AgentCommand.backup_n81i“" + backupPath + "”i18n_client.AgentCommand.backupFail3_n81i";
								sb.append(resultDesc + ";");
								resultState = flag ? RESULT_OK : RESULT_FAIL;

								logger.debug(resultDesc + ": " + srcFile.getAbsolutePath() + " to " + destDirFile.getAbsolutePath());
								if (resultState == RESULT_FAIL) {
									break;
								}
							}
						} else {
							// 备份文件已存在，视为备份成功
							resultDesc = "i18n_client.AgentCommand.backup_n81i“" + backupPath + "”i18n_client.AgentCommand.backupSuccess4_n81i" + destDirFile.getAbsolutePath();
							sb.append(resultDesc + ";");
							resultState = RESULT_OK;
						}
					}
				}
				resultDesc = resultState == RESULT_OK ? "i18n_client.AgentCommand.backupSuccess5_n81i：" + sb.toString()
						: "i18n_client.AgentCommand.backupFail5_n81i：" + sb.toString(); // "备份失败："

			}
		} catch (Exception e) {
			resultDesc = "i18n_client.AgentCommand.backupFail6_n81i，" + e.getMessage() + "，i18n_client.AgentCommand.execFailDesc10.showDetail_n81i";
			resultState = RESULT_FAIL;
			logger.error("备份异常：" + Utils.printExceptionStack(e));
		}
		logger.info("备份结束……");
		return resultState + RESULT_SEPRATOR + resultDesc;
	}

	/**
	 * Copies or unpacks each update source over its target directory. For each entry it normalizes
	 * the flags, requires an existing source and a usable target, and runs the listed deletes
	 * before copying. It stops at the first failure and reports the accumulated per-entry
	 * descriptions.
	 */
	public String updateCmd(ParamCoverUpdate[] updates) {
		logger.info("更新或恢复开始……");
		File sourceFile = null;
		File coverDir = null;
		String resultDesc = "";
		long resultState = RESULT_FAIL;
		try {
			if (updates == null || updates.length <= 0) {
				resultDesc = "i18n_client.AgentCommand.coverSuccess1_n81i";// "没有需要复制的源文件信息，覆盖成功"
				resultState = RESULT_OK;
			} else {
				StringBuffer sb = new StringBuffer();
				CompressFileMgr cfmImpl = new CompressFileMgr();
				ParamCoverUpdate update = null;
				for (int i = 0; i < updates.length; i++) {
					update = updates[i];
					boolean flag = true;
					boolean isCompressFile = false;
					update.setIsCreateCover(handleYesOrNoField(update.getIsCreateCover()));
					boolean isAbs = false;
					if ("Y".equals(handleYesOrNoField(update.getIsAbs()))) {
						isAbs = true;
					}
					if (update.getSource() != null && update.getSource().trim().length() > 0) {
						sourceFile = new File(update.getSource().trim());
						if (sourceFile.exists()) {
							isCompressFile = CompressFileMgr.isCompressFile(sourceFile);
							String os = System.getProperty("os.name");
							// Outside Windows, a compressed source flagged absolute unpacks at the
							// root. cover is set to "/" only when empty, so messages still show a
							// non-empty configured cover.
							if (!os.startsWith("Windows") && isCompressFile && isAbs) {
								coverDir = new File("/");

								if (update.getCover() == null || update.getCover().trim().length() <= 0) {
									update.setCover("/");
								}
							} else {
								if (update.getCover() != null && update.getCover().trim().length() > 0) {
									coverDir = new File(update.getCover().trim());
									// isCreateCover was normalized above, so this exact "N" match
									// is enough.
									if (!coverDir.exists() && "N".equals(update.getIsCreateCover())) {
										resultDesc = "i18n_client.AgentCommand.coverFail1_n81i“" + update.getCover() + "”"
												+ "i18n_client.AgentCommand.coverFail4_n81i--" + coverDir.getAbsolutePath();// "覆盖目录“"+update.getCover()+"”："+"目标目录不存在，不允许自动创建--"+coverDir.getAbsolutePath();
										sb.append(resultDesc + ";");
										resultState = RESULT_FAIL;
										break;
									}
									if (!coverDir.exists()) {
										coverDir.mkdirs();
									}
								} else {
									resultDesc = "i18n_client.AgentCommand.coverFail1_n81i“" + update.getCover() + "”" + "i18n_client.AgentCommand.coverFail3_n81i";// "覆盖目录“"+update.getCover()+"”："+"目录不能为空"
									sb.append(resultDesc + ";");
									resultState = RESULT_FAIL;
									break;
								}
							}
						} else {
							resultDesc = "i18n_client.AgentCommand.coverFail1_n81i“" + update.getCover() + "”" + "i18n_client.AgentCommand.coverFail2_n81i--" + sourceFile.getAbsolutePath();// "覆盖目录“"+update.getCover()+"”："+"文件不存在--"+sourceFile.getAbsolutePath()
							sb.append(resultDesc + ";");
							resultState = RESULT_FAIL;
							break;
						}
					} else {
						resultDesc = "i18n_client.AgentCommand.coverFail1_n81i“" + update.getCover() + "”" + "i18n_client.AgentCommand.coverFail1_n81i";// "覆盖目录“"+update.getCover()+"”："+"源文件路径信息不能为空"
						sb.append(resultDesc + ";");
						resultState = RESULT_FAIL;
						break;
					}

					// Compares the paths as given, without canonicalizing them, so only literally
					// equal paths are rejected here.
					if (sourceFile.getPath().equals(coverDir.getPath())) {
						resultDesc = "i18n_client.AgentCommand.coverFail1_n81i“" + update.getCover() + "”" + "i18n_client.AgentCommand.coverFail5_n81i“" + update.getCover() + "”"
								+ "i18n_client.AgentCommand.coverFail5.sameDir_n81i";// "文件或者目录，与源目录相同"
						sb.append(resultDesc + ";");
						resultState = RESULT_FAIL;
						break;
					}

					// Checked on the final target, which may be "/" in the absolute-archive case.
					if (!coverDir.canWrite()) {
						resultDesc = "i18n_client.AgentCommand.coverFail1_n81i“" + update.getCover() + "”" + "i18n_client.AgentCommand.coverFail7_n81i--" + coverDir.getAbsolutePath();// "文件夹不可写--"+coverDir.getAbsolutePath()
						sb.append(resultDesc + ";");
						resultState = RESULT_FAIL;
						break;
					}

					
					// Deletes run before the copy, so the listed paths are gone before new content
					// arrives.
					String delMsg = delete(update.getDelete(), coverDir.getAbsolutePath());
					if (!StringUtils.isEmpty(delMsg)) {
						sb.append(delMsg + ";");
					}
					// copyDirectoryToDirectory places the source directory inside coverDir rather
					// than merging its contents. The unpack branch receives isAbs, and only it can
					// set flag to false; a failed copy throws.
					if (sourceFile.isDirectory()) {
						FileUtils.copyDirectoryToDirectory(sourceFile, coverDir);
					} else if (isCompressFile) {

						flag = cfmImpl.decompressFile(sourceFile.getAbsolutePath(), coverDir.getAbsolutePath(), isAbs);
					} else {
						// A target that names an existing file is replaced by its directory, so
						// the copy lands next to it.
						if (coverDir.isFile()) {
							coverDir = coverDir.getParentFile();
						}
						FileUtils.copyFileToDirectory(sourceFile, coverDir);
					}
					resultDesc = flag ? "i18n_client.AgentCommand.coverFail1_n81i“" + update.getCover() + "”" + "i18n_client.AgentCommand.coverSuccess2_n81i, " + sourceFile.getAbsolutePath()
							+ "i18n_client.AgentCommand.coverSuccess2.to_n81i " + coverDir.getAbsolutePath()// ,成功复制到
							: "i18n_client.AgentCommand.coverFail1_n81i“" + update.getCover() + "”" + "i18n_client.AgentCommand.coverFail6_n81i";// "失败",
					sb.append(resultDesc + ";");
					resultState = flag ? RESULT_OK : RESULT_FAIL;
					logger.debug(resultDesc);
					if (resultState == RESULT_FAIL) {
						break;
					}
				}
				resultDesc = resultState == RESULT_OK ? "i18n_client.AgentCommand.coverSuccess3_n81i：" + sb.toString() // "成功--"
						: "i18n_client.AgentCommand.coverFail8_n81i：" + sb.toString(); // "覆盖失败："
			}
		} catch (Exception e) {
			resultDesc = "i18n_client.AgentCommand.coverFail9_n81i," + e.getMessage() + "，i18n_client.AgentCommand.execFailDesc10.showDetail_n81i";
			resultState = RESULT_FAIL;
			logger.error("覆盖命令异常：" + Utils.printExceptionStack(e));
		}
		logger.info("更新或恢复结束……");
		return resultState + RESULT_SEPRATOR + resultDesc;
	}

	/**
	 * Stops the processes listed in each pid file. A blank path, a missing file or no live pid
	 * counts as stopped. Otherwise every listed pid is killed and liveness is rechecked up to five
	 * times, 30 s apart. The first file whose process survives ends the loop with failure.
	 */
	public String killProcessCmd(String[] pidFileArr) {
		logger.info("停用进程集开始……");
		String resultDesc = "";
		long resultState = RESULT_FAIL;
		try {

			if (pidFileArr != null && pidFileArr.length > 0) {
				StringBuffer sb = new StringBuffer();
				for (String pidFileStr : pidFileArr) {
					logger.debug("upgradeKillProcess pidFile------->" + pidFileStr);
					// defaultString keeps the File constructor from throwing on null; the null
					// case then takes the first branch.
					File pidFile = new File(StringUtils.defaultString(pidFileStr));
					if (pidFileStr == null || pidFileStr.trim().length() <= 0) {
						resultState = RESULT_OK;
						resultDesc = "i18n_client.AgentCommand.killProcSuccess1_n81i";// "PID文件路径为空，不需要停用"
						sb.append(resultDesc + "；");
					} else if (!pidFile.exists()) {
						resultState = RESULT_OK;// 停用，文件不存在或者流程不存在，当做停用成功
						resultDesc = "i18n_client.AgentCommand.deactivate_n81i“" + pidFileStr + "”" + "i18n_client.AgentCommand.killProcSuccess2_n81i";// "停用“"+pidFileStr+"”，文件不存在，不需要停用"
						sb.append(resultDesc + "；");
					} else {
						String[] pidArr = ProcessUtil.getProcessIdByFile(pidFile);
						boolean isExist = false;
						if (pidArr != null && pidArr.length > 0) {
							for (int i = 0; i < pidArr.length; i++) {
								isExist = ProcessUtil.isProcessExistByPid(pidArr[i]);
								if (isExist) {
									break;
								}
							}
						}
						if (isExist) {
							// Kills every pid listed, not only the live one found above.
							for (int i = 0; i < pidArr.length; i++) {
								ProcessUtil.killProcess(pidArr[i]);
							}

							// 校验
							for (int j = 0; j < 5; j++) {
								// Re-reads the pid file on each pass. A process that never dies
								// gives five checks with a 30 s sleep after each, about 150 s,
								// then failure.
								pidArr = ProcessUtil.getProcessIdByFile(new File(pidFileStr));
								isExist = false;
								if (pidArr != null && pidArr.length > 0) {
									for (int i = 0; i < pidArr.length; i++) {
										isExist = ProcessUtil.isProcessExistByPid(pidArr[i]);
										if (isExist) {
											break;
										}
									}
								}
								if (!isExist) {
									break;
								} else {
									try {
										Thread.sleep(30000);
									} catch (InterruptedException e) {

										logger.error(Utils.printExceptionStack(e));
									}
								}
							}
							resultState = isExist ? RESULT_FAIL : RESULT_OK;
							resultDesc = isExist ? "i18n_client.AgentCommand.deactivate_n81i“" + pidFileStr + "”" + "i18n_client.AgentCommand.killProcFail2_n81i" // "停用“"+pidFileStr+"”失败"
									: "i18n_client.AgentCommand.deactivate_n81i“" + pidFileStr + "”" + "i18n_client.AgentCommand.killProcSuccess4_n81i";// "停用“"+pidFileStr+"”成功"
							sb.append(resultDesc + "；");
							if (resultState == RESULT_FAIL) {
								break;
							}
						} else {
							resultDesc = "i18n_client.AgentCommand.deactivate_n81i“" + pidFileStr + "”" + "i18n_client.AgentCommand.killProcSuccess3_n81i";// "停用“"+pidFileStr+"”，流程不存在，不需要停用"
							sb.append(resultDesc + "；");
							resultState = RESULT_OK;// 停用，文件不存在或者流程不存在，当做停用成功
						}
					}

				}
				// The overall state is that of the last file processed; an empty array takes the
				// else branch and fails.
				resultDesc = resultState == RESULT_OK ? "i18n_client.AgentCommand.killProcSuccess5_n81i：" + sb.toString()
						: "i18n_client.AgentCommand.killProcFail3_n81i：" + sb.toString();
			} else {
				resultDesc = "i18n_client.AgentCommand.killProcFail1_n81i";// 停用任务信息为空
				resultState = RESULT_FAIL;
			}
		} catch (Exception e) {
			resultDesc = "i18n_client.AgentCommand.killProcFail4_n81i，" + e.getMessage() + "，i18n_client.AgentCommand.execFailDesc10.showDetail_n81i";
			resultState = RESULT_FAIL;
			logger.error("Disable process set exception：" + Utils.printExceptionStack(e));
		}
		logger.info("停用进程集结束……");
		return resultState + RESULT_SEPRATOR + resultDesc;
	}

	/**
	 * Starts each command. States 80 or 81 skip all execution and map straight to ok or fail. A
	 * resident command outside restart mode that already runs is skipped unless forceExec is "Y",
	 * in which case it is killed and relaunched. After launch it waits, then checks pids for
	 * resident commands or reads execResult as a result file for the others. Return paths go to an
	 * async sender.
	 */
	public String startCmd(List<ParamCmdExec> execList, Date startTime, boolean isRestart, long stepState) {
		logger.info("启动开始……");
		String resultDesc = "";
		String temp = "";
		StringBuffer sb = new StringBuffer();
		long resultState = RESULT_FAIL;

		try {
			if (execList != null && execList.size() > 0) {
				List<String> returnFileList = new ArrayList<String>();
				for (ParamCmdExec exec : execList) {
					if (stepState != RESULT_START_OK && stepState != RESULT_START_FAIL) {
						if (exec.getExecCmd() == null || exec.getExecCmd().trim().length() <= 0) {
							temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.startCmdFail1_n81i;";// 执行命令不能为空
							sb.append(temp);
							resultState = RESULT_FAIL;
							break;
						} else if (exec.getExecResult() == null || exec.getExecResult().trim().length() <= 0) {
							temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.startCmdFail2_n81i;";// PID文件名不能为空
							sb.append(temp);
							resultState = RESULT_FAIL;
							break;
						} else if (!ProcessUtil.checkUserOrGroupExist(exec.getUsername(), null)) {
							temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.startCmdFail3_n81i";// 执行用户不存在
							sb.append(temp);
							resultState = RESULT_FAIL;
							break;
						} else {
							boolean residentFlag = false;
							// handleYesOrNoField makes the flag case- and blank-tolerant: " y "
							// counts as "Y" and null counts as "N".
							if ("Y".equals(handleYesOrNoField(exec.getResidentFlag()))) {
								residentFlag = true;
							}

							if (residentFlag && !isRestart) {
								File pidFile = new File(exec.getExecResult());
								boolean isExist = false;
								String[] pidArr = null;
								if (pidFile.exists()) {
									pidArr = ProcessUtil.getProcessIdByFile(pidFile);
									if (pidArr != null) {

										for (int i = 0; i < pidArr.length; i++) {
											isExist = ProcessUtil.isProcessExistByPid(pidArr[i]);
											if (isExist) {
												break;
											}
										}
									}
								}
								if (isExist) {
									if (!"Y".equals(handleYesOrNoField(exec.getForceExec()))) {
										resultState = RESULT_OK;
										temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.startCmdSuccess2_n81i;";// 流程已存在，不需要重新启动
										sb.append(temp);
										continue;
									}

									// 先停后启
									for (int i = 0; i < pidArr.length; i++) {
										ProcessUtil.killProcess(pidArr[i]);
									}

								}
							}

							// 异步
							String resultMsg = ProcessUtil.runExec(exec.getExecCmd(), exec.getExecParams(), exec.getUsername(), exec.getParam1());
							// Defaults to 3 seconds; a non-numeric maxWaitTime throws and fails
							// the whole start.
							long delay = 3;// 3秒

							if (exec.getMaxWaitTime() != null && !"".equals(exec.getMaxWaitTime().trim())) {
								delay = Long.parseLong(exec.getMaxWaitTime().trim());
							}
							if (delay > 0) {
								// wait needs this object's monitor, hence the synchronized block;
								// here it pauses for the delay, for example maxWaitTime "10" gives
								// 10000 ms.
								synchronized (this) {
									logger.debug("wait: " + delay + " seconds");
									this.wait(delay * 1000);
								}
							}

							if (residentFlag) {
								File pidFile = new File(exec.getExecResult());
								boolean isExist = false;
								if (pidFile.exists()) {
									String[] pidArr = ProcessUtil.getProcessIdByFile(pidFile);
									isExist = false;
									String notExitPids = null;
									if (pidArr != null) {
										// Success needs every pid alive; the loop stops at the
										// first dead one. An empty pid array leaves isExist false
										// and notExitPids null, which selects the startCmdFail4
										// message.
										for (int i = 0; i < pidArr.length; i++) {
											isExist = ProcessUtil.isProcessExistByPid(pidArr[i]);
											if (!isExist) {
												notExitPids = pidArr[i];
												break;
											}
										}
									}
									resultState = isExist ? RESULT_OK : RESULT_FAIL;
									if (isExist) {
										temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.success_n81i;";
									} else {
										temp = "i18n_client.AgentCommand.exec_n81i" + exec.getExecCmd()
												+ "”failed, " + (notExitPids == null ? "i18n_client.AgentCommand.startCmdFail4_n81i;"
												: "PID “" + notExitPids + "”" + "i18n_client.AgentCommand.execFailDesc8_n81i;");
									}
								} else {
									resultState = RESULT_FAIL;
									temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.startCmdFail6_n81i“" + pidFile.getAbsolutePath() + "”"
											+ "i18n_client.AgentCommand.execFailDesc8_n81i;";// PID文件不存在
								}
							} else {

								File resultFile = new File(exec.getExecResult());
								if (resultFile.exists()) {
									String[] result = FileWrUtil.cfgFileReader(resultFile);
									if (result != null && result.length > 0) {
										// Only the first line is read, as "state|description". For
										// example, "0|done" gives state 0 and "Success，done". A
										// non-numeric state throws and fails the whole call.
										String[] res = (result[0]).split("\\|");
										if (res != null && res.length >= 1) {
											resultState = Long.parseLong(res[0]);
											logger.debug("startCmd resultState-->" + resultState);
											String outcome = resultState == RESULT_OK ? "Success" : "Failed";
											if (res.length >= 2) {
												temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + outcome + "，" + res[1] + ";";
											} else {
												temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + outcome + ";";
											}
										}
									} else {
										resultState = RESULT_FAIL;
										temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.startCmdFail7_n81i;";// 执行结果为空
									}
								} else {
									resultState = RESULT_FAIL;
									temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.startCmdFail8_n81i“" + resultFile.getAbsolutePath() + "”"
											+ "i18n_client.AgentCommand.execFailDesc8_n81i;";// 执行结果文件不存在
								}

							}

							sb.append(temp);
							if (resultMsg != null && resultMsg.length() > 0) {
								sb.append(resultMsg + ";");
							}
						}
					} else {
						// Replay of a recorded start result: 80 maps to ok and 81 to fail, and no
						// command runs.
						resultState = stepState == RESULT_START_OK ? RESULT_OK : RESULT_FAIL;
					}

					// 收集需要回传的结果文件路径
					if (exec.getReturnFlag() != null && "Y".equalsIgnoreCase(exec.getReturnFlag().trim())) {
						returnFileList.add(exec.getReturnPath());
					}
					if (resultState == RESULT_FAIL) {
						break;
					}
				}

				// The file transfer runs in its own thread. The state becomes 80 or 81, which
				// exec's parity check still reads as success or failure.
				if (returnFileList.size() > 0) {
					ReturnFilePO rfPO = new ReturnFilePO();
					rfPO.setTaskId(command.getExecId());
					rfPO.setTaskType(command.getExecType());
					rfPO.setUuid(Contants.AGENT_HOST_UUID);
					rfPO.setState(resultState);
					rfPO.setStartTime(startTime);
					rfPO.setEndTime(new Date());
					rfPO.setIsLoop(command.getIsLoop());
					TaskReturnHandle.startTaskReturnFileThread(rfPO, returnFileList);

					// 状态改为传输中
					resultState = resultState == RESULT_OK ? RESULT_START_OK : RESULT_START_FAIL;
				}

				// Both 0 and 80 count as success for the description.
				if (resultState != RESULT_OK && resultState != RESULT_START_OK) {
					resultDesc = "i18n_client.AgentCommand.startCmdFail9_n81i：" + sb.toString();
				} else {
					resultDesc = "i18n_client.AgentCommand.startCmdSuccess4_n81i：" + sb.toString();// "启动进程成功："
				}
			} else {
				resultDesc = "i18n_client.AgentCommand.startCmdSuccess1_n81i";// "没有需要启动的进程任务信息"
				resultState = RESULT_OK;
				logger.debug(resultDesc);
			}
		} catch (Exception e) {
			resultDesc = "i18n_client.AgentCommand.startCmdFail10_n81i，" + e.getMessage() + "，i18n_client.AgentCommand.execFailDesc10.showDetail_n81i";
			resultState = RESULT_FAIL;
			logger.error("Start abnormity: " + Utils.printExceptionStack(e));
		}
		logger.info("启动结束……");
		return resultState + RESULT_SEPRATOR + resultDesc;
	}
	
	/**
	 * Runs each command once on the shared executor and parses "state|description" from its
	 * output. A command that times out or is interrupted has its worker thread stopped and its
	 * future cancelled. Replay states 80 and 81, return-path collection and the failure break work
	 * as in startCmd.
	 */
	public String singleExecCmd(List<ParamCmdExec> execList, Date startTime, long stepState) {
		logger.info("单次命令执行开始……");
		String resultDesc = "";
		String  temp ="";
		StringBuffer sb = new StringBuffer();
		long resultState = RESULT_FAIL;
		try {
			if (execList != null && execList.size() > 0) {
				List<String> returnFileList = new ArrayList<String>();
				for (ParamCmdExec exec : execList) {
					if (stepState != RESULT_START_OK && stepState != RESULT_START_FAIL) {
						if (exec.getExecCmd() == null || exec.getExecCmd().trim().length() <= 0) {
							sb.append("The execution of“" + exec.getExecCmd() + "”failed and the execution command was empty;");
							resultState = RESULT_FAIL;
							break;
						} else if(!ProcessUtil.checkUserOrGroupExist(exec.getUsername(), null)) {
							temp = "i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + " i18n_client.AgentCommand.singleCmdFail2_n81i;";
							sb.append(temp);
							resultState = RESULT_FAIL;
							break;
						}else{
							final String execCmd = exec.getExecCmd();
							final String username=exec.getUsername();
							final String pass=exec.getParam1();
							// The caller's thread name is copied onto the pool thread so its log
							// lines carry the caller's name.
							final String  threadName=Thread.currentThread().getName();
							// The pool thread stores itself here, so the timeout handler can reach
							// the thread that is running the command.
							final AtomicReference<Thread> worker = new AtomicReference<Thread>();
							Future<String> future = Common.service.submit(new Callable<String>() {
								@Override
								public String call() throws Exception {
									worker.set(Thread.currentThread());
									Thread.currentThread().setName(threadName);
									return ProcessUtil.runExecGetResult(execCmd, username, pass);
								}
							});
							// Here the delay is the timeout for future.get; a value of 0 times out
							// unless the result is already there. A non-numeric value throws and
							// fails the whole call.
							long delay = 3;// 3秒
							if (exec.getMaxWaitTime() != null && !"".equals(exec.getMaxWaitTime().trim())) {
								delay = Long.parseLong(exec.getMaxWaitTime().trim());
								logger.debug("singleExecCmd Timeout time value: "+ delay + " seconds");
							}
							try{
								// An ExecutionException from the command is not caught here; it
								// reaches the outer catch and fails the whole method.
								String  result = future.get(delay,TimeUnit.SECONDS);
								logger.debug("singleExecCmd result-->" + result);
								if (result != null && !result.isEmpty()) {
									String[] res = (result).split("\\|");
									if (res != null && res.length >= 1) {
										resultState = Long.parseLong(res[0]);
										logger.debug("singleExecCmd resultState-->" + resultState);
										String outcome = resultState == RESULT_OK ? "i18n_client.AgentCommand.success_n81i" : "i18n_client.AgentCommand.fail_n81i"; 
										if (res.length >= 2) {
											temp = "i18n_client.AgentCommand.exec_n81i“"+ exec.getExecCmd() + "”" + outcome + "，" + res[1] + ";";
											sb.append(temp);
										} else {
											temp = "i18n_client.AgentCommand.exec_n81i“"+ exec.getExecCmd() + "”" + outcome  + ";"; 
											sb.append(temp);
										}
									}
								} else {
									resultState = RESULT_FAIL;
									sb.append("i18n_client.AgentCommand.exec_n81i“"+ exec.getExecCmd() + "”" + "i18n_client.AgentCommand.singleCmdFail3_n81i");
								}
							}catch(TimeoutException e){
								thread = worker.get();
								if(thread!=null && thread.isAlive()){
									thread.stop();
									logger.debug(execCmd+"---singleExecCmd Timeout stop thread--"+thread.isAlive());
								}
								future.cancel(true);
								resultState = RESULT_FAIL;
								sb.append("i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.singleCmdFail4_n81i;");  
								logger.debug("---------singleExecCmd timeout----------");
							}catch(InterruptedException e){
								thread = worker.get();
								if(thread!=null && thread.isAlive()){
									thread.stop();
									logger.debug(execCmd+"---singleExecCmd Interrupted stop thread--"+thread.isAlive());
								}
								future.cancel(true);
								resultState = RESULT_FAIL;
								sb.append("i18n_client.AgentCommand.exec_n81i“" + exec.getExecCmd() + "”" + "i18n_client.AgentCommand.singleCmdFail5_n81i;");
								logger.debug("---------singleExecCmd Interrupted----------");
							}
						}
					} else {
						resultState = stepState == RESULT_START_OK ? RESULT_OK : RESULT_FAIL;
					}
		
					// 收集需要回传的结果文件路径
					if (exec.getReturnFlag() != null && "Y".equalsIgnoreCase(exec.getReturnFlag().trim())) {
						returnFileList.add(exec.getReturnPath());
					}
					if (resultState == RESULT_FAIL) {
						break;
					}
				}
				if (returnFileList.size() > 0) {
					ReturnFilePO rfPO = new ReturnFilePO();
					rfPO.setTaskId(command.getExecId());
					rfPO.setTaskType(command.getExecType());
					rfPO.setUuid(Contants.AGENT_HOST_UUID);
					rfPO.setState(resultState);
					rfPO.setStartTime(startTime);
					rfPO.setEndTime(new Date());
					rfPO.setIsLoop(command.getIsLoop());
					TaskReturnHandle.startTaskReturnFileThread(rfPO, returnFileList);
					// 状态改为传输中
					resultState = resultState == RESULT_OK ? RESULT_START_OK : RESULT_START_FAIL;
				}
				if (resultState != RESULT_OK && resultState != RESULT_START_OK) {
					resultDesc = "i18n_client.AgentCommand.singleCmdFail6_n81i："+sb.toString();
				} else {
					resultDesc = "i18n_client.AgentCommand.singleCmdSuccess2_n81i："+sb.toString();
				}
			} else {
				resultDesc = "Execution succeeded: no content specified, no need to execute";
				resultState = RESULT_OK;
				logger.debug(resultDesc);
			}
		} catch (Exception e) {
			resultDesc = "i18n_client.AgentCommand.singleCmdFail7_n81i，" + e.getMessage() + "，i18n_client.AgentCommand.execFailDesc10.showDetail_n81i";
			resultState = RESULT_FAIL;
			logger.error("Single command execution exception: " + Utils.printExceptionStack(e));
		}
		logger.info("单次命令执行结束……");
		return resultState + RESULT_SEPRATOR + resultDesc;
	}

	/**
	 * For example, ("conf", 12, false) gives "conf_12_bak" plus the suffix from CompressFileMgr,
	 * and a null name gives "12_bak" plus the suffix. backupCmd and getRecoverSource both use this
	 * name, so it must stay the same for both.
	 */
	private String getBakFileName(String oldFileName, long version, boolean isAbs) {
		String fileName = "";
		if (oldFileName != null) {
			fileName += oldFileName + "_";
		}
		fileName += version + "_bak" + CompressFileMgr.getCompressSuffixByOs(isAbs);
		return fileName;
	}

	/**
	 * Returns null for a blank path and the canonical path for an absolute one. A relative path is
	 * resolved against parent, or against parent's parent directory when parent is not an existing
	 * directory. For example, ("lib/a.jar", "/opt/app/conf/x.xml") gives
	 * "/opt/app/conf/lib/a.jar".
	 */
	private String getFilePath(String filepath, String parent) throws Exception {
		if (filepath != null && filepath.trim().length() > 0) {
			File file = new File(filepath);
			if (file.isAbsolute()) {
				return file.getCanonicalPath();
			} else if (parent != null && parent.trim().length() > 0) {
				File parentFile = new File(parent);
				if (!parentFile.isDirectory()) {
					parent = parentFile.getParent();
				}

				return new File(parent + File.separator + filepath).getCanonicalPath();
			} else {
				return file.getCanonicalPath();
			}
		}
		return null;
	}

	/**
	 * Deletes each non-blank entry, resolved against oppositeDelDir, and records one message per
	 * entry. The last ';' is removed so callers can add their own separator; no entries gives "".
	 */
	private String delete(String[] dels, String oppositeDelDir) throws Exception {
		StringBuffer sb = new StringBuffer();
		if (dels != null && dels.length > 0) {
			for (String del : dels) {
				if (del != null && del.trim().length() > 0) {
					del = getFilePath(del, oppositeDelDir);
					if (del != null) {
						File file = new File(del);
						if (file.exists()) {
							FileUtil.delDir(file);
							sb.append("i18n_client.AgentCommand.deleteSuccess_n81i”" + file.getCanonicalPath() + "“" + "i18n_client.AgentCommand.success_n81i;");
						} else {
							sb.append("i18n_client.AgentCommand.deleteFail_n81i”" + file.getCanonicalPath() + "“,i18n_client.AgentCommand.deleteFail.noFile_n81i;");
						}
					}
				}
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Constant names must match the command name exactly, because exec looks them up with valueOf.
	 */
	public enum UpgradeSteps {
		upgrade_agent, upgrade_other, upgrade_server, upgrade_kill_process, upgrade_backup, upgrade_update, upgrade_start, // 启动和恢复运行都用该变量控制
		upgrade_recover,upgrade_exec,single_exec;
	}

	/**
	 * Maps a Y/N field to exactly "Y" or "N": only a case-insensitive "Y" after trimming gives
	 * "Y", and null, blank or any other text gives "N".
	 */
	private String handleYesOrNoField(String field) {
		if (field == null || field.trim().length() <= 0) {
			return "N";
		}
		if ("Y".equalsIgnoreCase(field.trim())) {
			return "Y";
		}
		return "N";
	}

	/**
	 * 组装复制列表
	 * 
	 * @param cfuList
	 * @return
	 * @throws Exception
	 */
	private ParamCoverUpdate[] handleCoverUpdates(List<ParamUpgrade> cfuList, Long reVersion, String upgradePath) throws Exception {
		// In recovery mode every recovery entry of each upgrade entry is added. Its cover is
		// resolved against the upgrade entry's cover and its source is rebuilt by
		// getRecoverSource; a null recovery array throws and fails the upgrade. Otherwise each
		// upgrade entry gives one update whose source is resolved against upgradePath.
		List<ParamCoverUpdate> pcuList = new ArrayList<ParamCoverUpdate>();
		for (ParamUpgrade cfu : cfuList) {
			if (reVersion != null && reVersion > 0) {
				for (ParamCoverUpdate update : cfu.getRecoverys()) {
					update.setCover(getFilePath(update.getCover(), cfu.getCover()));
					update.setSource(getRecoverSource(update, reVersion));

					pcuList.add(update);
				}
			} else {
				ParamCoverUpdate update = new ParamCoverUpdate();
				update.setSource(getFilePath(cfu.getFileName(), upgradePath));

				update.setCover(cfu.getCover());
				update.setIsCreateCover(cfu.getIsCreateCover());
				update.setIsAbs(cfu.getIsAbs());
				update.setDelete(cfu.getDelete());
				pcuList.add(update);
			}
		}
		ParamCoverUpdate[] updates = new ParamCoverUpdate[pcuList.size()];
		return pcuList.toArray(updates);
	}

	private String getRecoverSource(ParamCoverUpdate update, Long reVersion) throws Exception {
		String source = update.getSource();
		logger.debug("getRecoverSource source----" + update.getSource());
		logger.debug("getRecoverSource cover----" + update.getCover());
		// An existing source path is used as it is, and a null source is returned unchanged.
		if (update.getSource() != null && !new File(update.getSource()).exists()) {
			String oldFileName = "";
			if (update.getCover() != null) {
				oldFileName = new File(update.getCover()).getCanonicalFile().getName();
			}
			boolean isAbs = false;
			if ("Y".equals(handleYesOrNoField(update.getIsAbs()))) {
				isAbs = true;
			}
			// Otherwise the source is read as a backupTo folder name. For example, source "app",
			// cover "/opt/app/conf" and reVersion 12 give localBackupPath/app/conf_12_bak plus the
			// suffix, the name backupCmd gives to "conf" backed up under "app" at version 12.
			source = Contants.localBackupPath + File.separator + update.getSource() + File.separator + getBakFileName(oldFileName, reVersion, isAbs);

		}

		return source;
	}

	/**
	 * Copies srcFile into destDir, skipping any file or directory whose canonical path equals an
	 * exclusion, ignoring case. A directory is rebuilt under destDir/its-name by recursion. A
	 * directory with no copied files produces no directory at the destination, since only copying
	 * files creates it.
	 */
	private void backup(File srcFile, File destDir, String[] excepts) throws Exception {
		if (!srcFile.exists()) {
			return;
		}
		if (!srcFile.isDirectory()) {
			boolean flag = true;
			if (excepts != null && excepts.length > 0) {
				for (String except : excepts) {
					if (srcFile.getCanonicalPath().equalsIgnoreCase(except)) {
						flag = false;
						break;
					}
				}
			}
			if (flag) {
				FileUtils.copyFileToDirectory(srcFile, destDir);
			}
		} else if (srcFile.isDirectory()) {
			destDir = new File(destDir.getAbsolutePath() + File.separator + srcFile.getName());
			for (File f : srcFile.listFiles()) {
				boolean flag = true;
				if (excepts != null && excepts.length > 0) {
					for (String except : excepts) {
						if (f.getCanonicalPath().equalsIgnoreCase(except)) {
							flag = false;
							break;
						}
					}
				}
				if (flag) {
					if (!f.isDirectory()) {
						FileUtils.copyFileToDirectory(f, destDir);
					} else if (f.isDirectory()) {
						backup(f, new File(destDir.getAbsolutePath()), excepts);
					}
				}
			}
		}
	}

}
