package com.lorvetro.nmsclient.thread.task;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.CommandPO;
import com.lorvetro.nmsclient.model.ParamFilePush;
import com.lorvetro.nmsclient.model.ParamUpgrade;
import com.lorvetro.nmsclient.model.Task4;
import com.lorvetro.nmsclient.model.Task6;
import com.lorvetro.nmsclient.thread.socket.CommonSocket;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Turns JSON task requests into scheduled command or upgrade runs, and copies pushed files into
 * place.
 */
public class TaskReqHandle {

    Logger logger = Logger.getLogger(TaskReqHandle.class);
    
    /**
     * typeInfo 4 is a command task and 6 an upgrade task. An unknown type, a missing taskInfo or
     * any exception reports a format error with the taskId and taskType read so far, 0 if none.
     */
    public void taskHandle(String json) {
        Date execTime = new Date();
        boolean flag = true;
        int taskType = 0;
        long taskId = 0;
        
        String threadName = null;
        CommandPO command = null;
        
        try {
            // 解析json
            JSONObject jsonObj = JSONObject.fromObject(json);        
            // This is a substring test on the raw text, so a key name inside a value also passes.
            // getInt then throws and ends in the format error.
            if (json.contains("typeInfo")) {
                taskType = jsonObj.getInt("typeInfo");
            }
            if (json.contains("taskInfo")) {
                // 解析json
                JSONObject taskInfo = jsonObj.getJSONObject("taskInfo");
                
                switch (taskType) {
                case 4:
                    Task4 task4 = (Task4) JSONObject.toBean(taskInfo, Task4.class);
                    taskId = task4.getTaskId();
                    
                    if (task4.getCommandType() == 1) {
                        threadName = "Native command ID:" + task4.getTaskId() + ">>" + task4.getCommandName();
                    } else if (task4.getCommandType() == 2) {
                        threadName = "Executable command ID:" + task4.getTaskId();    
                    }
                    
                    command = new CommandPO();
                    command.setExecId(task4.getTaskId());
                    command.setExecType(task4.getTaskType());
                    command.setCommandName(task4.getCommandName());
                    command.setCommandParam(task4.getCommandParam());
                    command.setExecState(task4.getState());
                    command.setExecVersion(null);
                    command.setIsLoop(task4.getIsLoop());
                    // A missing missionState counts as 0, so the task is not treated as being
                    // cancelled.
                    handleTaskThread(task4.getTaskId(), task4.getStartTime(), task4.getEndTime(), 
                    		task4.getIsLoop(), task4.getLoopDelay(), command, threadName, task4.getMissionState() == null ? 0L : task4.getMissionState());
                    
                    break;
                case 6:
                    Task6 task6 = (Task6) JSONObject.toBean(taskInfo,
                            Task6.class);
                    taskId = task6.getTaskId();
                    
                    threadName = "Upgrade ID:" + task6.getTaskId() + ">>" + task6.getCommandName();
                    
                    command = new CommandPO();
                    command.setExecId(task6.getTaskId());
                    command.setExecType(task6.getTaskType());
                    command.setCommandName(task6.getCommandName());
                    command.setCommandParam(task6.getCommandParam());
                    command.setExecState(task6.getState());
                    command.setExecVersion(task6.getVersion());
                    command.setSrcPath(getUpgradeTaskPushPath(task6.getTaskId()));
                    // Upgrades run once at upgradeTime, with no end time and no loop. srcPath
                    // points at the upload directory where pushed files land when no destPath is
                    // given.
                    handleTaskThread(task6.getTaskId(), task6.getUpgradeTime(), null, 0L, 0L, command, threadName, 0L);
                    
                    break;
                default:
                    flag = false;
                    
                    break;
                }
            } else {
                flag = false;
            }
        } catch (Exception e) {
            logger.error(Utils.printExceptionStack(e));
            flag = false;
        }
        if (!flag) {
            TaskResultOper.sendTaskResult(taskId, taskType, 
                    AgentCommand.RESULT_FAIL, "i18n_client.TaskReqHandle.sendInfoFormatErr_n81i", "", 
                    execTime, new Date(), false, -1L);
        }
    }

