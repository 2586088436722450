/*
 * Starts a third-party monitoring program for one device configuration and keeps its scheduled
 * task in Common's shared per-id future map. run() first checks the gates and cancels any earlier
 * task for the same id. It then checks for an existing process and kills it when exactly one is
 * found. Finally it schedules one of the two inner runnables on Common.scheduled, or raises an
 * alarm when the process check returns any other result. Both inner runnables read the outer
 * setInfo and name, and so they always act on the configuration captured at construction.
 */
package com.lorvetro.nmsclient.thread.plugin;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.config.DetecConfOper;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.alarm.AlarmUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.systeminfo.thread.NewPluginResultMerge;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

//启动第三方监测程序
public class StartPluginRun implements Runnable{
    /**
     * Runs once per device: checks the checkState, checkWay and isControlStart gates, stops the
     * previous plugin task for this device id, kills a running instance if one is found, then
     * schedules ExecProcess for a single start or RepeatedExecProcess for repeated starts.
     */
    static Logger logger = Logger.getLogger(StartPluginRun.class);
    /**
     * Reapplied by the inner runnables to whichever pool thread runs them, so their log lines
     * carry the same thread name as this launcher.
     */
    private String name;//线程名
    private SetInfo setInfo;//要监测的设备
    public StartPluginRun(SetInfo setInfo,String name){
        this.name=name;
        this.setInfo=setInfo;
    }
    public void run(){
        Thread.currentThread().setName(name);
        logger.info("启动第三方插件程序开始！");
        //设备未开启检测或未设置检测项目则不设置第三方检测
        if("1".equals(setInfo.getCheckState())&&"1".equals(setInfo.getCheckWay())&&("1".equals(setInfo.getIsControlStart())||"2".equals(setInfo.getIsControlStart()))){
            // Derived from controlStartTime as epoch milliseconds; a null or 0 value means start
            // now.
            Date startTime=null;
            //默认即刻启动设备
            if(setInfo.getControlStartTime()==null||setInfo.getControlStartTime()==0){
                startTime=new Date();
            }else{
                startTime=new Date(setInfo.getControlStartTime());
            }
            // 停止原有的插件程序
            Common.stopPluginDetecFuture(setInfo.getId(), Thread.currentThread().getName());
            //获得进程命令
            String cmd=DetecConfOper.getProcess(setInfo);
            try{
                //监测插件程序是否存在
                Object[] objArr=ProcessUtil.checkPidAndGetPid(setInfo.getProcessFile(), setInfo.getProcessSearchKeyCode());
                // Element 0 is a flag: 0 means no matching process and 1 means exactly one. Any
                // other value leads to the alarm branch with element 1 as detail. A non-numeric
                // flag throws and is only logged by the catch below.
                int isExistFlag=Integer.parseInt(objArr[0].toString()); 
                String pidInfo=objArr[1].toString(); 
                if(isExistFlag==0 || isExistFlag==1){
                    //已存在则重启启动
                    if(isExistFlag==1){
                        logger.info("三方监测进程”"+cmd+"“已存在，重启启动");
                        ProcessUtil.killProcess(pidInfo);
                    }
                    // Example: a start time 30000 ms ahead gives a delay of 30000. A start time
                    // already past gives a negative value, which is clamped to 0 so the task runs
                    // at once.
                    long delay=startTime.getTime()-System.currentTimeMillis();
                    delay=Math.max(delay,0);//大于现在时间立即执行不需要等待
                    ScheduledFuture<?> future=null;
                    // The outer gate admits only "1" or "2", so exactly one branch runs and future
                    // is never left null here.
                    if("1".equals(setInfo.getIsControlStart())){
                        //单次启动
                        future=Common.scheduled.schedule(new ExecProcess(), delay,TimeUnit.MILLISECONDS);
                    }else if("2".equals(setInfo.getIsControlStart())){
                        //定时启动
                        long period=setInfo.getCheckGap()*60*1000l;//分钟転毫秒
                        future=Common.scheduled.scheduleAtFixedRate(new RepeatedExecProcess(), delay, period,TimeUnit.MILLISECONDS);
                    }
                    // Registered under the device id so that the next launch for this id can
                    // cancel it through stopPluginDetecFuture.
                    Common.putPluginDetecFuture(setInfo.getId(), future);
                    logger.info("三方监测程序已加入定时器定时启动");
                }else{
                    String alarmMsg="i18n_client.StartPluginRun.startupDetecate_n81i："+pidInfo;
                    AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(), new Date(), new Date(),
                            1, -1,alarmMsg);
                }
            }catch(Exception e){
                // The previous task has already been stopped at this point, so a failure here
                // leaves this id with no scheduled task.
                logger.error("Start the three party monitoring exception. Please check whether the process execution file and the PID file are set correctly："+cmd,e);
            }
        }
        logger.info("启动第三方插件程序结束！");
    }
    //处理进程逻辑
    class ExecProcess implements Runnable{
        /**
         * Runs the command once and then re-checks the process. It counts as success only when
         * exactly one matching process exists. A count of 0 sends an alarm naming the command, and
         * any other result sends the check's own detail.
         */
        public void run(){
            Thread.currentThread().setName(name);
            //获得进程命令
            String cmd=DetecConfOper.getProcess(setInfo);
            try {
                // 执行监测方式
                ProcessUtil.runExec(cmd, null, null,null);
                //查看进程是否启动成功
                Object[] objArr=ProcessUtil.checkPidAndGetPid(setInfo.getProcessFile(), setInfo.getProcessSearchKeyCode());
                int isExistFlag=Integer.parseInt(objArr[0].toString()); 
                String pidInfo=objArr[1].toString(); 
                //有且只有一个该确保进程存在
                if(isExistFlag==1){
                    logger.info("三方监测程序“"+cmd+"“启动成功");
                }else{
                    String alarmMsg=null;
                    if(isExistFlag==0){
                        alarmMsg="i18n_client.StartPluginRun.startupDetecateErr1_n81i “"+cmd+"” i18n_client.StartPluginRun.startupDetecateErr1.isTrue_n81i";
                    }else{
                        alarmMsg="i18n_client.StartPluginRun.startupDetecate_n81i："+pidInfo;
                    }
                    // 发送监测信息失败信息
                    AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(), new Date(), new Date(),
                            1, -1,alarmMsg);
                }
            } catch (Exception e) {
                logger.error("Start the three party monitoring exception. Please check whether the process execution file and the PID file are set correctly："+cmd,e);
            }
        }
    }
    //处理进程逻辑
    class RepeatedExecProcess implements Runnable{
        /**
         * Runs once per period. The command is rebuilt on every tick, and the plugin output is
         * merged only when the command was present and ran without a message. Temporary files for
         * this set are cleared before each run.
         */
        public void run(){
            Thread.currentThread().setName(name);
            //获得进程命令
            String cmd=Common.generateCommandAndKeyword(setInfo);
            try {
                boolean executeStatus=true;
                new NewPluginResultMerge().clearTmpFile(setInfo);
                // 执行监测方式
                if(StringUtils.isBlank(cmd)){
                	executeStatus=false;
                	logger.info("三方监测程序启动失败，监测脚本下发未完成！");
                	String alarmMsg="i18n_client.StartPluginRun.startupDetecateErr2_n81i";
                	 AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(), new Date(), new Date(),
                             1, -1,alarmMsg);
                }else{
                	String msg=ProcessUtil.runExec(cmd, null, null,null);
                	// runExec's returned text is read as an error message, so blank output counts
                	// as success.
                	if(StringUtils.isBlank(msg)){
                		logger.info("三方监测程序“"+cmd+"”执行成功");
                	}else{
                		executeStatus=false;
                		logger.error("Three party monitoring procedure“"+cmd+"”erroneous execution："+msg);
                		String alarmMsg="i18n_client.StartPluginRun.startupDetecateErr3_n81i";
                		AlarmUtil.sendAlarmMsg(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(), new Date(), new Date(),
                                1, -1,alarmMsg);
                	}
                }
                if(executeStatus){
                	new NewPluginResultMerge().merge(setInfo);
                }
                
            } catch (Exception e) {
                // Catching here keeps the fixed-rate schedule alive: a scheduled executor stops
                // repeating a task whose run throws.
                logger.error("Start the three party monitoring exception. Please check whether the process execution file and the PID file are set correctly："+cmd,e);
            }
        }
    }

}
