/*
 * Holds the client's shared runtime state: two thread pools and maps keyed by setting id that
 * track loop tasks, alarm objects, preset monitoring runs and plugin monitoring runs. Preset
 * monitoring is scheduled here at a fixed rate, while plugin monitoring is submitted once as a
 * StartPluginRun and its future can be recorded through putPluginDetecFuture. Each stop or cancel
 * method cancels the stored future with interrupt and drops its entry. Stopping a plugin also
 * checks its process and either kills it or sends an alarm. Two helpers convert between an int and
 * a big-endian 4-byte array.
 */
package com.lorvetro.nmsclient.common;

import com.lorvetro.nmsclient.config.DetecConfOper;
import com.lorvetro.nmsclient.model.AlarmInfo;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.alarm.AlarmPO;
import com.lorvetro.nmsclient.thread.alarm.AlarmUtil;
import com.lorvetro.nmsclient.thread.plugin.StartPluginRun;
import com.lorvetro.nmsclient.thread.task.LoopTaskThread;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.systeminfo.thread.GetInfoRun;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

public class Common {

	static Logger logger = Logger.getLogger(Common.class);

	public static final String COMMON_SYS_SETINFO = "0";
	
	public static boolean NC_UPGRADE_FLAG = false;

	// 通用线程池
	public static final ExecutorService service = Executors.newFixedThreadPool(Contants.COMMON_THREAD_SOCKET_SIZE);
	// 调度线程池
	public static final ScheduledExecutorService scheduled = Executors
			.newScheduledThreadPool(Contants.COMMON_THREAD_SCHEDULE_SIZE);

	// 任务启停控制集 key 为任务setId，value 为 {ScheduledFuture, LoopTaskThread}
	private static Map<Long, Object[]> taskFutureMap = Collections.synchronizedMap(new HashMap<Long, Object[]>());
	/**
	 * Keyed by the id each AlarmPO reports; only addOrUpdateAlarmPO and removeAlarmPO change it
	 * here.
	 */
	private static Map<Long, AlarmPO> alarmPOs = Collections.synchronizedMap(new HashMap<Long, AlarmPO>());
	private static Map<Long, ScheduledFuture<?>> sysDetecFutrue = Collections
			.synchronizedMap(new HashMap<Long, ScheduledFuture<?>>());
	// 预设监测的执行对象，更新时沿用其告警状态
	private static Map<Long, GetInfoRun> sysDetecRun = new HashMap<Long, GetInfoRun>();
	/**
	 * Filled only through putPluginDetecFuture and emptied by the two stop methods below.
	 */
	private static Map<Long, ScheduledFuture<?>> pluginDetecFutrue = Collections
			.synchronizedMap(new HashMap<Long, ScheduledFuture<?>>());
	/**
	 * A plain HashMap, unlike the future maps; getPluginDetecSetInfos hands out its live values
	 * view, so later puts show through it.
	 */
	private static Map<Long, SetInfo> pluginDetecSetInfoMap = new HashMap<Long, SetInfo>();
	// 各监测设置的告警信息
	public static Map<Long, List<AlarmInfo>> detecAlarmInfoMap = new HashMap<Long, List<AlarmInfo>>();

	/**
	 * Defaults are filled before storing and existing values are kept. lastMergeDetecTime becomes
	 * the later of now and the control start time, with a null start counting as 0, so now; a
	 * start 10 minutes ahead is used as is. A null or zero plan check time becomes now. The same
	 * key replaces the earlier SetInfo.
	 */
	public static void putPluginDetecSetInfo(Long key, SetInfo setInfo) {
		long planTime = setInfo.getControlStartTime() == null ? 0 : setInfo.getControlStartTime();
		if (setInfo.getLastMergeDetecTime() == null) {
			setInfo.setLastMergeDetecTime(Math.max(System.currentTimeMillis(), planTime));
		}
		if (setInfo.getPlanCheckTime() == null || setInfo.getPlanCheckTime() == 0) {
			setInfo.setPlanCheckTime(System.currentTimeMillis());
		}
		pluginDetecSetInfoMap.put(key, setInfo);
	}