    /**
     * Files arrive in a temp directory per taskId. The parameter holds one JSON object per file,
     * split by "@&##&@". The reply is "0$@$" plus the success notes, or "1$@$" plus the notes so
     * far and the error. Processing stops at the first failing file, and files already copied stay
     * in place.
     */
    public String filePush(CommonSocket socket, String taskParam,long taskId, boolean isUpgrade) {
        String msg = null;
        StringBuffer sb = new StringBuffer();
        File tempDir = null;
        try {
            tempDir = new File(Contants.localTempPath+File.separator+"filepush_"+taskId);
            if(!tempDir.exists()) {
                tempDir.mkdirs();
            }
            //获取文件
            int flag = socket.bpReceiveFileByBathMd5(tempDir.getAbsolutePath());
            if (flag == 0) {
                if(taskParam == null || "".equals(taskParam)) {
                    msg = "1$@$i18n_client.TaskReqHandle.pushFileParamIsNull_n81i";
                    return msg;
                }
                String[] params = taskParam.trim().split("@&##&@");
                if(params!=null&&params.length>=1) {
                    for(int i=0;i<params.length;i++) {
                        // Line breaks and tabs are stripped so a JSON object spread over several
                        // lines still parses.
                        params[i] = params[i].trim().replaceAll("[\n\t\r]", "");
                        logger.debug("filePush-->param: "+params[i]);
                        ParamFilePush fParam = null;
                        // Upgrade parameters carry no destPath, isCover or permission. They always
                        // land in the upload directory and never overwrite an existing file.
                        if(isUpgrade) {
                            ParamUpgrade cfu = (ParamUpgrade)JSONObject.toBean(JSONObject.fromObject(params[i]), ParamUpgrade.class);
                            fParam = new ParamFilePush();
                            fParam.setFileName(cfu.getFileName());
                            fParam.setUsername(cfu.getUsername());
                            fParam.setGroupName(cfu.getGroupName());
                            fParam.setParam1(cfu.getParam1());
                        }else {
                            fParam = (ParamFilePush)JSONObject.toBean(JSONObject.fromObject(params[i]),
                                    ParamFilePush.class);
                        }
                        if(fParam.getDestPath() == null ||fParam.getDestPath().trim().length()<=0) {
                            //目标路径为空，放置到升级主包上传目录下
                            fParam.setDestPath(getUpgradeTaskPushPath(taskId));
                            logger.debug("filePush-->destPath: "+fParam.getDestPath());
                        }
                        if(fParam.getFileName() == null||fParam.getFileName().trim().length()<=0){
                            msg = "i18n_client.TaskReqHandle.pushFileNameParamIsNull_n81i";
                            break;
                        }
                        if(!ProcessUtil.checkUserOrGroupExist(fParam.getUsername(), fParam.getGroupName())) {
                            msg = "["+fParam.getFileName()+"]i18n_client.TaskReqHandle.userGroupErr_n81i;";
                            break;
                        }
                        File pushFile = new File(tempDir.getAbsolutePath()+File.separator+fParam.getFileName());
                        if(!pushFile.exists()) {
                            msg = "i18n_client.TaskReqHandle.pushFileNotExists_n81i("+fParam.getFileName()+")";
                            break;
                        }
                        //拷贝到磁盘目录
                        File destFile = new File(fParam.getDestPath()+File.separator+fParam.getFileName());
                        //目录是否存在，不存在就创建
                        if(!destFile.getParentFile().exists()) {
                            destFile.getParentFile().mkdirs();
                        }
                        // Only "Y", in any case, overwrites. Without it an existing target is left
                        // as is and still counts as pushed, because msg stays null.
                        if(fParam.getIsCover()!=null&&"Y".equalsIgnoreCase(fParam.getIsCover())) {
                        	if (destFile.exists()) {
                        		FileUtil.delDir(destFile);
                        		logger.debug("filePush delete file--" + destFile.getAbsolutePath());
                        	}

                        	msg = copyAndSetPermission(pushFile.getCanonicalPath(), destFile.getCanonicalPath(), 
                        			fParam.getUsername(), fParam.getGroupName(), fParam.getPermisson());
                        }else {//不覆盖
                            if(!destFile.exists()) {
                                msg = copyAndSetPermission(pushFile.getCanonicalPath(), destFile.getCanonicalPath(), 
                                        fParam.getUsername(), fParam.getGroupName(), fParam.getPermisson());
                            }
                        }
                        if(msg==null||msg.length()<=0) {
                            sb.append("["+fParam.getFileName()+"]i18n_client.TaskReqHandle.successPush_n81i["+fParam.getDestPath()+"];");
                            logger.debug("推送文件"+(i+1)+"成功---"+pushFile.getCanonicalPath());
                        }else {
                            msg = msg + "["+fParam.getFileName()+"]i18n_client.TaskReqHandle.pushFail_n81i;";
                            logger.debug("推送文件"+(i+1)+"失败---"+pushFile.getCanonicalPath());
                            break;
                        }
                    }
                }else {
                    msg = "i18n_client.TaskReqHandle.pushParamErr_n81i";
                }
                //删除临时文件夹
                if(msg==null||msg.length()<=0) {
                    if(tempDir!=null && tempDir.exists()) {
                        try {
                            logger.debug("删除临时目录--"+tempDir.getAbsolutePath());
                            FileUtils.deleteDirectory(tempDir);
                            FileUtil.checkParentDirExist(tempDir);
                        } catch (IOException e) {
                            ;
                        }
                    }
                }
            }else{
                msg = "i18n_client.TaskReqHandle.reciveFileErr_n81i";
                socket.close();
            }
            if(msg==null) {
                msg = "0$@$"+sb.toString();
            }else {
                sb.append(msg);
                msg = "1$@$"+sb.toString();
            }
        } catch (Exception e) {
            logger.error("Receive push file exception："+Utils.printExceptionStack(e));
            msg = "1$@$i18n_client.TaskReqHandle.reciveFileErr_n81i,"+e.getMessage();
        }finally {
            if(tempDir!=null && tempDir.exists() && 0 == tempDir.listFiles().length) {
                try {
                    FileUtils.deleteDirectory(tempDir);
                    logger.debug("finally删除临时目录--"+tempDir.getAbsolutePath());
                    FileUtil.checkParentDirExist(tempDir);
                } catch (IOException e) {
                    ;
                }
            }
        }
        return msg;
    }
    
