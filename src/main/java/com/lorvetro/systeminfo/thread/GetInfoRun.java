/*
 * Runs one preset check. It asks SystemInfo for a DetectInfo, tests each detail line against the
 * configured AlarmInfo rules, decides whether to raise, repeat or clear an alarm, and writes the
 * result as a CSV file. run() loops up to the configured maximum number of attempts, but it
 * returns after the first attempt that writes the file, so a retry happens only when an exception
 * is thrown. getAlarmState fills the disk and CPU counters and firstPerformData as side effects;
 * run() reads firstPerformData after the detail loop, and the finally block resets them.
 * alarmState and alarmTimes stay on the instance across run() calls, which lets a later run report
 * recovery or a repeated alarm.
 */
package com.lorvetro.systeminfo.thread;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.common.SysConfig;
import com.lorvetro.nmsclient.config.DetecConfOper;
import com.lorvetro.nmsclient.model.AlarmInfo;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.alarm.AlarmUtil;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.Utils;
import com.lorvetro.systeminfo.model.DetectInfo;
import com.lorvetro.systeminfo.model.SystemInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 获取监控信息类
 *
 */
public class GetInfoRun implements Runnable {
	Logger logger = Logger.getLogger(GetInfoRun.class);

	private String name;
	private SetInfo setInfo;
	private Date startTime;
	private List<AlarmInfo> alarmInfos;

	/**
	 * Accumulators for disk-usage and CPU-usage alarms, written by getAlarmState and cleared in
	 * run()'s finally block after each attempt.
	 */
	private int diskUsageTime = 0;
	private int cpuUsageTime = 0;
	private String cpuUsageName = "";
	private String diskUsageName = "";

	private List<String> detailDatas;
	/**
	 * alarmTimes counts consecutive abnormal runs and alarmState records whether an alarm is
	 * raised; unlike the accumulators, neither is reset between runs.
	 */
	private int alarmTimes = 0;
	private boolean alarmState = false;
	/**
	 * Summary line for disk or CPU usage alarms, rebuilt by getAlarmState and put in front of the
	 * alarm text.
	 */
	private String firstPerformData = "";

	public GetInfoRun(String name, SetInfo setInfo, Date startTime, List<AlarmInfo> alarmInfos) {
		this.name = name;
		this.setInfo = setInfo;
		this.startTime = startTime;
		this.alarmInfos = alarmInfos;

		// For a process check whose identifier names the local agent, the passed SetInfo's process
		// file is set to the agent's own pid file before any detection runs.
		if (Contants.SYS_CHECK_TYPE_PROCESS.equalsIgnoreCase(setInfo.getCheckTypeName())
				&& Contants.SYS_CHECK_TYPE_PROCESS_NMSAGENT.equalsIgnoreCase(setInfo.getProcessIden())) {
			setInfo.setProcessFile(Contants.localAgentPidFile);
		}
	}