	public static Collection<SetInfo> getPluginDetecSetInfos() {
		return pluginDetecSetInfoMap.values();
	}

	/**
	 * Lists for ids already present are replaced and other ids are kept.
	 */
	public static void putAllDetecAlarmInfo(Map<Long, List<AlarmInfo>> alarmMap) {
		detecAlarmInfoMap.putAll(alarmMap);
	}

	public static List<AlarmInfo> getDetecAlarmInfo(Long setInfoId) {
		return detecAlarmInfoMap.get(setInfoId);
	}

	/**
	 * Gives the future in slot 0, or null when the key has no entry or the slot is empty.
	 */
	public static ScheduledFuture<?> getTaskFuture(Long key) {
		synchronized (taskFutureMap) {
			Object[] objects = taskFutureMap.get(key);
			if (objects != null && objects.length > 0 && objects[0] != null) {
				return (ScheduledFuture<?>) objects[0];
			}
			return null;
		}
	}

	// 向控制集添加数据，同一key覆盖原有数据
	public static void putTaskFuture(Long key, ScheduledFuture<?> value, LoopTaskThread loopTask) {
		// Collections.synchronizedMap locks on the wrapper itself, so this block also excludes the
		// wrapper's own methods and the cancel and cleanup blocks.
		synchronized (taskFutureMap) {
			taskFutureMap.put(key, new Object[] { value, loopTask });
			logger.info("添加任务 id:" + key);
		}
	}

	// 任务下线 指定时间后须从任务集合中移除、从调度列表中移除
	public static void cancleTaskFuture(final Long key, long delayMs) {
		// The entry is captured when the cancel is requested, outside the lock, so the delayed run
		// targets that registration.
		final Object[] registered = taskFutureMap.get(key);
		// 指定时间后中断定时任务
		scheduled.schedule(new Runnable() {

			public void run() {
				// This runs on the scheduler thread after delayMs. It cancels the entry registered
				// when it was called (or, if there was none, the one found now); a putTaskFuture for
				// the same key in between is left running.
				synchronized (taskFutureMap) {
					Thread.currentThread().setName("Write Off Task ID:" + key);
					Object[] objects = registered != null ? registered : taskFutureMap.get(key);
					if (objects != null && objects.length > 0 && objects[0] != null) {
						ScheduledFuture<?> future = (ScheduledFuture<?>) objects[0];
						logger.info("任务状态: " + (!future.isDone() && !future.isCancelled() ? "运行中" : "已停止"));
						if (objects.length > 1 && objects[1] != null) {
							LoopTaskThread loopTask = (LoopTaskThread) objects[1];
							// The loop object is told to stop before its future is cancelled with
							// interrupt.
							loopTask.cancle();
						}
						future.cancel(true);
						// The two-argument remove deletes the entry only if it still maps to this
						// same array, so a newer registration under the key survives.
						taskFutureMap.remove(key, objects);
						logger.info("注销成功");
					} else {
						logger.info("任务不存在");
					}
				}

			}
		}, delayMs, TimeUnit.MILLISECONDS);

	}

	// 清理定时任务集 停用的定时任务与已完成的一次性任务
	public static void removeCancelAndDoneTaskFuture() {
		// Iterating a synchronizedMap's key set needs a manual lock on the map; iterator.remove
		// drops entries whose future is done or cancelled, and entries whose array is null or
		// empty.
		synchronized (taskFutureMap) {
			Iterator<Long> iterator = taskFutureMap.keySet().iterator();
			while (iterator.hasNext()) {
				Long key = iterator.next();
				Object[] objects = taskFutureMap.get(key);
				if (objects != null && objects.length > 0) {
					ScheduledFuture<?> future = (ScheduledFuture<?>) objects[0];
					if (future.isCancelled() || future.isDone()) {
						iterator.remove();
						logger.info("任务控制集 移除 id：" + key + " 状态: " + (!future.isDone() && !future.isCancelled() ? "运行中" : "已停止")
								+ "");
					}
				} else {
					iterator.remove();
					logger.info("任务控制集 移除 id：" + key + "");
				}
			}
		}
	}