    /**
     * A null or empty result means success. On Windows this is a plain copy, and permission, user
     * and group are ignored. Any OS other than Windows or Linux throws, and filePush turns that
     * into a receive error.
     */
    private String copyAndSetPermission(String source,String destFile,
            String user,String group,String permission) throws Exception {
        String result = null;
        if (source == null || destFile==null) {
            result = "i18n_client.TaskReqHandle.sourceOrTargetIsNull_n81i";
        } else {
            //windows和linux系统分别执行命令
            String os = System.getProperty("os.name");
            if(os.startsWith("Windows")) {
                FileUtils.copyFile(new File(source), new File(destFile));
            }else if(os.startsWith("Linux")){
                StringBuffer sb = new StringBuffer();
                
                source = shellQuote(source);
                destFile = shellQuote(destFile);
                //复制文件
                sb.append("\\cp -f "+source+" "+destFile+";");
                //设置权限
                if(permission!=null&&!"".equals(permission.trim())){
                    sb.append("chmod "+shellQuote(permission)+" "+destFile+";");
                }
                //设置用户
                if(user!=null&&!"".equals(user.trim())){
                    sb.append("chown "+shellQuote(user)+" "+destFile+";");
                }
                //设置组
                if(group!=null&&!"".equals(group.trim())){
                    sb.append("chgrp "+shellQuote(group)+" "+destFile);
                }
                
                result = ProcessUtil.execLinuxCmd(sb.toString());
            }else {
                throw new IOException("unknown operating system: " + os);
            }
            
        }
        return result;
    }

