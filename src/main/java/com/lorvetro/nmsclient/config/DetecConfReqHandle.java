/*
 * Turns JSON configuration messages into local config files and running monitoring tasks. Both
 * entry points first parse the "setInfo" array with handerSetInfo, which creates a data directory
 * per setting and writes a config file only for enabled ones. handerAlarmInfo must run after that:
 * it groups "alarmInfo" by setting id and appends a "police=" line to each config file that now
 * exists. Init wipes the config directory and fills the caller's list and map, while update stops
 * or starts each listed setting through Common.
 */
package com.lorvetro.nmsclient.config;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.AlarmInfo;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.alarm.AlarmUtil;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class DetecConfReqHandle
{
    Logger logger = Logger.getLogger(DetecConfReqHandle.class);

    /**
     * 初始化监测配置
     * 
     * @param jsonStr
     * @param setInfos
     * @param alarmInfos
     */
    public void handlerConfigByInit(String jsonStr, List<SetInfo> setInfos, Map<Long, List<AlarmInfo>> alarmInfos)
    {
        // These checks run before the clears, so blank input or a null collection leaves the
        // caller's collections untouched.
        if (jsonStr == null || jsonStr.trim().length() <= 0)
        {
            return;
        }

        if (setInfos == null || alarmInfos == null)
        {
            return;
        }

        // Clearing comes before parsing, so a message with no usable settings leaves both
        // collections empty.
        setInfos.clear();
        alarmInfos.clear();

        // 本地记录监测配置信息的路径
        File file = new File(Contants.localDetecConfPath);
        if (!file.exists())
        {
            file.mkdirs();
        }
        // 初始化时先删除清理文件夹
        File[] cfgFiles = file.listFiles();
        // Every entry, subdirectories included, is removed so that only files written from this
        // message remain when handerAlarmInfo looks them up by name.
        for (int i = 0; i < cfgFiles.length; i++)
        {
            FileUtil.delDir(cfgFiles[i]);
            logger.debug("handlerConfigByInit()--delete file=" + cfgFiles[i].getAbsolutePath());
        }

        // 监测设置信息
        JSONObject jsonObj = JSONObject.fromObject(jsonStr);

        List<SetInfo> setList = null;
        // The array is requested only when the message has the key itself (alarm fields such as
        // setInfoId do not count).
        if (jsonObj.has("setInfo"))
        {
            JSONArray jsonArr = jsonObj.getJSONArray("setInfo");
            setList = handerSetInfo(jsonArr);
        }
        // With no accepted setting the method stops here, so any alarm settings and showAutoAlarm
        // flag in the same message are ignored.
        if (setList == null || setList.size() == 0)
        {
            return;
        }

        // 告警信息
        Map<Long, List<AlarmInfo>> alarmMap = null;
        // The key is detected case-insensitively anywhere in the raw text but then read with the
        // exact name "alarmInfo".
        if (jsonStr.toLowerCase().contains("alarminfo"))
        {
            JSONArray jsonArr = jsonObj.getJSONArray("alarmInfo");
            alarmMap = handerAlarmInfo(jsonArr, setList);
        }
        if (alarmMap != null)
        {
            Common.putAllDetecAlarmInfo(alarmMap);
        }

        // 初始化监测信息，启动监测
        for (SetInfo setInfo : setList)
        {
            // 监测开关状态为打开， 并且上报方式为告警传送
            if ("1".equals(setInfo.getCheckState()) && "1".equals(setInfo.getCheckWay()))
            {
                // 放置要开启的监测信息
                setInfos.add(setInfo);
                // 添加或更新告警
                Common.addOrUpdateAlarmPO(AlarmUtil.getAlarmPO(setInfo));
            }
        }

        // The map is keyed only by settings whose config file exists, which after the wipe means
        // enabled settings that were written successfully.
        if (alarmMap != null && alarmMap.size() > 0)
        {
            alarmInfos.putAll(alarmMap);
        }

        // 设置监测服务是否产生自动告警
        if (jsonStr.toLowerCase().contains("showautoalarm"))
        {
            Object showAutoAlarmValue = jsonObj.get("showAutoAlarm");
            if (showAutoAlarmValue != null)
            {
                // The value is cast straight to Boolean, so the JSON value has to be a boolean.
                Contants.ACTIIVE_ALARM_START = (Boolean) showAutoAlarmValue;
            }
        }
    }

    /**
     * 更新单个监测配置信息
     * 
     * @param jsonStr
     */
    public void handlerConfigByUpdate(String jsonStr)
    {
        // Nothing is cleared here: only the settings listed in the message change, and all other
        // running checks are left as they are.
        if (jsonStr == null || jsonStr.trim().length() <= 0)
        {
            return;
        }

        // 本地记录监测配置信息的路径
        File file = new File(Contants.localDetecConfPath);
        // Created up front because handerAlarmInfo returns null when this directory is missing.
        if (!file.exists())
        {
            file.mkdirs();
        }

        // 获取监测信息
        JSONObject jsonObj = JSONObject.fromObject(jsonStr);

        List<SetInfo> setList = null;
        if (jsonObj.has("setInfo"))
        {
            JSONArray jsonArr = jsonObj.getJSONArray("setInfo");
            setList = handerSetInfo(jsonArr);
        }
        if (setList == null || setList.size() == 0)
        {
            return;
        }

        // 告警信息
        Map<Long, List<AlarmInfo>> alarmMap = null;
        if (jsonStr.toLowerCase().contains("alarminfo"))
        {
            JSONArray jsonArr = jsonObj.getJSONArray("alarmInfo");
            alarmMap = handerAlarmInfo(jsonArr, setList);
        }
        if (alarmMap != null)
        {
            Common.putAllDetecAlarmInfo(alarmMap);
        }

        for (SetInfo setInfo : setList)
        {
            // Either switch at "0" turns the setting off; values other than "0" and "1" fall
            // through to the enabling branch.
            if ("0".equals(setInfo.getCheckState()) || "0".equals(setInfo.getCheckWay()))
            {
                // 关闭监测
                Common.removeAlarmPO(setInfo.getId());
                // 停止监测程序
                if ("0".equals(setInfo.getIsSchedule()))
                {
                    Common.stopSysDetec(setInfo);
                }
                else
                {
                    Common.stopPluginDetec(setInfo);
                }
            }
            else
            {
                // 添加或更新告警
                Common.addOrUpdateAlarmPO(AlarmUtil.getAlarmPO(setInfo));
                // isSchedule "0" marks a system check that receives its alarm list directly; any
                // other value is treated as a plugin, registered before it is started.
                if ("0".equals(setInfo.getIsSchedule()))
                {
                    List<AlarmInfo> alarmList = null;
                    if (alarmMap != null)
                    {
                        alarmList = alarmMap.get(setInfo.getId());
                    }
                    // 新增或修改监测信息
                    Common.addOrUpdateSysDetec(setInfo, alarmList);
                }
                else
                {
                    // 放置要开启的监测信息
                    Common.putPluginDetecSetInfo(setInfo.getId(), setInfo);

                    // 开启监测程序
                    if (!"0".equals(setInfo.getIsSchedule()))
                    {
                        Common.startPluginDetec(setInfo);
                    }
                }
            }
        }
    }

    /**
     * 处理检测业务信息
     * 
     * @param jsonArr
     * @return
     */
    private List<SetInfo> handerSetInfo(JSONArray jsonArr)
    {
        // Settings that are disabled stay in the result so callers can stop them; entries with
        // unsafe names or failed writes are left out.
        List<SetInfo> setList = new ArrayList<SetInfo>();
        for (int i = 0; i < jsonArr.size(); i++)
        {
            Object bean = JSONObject.toBean(JSONObject.fromObject(jsonArr.get(i)), SetInfo.class);
            if (bean == null)
            {
                continue;
            }

            SetInfo setInfo = (SetInfo) bean;
            // Same name without the suffix, e.g. "cpu_7" for the data directory and "cpu_7" plus
            // the config suffix for the file.
            String dataName = DetecConfOper.getFileName(setInfo.getCheckTypeName(), setInfo.getProcessIden(), null);
            String fileName = DetecConfOper.getFileName(setInfo.getCheckTypeName(), setInfo.getProcessIden(), Contants.localDetecConfSuffix);
            // Keeps both names a single path segment so nothing is created outside the configured
            // directories.
            if (!isPlainName(dataName) || !isPlainName(fileName))
            {
                logger.error("handerSetInfo()--invalid name: " + dataName);
                continue;
            }
            // 将监测结果数据输出路径放在本地预定义路径
            File dataDir = new File(Contants.localDataFilePath + File.separator + dataName);
            // 监测数据输出文件夹管理
            if (!dataDir.exists())
            {
                dataDir.mkdirs();
                logger.debug("handerSetInfo()--create dataDir=" + dataDir.getAbsolutePath());
            }

            // 本地数据文件处理
            File cfgfile = new File(Contants.localDetecConfPath + File.separator + fileName);
            // Deleting first means a disabled setting ends up with no config file, which also
            // stops handerAlarmInfo from appending alarms to it.
            if (cfgfile.exists())
            {
                FileUtil.delDir(cfgfile);
                logger.debug("handerSetInfo()--delete cfgfile=" + cfgfile.getAbsolutePath());
            }

            // 监测开关状态为打开， 并且上报方式为告警传送
            if ("1".equals(setInfo.getCheckState()) && "1".equals(setInfo.getCheckWay()))
            {
                String dataDirStr = null;
                try
                {
                    // The canonical path is preferred; on IOException the absolute path is used,
                    // so the config always receives a directory.
                    dataDirStr = dataDir.getCanonicalPath();
                }
                catch (IOException e)
                {
                	dataDirStr=dataDir.getAbsolutePath();
                }

                try
                {
                    FileWrUtil.cfgFilePrinter(cfgfile, Contants.charset, setInfo.getValArr(Contants.AGENT_HOST_UUID, dataDirStr));
                    logger.debug("handerSetInfo()--write cfgfile=" + cfgfile.getAbsolutePath());
                }
                catch (Exception e)
                {
                    logger.error("Write the document“" + cfgfile.getAbsolutePath() + "”error: " + Utils.printExceptionStack(e));
                    // The setting is dropped from the result, so callers neither start it nor
                    // attach alarms to it.
                    continue;
                }
            }

            setList.add(setInfo);
        }
        // Runs once after the loop on the whole data root, even when no setting was accepted.
        ProcessUtil.permit(777, new File(Contants.localDataFilePath));
        return setList;
    }

    /**
     * 处理告警设置信息
     * 
     * @param jsonArr
     * @return
     */
    private Map<Long, List<AlarmInfo>> handerAlarmInfo(JSONArray jsonArr, List<SetInfo> setList)
    {
        // Null is returned here, and callers skip publishing alarms when they get null.
        if (setList == null || setList.size() == 0)
        {
            logger.info("无监测设置信息，无需处理报警设置");
            return null;
        }

        File dir = new File(Contants.localDetecConfPath);
        if (!dir.exists())
        {
            logger.error("Please check whether the alarm settings information is consistent with the monitoring settings information！");
            return null;
        }
        // Alarms are grouped by setInfoId in arrival order; e.g. alarms a, b for id 5 and c for id
        // 9 give {5: [a, b], 9: [c]}.
        Map<Long, List<AlarmInfo>> alarmMap = new HashMap<Long, List<AlarmInfo>>();
        if (jsonArr != null)
        {
            for (int i = 0; i < jsonArr.size(); i++)
            {
                Object bean = JSONObject.toBean(JSONObject.fromObject(jsonArr.get(i)), AlarmInfo.class);
                if (bean != null)
                {
                    AlarmInfo alarmInfo = (AlarmInfo) bean;
                    if (alarmMap.containsKey(alarmInfo.getSetInfoId()))
                    {
                        List<AlarmInfo> aList = alarmMap.get(alarmInfo.getSetInfoId());
                        aList.add(alarmInfo);
                        alarmMap.put(alarmInfo.getSetInfoId(), aList);
                    }
                    else
                    {
                        List<AlarmInfo> aList = new ArrayList<AlarmInfo>();
                        aList.add(alarmInfo);
                        alarmMap.put(alarmInfo.getSetInfoId(), aList);
                    }
                }
            }
        }

        // 最新接收到的监测ID对应的警告设置集合
        Map<Long, List<AlarmInfo>> alarmMapNew = new HashMap<Long, List<AlarmInfo>>();
        // Only settings with an existing config file get a line appended; a setting without alarms
        // still gets a bare "police=" line but is left out of the returned map, and alarms whose
        // id matches no setting are dropped.
        for (SetInfo setInfo : setList)
        {
            Long key = setInfo.getId();

            List<AlarmInfo> alarmList = alarmMap.get(key);
            String fileName = DetecConfOper.getFileName(setInfo.getCheckTypeName(), setInfo.getProcessIden(), Contants.localDetecConfSuffix);
            File f = DetecConfOper.getConfigFile(dir, fileName);
            if (f != null && f.exists())
            {
                try
                {
                    // 将alarmInfo信息追加到对应的文件中
                    FileWrUtil.cfgFileAppender(f, Contants.charset, new String[]
                    { getAlarmArr(alarmList) });
                    if (alarmList != null)
                    {
                        alarmMapNew.put(key, alarmList);
                    }
                }
                catch (Exception e)
                {
                    // A failed append is logged and that setting's alarms are left out of the
                    // returned map.
                    logger.error("Write the document“" + f.getAbsolutePath() + "”error: " + Utils.printExceptionStack(e));
                }
            }
        }
        return alarmMapNew;
    }

    private static boolean isPlainName(String name)
    {
        // new File(name).getName() equals name only when there is no separator; e.g. "cpu_7"
        // passes, while "a/b" yields "b" and is rejected.
        return !".".equals(name) && !"..".equals(name) && new File(name).getName().equals(name);
    }

    private static String getAlarmArr(List<AlarmInfo> alarmList)
    {
        // Each alarm's toStringVal is followed by a comma and the last comma is deleted; e.g.
        // values "x" and "y" give "police=x,y", and a null or empty list gives "police=".
        StringBuffer sb = new StringBuffer();
        sb.append("police=");
        if (alarmList != null && alarmList.size() > 0)
        {
            for (AlarmInfo alarmInfo : alarmList)
            {
                sb.append(alarmInfo.toStringVal() + ",");
            }
            sb.delete(sb.toString().length() - 1, sb.toString().length());
        }
        return sb.toString();
    }
}