	/**
	 * Returns the live map; the lock covers only the return, so a caller that iterates it has to
	 * lock the map itself.
	 */
	public static Map<Long, AlarmPO> getAlarmPOs() {
		synchronized (alarmPOs) {
			return alarmPOs;
		}
	}

	/**
	 * Nothing happens and nothing is logged when the key is absent.
	 */
	public static void removeAlarmPO(Long key) {
		synchronized (alarmPOs) {
			if (alarmPOs.containsKey(key)) {
				AlarmPO alarmPO = alarmPOs.get(key);
				alarmPOs.remove(key);
				logger.info("主动预警集 移除 setId:" + key + " >> " + alarmPO.getType() + "_" + alarmPO.getProcIden());
			}
		}
	}

	/**
	 * An existing entry under the same id is replaced; the log only tells an add from an update.
	 */
	public static void addOrUpdateAlarmPO(AlarmPO alarmPO) {
		synchronized (alarmPOs) {

			Long key = alarmPO.getId();
			String infoMsg = "添加";
			if (alarmPOs.containsKey(key)) {
				infoMsg = "更新";
			}
			alarmPOs.put(key, alarmPO);
			logger.info("主动预警集 " + infoMsg + " setId:" + key + " >> " + alarmPO.getType() + "_" + alarmPO.getProcIden());
		}
	}

	/**
	 * Counts preset runs that are still registered; stopSysDetec removes its entries, so stopped
	 * runs are not counted.
	 */
	public static int getSysDetecCount() {
		synchronized (sysDetecFutrue) {
			return sysDetecFutrue.size();
		}
	}

	/**
	 * Acts only when a future is registered, and also drops the stored run so a later add starts
	 * without carrying its alarm state.
	 */
	public static void stopSysDetec(SetInfo setInfo) {
		synchronized (sysDetecFutrue) {
			Long key = setInfo.getId();
			String threadName = "Presupposition Monitoring_" + DetecConfOper.getFileName(setInfo.getCheckTypeName(),
					setInfo.getProcessIden(), null);
			ScheduledFuture<?> future = sysDetecFutrue.get(key);
			if (future != null) {
				future.cancel(true);
				sysDetecFutrue.remove(key);
				sysDetecRun.remove(key);
				logger.info("预设监测线程 停用 setId:" + setInfo.getId() + " >> " + threadName);
			}
		}
	}