    /**
     * Times are epoch milliseconds and loopDelay is in minutes. A null or 0 endTime means no end.
     * Tasks being revoked, already registered or already expired are dropped.
     */
    public void handleTaskThread(Long taskId, Long startTime, Long endTime, long isLoop, long loopDelay, final CommandPO command, final String threadName, long missionState) {
    	if (missionState == AgentCommand.MISSION_CANCEL_START) {
    		logger.warn("The task is in the revocation, and the ID is not processed:" + taskId);
    		return;
    	}
    	if (Common.getTaskFuture(taskId) != null) {
    		logger.warn("The task already exists to execute the ID:" + taskId);
    		return;
    	}
    	if ((endTime != null) && (endTime.longValue() > 0L) && (endTime.longValue() <= System.currentTimeMillis())) {
    		logger.warn("The task has expired ID:" + taskId);
    		return;
    	}

    	long delay = 0L;
    	if (startTime != null) {
    		delay = startTime.longValue() - System.currentTimeMillis();
    	}

    	ScheduledFuture<?> taskFuture = null;
    	LoopTaskThread loopTaskThread = null;
    	// A start time in the past gives a negative delay, and the run starts at once.
    	if (isLoop == 0L)
    	{
    		taskFuture = Common.scheduled.schedule(new Runnable() {
    			public void run() {
    				Thread.currentThread().setName(threadName);
    				new AgentCommand(command).exec();
    			}
    		}, delay, TimeUnit.MILLISECONDS);
    		Common.putTaskFuture(taskId, taskFuture, loopTaskThread);
    	} else {
    		Future<?> singleFuture = null;
    		final AtomicReference<Thread> singleThread = new AtomicReference<Thread>();

    		// Start time already passed: run once now and align the loop to the next cycle boundary
    		if (delay <= 0L) {
    			long now = System.currentTimeMillis();
    			// This counts the full periods elapsed since startTime. Example: start 10:00,
    			// loopDelay 15, now 10:37 gives cycles 2. The loop then starts at 10:45, 8 minutes
    			// from now, and a single run fires right away.
    			long cycles = (now - startTime.longValue()) / (loopDelay * 60L * 1000L);
    			// When now falls exactly on a cycle boundary, there is no single run. The negative
    			// delay starts the loop at once.
    			if ((now - startTime.longValue()) % (loopDelay * 60L * 1000L) != 0L)
    			{
    				long execTime = startTime.longValue() + loopDelay * 60L * 1000L * (cycles + 1L);
    				delay = execTime - System.currentTimeMillis();
    				singleFuture = Common.scheduled.schedule(new Runnable()
    				{
    					public void run() {
    						singleThread.set(Thread.currentThread());
    						Thread.currentThread().setName(threadName + " Periodic Single Time");
    						new AgentCommand(command).exec();
    					}
    				}, 0L, TimeUnit.MILLISECONDS);
    			}
    		}

    		loopTaskThread = new LoopTaskThread(threadName, command, loopDelay, singleFuture, singleThread);

    		// A LoopTaskThread on its first cycle stops and cancels a single run that is still
    		// going.
    		taskFuture = Common.scheduled.scheduleAtFixedRate(loopTaskThread, delay, loopDelay * 60L * 1000L, TimeUnit.MILLISECONDS);
    		// 先登记，到期注销的只是本次登记的任务
    		Common.putTaskFuture(taskId, taskFuture, loopTaskThread);

    		if ((endTime != null) && (endTime.longValue() > 0L)) {
    			long endDelay = endTime.longValue() - System.currentTimeMillis();
    			if (endDelay > 0L) {
    				// The end is only scheduled while still in the future. Time has passed since
    				// the expiry check above.
    				Common.cancleTaskFuture(taskId, endDelay);
    			}
    		}
    	}
    }

    public static String getUpgradeTaskPushPath(long taskId) {
        return Contants.localUploadsPath+File.separator+taskId;
    }

    private static String shellQuote(String value) {
        // Every single quote is closed, escaped and reopened, so a'b becomes 'a'\''b' and the
        // shell reads it as one literal word.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
