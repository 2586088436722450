/*
 * Turns the raw result files that plugin checks leave in per-set temporary folders into finished
 * result files, sending alarms as it goes. merge takes each set from Common, handles its files
 * oldest first, checks each file's layout and runs each data row through getAlarmState, which uses
 * getAlarmSymbol to word each comparison. It then writes a twelve-field summary row plus the
 * prefixed rows to the output folder. Two static maps keyed by set id record whether a set is in
 * alarm and how many abnormal results it has had in a row, and they decide when alarm or recovery
 * messages go out. Each set's last merged detection time moves forward as files are merged, so
 * gaps longer than two check periods raise missing-data alarms.
 */
package com.lorvetro.systeminfo.thread;

import com.lorvetro.nmsclient.NmsClient;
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
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * 合并各个预设监测临时结果文件
 * 
 * <p>
 * tmp:<br/>
 * 监测延迟时间,检测次数,监测执行情况,</br>
 * details, 具体数据个数，</br>
 * 端口,端口状态, 本地IP地址,远程IP地址</br>
 * 端口,端口状态, 本地IP地址,远程IP地址</br>
 * 
 * <p>
 * res:<br/>
 * agentId,</br>setInfoId,</br>detecType,</br>processIden,</br>plansetTime,</br>
 * 监测延迟时间,</br>监测实际执行时间,</br>检测次数,</br>下次检测时间,</br>检测结果,</br>检测结果信息,</br>告警信息,</br>
 * 
 * details, 具体数据个数，</br>
 * 告警列号,告警级别,告警值,端口,端口状态, 本地IP地址,远程IP地址</br>
 * 告警列号,告警级别,告警值,端口,端口状态, 本地IP地址,远程IP地址</br>
 * 
 * 
 */
@Deprecated
public class PluginResultMerge
{

    private static final Logger logger = Logger
            .getLogger(PluginResultMerge.class);

    /**
     * Each set reads from a subfolder named checkTypeName_processIden under this root, and its
     * output goes to a subfolder with the same name under tarRootDir.
     */
    private static final File srcRootDir = new File(
            Contants.localTempDataIncomingPath);
    private static final File tarRootDir = new File(
            Contants.localDataFilePath);

    // 记录 <setId, isAlarm> 值
    private static HashMap<Long, Boolean> historyAlarmStateMap = new HashMap<Long, Boolean>();

    // 记录 <setId, alarmTimes> 值
    private static HashMap<Long, Integer> historyAlarmTimesMap = new HashMap<Long, Integer>();