	// 启定时任务
	public static void addOrUpdateSysDetec(SetInfo setInfo, List<AlarmInfo> alarmInfos) {
		// An existing run is cancelled first, but its GetInfoRun stays in sysDetecRun until the
		// put below, so its alarm state can be handed on.
		synchronized (sysDetecFutrue) {
			Long key = setInfo.getId();
			String infoMsg = "添加";
			ScheduledFuture<?> future = sysDetecFutrue.get(key);
			if (future != null) {
				future.cancel(true);
				sysDetecFutrue.remove(key);
				infoMsg = "更新";
			}
			// With no plan time the run starts at once and its start time is now.
			long delay = 0;
			Date startTime = new Date();
			if (setInfo.getPlanCheckTime() != null) {
				try {
					// A plan time in the past gives a gap of 0 or less, so the run starts at once
					// with startTime set to now. Example: a plan 5 minutes ahead gives delay
					// 300000 ms.
					long gap = setInfo.getPlanCheckTime() - System.currentTimeMillis();
					if (gap > 0) {
						delay = gap;
						startTime = new Date(setInfo.getPlanCheckTime());
					}
				} catch (Exception e) {
					logger.error("Please check whether the next test time is set correctly！", e);
				}

			}
			String threadName = "Presupposition Monitoring_" + DetecConfOper.getFileName(setInfo.getCheckTypeName(),
					setInfo.getProcessIden(), null);
			// The delay is in ms and the check gap in minutes, so both are scheduled in ms.
			// getCheckGap must be positive or scheduleAtFixedRate throws.
			GetInfoRun run = new GetInfoRun(threadName, setInfo, startTime, alarmInfos);
			// put returns the run it replaces, which is only present when this id was added before
			// and not stopped.
			GetInfoRun oldRun = sysDetecRun.put(key, run);
			if (oldRun != null) {
				// 沿用原告警状态，规则修改后首次正常时发送恢复
				run.setAlarmState(oldRun.isAlarmState());
			}
			// The first run waits delay ms, then repeats every checkGap minutes; a gap of 5 gives
			// a period of 300000 ms.
			future = scheduled.scheduleAtFixedRate(run, delay,
					TimeUnit.MINUTES.toMillis(setInfo.getCheckGap()), TimeUnit.MILLISECONDS);
			sysDetecFutrue.put(key, future);
			logger.info("预设监测线程 " + infoMsg + " setId:" + setInfo.getId() + " >> " + threadName);
		}
	}

	/*
	 * 启第三方监测
	 */
	public static void startPluginDetec(SetInfo setInfo) {

		// Built the same way as in stopPluginDetec, so start and stop log lines carry the same
		// name.
		String threadName = "Three Party Monitoring_"
				+ DetecConfOper.getFileName(setInfo.getCheckTypeName(), setInfo.getProcessIden(), null);
		// A one-shot task run at once; its future is not stored in pluginDetecFutrue.
		scheduled.schedule(new StartPluginRun(setInfo, threadName), 0, TimeUnit.MILLISECONDS);
		logger.info("三方监测 添加 setId:" + setInfo.getId() + " >> " + threadName);
	}

	public static void putPluginDetecFuture(Long key, ScheduledFuture<?> future) {
		synchronized (pluginDetecFutrue) {
			pluginDetecFutrue.put(key, future);
		}
	}

	/**
	 * The thread name is used only in the log line.
	 */
	public static void stopPluginDetecFuture(Long key, String threadName) {
		synchronized (pluginDetecFutrue) {
			ScheduledFuture<?> future = pluginDetecFutrue.get(key);
			if (future != null) {
				future.cancel(true);
				pluginDetecFutrue.remove(key);
				logger.info("三方监测 移除 setId:" + key + " >> " + threadName);
			}
		}
	}

	/**
	 * No explicit lock is needed for a single get, since the synchronized wrapper locks it itself.
	 */
	public static boolean containPluginDetecFuture(Long key) {
		ScheduledFuture<?> future = pluginDetecFutrue.get(key);
		if (future != null) {
			return true;
		}
		return false;
	}