	@Override
	public void run() {
		Thread.currentThread().setName(name);// 设置线程名
		// Taken once before the loop, so every retry reuses the same file name and measures its
		// delay from the first attempt's start.
		Date writeDate = new Date();
		int checkTimes = 0;
		// One directory per check type and process identifier; the trailing separator lets
		// fileName be appended directly.
		String filePath = Contants.localDataFilePath + File.separator
				+ DetecConfOper.getFileName(setInfo.getCheckTypeName(), setInfo.getProcessIden(), null) + File.separator;
		String fileName = DateUtil.getStingDate(DateUtil.YYYYMMDDHH24MMSS, writeDate) + ".csv";
		// Any value other than "0", null included, counts as an agent-controlled start.
		boolean isAgentStart = !"0".equals(setInfo.getIsControlStart());
		do {
			// 根据checkMaxTimes设计循环次数
			checkTimes++;
			try {
				DetectInfo detectInfo = new SystemInfo().getDetectInfo(setInfo.getCheckTypeName(),
						setInfo.getProcessFile(), setInfo.getProcessPath(), setInfo.getProcessSearchKeyCode(),
						isAgentStart);

				// 本次检测耗时（秒）
				String checkDelayTime = this.getCheckDelayTime(writeDate);

				// 监测明细对应的解析后数据统计
				int totalStatus = 1;
				int totalAlarmLevel = 99; // 告警级别，数字越小越严重，默认99，表示最不严重
				// totalStatus starts at 1 (normal), becomes 0 when any line raises an alarm, or -1
				// when there is no data; totalShowNum keeps the field number of the most severe
				// alarm.
				String totalShowNum = "";
				StringBuffer functionSb = new StringBuffer();
				// 存放子类标题和数据集合
				List<String[]> detailDataList = new LinkedList<String[]>();
				// On no result or no detail lines, a level 1, status -1 alarm goes out only when a
				// DetectInfo exists; the run still writes a file with zero details.
				if (null == detectInfo || null == detectInfo.getDetailDatas()
						|| detectInfo.getDetailDatas().size() == 0) {
					totalStatus = -1;
					if (null != detectInfo) {
						String alarmMsg = detectInfo.getDescInfo();
						AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(),
								new Date(), new Date(), 1, -1, alarmMsg);
					}
					logger.info("预设监测 setId: " + setInfo.getId() + " > " + setInfo.getCheckTypeName() + "_"
							+ setInfo.getProcessIden() + "，获取数据失败");
				} else {
					// A disk message ends the run here: the alarm is sent and the method returns,
					// so no CSV is written and no retry follows.
					if (!StringUtils.isBlank(detectInfo.getDiskMsg())) {
						AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(),
								new Date(), new Date(), 0, 0, detectInfo.getDiskMsg());// 发送磁盘可写状态告警信息
						return;
					}
					detailDatas = detectInfo.getDetailDatas();
					// 判断是否有进程、硬盘和CPU的任一个告警
					for (int i = 0; i < detailDatas.size(); i++) {
						String[] detailData = detailDatas.get(i).split(SystemInfo.SEPARATOR);
						// 每行数据前为告警字段序号、告警级别、告警阈值(多个用|分隔)，之后为明细数据
						int index = 0;
						// The alarm columns fill indexes 0 to 2, and the split detail fields
						// follow from index 3.
						String[] dataArr = new String[4 + detailData.length];
						// 根据配置的告警信息判断此项中是否有告警
						String[] alarmArr = getAlarmState(detailData);

						// An empty first element means no rule fired for this line; any fired rule
						// makes the whole check abnormal.
						if (alarmArr != null && "".equals(alarmArr[0])) {
							dataArr[index++] = "";
							dataArr[index++] = "";
							dataArr[index++] = "";
						} else {
							totalStatus = 0;
							dataArr[index++] = alarmArr[0];
							dataArr[index++] = alarmArr[1];
							dataArr[index++] = alarmArr[2];
							// alarmArr[4] is empty only when no rules are configured. Keeps the
							// smallest, most severe level across lines; for example, lines at
							// levels 3 and 1 leave 1 and that line's field number.
							if (!"".equals(alarmArr[4]) && totalAlarmLevel > Integer.parseInt(alarmArr[4])) {
								totalAlarmLevel = Integer.parseInt(alarmArr[4]);
								totalShowNum = alarmArr[5];
							}
						}

						// With several lines, each line's text is tagged with its first field in
						// brackets and ends in an HTML break; a single line adds its text bare.
						if (detailDatas.size() > 1 && alarmArr[3].length() > 0) {
							functionSb.append("【").append(detailData[0]).append("】 ").append(alarmArr[3])
									.append("</br>");
						} else {
							functionSb.append(alarmArr[3]);
						}

						// 获取子告警信息明细
						for (int j = 0; j < detailData.length; j++) {
							dataArr[index + j] = detailData[j];
						}
						detailDataList.add(dataArr);
					}

				}

				// Disk or cpu summary built inside getAlarmState for this run; reset in finally.
				if (StringUtils.isNotBlank(firstPerformData)) {
					functionSb.insert(0, firstPerformData + "</br>");
				}

				String totalAlarmInfo = null;
				// Normal after an alarm produces a recovery message, and both counters clear.
				if (totalStatus == 1) { // 正常
					if (alarmState) { // 恢复
						totalAlarmInfo = "【i18n_client.GetInfoRun.totalAlarmInfo1_n81i】</br>" + functionSb.toString();
					}
					alarmState = false;
					alarmTimes = 0;
				} else if (totalStatus == 0) { // 异常
					alarmTimes++;

					if (!alarmState) { // 告警
						if (setInfo != null && "process".equalsIgnoreCase(setInfo.getCheckTypeName())) {
							totalAlarmInfo = functionSb.toString();
						} else {
							totalAlarmInfo = "【i18n_client.GetInfoRun.totalAlarmInfo2_n81i】</br>"
									+ functionSb.toString();
						}
					} else if (alarmTimes == 4 && alarmState) {
						totalAlarmInfo = "【i18n_client.GetInfoRun.totalAlarmInfo3_n81i】</br>" + functionSb.toString();
					}
					alarmState = true;
				}
				if (totalAlarmInfo != null) {
					Boolean activeAlarmStart = Contants.ACTIIVE_ALARM_START;
					// A recovery is always sent, but an abnormal message is sent only when active
					// alarms are switched on; the text is built either way.
					if (totalStatus == 1 || activeAlarmStart && totalStatus == 0) { // 恢复时，或开启主动告警时的异常，发送告警
						AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(),
								new Date(), new Date(), totalAlarmLevel, totalStatus, totalAlarmInfo, totalShowNum);
					}
				}