    /**
     * Runs one pass over all plugin sets. For each file, the steps run in a fixed order:
     * missing-data alarms, layout checks, rule evaluation, output write, source delete, and then
     * the last-merge update. A file that fails is deleted with an alarm and does not stop the
     * others.
     */
    public void merge()
    {
        try
        {
            logger.debug("合并临时结果文件开始 ~~~~~~~");
            /* 1. 遍历每个监测预设 */
            Collection<SetInfo> setInfos = Common.getPluginDetecSetInfos();
            System.out.println(setInfos.size());
            for (SetInfo setInfo : setInfos)
            {
                // Check type and process id are joined with an underscore, e.g. type ping and id 3
                // give ping_3, and that name is used under both roots.
                String subDir = setInfo.getCheckTypeName() + "_"
                        + setInfo.getProcessIden();

                // Sets with no folder or an empty one are skipped, so their last-merge time does
                // not move and no missing-data alarm is raised for them in this pass.
                File dir = new File(srcRootDir, subDir);
                File tarDir = new File(tarRootDir, subDir);
                /* 2. 遍历预设中的每个文件 */
                if (!dir.exists() || dir.listFiles().length == 0)
                {
                    continue;
                }
                System.out.println(Common.detecAlarmInfoMap);
                // When this is null, getAlarmState fires nothing and every row gets three blank
                // prefix fields.
                List<AlarmInfo> alarmInfoList = Common
                        .getDetecAlarmInfo(setInfo.getId());

                /* 计算检测间隔时间 */
                Long period = setInfo.getCheckGap() * 60 * 1000L;
                // checkGap is in minutes: a gap of 5 gives a period of 300000 ms and a timeout of
                // 600000 ms, which is two periods before data counts as missing.
                Long detecTimeout = period * 2;
                /* 按文件名（即检测时间）排序 */
                File[] results = dir.listFiles();
                // Names start with yyyyMMddHHmmss, so sorting by name handles files oldest first.
                // This keeps the last-merge time and the abnormal-run counter in time order.
                Arrays.sort(results, new Comparator<File>() {

					@Override
					public int compare(File o1, File o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
                for (File srcFile : results)
                {
                    // A file that cannot be merged fails alone, as a failed file below does.
                    try
                    {
                    /* 获取检测时间 */
                    Calendar cal = Calendar.getInstance();
                    // The time is read from the first 14 characters of the file name in the local
                    // time zone. A shorter or non-numeric name throws, and the file fails in the
                    // catch below. Milliseconds keep the value from getInstance, so detecTime is
                    // not a whole second.
                    cal.set(Calendar.YEAR,
                            Integer.parseInt(srcFile.getName().substring(0, 4)));
                    cal.set(Calendar.MONTH,
                            Integer.parseInt(srcFile.getName().substring(4, 6)) - 1);
                    cal.set(Calendar.DAY_OF_MONTH,
                            Integer.parseInt(srcFile.getName().substring(6, 8)));
                    cal.set(Calendar.HOUR_OF_DAY,
                            Integer.parseInt(srcFile.getName().substring(8, 10)));
                    cal.set(Calendar.MINUTE,
                            Integer.parseInt(srcFile.getName().substring(10, 12)));
                    cal.set(Calendar.SECOND,
                            Integer.parseInt(srcFile.getName().substring(12, 14)));
                    Long detecTime = cal.getTimeInMillis();
                    // The detection time names the output file, is written as the actual execution
                    // time and is the base for the next check time.
                    Date wirteDate = new Date(detecTime);

                    // start 检测记录丢失告警
                    while (setInfo.getLastMergeDetecTime() + detecTimeout < detecTime)
                    {
                        // Each loop step covers one missed period. With a 5 minute period, last
                        // merge at 10:00 and a file at 10:25, the limits 10:10, 10:15 and 10:20
                        // are all passed, so three alarms go out and the last merge ends at 10:15.
                        // Marking the set in alarm makes the next normal result send a recovery
                        // message.
                        historyAlarmStateMap.put(setInfo.getId(), true);
                        // The missing-data alarm uses level 1 and status -1, and both times are
                        // the file's detection time rather than now.
                        AlarmUtil.sendAlarmMsg(
                                setInfo.getId(),
                                setInfo.getCheckTypeName(),
                                setInfo.getProcessIden(),
                                new Date(detecTime),
                                new Date(detecTime),
                                1,
                                -1,
                                "i18n_client.NewPluginResultMerge.detecateData_n81i");
                        // 上次合并时间后移一个检测周期
                        setInfo.setLastMergeDetecTime(setInfo.getLastMergeDetecTime()
                                + period);
                    }

                    /* 读文件 */
                    List<String[]> lines = FileWrUtil.csvFileParser(
                            srcFile,
                            Contants.charset);
                    // execFail collects every layout check below, and all of them run before it is
                    // acted on, so one file can log several reasons.
                    boolean execFail = false;
                    // Row 0 must hold at least the delay, the check count and the execution info,
                    // because they are read by index once the checks pass.
                    if (lines.size() < 1 || lines.get(0).length < 3)
                    {
                        // 格式错误
                        logger.info("预设监测 setId: " + setInfo.getId()
                                + " > " + srcFile.getName()
                                + "，公共信息不完整，监测执行错误");
                        execFail = true;
                    }
                    // Row 0, the details row and at least one data row make three; an empty file
                    // trips this check and the one above it.
                    if (lines.size() < 3)
                    {
                        // 格式错误
                        logger.info("预设监测 setId: " + setInfo.getId()
                                + " > " + srcFile.getName()
                                + "，无具体数据信息，监测执行错误");
                        execFail = true;
                    }
                    if (lines.size() >= 3)
                    {
                        // Arrays.toString joins fields with ", ", so only a row of exactly two
                        // fields matches: the lowercase word details and an unsigned number with
                        // no spaces. ["details","2"] gives [details, 2], while a third field or a
                        // padded number fails the file.
                        String detailStr = Arrays.toString(lines.get(1));
                        String detailReg = "^\\[details, (\\d+)\\]$";
                        if (detailStr.matches(detailReg))
                        {
                            int endNum = Integer.parseInt(detailStr.replaceAll(detailReg,
                                    "$1"));
                            // A file with fewer data lines than the count declares fails too.
                            if (endNum < 1 || endNum > lines.size() - 2)
                            {
                                logger.info("预设监测 setId: " + setInfo.getId()
                                        + " > " + srcFile.getName()
                                        + "，具体数据信息格式错误，监测执行错误");
                                execFail = true;
                            }
                            for (int r = 0; r < endNum && r + 2 < lines.size(); r++)
                            {
                                String[] sysData = lines.get(r + 2);
                                // A row such as ["", " "] prints as [,  ] and counts as empty, as
                                // does a row made only of commas, pipes or whitespace.
                                if (Arrays.toString(sysData).matches(
                                        "^\\[[,|\\s]*\\]$"))
                                {
                                    logger.info("预设监测 setId: " + setInfo.getId()
                                            + " > " + srcFile.getName()
                                            + "，具体数据信息为空字段，监测执行错误");
                                    execFail = true;
                                }
                            }
                        }
                        else
                        {
                            // 格式错误
                            logger.info("预设监测 setId: " + setInfo.getId()
                                    + " > " + srcFile.getName() + "，具体数据信息格式错误，监测执行错误");
                            execFail = true;
                        }
                    }
                    // The failed file is deleted so it is never merged again. This alarm is dated
                    // with the file's detection time, unlike the one in the catch below, and the
                    // last-merge time is left unchanged.
                    if (execFail)
                    {
                        // 删除本地文件
                        historyAlarmStateMap.put(setInfo.getId(), true);
                        srcFile.delete();
                        // 告警
                        AlarmUtil.sendAlarmMsg(
                                setInfo.getId(),
                                setInfo.getCheckTypeName(),
                                setInfo.getProcessIden(),
                                new Date(detecTime),
                                new Date(detecTime),
                                1,
                                -1,
                                "i18n_client.NewPluginResultMerge.detecateData_n81i");
                        continue;
                    }
                    // After validation, row 0 has at least three fields, read in order as delay,
                    // check count and execution info.
                    String checkDelayTime = lines.get(0)[0];
                    String checkTimes = lines.get(0)[1];
                    String detectInfo = lines.get(0)[2];

                    // Gathers each row's rule text, whether the rule fired or not, each entry
                    // ending with </br>. It becomes the message body and the alarm-info column.
                    StringBuffer functionSb = new StringBuffer();
                    // 1 正常，0 异常
                    int totalStatus = 0;
                    // 99 stands for no fired rule; a lower number is a more severe level, so the
                    // minimum over all rows is kept.
                    int totalAlarmLevel = 99;
                    String totalShowNum = "";
                    // Validation already required a [details, N] row with 1 <= N <= size-2, so
                    // this branch runs for every merged file and each row r+2 exists.
                    if (lines.size() > 1)
                    {
                        String[] detail = lines.get(1);
                        if ("details".equalsIgnoreCase(detail[0])
                                && detail[1].trim().matches("\\d+"))
                        {
                            int endNum = StringUtils.isBlank(detail[1]) ? 0
                                    : Integer.parseInt(detail[1].trim());
                            if (endNum > 0)
                            {
                                // The status starts as normal and drops to 0 as soon as any row
                                // fires a rule.
                                totalStatus = 1;
                                for (int r = 0; r < endNum; r++)
                                {
                                    String[] sysData = lines.get(r + 2);
                                    // Slots of warninfos: 0 holds the fired columns, 1 their
                                    // levels and 2 their thresholds, each |-joined; 3 holds the
                                    // text, 4 the row's top level and 5 that level's column.
                                    String[] warninfos = getAlarmState(alarmInfoList,
                                            sysData);
                                    // 数据前拼接告警列号、告警级别、告警值
                                    String[] combine = new String[sysData.length
                                            + 3];
                                    // Three fields are put in front of each row. For example
                                    // ["eth0","up"], with column 2 fired at level 3 and threshold
                                    // up, becomes ["2","3","up","eth0","up"]. The row in lines is
                                    // replaced, so the output copies the prefixed rows.
                                    System.arraycopy(warninfos, 0, combine, 0, 3);
                                    System.arraycopy(sysData,
                                            0,
                                            combine,
                                            3,
                                            sysData.length);
                                    lines.set(r + 2, combine);
                                    // 取各行已触发规则中的最高告警级别（数字最小）及其列号
                                    if (StringUtils.isNotBlank(warninfos[4])
                                            && totalAlarmLevel > Integer.parseInt(warninfos[4]))
                                    {
                                        // Strict > means that on a tie the column from the earlier
                                        // row is kept. A row reporting "99" never replaces the
                                        // start value, and a blank slot from a null rule list is
                                        // skipped.
                                        totalAlarmLevel = Integer.parseInt(warninfos[4]);
                                        totalShowNum = warninfos[5];
                                    }
                                    // Both fired and unfired text go into functionSb, but only a
                                    // fired rule turns the status to 0.
                                    if (StringUtils.isNotBlank(warninfos[0]))
                                    {
                                        totalStatus = 0;
                                        functionSb.append(warninfos[3] + "</br>");
                                    }
                                    else if (StringUtils.isNotBlank(warninfos[3]))
                                    {
                                        functionSb.append(warninfos[3] + "</br>");
                                    }
                                }
                            }
                        }
                    }

					// Stays null unless this result is a recovery, the first abnormal result or
					// the fourth in a row; a message is sent only in those cases.
					String totalAlarmInfo = null;
                    // 检测到的是正常状态
                    if (totalStatus == 1)
                    {
                        // The old state is read before the map is reset. A normal result after any
                        // alarm state, whether from a fired rule, a failed file or missing data,
                        // therefore yields one recovery message.
                        boolean wasAlarm = getHistoryAlarmState(setInfo.getId());

                        // 记录 <setId, isAlarm> 值
                        historyAlarmStateMap.put(setInfo.getId(), false);

                        // 记录 <setId, alarmTimes> 值
                        historyAlarmTimesMap.put(setInfo.getId(), 0);

                         if (wasAlarm)
                            {
                                totalAlarmInfo = "【i18n_client.NewPluginResultMerge.totalAlarmInfo1_n81i】</br>"
                                        + functionSb.toString();
                            }
                    }// 检测到的是异常状态
                    else if (totalStatus == 0)
                    {
                        // Abnormal results counted 1, 2, 3, 4, 5 send messages at 1 and 4 only,
                        // and a normal result resets the count to 0. Failed files and missing-data
                        // alarms set the state but leave the count alone.
                        historyAlarmStateMap.put(setInfo.getId(), true);

                        // 记录 <setId, alarmTimes> 值
                        historyAlarmTimesMap.put(setInfo.getId(),
                                getHistoryAlarmTimes(setInfo.getId()) + 1);

                        if (getHistoryAlarmTimes(setInfo.getId()) == 1)
                        {
                            totalAlarmInfo = "【i18n_client.NewPluginResultMerge.totalAlarmInfo2_n81i】</br>"
                                    + functionSb.toString();
                        }

                        // Only exact counts match here, so abnormal results after the fourth send
                        // no further message until a normal result resets the run.
                        if (getHistoryAlarmTimes(setInfo.getId()) == 4)
                        {
                            totalAlarmInfo = "【i18n_client.NewPluginResultMerge.totalAlarmInfo3_n81i】</br>"
                                    + functionSb.toString();
                        }

                    }

                    if (totalAlarmInfo != null)
                    {
                        // Recovery messages always go out, while abnormal ones go out only when
                        // ACTIIVE_ALARM_START is true. The time sent is now, and totalShowNum
                        // names the column that holds the top level.
                        Boolean activeAlarmStart = Contants.ACTIIVE_ALARM_START;
                        if (totalStatus == 1
                                || (activeAlarmStart && totalStatus == 0))
                        {
                            AlarmUtil.sendAlarmMsg(
                                    setInfo.getId(),
                                    setInfo.getCheckTypeName(),
                                    setInfo.getProcessIden(),
                                    new Date(),
                                    new Date(),
                                    totalAlarmLevel,
                                    totalStatus,
                                    totalAlarmInfo,
                                    totalShowNum);
                        }
                    }
                    
                    /* 写入到新的文件 */
                    List<String[]> dataList = new LinkedList<String[]>();
                    // Twelve fields follow the res layout in the class comment; the last two are
                    // the execution info and the rule text.
                    String[] totalData = new String[12];
                    int index = 0;
                    totalData[index++] = Contants.AGENT_HOST_UUID + "";
                    totalData[index++] = setInfo.getId() + "";
                    totalData[index++] = setInfo.getCheckTypeName();
                    totalData[index++] = setInfo.getProcessIden();
                    totalData[index++] = setInfo.getPlanCheckTime() + "";
                    totalData[index++] = checkDelayTime;
                    totalData[index++] = wirteDate.getTime() + "";
                    totalData[index++] = checkTimes;
                    // The next check time is the detection time plus checkGap minutes, not the
                    // current time plus the gap.
                    totalData[index++] = getNextCheckTime(wirteDate, setInfo);
                    totalData[index++] = totalStatus + "";
                    // 检测结果信息
                    totalData[index++] = detectInfo;
                    // Falls back to the execution info when no rule produced text, for example
                    // when the set has no rules or every rule was skipped.
                    totalData[index++] = StringUtils.isBlank(functionSb.toString())?detectInfo:functionSb.toString();

                    logger.debug("write csv data:" + java.util.Arrays.toString(totalData));
                    dataList.add(totalData);
                    // The sublist starts at the details row, so the original row 0 is replaced by
                    // the summary.
                    dataList.addAll(lines.subList(1, lines.size()));
                    // 输出到本地临时文件
                    String fileName = DateUtil.getStingDate(DateUtil.YYYYMMDDHH24MMSS,
                            wirteDate)
                            + ".csv";
                    // The file is written under a .tp name and renamed afterwards, so the .csv
                    // name appears only once the whole file exists. An existing target is removed
                    // first because renameTo's handling of an existing file depends on the
                    // platform.
                    File tarFile = new File(tarDir, fileName + ".tp");
                    FileWrUtil.csvFilePrinter(tarFile, Contants.charset, dataList);
                    // 移到文件夹
                    File tarFile2 = new File(tarDir, fileName);
                    if (tarFile2.exists()) tarFile2.delete();
                    tarFile.renameTo(tarFile2);

                    // 删除本地文件
                    srcFile.delete();

                    // 归档日志
                    logger.info("生成监测结果文件：" + tarFile2.getParentFile().getName() + "/"
                            + tarFile2.getName());

                    // 作为上一次检测时间，后续比对超时
                    setInfo.setLastMergeDetecTime(Math.max(detecTime,
                            setInfo.getLastMergeDetecTime()));
                    }
                    catch (Exception e)
                    {
                        // Any exception from parsing the name, reading, rule evaluation or writing
                        // lands here. The file is deleted, the set is marked in alarm, an alarm
                        // dated now is sent, and the last-merge time does not move.
                        logger.error("预设监测 setId: " + setInfo.getId() + " > "
                                + srcFile.getName() + "，监测执行错误", e);
                        historyAlarmStateMap.put(setInfo.getId(), true);
                        srcFile.delete();
                        AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(),
                                setInfo.getProcessIden(), new Date(), new Date(), 1, -1,
                                "i18n_client.NewPluginResultMerge.detecateData_n81i");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors outside the per-file block end the whole pass and go to standard error rather
            // than the log.
            e.printStackTrace();
        }
        finally
        {
            logger.debug("合并临时结果文件结束 ~~~~~~~");
        }
    }

    /**
     * Returns epoch milliseconds as text: 10:00 with checkGap 5 gives 10:05. The gap is cut to int
     * and added as minutes, and Calendar rolls the result over into the next hour or day.
     */
    private String getNextCheckTime(Date now, SetInfo setInfo)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.MINUTE, setInfo.getCheckGap().intValue());
        return cal.getTimeInMillis() + "";
    }

    public static void main(String[] args)
    {
        // merge reads its sets only from Common, so the sets loaded here are registered there
        // before the pass runs.
        NmsClient client = new NmsClient();
        client.initDetecConfig();
        for (SetInfo setInfo : client.setInfos)
        {
            Common.putPluginDetecSetInfo(setInfo.getId(), setInfo);
        }

        PluginResultMerge merge = new PluginResultMerge();
        merge.merge();
        // 告警发送完成后线程池结束，程序退出
        Common.service.shutdown();
    }

    /**
     * 判断是否需要报警
     */
    private String[] getAlarmState(List<AlarmInfo> alarmInfos, String[] sysData)
    {
        // With no rules all six slots are blank; otherwise slot 4 is at least "99". Rule columns
        // are 1-based, so showNum 3 reads sysData[2], and a rule whose column lies past the end of
        // the row is skipped and adds no text.
        String[] strs =
        { "", "", "", "", "", "" };
        if (alarmInfos == null) return strs;

        int maxAlarmLevel = 99;
        String maxShowNum = "";
        for (AlarmInfo alarm : alarmInfos)
        {

            // 如果监测数据不够长度，跳过
            if (sysData.length < alarm.getShowNum())
            {
                continue;
            }
            String data = sysData[alarm.getShowNum() - 1];
            boolean alarmFlag = false;

            String marker = alarm.getMarker();
            Integer markerShowNum = alarm.getMarkerFiledShowNum();
            logger.info("告警设置：checkType|" + alarm.getCheckType() + "  setInfoId|"
                    + alarm.getSetInfoId() + "  markerShowNum|"
                    + alarm.getMarkerFiledShowNum() + "   marker|"
                    + alarm.getMarker());
            // The marker limits a rule to rows whose marker column holds one of the listed values.
            // The comparison ignores case and wraps both sides in separators so partial matches
            // fail: marker "eth0|eth1" matches value "ETH1" but not "eth". A blank marker value
            // skips the rule.
            if (markerShowNum != null && markerShowNum > 0
                    && StringUtils.isNotBlank(marker))
            {
                String markerCurVal = sysData[markerShowNum - 1];
                String sperator = SysConfig.getStringVal(
                        "alarm.set.marker.separator",
                        "|");
                if (!StringUtils.isNotBlank(markerCurVal)
                        || !(sperator + marker.trim() + sperator).toLowerCase().contains(
                                (sperator + markerCurVal.trim() + sperator).toLowerCase()))
                {
                    continue;
                }
            }

            // equals, include and exclude compare the text with case-sensitive String methods;
            // only the symbol name itself is matched ignoring case.
            if ("equals".equalsIgnoreCase(alarm.getPoliceSysmbols()))
            {
                if (data.equals(alarm.getPoliceValue()))
                {
                    alarmFlag = true;
                }
            }
            else if ("include".equalsIgnoreCase(alarm.getPoliceSysmbols()))
            {
                if (data.contains(alarm.getPoliceValue()))
                {
                    alarmFlag = true;
                }
            }
            else if ("exclude".equalsIgnoreCase(alarm.getPoliceSysmbols()))
            {
                if (!data.contains(alarm.getPoliceValue()))
                {
                    alarmFlag = true;
                }
            }
            else
            {
                // Any other symbol is compared numerically. Non-numeric data or a non-numeric
                // threshold throws, and merge marks that file failed.
                double result = Double.parseDouble(data)
                        - Double.parseDouble(alarm.getPoliceValue());
                // Data 85 with threshold 80 and > gives 5 > 0, so the rule fires. An operator
                // outside these five still parses both numbers but never fires.
                if (">".equals(alarm.getPoliceSysmbols()) && result > 0
                        || "<".equals(alarm.getPoliceSysmbols()) && result < 0
                        || "=".equals(alarm.getPoliceSysmbols()) && result == 0
                        || ">=".equals(alarm.getPoliceSysmbols()) && result >= 0
                        || "<=".equals(alarm.getPoliceSysmbols()) && result <= 0)
                {
                    alarmFlag = true;
                }
            }
            String sysmbol = getAlarmSymbol(alarm.getPoliceSysmbols(), alarmFlag);
            // 异常
            if (alarmFlag)
            {
                // Fired columns, levels and thresholds each end with |, and every rule's text ends
                // with the full-width ；.
                strs[0] += alarm.getShowNum() + "|";
                strs[1] += alarm.getPoliceLevel() + "|";
                strs[2] += alarm.getPoliceValue() + "|";
                strs[3] += alarm.getFiledCommonts() + ":"
                        + sysData[alarm.getShowNum() - 1] + "(" + alarm.getPoliceUnit()
                        + ") " + sysmbol + "i18n_client.NewPluginResultMerge.warningValue_n81i"
                        + alarm.getPoliceValue() + "(" + alarm.getPoliceUnit() + ") "
                        + "i18n_client.NewPluginResultMerge.abnormal_n81i；";
                // A lower level number ranks higher; 99 means no rule fired.
                if (maxAlarmLevel > alarm.getPoliceLevel())
                {
                    maxAlarmLevel = alarm.getPoliceLevel();
                    maxShowNum = alarm.getShowNum() + "";
                }
            }
            else
            {
                // 正常
                strs[3] += alarm.getFiledCommonts() + ":"
                        + sysData[alarm.getShowNum() - 1] + "(" + alarm.getPoliceUnit()
                        + ") " + sysmbol + "i18n_client.NewPluginResultMerge.warningValue_n81i"
                        + alarm.getPoliceValue() + "(" + alarm.getPoliceUnit() + ") "
                        + "i18n_client.NewPluginResultMerge.normal_n81i；";
            }
        }

        // 去除最后一个分隔符
        for (int i = 0; i < strs.length - 1; i++)
        {
            // Drops the last character of slots 0 to 3, the trailing | or ；, while slot 4 is still
            // empty. If columns 2 and 4 fire at levels 3 and 1, this gives "2|4" and "3|1", then
            // slot 4 becomes "1" and slot 5 becomes "4".
            if (strs[i].length() > 0)
                strs[i] = strs[i].substring(0, strs[i].length() - 1);
        }
        strs[strs.length - 2] = maxAlarmLevel + "";
        strs[strs.length - 1] = maxShowNum;
        return strs;
    }

    /**
     * A fired rule gets the entry for its own operator, and fired text operators pass through as
     * written. An unfired rule gets a different entry: include becomes exclude, exclude becomes
     * include and equals becomes not equals. An unfired unknown operator yields an empty string.
     */
    private String getAlarmSymbol(String oldSymbol, boolean alarmFlag)
    {
        String symbol = "";

        if (alarmFlag)
        {
            if (">".equals(oldSymbol))
            {
                symbol = "i18n_client.NewPluginResultMerge.gt_n81i";
            }
            else if (">=".equals(oldSymbol))
            {
                symbol = "i18n_client.NewPluginResultMerge.out_n81i";
            }
            else if ("<".equals(oldSymbol))
            {
                symbol = "i18n_client.NewPluginResultMerge.lt_n81i";
            }
            else if ("<=".equals(oldSymbol))
            {
                symbol = "i18n_client.NewPluginResultMerge.in_n81i";
            }
            else if ("=".equals(oldSymbol))
            {
                symbol = "i18n_client.NewPluginResultMerge.eq_n81i";
            }
            else
            {
                symbol = oldSymbol;
            }
        }
        else
        {

            if (">".equals(oldSymbol))
            {

                symbol = "i18n_client.NewPluginResultMerge.in_n81i";
            }
            else if (">=".equals(oldSymbol))
            {

                symbol = "i18n_client.NewPluginResultMerge.lt_n81i";
            }
            else if ("<".equals(oldSymbol))
            {

                symbol = "i18n_client.NewPluginResultMerge.out_n81i";
            }
            else if ("<=".equals(oldSymbol))
            {

                symbol = "i18n_client.NewPluginResultMerge.gt_n81i";
            }
            else if ("=".equals(oldSymbol))
            {

                symbol = "i18n_client.GetInfoRun.notEquels_n81i";
            }
            else if ("equals".equalsIgnoreCase(oldSymbol))
            {
                symbol = "not equals";
            }
            else if ("include".equalsIgnoreCase(oldSymbol))
            {
                symbol = "exclude";
            }
            else if ("exclude".equalsIgnoreCase(oldSymbol))
            {
                symbol = "include";
            }
        }

        return symbol;
    }

    /**
     * A set with no entry counts as not in alarm.
     */
    private boolean getHistoryAlarmState(Long setInfoId)
    {
        Boolean alarmState = historyAlarmStateMap.get(setInfoId);
        if (alarmState == null || !alarmState) return false;

        return true;
    }

    /**
     * A set with no entry counts as having zero abnormal results in a row.
     */
    private int getHistoryAlarmTimes(Long setInfoId)
    {
        Integer alarmTimes = historyAlarmTimesMap.get(setInfoId);
        if (alarmTimes == null) return 0;

        return alarmTimes;
    }

}
