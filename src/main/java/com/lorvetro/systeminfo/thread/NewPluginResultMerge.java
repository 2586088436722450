/*
 * Turns a monitoring plugin's temporary CSV result into the final result file and raises alarms
 * from it. The plugin writes into an incoming directory named after the check type and process id,
 * and clearTmpFile empties that directory before a run. merge takes one file from it, checks its
 * layout and runs each data row through the alarm rules in getAlarmState. It then writes a
 * 12-field summary row plus the widened rows to the output directory and deletes the input. Two
 * static maps keyed by set id carry the alarm state and the count of consecutive abnormal merges
 * from one call to the next, and this decides when alarm and recovery messages are sent.
 */
package com.lorvetro.systeminfo.thread;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.common.SysConfig;
import com.lorvetro.nmsclient.model.AlarmInfo;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.alarm.AlarmUtil;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class NewPluginResultMerge {
	
	private static final Logger logger = Logger.getLogger(NewPluginResultMerge.class);
	
	/**
	 * Incoming and output roots; merge and clearTmpFile both work in the same
	 * "checkTypeName_processIden" subdirectory under each root.
	 */
	private static final File srcRootDir = new File(Contants.localTempDataIncomingPath);
	private static final File tarRootDir = new File(Contants.localDataFilePath);
	
	/**
	 * Static, so they are shared by every instance and persist across merges; true means the last
	 * merge for that set id ended abnormal or in a format error.
	 */
	private static HashMap<Long, Boolean> historyAlarmStateMap = new HashMap<Long, Boolean>();
	/**
	 * Counts consecutive abnormal merges per set id; a normal result resets it to 0, while a
	 * format error leaves it unchanged.
	 */
	private static HashMap<Long, Integer> historyAlarmTimesMap = new HashMap<Long, Integer>();
	
	/**
	 * Prepares the incoming directory for a new plugin run: it is created if absent, otherwise
	 * every entry directly in it is deleted. Failures are only logged.
	 */
	public void clearTmpFile(SetInfo setInfo) {
		try {
			String subDir = new StringBuilder().append(setInfo.getCheckTypeName()).append("_").append(setInfo.getProcessIden()).toString();
			File dir = new File(srcRootDir, subDir);
			if (!dir.exists()) {
				dir.mkdirs();			
			} else {
				File[] results = dir.listFiles();
				for (File file : results) {
					file.delete();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public void merge(SetInfo setInfo) {
		try {
			logger.debug("合并临时结果文件开始 ~~~~~~~");
			String subDir = new StringBuilder().append(setInfo.getCheckTypeName()).append("_").append(setInfo.getProcessIden()).toString();
			File dir = new File(srcRootDir, subDir);
			File tarDir = new File(tarRootDir, subDir);
			
			// No result file at all is reported as an alarm with level 1 and status -1, and
			// nothing is written.
			if (!dir.exists() || dir.listFiles().length == 0) {
				AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(),
						new Date(), new Date(), 1, -1, "i18n_client.NewPluginResultMerge.detecateData_n81i");
				return;
			}
			System.out.println(Common.detecAlarmInfoMap);
			List<AlarmInfo> alarmInfoList = Common.getDetecAlarmInfo(setInfo.getId());
			
			// Only one file is handled per call; any other files stay in the directory for later
			// calls.
			File srcFile = dir.listFiles()[0];
			Calendar cal = Calendar.getInstance();
			// The first 14 characters of the file name must be digits in year(4) month(2) day(2)
			// hour minute second order, or parsing throws and the outer catch ends the merge. The
			// month gets minus one because Calendar months are zero-based.
			cal.set(Calendar.YEAR, Integer.parseInt(srcFile.getName().substring(0, 4)));
			cal.set(Calendar.MONTH, Integer.parseInt(srcFile.getName().substring(4, 6)) - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(srcFile.getName().substring(6, 8)));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(srcFile.getName().substring(8, 10)));
			cal.set(Calendar.MINUTE, Integer.parseInt(srcFile.getName().substring(10, 12)));
			cal.set(Calendar.SECOND, Integer.parseInt(srcFile.getName().substring(12, 14)));
			Long detecTime = cal.getTimeInMillis();
			
			Date writeDate = new Date(detecTime);
			List<String[]> lines = FileWrUtil.csvFileParser(srcFile, Contants.charset);
			
			// linux shell 输出的以逗号分隔的原生数据格式，加以兼容，调整为通用格式
			if (lines.size() == 1 && lines.get(0).length > 3) {
				// A single row such as a,b,c,d,e becomes the header [a,b,c], a synthesized
				// [details,1] and the one data row [d,e].
				String[] data = lines.get(0);
				lines.clear();
				lines.add((String[]) ArrayUtils.subarray(data, 0, 3));
				lines.add(new String[] { "details", "1" });
				lines.add((String[]) ArrayUtils.subarray(data, 3, data.length));
			}
			/*
			 * #以下是文件内容模板
			 * datatable.checkDelayTime,datatable.checkTimes,datatable.detecateInfo
			 * [details,2]
			 * [desc,100,200,300]
			 * [text1,100,200,300]
			 * [text2,100,200,300]
			 */
			boolean execFail = false;
			// The checks below do not return early, so several messages can be logged for one file
			// before the single failure path runs.
			if (lines.size() < 1 || lines.get(0).length < 3) {
				logger.info(new StringBuilder("预设监测 setId: ").append(setInfo.getId()).append(" > ").append(srcFile.getName()).append("，公共信息不完整，监测执行错误").toString());
				execFail = true;
			}
			if (lines.size() < 3) {
				logger.info(new StringBuilder("预设监测 setId: ").append(setInfo.getId()).append(" > ").append(srcFile.getName()).append("，无具体数据信息，监测执行错误").toString());
				execFail = true;
			}
			if (lines.size() >= 3) {
				// Arrays.toString renders the row as "[details, 2]", which is why the pattern
				// allows whitespace after the comma.
				String detailStr = Arrays.toString(lines.get(1));
				String detailReg = "^\\[details,\\s*(\\d+)\\s*\\]$";
				if (detailStr.matches(detailReg)) {
					int endNum = Integer.parseInt(detailStr.replaceAll(detailReg, "$1"));
					// A file with fewer data rows than the count declares is a format error too.
					if (endNum < 1 || endNum > lines.size() - 2) {
						logger.info(new StringBuilder("预设监测 setId: ").append(setInfo.getId()).append(" > ").append(srcFile.getName()).append("，具体数据信息格式错误，监测执行错误").toString());
						execFail = true;
					}
					for (int r = 0; r < endNum && r + 2 < lines.size(); r++) {
						String[] sysData = lines.get(r + 2);
						// A row is empty when its rendered form holds nothing but commas, pipes
						// and whitespace, for example ["",""] which renders as "[, ]".
						if (Arrays.toString(sysData).matches("^\\[[,|\\s]*\\]$")) {
							logger.info(new StringBuilder("预设监测 setId: ").append(setInfo.getId()).append(" > ").append(srcFile.getName()).append("，具体数据信息为空字段，监测执行错误").toString());
							execFail = true;
						}
					}
				} else {
					logger.info(new StringBuilder("预设监测 setId: ").append(setInfo.getId()).append(" > ").append(srcFile.getName()).append("，具体数据信息格式错误，监测执行错误").toString());
					execFail = true;
				}
			}
			if(execFail){
				// A format error marks the set as in alarm and deletes the input, so a later
				// normal result sends a recovery message.
				historyAlarmStateMap.put(setInfo.getId(), true);
				srcFile.delete();
				AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(),
						new Date(detecTime), new Date(detecTime), 1, -1, "i18n_client.NewPluginResultMerge.formatErr_n81i");
				return;
			}
			
			String checkDelayTime = lines.get(0)[0];// 监测延时时间（秒）
			String checkTimes = lines.get(0)[1];// 监测执行时间（秒）,此字段用于后期根据执行时间对脚本优化提供数据
			// A header longer than three fields takes execution time from its eighth field; a
			// header with four to seven fields throws here and the merge is abandoned.
			if(lines.get(0).length > 3){
				checkTimes = lines.get(0)[7];
			}
			String detectInfo = lines.get(0)[2];// 监测原生信息
			
			StringBuffer functionSb = new StringBuffer();
			
			int totalStatus = 0;// 总告警状态，0-异常，1-正常
			int totalAlarmLevel = 99;// 总告警级别预值,99为不告警
			String totalShowNum = "";

			if (lines.size() > 1) {
				String[] detail = lines.get(1);
				// Validation above guarantees N >= 1 and enough rows, so lines.get(r + 2) stays in
				// range. The status starts as normal and becomes abnormal if any row fires a rule.
				if ("details".equalsIgnoreCase(detail[0]) && detail[1].trim().matches("\\d+")) {
					int endNum = StringUtils.isBlank(detail[1]) ? 0 : Integer.parseInt(detail[1].trim());
					if (endNum > 0) {
						totalStatus = 1;// 总告警状态置为正常

						for (int r = 0; r < endNum; r++) {
							String[] sysData = lines.get(r + 2);
							String[] warninfos = getAlarmState(alarmInfoList, sysData);

							// 数据行前插入三列：告警标识、告警等级、告警值，其后为原始数据
							String[] combine = new String[sysData.length + 3];
							// Only the first three results (fired field numbers, levels, values)
							// are prepended; the description and maximum level are consumed below
							// instead.
							System.arraycopy(warninfos, 0, combine, 0, 3);
							System.arraycopy(sysData, 0, combine, 3, sysData.length);
							lines.set(r + 2, combine);

							// 取各行已触发规则中的最高告警级别（数字最小）及其字段序号
							if (StringUtils.isNotBlank(warninfos[4]) && totalAlarmLevel > Integer.parseInt(warninfos[4])) {
								totalAlarmLevel = Integer.parseInt(warninfos[4]);
								totalShowNum = warninfos[5];
							}
							if (StringUtils.isNotBlank(warninfos[0])) {
								totalStatus = 0;// 总告警状态置为异常
								functionSb.append(warninfos[3] + "</br>");
							} else {
								if (StringUtils.isNotBlank(warninfos[3])) {
									functionSb.append(warninfos[3] + "</br>");
								}
							}
						}
					}
				}
			}

			String totalAlarmInfo = null;// 总告警信息
			if (totalStatus == 1) {
				// 记录更新前的状态，用于判断是否由告警恢复
				boolean wasAlarm = getHistoryAlarmState(setInfo.getId());
				historyAlarmStateMap.put(setInfo.getId(), false);
				historyAlarmTimesMap.put(setInfo.getId(), 0);
				if (wasAlarm) {
					totalAlarmInfo = new StringBuilder("【i18n_client.NewPluginResultMerge.totalAlarmInfo1_n81i】</br>").append(functionSb.toString()).toString();
				}
			} else if (totalStatus == 0) {
				historyAlarmStateMap.put(setInfo.getId(), true);
				// Messages go out only on the 1st and 4th consecutive abnormal merge. For a run of
				// abnormal results 1..6, the 1st and 4th get messages; the count keeps growing, so
				// nothing more is sent until a normal result resets it.
				historyAlarmTimesMap.put(setInfo.getId(), getHistoryAlarmTimes(setInfo.getId()) + 1);
				if (getHistoryAlarmTimes(setInfo.getId()) == 1) {
					totalAlarmInfo = new StringBuilder("【i18n_client.NewPluginResultMerge.totalAlarmInfo2_n81i】</br>").append(functionSb.toString()).toString();
				}
				if (getHistoryAlarmTimes(setInfo.getId()) == 4) {
					totalAlarmInfo = new StringBuilder("【i18n_client.NewPluginResultMerge.totalAlarmInfo3_n81i】</br>").append(functionSb.toString()).toString();
				}
				
			}

			// 发送告警
			if (totalAlarmInfo != null) {
				Boolean activeAlarmStart = Contants.ACTIIVE_ALARM_START;
				// Recovery messages are always sent; abnormal ones only when active alarming is
				// switched on.
				if (totalStatus == 1 || (activeAlarmStart && totalStatus == 0)) {
					AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(),
							new Date(), new Date(), totalAlarmLevel, totalStatus, totalAlarmInfo, totalShowNum);
				}
			}
			List<String[]> dataList = new LinkedList<String[]>();
			
			String [] totalData = new String[12];
			int index = 0;
			totalData[index++] = new StringBuilder().append(Contants.AGENT_HOST_UUID).toString();// 主机ip-uuid
			totalData[index++] = new StringBuilder().append(setInfo.getId()).toString();// setInfo id
			totalData[index++] = setInfo.getCheckTypeName();// checkType
			totalData[index++] = setInfo.getProcessIden();// 允许重复的处理id
			totalData[index++] = new StringBuilder().append(setInfo.getPlanCheckTime()).toString();// 插件的执行周期时间（基准时间）
			totalData[index++] = checkDelayTime;// 监测延时时间（秒）
			// The completion time is the detection time taken from the input file name, not the
			// current time.
			totalData[index++] = new StringBuilder(String.valueOf(writeDate.getTime())).toString();// 监测完成时间
			totalData[index++] = checkTimes;// 监测执行时间（秒）
			totalData[index++] = getNextCheckTime(writeDate, setInfo);// 下次时间
			totalData[index++] = new StringBuilder(String.valueOf(totalStatus)).toString();// 监测结果状态
			totalData[index++] = detectInfo;// 监测原生数据
			// Falls back to the raw info when no rule produced a description.
			totalData[index++] = StringUtils.isBlank(functionSb.toString())?detectInfo:functionSb.toString();// 监测原生数据描述
			
			logger.debug(new StringBuilder("write csv data:").append(Arrays.toString(totalData)).toString());
			dataList.add(totalData);
			
			// Row 0 of the input is left out because the summary row replaces it; the details row
			// and the widened data rows follow unchanged.
			dataList.addAll(lines.subList(1, lines.size()));
			
			String fileName = new StringBuilder().append(DateUtil.getStingDate(DateUtil.YYYYMMDDHH24MMSS, writeDate))
					.append(".csv").toString();
			// Writing under a ".tp" name and renaming afterwards means the final .csv name appears
			// only once its content is complete.
			File tarFile1 = new File(tarDir, new StringBuilder().append(fileName).append(".tp").toString());
			FileWrUtil.csvFilePrinter(tarFile1, Contants.charset, dataList);
			
			File tarFile2 = new File(tarDir, fileName);
			if(tarFile2.exists()){
				tarFile2.delete();
			}
			tarFile1.renameTo(tarFile2);
			
			// The input is deleted only after the output exists. Any exception earlier leaves it
			// in place, so it is picked up again by a later call.
			srcFile.delete();
			logger.info(new StringBuilder("生成监测结果文件：").append(tarFile2.getParentFile().getName()).append("/").append(tarFile2.getName()).toString());
			
			// Taking the maximum keeps the recorded time from moving backwards when an older file
			// is merged after a newer one.
			setInfo.setLastMergeDetecTime(Math.max(detecTime, setInfo.getLastMergeDetecTime()));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Adds the set's check gap in minutes and returns epoch milliseconds as text; a gap of 5 gives
	 * a value 300000 larger than now.getTime().
	 */
	private String getNextCheckTime(Date now, SetInfo setInfo){
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.add(Calendar.MINUTE, setInfo.getCheckGap().intValue());
		return new StringBuilder().append(cal.getTimeInMillis()).toString();
	}
	
	/**
	 * 根据设定数据计算告警状态
	 * 
	 * @param alarmInfos
	 * @param sysData
	 * @return 返回长度为6的数组：告警字段序号、告警等级、告警值、告警描述、最高告警级别、最高告警级别对应的字段序号
	 */
	private String[] getAlarmState(List<AlarmInfo> alarmInfos, String[] sysData) {
		// Without any rules the first five entries stay empty and entry 4 is blank, not "99".
		String[] strs = { "", "", "", "","","" };
		if (alarmInfos == null) {
			return strs;
		}
		int maxAlarmLevel = 99;
		String maxShowNum = "";
		for (AlarmInfo alarm : alarmInfos) {
			// showNum is 1-based; a rule whose field lies past the end of the row is skipped.
			if (sysData.length < alarm.getShowNum()) {
				continue;
			}
			String data = sysData[alarm.getShowNum() - 1];
			boolean alarmFlag = false;
			
			// 根据标记字段是否匹配决定该告警设置是否参与比较
			String marker = alarm.getMarker();
			Integer markerShowNum = alarm.getMarkerFiledShowNum();
			logger.info(new StringBuilder("告警设置：checkType|").append(alarm.getCheckType()).append("  setInfoId|").append(alarm.getSetInfoId())
					.append("  markerShowNum|").append(alarm.getMarkerFiledShowNum()).append("   marker|").append(alarm.getMarker()).toString());
			// The marker field index is not range-checked here, so it must lie within the row or
			// the whole merge aborts.
			if(markerShowNum != null && markerShowNum > 0 && StringUtils.isNotBlank(marker)){
				String markerCurVal = sysData[markerShowNum - 1];
				String sperator = SysConfig.getStringVal("alarm.set.marker.separator", "|");
				// The rule applies only if the row's marker value is one of the separator-joined
				// marker entries, ignoring case. With marker "eth0|eth1", the value "ETH1" matches
				// because "|eth0|eth1|" contains "|eth1|", while "eth" does not.
				if(!StringUtils.isNotBlank(markerCurVal) 
						|| !new StringBuilder(sperator).append(marker.trim()).append(sperator).toString().toLowerCase().contains(new StringBuilder(sperator).append(markerCurVal.trim()).append(sperator).toString().toLowerCase())){
					continue;
				}
			}
			
			/*
			 * [ms=equals, mv=green, lv=9]
			 * 根据配置规则增加任意告警需求
			 * ms:告警符号、mv:告警比较值、lv:告警级别
			 */
			if("equals".equalsIgnoreCase(alarm.getPoliceSysmbols())){
				if(data.equals(alarm.getPoliceValue())){
					alarmFlag = true;
				}
			} else if("include".equalsIgnoreCase(alarm.getPoliceSysmbols())){
				if(data.contains(alarm.getPoliceValue())){
					alarmFlag = true;
				}
			} else if("exclude".equalsIgnoreCase(alarm.getPoliceSysmbols())){
				if(!data.contains(alarm.getPoliceValue())){
					alarmFlag = true;
				}
			} else{
				// Any other symbol is numeric: both sides must parse as doubles or the merge
				// aborts, and an unknown symbol never fires. For data 85, value 80 and ">", the
				// result is 5, so the rule fires.
				double result = (Double.parseDouble(data) - Double.parseDouble(alarm.getPoliceValue()));
				if (">".equals(alarm.getPoliceSysmbols()) && result > 0) {
					alarmFlag = true;
				} else if ("<".equals(alarm.getPoliceSysmbols()) && result < 0) {
					alarmFlag = true;
				} else if ("=".equals(alarm.getPoliceSysmbols()) && result == 0) {
					alarmFlag = true;
				} else if (">=".equals(alarm.getPoliceSysmbols()) && result >= 0) {
					alarmFlag = true;
				} else if ("<=".equals(alarm.getPoliceSysmbols()) && result <= 0) {
					alarmFlag = true;
				}
			}

			String sysmbol = getAlarmSymbol(alarm.getPoliceSysmbols(), alarmFlag);
			if (alarmFlag) {//异常数据
				//0: 告警字段序号,多条用“|”分隔
				strs[0] = strs[0] + alarm.getShowNum() + "|";
				//1: 告警等级,多条用“|”分隔。例如："0|0"
				strs[1] = strs[1] + alarm.getPoliceLevel() + "|";
				//2: 告警值,多条用“|”分隔。例如："200|100"
				strs[2] = strs[2] + alarm.getPoliceValue() + "|";
				//3: 告警描述
				strs[3] = strs[3] + alarm.getFiledCommonts() + ":" + sysData[alarm.getShowNum() - 1] + "(" + alarm.getPoliceUnit() + ") "
						+ sysmbol + "i18n_client.NewPluginResultMerge.warningValue_n81i" + alarm.getPoliceValue() + "(" + alarm.getPoliceUnit() + ") "
						+ "i18n_client.NewPluginResultMerge.abnormal_n81i；";
				// A lower number is a more severe level; 99 means no rule fired.
				if (maxAlarmLevel > alarm.getPoliceLevel()) {
					maxAlarmLevel = alarm.getPoliceLevel();
					maxShowNum = new StringBuilder().append(alarm.getShowNum()).toString();
				}
			} else {
				//3: 告警描述
				strs[3] = strs[3] + alarm.getFiledCommonts() + ":" + sysData[alarm.getShowNum() - 1] + "(" + alarm.getPoliceUnit() + ") "
						+ sysmbol + "i18n_client.NewPluginResultMerge.warningValue_n81i" + alarm.getPoliceValue() + "(" + alarm.getPoliceUnit() + ") "
						+ "i18n_client.NewPluginResultMerge.normal_n81i；";

			}
		}
		// Strips the trailing "|" from entries 0-2 and the trailing "；" from the description;
		// entry 4 is still empty at this point. For example, rules on fields 2 and 4 firing with
		// levels 1 and 0 give "2|4", "1|0", level "0" and field "4".
		for (int i = 0; i < strs.length - 1; i++) {
			if (strs[i].length() > 0) {
				strs[i] = strs[i].substring(0, strs[i].length() - 1);
			}
		}
		strs[strs.length-2] = new StringBuilder().append(maxAlarmLevel).toString();//最高告警级别。例如："0"
		strs[strs.length-1] = maxShowNum;//最高告警级别对应的字段序号
		return strs;
	}

	/**
	 * 获取告警描述符号
	 * @param oldSymbol
	 * @param alarmFlag
	 * @return
	 */
	private String getAlarmSymbol(String oldSymbol, boolean alarmFlag){
		// For a rule that did not fire, the operator is replaced by its negation, reusing the key
		// the opposite operator gets when it fires; for example, ">" not firing yields the same
		// key as "<=" firing. String operators map to their opposites, and an unknown operator
		// that did not fire yields an empty string.
		String symbol = "";
		if(alarmFlag){
			if(">".equals(oldSymbol)){
				symbol = "i18n_client.NewPluginResultMerge.gt_n81i";
			}else if(">=".equals(oldSymbol)){
				symbol = "i18n_client.NewPluginResultMerge.out_n81i";
			}else if("<".equals(oldSymbol)){
				symbol = "i18n_client.NewPluginResultMerge.lt_n81i";
			}else if("<=".equals(oldSymbol)){
				symbol = "i18n_client.NewPluginResultMerge.in_n81i";
			}else if("=".equals(oldSymbol)){
				symbol = "i18n_client.NewPluginResultMerge.eq_n81i";
			}else{
				symbol = oldSymbol;
			}
		}else{
			if(">".equals(oldSymbol)){
				symbol = "i18n_client.NewPluginResultMerge.in_n81i";
			}else if(">=".equals(oldSymbol)){
				symbol = "i18n_client.NewPluginResultMerge.lt_n81i";
			}else if("<".equals(oldSymbol)){
				symbol = "i18n_client.NewPluginResultMerge.out_n81i";
			}else if("<=".equals(oldSymbol)){
				symbol = "i18n_client.NewPluginResultMerge.gt_n81i";
			}else if("=".equals(oldSymbol)){
				symbol = "i18n_client.GetInfoRun.notEquels_n81i";
			}else if("equals".equalsIgnoreCase(oldSymbol)){
				symbol = "not equals";
			}else if("include".equalsIgnoreCase(oldSymbol)){
				symbol = "exclude";
			}else if("exclude".equalsIgnoreCase(oldSymbol)){
				symbol = "include";
			}
		}
		return symbol;
	}
	
	private boolean getHistoryAlarmState(Long setInfoId){
		Boolean alarmState = historyAlarmStateMap.get(setInfoId);
		// Unknown ids and a stored false both mean not in alarm.
		if(alarmState != null && alarmState){
			return true;
		}else{
			return false;
		}
	}
	
	private int getHistoryAlarmTimes(Long setInfoId){
		Integer alarmTimes = historyAlarmTimesMap.get(setInfoId);
		return alarmTimes!=null ? alarmTimes : 0;
	}
	
}