				// 预设监测检测数据信息(固定为12个，
				// 具体为：UUID,setInfoId,checkType,processIden,
				// startClientTime,checkDelayTime,writeTime,
				// checkTimes,nextCheckTime,
				// 系统级别检测状态 (1:正常 0异常 -1获取数据失败),descInfo,告警描述信息)
				int index = 0;
				String[] totalData = new String[12];
				totalData[index++] = this.getUUID();
				totalData[index++] = setInfo.getId() + "";
				totalData[index++] = setInfo.getCheckTypeName();
				totalData[index++] = setInfo.getProcessIden();
				totalData[index++] = this.getStartClientTime();
				totalData[index++] = checkDelayTime;
				totalData[index++] = writeDate.getTime() + "";
				totalData[index++] = checkTimes + "";
				totalData[index++] = this.getNextCheckTime(writeDate);
				totalData[index++] = totalStatus + "";
				totalData[index++] = detectInfo == null ? "" : detectInfo.getDescInfo();
				// Falls back to the detector's description when no alarm text was built.
				totalData[index++] = StringUtils.isBlank(functionSb.toString())
						? (detectInfo == null ? "" : detectInfo.getDescInfo())
						: functionSb.toString();
				// File layout: the summary row, a "details" row with the detail count, the detail
				// rows, then for each related key a row of key and count followed by its rows.
				List<String[]> dataList = new LinkedList<String[]>();
				logger.debug("write csv data:" + Arrays.toString(totalData));
				dataList.add(totalData);
				// 预设监测设置信息是对应和数据汇总信息是一一对应的，但是数据明细信息是不确定的，具体看每个插件实现类的实现，放在主信息之后
				// 数据明细条数标识(标识为details),数据明细条数大小（无数据则为0）
				dataList.add(new String[] { "details", detailDataList.size() + "" });
				dataList.addAll(detailDataList);
				// 数据详细信息关联信息
				if (detectInfo != null && detectInfo.getRelatedDatas() != null) {
					for (Map.Entry<String, List<String[]>> entry : detectInfo.getRelatedDatas().entrySet()) {
						dataList.add(new String[] { entry.getKey(), entry.getValue().size() + "" });
						dataList.addAll(entry.getValue());
					}
				}
				File file = new File(filePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				// The data goes to a .tp file first and takes the .csv name only after
				// csvFilePrinter returns, so the .csv name appears only for a finished write.
				file = new File(filePath + fileName + ".tp");
				FileWrUtil.csvFilePrinter(file, Contants.charset, dataList);
				File file2 = new File(filePath + fileName);
				file.renameTo(file2);

				// Success ends the loop; only an exception leads to another attempt.
				return;
			} catch (Exception e) {
				logger.error("Client write file" + fileName + "error: " + Utils.printExceptionStack(e));
			} finally {
				// Runs after every attempt, including the early returns, so disk and CPU
				// accumulators never carry into the next attempt or run.
				diskUsageTime = 0;
				cpuUsageTime = 0;
				cpuUsageName = "";
				diskUsageName = "";
				firstPerformData = "";
			}
		} while (checkTimes < setInfo.getCheckMaxTimes());
	}

	/**
	 * 获取告警状态 1.有多层数据，则数据内容可能为多种状态组织的description
	 * 2.如果某个属性状态一致，则description必然一致
	 * 
	 * @param sysData
	 * @return 六项(告警字段序号(多个用|分隔),告警级别(多个用|分隔),告警阈值(多个用|分隔),告警信息,最大告警级别,最大告警级别对应的字段序号)
	 */
	private String[] getAlarmState(String[] sysData) {
		// All six slots stay empty when no rules exist, which run() reads as "no alarm".
		String[] strs = new String[] { "", "", "", "", "", "" };
		if (alarmInfos == null)
			return strs;
		int maxAlarmLevel = 99;
		String maxShowNum = "";
		for (AlarmInfo alarm : alarmInfos) { // 根据不同的号判断
			// 字段序号超出数据长度则跳过
			if (sysData.length < alarm.getShowNum().intValue())
				continue;
			// Field numbers are 1-based, so showNum 2 reads sysData[1].
			String data = sysData[alarm.getShowNum() - 1];
			boolean alarmFlag = false;

			String marker = alarm.getMarker();
			Integer markerShowNum = alarm.getMarkerFiledShowNum();
			logger.info("告警设置：checkType|" + alarm.getCheckType() + "  setInfoId|" + alarm.getSetInfoId()
					+ "  markerShowNum|" + alarm.getMarkerFiledShowNum() + "   marker|" + alarm.getMarker());
			// The rule applies only when the marker field's value is a whole item of the
			// separator-delimited marker, ignoring case: marker "a|b" with value "B" passes, "ab"
			// does not.
			if (null != markerShowNum && markerShowNum > 0 && StringUtils.isNotBlank(marker)) { // 比如进程备注须包含
				String markerCurVal = sysData[markerShowNum - 1];
				String sperator = SysConfig.getStringVal("alarm.set.marker.separator", "|");
				if (!StringUtils.isNotBlank(markerCurVal)
						|| !(sperator + marker.trim() + sperator).toLowerCase()
								.contains((sperator + markerCurVal.trim() + sperator).toLowerCase())) {
					continue; // 备注不包含
				}

			}

			// equals, include and exclude compare text. Any other symbol parses both values as
			// doubles, so a non-numeric value throws, reaches run()'s catch and causes a retry. An
			// unknown operator never fires.
			if ("equals".equalsIgnoreCase(alarm.getPoliceSysmbols())) {
				if (data.equals(alarm.getPoliceValue()))
					alarmFlag = true;
			} else if ("include".equalsIgnoreCase(alarm.getPoliceSysmbols())) {
				if (data.contains(alarm.getPoliceValue()))
					alarmFlag = true;
			} else if ("exclude".equalsIgnoreCase(alarm.getPoliceSysmbols())) {
				if (!data.contains(alarm.getPoliceValue()))
					alarmFlag = true;
			} else {
				// For example, data "85" with ">=" and threshold "80" gives 5.0, so the rule
				// fires.
				double result = Double.parseDouble(data) - Double.parseDouble(alarm.getPoliceValue());
				if (">".equals(alarm.getPoliceSysmbols()) && result > 0)
					alarmFlag = true;
				else if ("<".equals(alarm.getPoliceSysmbols()) && result < 0)
					alarmFlag = true;
				else if ("=".equals(alarm.getPoliceSysmbols()) && result == 0)
					alarmFlag = true;
				else if (">=".equals(alarm.getPoliceSysmbols()) && result >= 0)
					alarmFlag = true;
				else if ("<=".equals(alarm.getPoliceSysmbols()) && result <= 0)
					alarmFlag = true;
			}
			String sysmbol = this.getAlarmSymbol(alarm.getPoliceSysmbols(), alarmFlag);
			if (alarmFlag) {
				// Each fired rule appends its field number, level and threshold, each followed by
				// "|"; the last bar is stripped after the loop, so fields 2 and 5 give "2|5".
				strs[0] += alarm.getShowNum() + "|";
				strs[1] += alarm.getPoliceLevel() + "|";
				strs[2] += alarm.getPoliceValue() + "|";
				if (setInfo != null && "process".equalsIgnoreCase(setInfo.getCheckTypeName())) {
					strs[3] += "i18n_client.GetInfoRun.processNotExists_n81i ";
				} else if (setInfo != null
						&& "disk".equalsIgnoreCase(setInfo.getCheckTypeName())
						&& "i18n_client.GetInfoRun.isDiskWriteAble_n81i".equals(alarm.getFiledCommonts())) {
					strs[3] += alarm.getFiledCommonts() + ":not writable;";
				} else {
					if (setInfo != null
							&& "disk".equalsIgnoreCase(setInfo.getCheckTypeName())
							&& "i18n_client.GetInfoRun.diskUsed_n81i".equals(alarm.getFiledCommonts())) {
						// These counters live on the instance, so they add up across all detail
						// lines of one attempt; two partitions over the threshold give a count of
						// 2 and both names.
						diskUsageTime++;
						// 如果操作系统类型为linux则原数据没有"\"这个符号
						if ("Linux".equals(System.getProperties().getProperty("os.name"))) {
							diskUsageName = diskUsageName + sysData[0] + ",";
							firstPerformData = diskUsageTime + "i18n_client.GetInfoRun.warning_n81i"
									+ alarm.getPoliceValue() + "%：" + diskUsageName;
						} else {
							diskUsageName = diskUsageName + sysData[0].substring(0, sysData[0].length() - 2) + ",";
							firstPerformData = diskUsageTime + "i18n_client.GetInfoRun.warning_n81i"
									+ alarm.getPoliceValue() + "%："
									+ diskUsageName.substring(0, diskUsageName.length() - 1);
						}
					}

					// Same pattern for total CPU usage: the count and names grow with each fired
					// line, and firstPerformData is rebuilt each time.
					if (setInfo != null && "cpu".equalsIgnoreCase(setInfo.getCheckTypeName())
							&& "i18n_client.GetInfoRun.ZongShiYongLv_n81i".equals(alarm.getFiledCommonts())) {
						cpuUsageTime++;
						cpuUsageName = cpuUsageName + sysData[0] + ",";
						firstPerformData = cpuUsageTime + "i18n_client.GetInfoRun.cpuShiyonglv_n81i"
								+ alarm.getPoliceValue() + "%："
								+ cpuUsageName.substring(0, cpuUsageName.length() - 1);
					}

					strs[3] += alarm.getFiledCommonts() + ":" + sysData[alarm.getShowNum() - 1] + "("
							+ alarm.getPoliceUnit() + ")  " + sysmbol + "i18n_client.GetInfoRun.warningValue_n81i"
							+ alarm.getPoliceValue() + "(" + alarm.getPoliceUnit() + ") "
							+ "  i18n_client.GetInfoRun.abnormal_n81i；";
				}
				// Keeps the most severe fired level of this line and the field it came from.
				if (maxAlarmLevel > alarm.getPoliceLevel()) {
					maxAlarmLevel = alarm.getPoliceLevel();
					maxShowNum = alarm.getShowNum() + "";
				}
			} else {
				// Rules that did not fire still add a "normal" phrase, so strs[3] describes every
				// rule that was checked.
				if (setInfo != null && "disk".equalsIgnoreCase(setInfo.getCheckTypeName())
						&& "i18n_client.GetInfoRun.isDiskWriteAble_n81i".equals(alarm.getFiledCommonts())) {
					strs[3] += alarm.getFiledCommonts() + ":i18n_client.GetInfoRun.writeAble_n81i;";
				} else {
					strs[3] += alarm.getFiledCommonts() + sysData[alarm.getShowNum() - 1] + alarm.getPoliceUnit()
							+ sysmbol + "i18n_client.GetInfoRun.warningValue_n81i" + alarm.getPoliceValue()
							+ alarm.getPoliceUnit() + "  i18n_client.GetInfoRun.normal_n81i；";
				}
			}
		}
		// Drops the last character of the first five strings, which is the trailing bar or the
		// text's final separator; the last two slots are then overwritten.
		for (int i = 0; i < strs.length - 1; i++) {
			if (strs[i].length() > 0)
				strs[i] = strs[i].substring(0, strs[i].length() - 1);
		}
		// Stays 99, with an empty field number, when no rule fired.
		strs[strs.length - 2] = maxAlarmLevel + "";
		strs[strs.length - 1] = maxShowNum;
		return strs;
	}

	/**
	 * 根据告警判断标识判断显示的符号
	 * 
	 * @param oldSymbol
	 * @param alarmFlag
	 * @return
	 */
	private String getAlarmSymbol(String oldSymbol, boolean alarmFlag) {
		// When the rule fired, the operator gives its own key; when it did not, it gives its
		// opposite's key, so ">" gives the gt key if fired and the in key if not. An unknown
		// operator yields itself when fired and empty otherwise.
		String symbol = "";
		if (alarmFlag) {
			if (">".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.gt_n81i";
			else if (">=".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.out_n81i";
			else if ("<".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.lt_n81i";
			else if ("<=".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.in_n81i";
			else if ("=".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.eq_n81i";
			else
				symbol = oldSymbol;
		} else {
			if (">".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.in_n81i";
			else if (">=".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.lt_n81i";
			else if ("<".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.out_n81i";
			else if ("<=".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.gt_n81i";
			else if ("=".equals(oldSymbol))
				symbol = "i18n_client.GetInfoRun.notEquels_n81i";
			else if ("equals".equalsIgnoreCase(oldSymbol))
				symbol = "not equals";
			else if ("include".equalsIgnoreCase(oldSymbol))
				symbol = "exclude";
			else if ("exclude".equalsIgnoreCase(oldSymbol))
				symbol = "include";
		}
		return symbol;
	}

	/**
	 * 获取UUID，客户端的UUID
	 * 
	 * @return
	 */
	private String getUUID() {
		return Contants.AGENT_HOST_UUID + "";
	}

	/**
	 * 从给定时间到现在的时长，单位为秒
	 * 
	 * @param now
	 * @return
	 */
	private String getCheckDelayTime(Date now) {
		// Whole seconds, truncated: 2999 ms gives "2".
		long val = System.currentTimeMillis() - now.getTime();
		return (val / 1000) + "";
	}

	/**
	 * 计算下次的检测时间
	 * 
	 * @return
	 */
	private String getNextCheckTime(Date now) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		// checkGap is in minutes, so a gap of 5 adds 300000 ms; the result is epoch milliseconds.
		cal.add(Calendar.MINUTE, setInfo.getCheckGap().intValue());
		return cal.getTimeInMillis() + "";
	}

	/**
	 * 监控程序开始执行的时间
	 * 
	 * @return
	 */
	private String getStartClientTime() {
		return startTime.getTime() + "";
	}

	/**
	 * 电脑开机时间
	 * 
	 * @return
	 */
	private String getStartComputerTime() {
		return SystemInfo.getStartComputerTime();
	}

	public SetInfo getSetInfo() {
		return setInfo;
	}

	public void setSetInfo(SetInfo setInfo) {
		this.setInfo = setInfo;
	}

	public List<AlarmInfo> getAlarmInfos() {
		return alarmInfos;
	}

	public void setAlarmInfos(List<AlarmInfo> alarmInfos) {
		this.alarmInfos = alarmInfos;
	}

	public boolean isAlarmState() {
		return alarmState;
	}

	public void setAlarmState(boolean alarmState) {
		this.alarmState = alarmState;
	}

	public String getFirstPerformData() {
		return firstPerformData;
	}

	public void setFirstPerformData(String firstPerformData) {
		this.firstPerformData = firstPerformData;
	}
}