	/*
	 * 停用第三方监测：取消调度，并按进程状态杀进程或发送告警
	 */
	public static void stopPluginDetec(SetInfo setInfo) {
		// 控制启动的插件，先生成启动命令与进程关键字
		if ("2".equals(setInfo.getIsControlStart())) {
			// Refreshes the process path and search key from the script directory, so the process
			// lookup below uses the current script name.
			generateCommandAndKeyword(setInfo);
		}
		Long key = setInfo.getId();
		String threadName = "Three Party Monitoring_"
				+ DetecConfOper.getFileName(setInfo.getCheckTypeName(), setInfo.getProcessIden(), null);
		synchronized (pluginDetecFutrue) {
			ScheduledFuture<?> future = pluginDetecFutrue.get(key);
			if (future != null) {
				future.cancel(true);
				pluginDetecFutrue.remove(key);
				logger.info("三方监测 移除 setId:" + setInfo.getId() + " >> " + threadName);
			}

		}
		try {
			// Slot 0 holds a status flag and slot 1 the pid or a message: 0 means no process, 1
			// kills the pid, 2 sends an alarm carrying the message. Any other flag does nothing,
			// and any exception, including a non-numeric flag, is only logged.
			Object[] objArr = ProcessUtil.checkPidAndGetPid(setInfo.getProcessFile(), setInfo.getProcessSearchKeyCode());
			int isExistFlag = Integer.parseInt(objArr[0].toString());
			String pidInfo = objArr[1].toString();
			if (isExistFlag == 0) {
				logger.info("停用" + threadName + "：进程原本不存在，不用杀进程");
			} else if (isExistFlag == 1) {
				ProcessUtil.killProcess(pidInfo);
				logger.info("停用" + threadName + "：杀进程 PID:" + pidInfo);
			} else if (isExistFlag == 2) {
				logger.info("停用" + threadName + "：" + pidInfo);
				String alarmMsg = "Discontinuation Of The Three Party Monitoring Process：" + pidInfo;
				AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(),
						new Date(), new Date(), 1, -1, alarmMsg);
			}
		} catch (Exception e) {
			logger.error("Discontinuation of three party monitoring anomalies", e);
		}
	}

	/*
	 * 生成启动命令，放到setInfo的路径中
	 */
	public static String generateCommandAndKeyword(SetInfo setInfo) {
		// Returns null when the setting is not control-start, no script matches, the OS name
		// starts with neither Windows nor Linux, or an IOException occurs.
		String command = null;
		try {
			if ("2".equals(setInfo.getIsControlStart())) {
				File scriptDir = new File(Contants.localPluginScriptPath);
				// With process iden "abc" the keyword is "_abc.", which matches "run_abc.sh" but
				// not "run_abc.tp", since .tp files are rejected first.
				final String keyword = "_" + setInfo.getProcessIden() + ".";
				Collection<File> files = FileUtils.listFiles(scriptDir,
						FileFilterUtils.asFileFilter(new FilenameFilter() {
							
							@Override
							public boolean accept(File dir, String name) {
								if (name.endsWith(".tp")) {
									return false;
								}
								return name.contains(keyword);
							}
						}), FalseFileFilter.FALSE);
				if (!files.isEmpty()) {
					// When several files match, the first one the listing returns is used.
					File scriptFile = files.iterator().next();
					String os = System.getProperty("os.name");
					if (os.startsWith("Windows")) {
						command = scriptFile.getCanonicalPath();
					} else if (os.startsWith("Linux")) {
						command = scriptFile.getCanonicalPath();
					}
					// If the OS matched neither branch, the path is set to null while the search
					// key is still set to the file name.
					setInfo.setProcessPath(command);
					setInfo.setProcessSearchKeyCode(scriptFile.getName());
					// Stores the updated SetInfo again, which also applies the defaults from
					// putPluginDetecSetInfo.
					putPluginDetecSetInfo(setInfo.getId(), setInfo);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return command;
	}

	/**
	 * byte[]转int
	 * 
	 * @param b
	 */
	public static int byteArrayToInt(byte[] b) {

		// b[0] is the most significant byte, and the array needs at least 4 elements. Example: {0,
		// 0, 1, 2} gives 1 << 8 | 2 = 258.
		return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
	}

	/**
	 * int转byte[]
	 * 
	 * @param a
	 */
	public static byte[] intToByteArray(int a) {
		// The inverse of byteArrayToInt: 258 gives {0, 0, 1, 2}, and a negative value such as -1
		// gives four 0xFF bytes.
		return new byte[] { (byte) ((a >> 24) & 0xFF), (byte) ((a >> 16) & 0xFF), (byte) ((a >> 8) & 0xFF),
				(byte) (a & 0xFF) };
	}

}
