/*
 * Runs a TLS listener on the agent port that requires client certificates, and hands each accepted
 * connection to a ServerThread on the shared executor unless the upgrade flag is set. Each
 * ServerThread reads one command line and then runs a fixed request/acknowledge exchange with
 * sendMessageByChar and receiveMessageByChar before closing the socket. The commands cover
 * handshake, data collection, re-collecting task results, certificate import, config updates,
 * plugin scripts, file push, upgrade, task run and cancel, and the active-alarm switch. Several of
 * them read or write static state in Contants and Common, such as the server host, the alarm flag
 * and the upgrade flag.
 */
package com.lorvetro.nmsclient.thread.socket;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.common.SysConfig;
import com.lorvetro.nmsclient.config.DetecConfReqHandle;
import com.lorvetro.nmsclient.model.ReturnFilePO;
import com.lorvetro.nmsclient.model.Task1;
import com.lorvetro.nmsclient.model.Task4;
import com.lorvetro.nmsclient.model.Task6;
import com.lorvetro.nmsclient.thread.alarm.AlarmUtil;
import com.lorvetro.nmsclient.thread.alarm.ErrorCode;
import com.lorvetro.nmsclient.thread.task.TaskReqHandle;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * SSL服务器端Socket，负责监听并接收服务端的消息
 */
public class SSLServer implements Runnable {
	static Logger logger = Logger.getLogger(SSLServer.class);
	/**
	 * Bound in init and used by the accept loop in run; it stays null if init fails, and then the
	 * constructor throws.
	 */
	SSLServerSocket ss = null;
	/**
	 * Millisecond timestamp of construction, kept as text. It is echoed in every handshake reply,
	 * so it changes only when a new SSLServer is created.
	 */
	private String startTime;
	/**
	 * Binds the port at once, so construction fails with IOException if the socket cannot be
	 * created.
	 */
	public SSLServer() throws IOException{
		init();
	}

	/**
	 * Builds the server socket from the context that SSLCertOper supplies. Any failure is logged
	 * with its stack and rethrown as an IOException naming the port.
	 */
	public void init()throws IOException {  	
		try {
			this.startTime = System.currentTimeMillis()+"";
			SSLContext ctx =    SSLCertOper.getSSLContext();
			SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
			ss = (SSLServerSocket)ssf.createServerSocket(Contants.SOCKET_AGENT_PORT);		
			// Client authentication is mandatory, so a peer without a certificate accepted by the
			// trust material fails the TLS handshake.
			ss.setNeedClientAuth(true);
		}catch(Exception e){
			logger.error(Utils.printExceptionStack(e));
			throw new IOException("NmsClient monitor port["+Contants.SOCKET_AGENT_PORT+"]Create failure");
		}
    }
	
	/**
	 * Loops forever with no exit condition. A failed accept or submit is logged and the loop goes
	 * on to the next connection.
	 */
	public void run(){
		logger.info("通讯线程启动 成功");
		Socket socket =null;
		while(true){
			try {
				socket = ss.accept();
				// While an upgrade is in progress, connections are still accepted but closed at
				// once, so no new command is processed.
				if(!Common.NC_UPGRADE_FLAG){
					logger.debug("来自："+socket.getInetAddress().getHostAddress());
					// The socket now belongs to the ServerThread, whose finally block closes it.
					Common.service.submit(new ServerThread(socket));
				}else{
					logger.info("NC升级 抛弃通讯："+socket.getInetAddress().getHostAddress());
					socket.close();
				}
			} catch (Exception e) {				
				logger.error("Failure to establish communication "+ss.getInetAddress().getHostAddress()+": "+Utils.printExceptionStack(e));
			}
		}

	}
	
	
	/**
	 * Handles one connection: one command, its exchange, then close.
	 */
	class ServerThread extends CommonSocket implements Runnable {
		
		public ServerThread(Socket s) throws Exception {
			super(s);
			
		}
		
		public void run(){			
			String ip = null;
			try {
				ip = socket.getInetAddress().getHostAddress();				
				// The read timeout converts minutes to milliseconds; for example 5 minutes gives
				// 300000 ms. A silent peer makes a read throw, which ends in the catch block and
				// raises an alarm.
				socket.setSoTimeout(1000*60*Contants.SOCKET_TIMEOUT_MINUTES);
				Thread.currentThread().setName("Communication Thread 》"+socket.getInetAddress().getHostAddress());
				String msg = receiveMessageByChar();
				logger.info("接收请求 "+msg);
				if("char:handshake".equalsIgnoreCase(msg)){					
					// The reply echoes the command as received, for example
					// "success:char:handshake|" followed by startTime.
					sendMessageByChar(new StringBuilder("success:").append(msg).append("|").append(SSLServer.this.startTime).toString());					
				}else if("byte:collectData".equalsIgnoreCase(msg)){  //数据采集					
					// The peer that asks for collected data becomes the server host. The new host
					// is written to the config file only while no host UUID is known yet.
					if(!Contants.SOCKET_SERVER_HOST.equals(ip)){//IP更换
						logger.info("变更通信DC_IP: "+Contants.SOCKET_SERVER_HOST+" --> "+ip);
						Contants.SOCKET_SERVER_HOST = ip;
						if(Contants.AGENT_HOST_UUID==null)
							SysConfig.updateConfigFile("server_host", Contants.SOCKET_SERVER_HOST);
					}
					ServerCollectData collectData = new ServerCollectData(this);
					collectData.sendData();
				}else if("char:collectNonRltTaskResult".equalsIgnoreCase(msg)){
					sendMessageByChar("success");
					String taskInfo=null;
					List<File> fileList = new LinkedList<File>();
					while (!"end".equalsIgnoreCase(taskInfo =receiveMessageByChar())) {
							String[] infos = taskInfo.split("\\$@\\$");
							// 格式 taskId  taskType isLoop startTime endTime
							if(infos.length<4||(!"0".equals(infos[2])&&infos.length<5)){  
								logger.warn("DC gets the task result again, the task attribute is incomplete, skip this processing.");
								sendMessageByChar("1$@$i18n_client.SSLServer.sendMsg_n81i");
								continue;
							}
							String eTime = null;
							if(infos.length>4){
								eTime = infos[4];
							}
							boolean isExistResult = checkTaskResultExist(infos[0],infos[1],infos[2],infos[3],eTime,fileList);							
							if(isExistResult){
								sendMessageByChar("0$@$");
							}else{
								sendMessageByChar("1$@$i18n_client.SSLServer.noResult_n81i");
							}
					}
					//返回结束消息
					sendMessageByChar("success");
					// Files are moved only after the closing "success" is sent; failures while
					// moving are logged and not reported to the peer.
					moveTaskResultOrReturn(fileList);
				}else if("char:systemdate".equalsIgnoreCase(msg)){
					// Replies with the local epoch milliseconds, then reads one acknowledgment
					// line and ignores its content.
					sendMessageByChar(new Date().getTime()+"");
					receiveMessageByChar();
				}else{
					// Any command other than the four above needs the host UUID. Without it the
					// method returns early, and the finally block closes the socket.
					if(Contants.AGENT_HOST_UUID==null){
						logger.info("NC尚未取到SeqID 抛弃通讯："+socket.getInetAddress().getHostAddress());
						close();
						return;
					}
				}
				// The second chain matches none of the four commands handled above, so those fall
				// through to the final log line.
				if("byte:cert".equalsIgnoreCase(msg)){  //导入证书
					sendMessageByChar("success");
					// The received file is expected to be server.cer in keyPath. It is imported
					// under an alias made from "serverks" and the current date, then deleted.
					receiveFileByByte(Contants.keyPath);
					sendMessageByChar("success");
					SSLCertOper.importCertToStore("serverks"+DateUtil.getCurrentDate(DateUtil.YYYYMMDD),Contants.SSL_TRUST_KEY_STORE,Contants.keyPath+File.separator+"server.cer",Contants.SSL_KEY_STORE_PASS);		   
					File file = new File(Contants.keyPath+File.separator+"server.cer");
					if(file.exists()){
						FileUtil.delDir(file);
					}
				}else if("char:updateConfig".equalsIgnoreCase(msg)){  
					// Both acknowledgments go out before DetecConfReqHandle processes the payload,
					// so the peer gets success whatever the handling result.
					sendMessageByChar("success");
					String str = receiveMessageByChar();
					sendMessageByChar("success");
					logger.debug("updateConfig-->"+str);
					DetecConfReqHandle reqhandle = new DetecConfReqHandle();		
					reqhandle.handlerConfigByUpdate(str);	
				}else if("char:sendPluginScriptFile".equalsIgnoreCase(msg)){  
					// The peer sends comma-separated name prefixes. Matching top-level files in
					// the plugin directory are deleted before the new batch is received, and the
					// directory is then set to mode 755.
					File pluginDir = new File(Contants.localPluginScriptPath);
					sendMessageByChar("success");					
					String fileNames = receiveMessageByChar();
					@SuppressWarnings("unchecked")
					Collection<File> files = FileUtils.listFiles(pluginDir,new PrefixFileFilter(fileNames.split(",")),FalseFileFilter.FALSE);
					for(File f:files){
						f.delete();
					}
					sendMessageByChar("success");					
					bpReceiveFileByBath(pluginDir.getCanonicalPath());
					sendMessageByChar("success");					
					ProcessUtil.permit(755L, pluginDir);
				}else if("byte:filePush".equalsIgnoreCase(msg)){  
					// Without a taskInfo key no push happens, resultMsg stays null, and the peer
					// gets the status 1 failure reply.
					sendMessageByChar("success");
					String str = receiveMessageByChar();
					logger.debug("task-->"+str);
					sendMessageByChar("success");
					JSONObject jsonObj = JSONObject.fromObject(str);
					String resultMsg = null;
					if (str.contains("taskInfo")) {
						JSONObject taskInfoJson = jsonObj.getJSONObject("taskInfo");
						Task1 fileInfo = (Task1) JSONObject.toBean(taskInfoJson, Task1.class);
						TaskReqHandle reqhandle = new TaskReqHandle();
						resultMsg = reqhandle.filePush(this,fileInfo.getTaskParam(),fileInfo.getTaskId(),false);
					}
					if (resultMsg != null && Contants.isSucessByResult(resultMsg)) {
						sendMessageByChar("0$@$i18n_client.SSLServer.success_n81i："+Contants.getDescByResult(resultMsg));
					} else {
						sendMessageByChar("1$@$i18n_client.SSLServer.fail_n81i:"+Contants.getDescByResult(resultMsg));
					}
					// Final acknowledgment from the peer; its content is ignored.
					receiveMessageByChar();
				}else if("byte:upgrade".equalsIgnoreCase(msg)){  
					// Same exchange as filePush, but the success status is 40, and after the reply
					// the upgrade task runs only if the push succeeded and the peer answers
					// exactly "success".
					sendMessageByChar("success");
					String str = receiveMessageByChar();
					logger.debug("task-->"+str);
					sendMessageByChar("success");
					JSONObject jsonObj = JSONObject.fromObject(str);
					String resultMsg = null;
					TaskReqHandle handle = new TaskReqHandle();
					if (str.contains("taskInfo")) {
						JSONObject taskInfoJson = jsonObj.getJSONObject("taskInfo");
						Task6 task = (Task6) JSONObject.toBean(taskInfoJson, Task6.class);
						//重新下发的升级任务需要把已经下发的文件迁移到临时目录
						reExecTask(task.getTaskId(),task.getOldTaskId());
						
						resultMsg = handle.filePush(this,task.getCommandParam(),task.getTaskId(),true);
					}
					if (resultMsg != null && Contants.isSucessByResult(resultMsg)) {
						sendMessageByChar("40$@$i18n_client.SSLServer.lssueSuccess_n81i："+Contants.getDescByResult(resultMsg));
					} else {
						sendMessageByChar("1$@$i18n_client.SSLServer.fail_n81i: "+Contants.getDescByResult(resultMsg));
					}
					
					String receiveMsg = receiveMessageByChar();
					// 文件下发成功后，执行升级任务
					if(resultMsg != null
							&& Contants.isSucessByResult(resultMsg)
							&& receiveMsg.equals("success")){
						handle.taskHandle(str);
					}
				}else if("char:task".equalsIgnoreCase(msg)){  
					// The task is reported as issued (status 40) before any check or execution, so
					// the peer never learns whether it was skipped.
					sendMessageByChar("success");
					String str = receiveMessageByChar();
					logger.debug("task-->"+str);
					sendMessageByChar("40$@$i18n_client.SSLServer.lssueSuccess1_n81i");
					receiveMessageByChar();
					//根据发送命令task，确定命令是否已经执行
					try {
						int taskType = 0;
						JSONObject jsonObj = JSONObject.fromObject(str);
						if(str.contains("typeInfo")){
							taskType = jsonObj.getInt("typeInfo");
						}
						// Duplicate check, applied only to type 4 tasks with command type 2. If a
						// result already exists in the done or result directories, the method
						// returns without running the task.
						if(str.contains("taskInfo") && taskType == 4){
							JSONObject taskInfoJson = jsonObj.getJSONObject("taskInfo");
							Task4 task4 = (Task4) JSONObject.toBean(taskInfoJson, Task4.class);
							// A missing taskId becomes "0", and missing start or end times become
							// "", which the search turns into 0.
							String taskId = task4.getTaskId()==null?"0":task4.getTaskId()+"";
							String isLoop = task4.getIsLoop()+"";
							String startTime = task4.getStartTime()==null?"":task4.getStartTime()+"";
							String endTime = task4.getEndTime()==null?"":task4.getEndTime()+"";
							if(task4.getCommandType() == 2){
								logger.info("可执行命令 taskId:" + task4.getTaskId());
								List<File> fileList = new ArrayList<File>();
								boolean isExist = checkTaskResultExistFromDoneAndIncoming(
										taskId+"",taskType+"",isLoop,startTime,endTime,fileList);
								if(isExist){
									logger.info("任务已执行，不再重复执行：taskId："+taskId+" taskType："+taskType);
									return ;
								}
							}
						}
					} catch (Exception e) {
						// A failed duplicate check is only logged; execution then continues and
						// the task runs.
						logger.error("For the next task, determine whether there is a result, if the result is no longer performing the exception", e);
					}

					TaskReqHandle reqhandle = new TaskReqHandle();
					reqhandle.taskHandle(str);
				}else if("char:taskCancel".equalsIgnoreCase(msg)){  
					// A non-empty body is parsed as a numeric task id, and non-numeric text throws
					// into the outer catch. The status 7 reply is sent whether or not anything was
					// cancelled.
					sendMessageByChar("success");
					String str = receiveMessageByChar();
					logger.debug("taskcancle-->"+str);
					if(str !=null && !"".equals(str)){
						Common.cancleTaskFuture(Long.parseLong(str),0L);
					}
					sendMessageByChar("7$@$i18n_client.SSLServer.missionRevokeSuccess_n81i");
					receiveMessageByChar();
				}else if("char:isActiveAlarmStart".equalsIgnoreCase(msg)){
					sendMessageByChar("success");
					String str = receiveMessageByChar();
					sendMessageByChar("success");
					logger.debug("isStartActiveAlarm-->"+str);
					JSONObject jsonObj = JSONObject.fromObject(str);
					// The flag changes only when showAutoAlarm is present; otherwise the current
					// setting is kept.
					Boolean isStartActiveAlarm = (Boolean)jsonObj.get("showAutoAlarm");
					String webHandleTime = (String)jsonObj.get("webHandleTime");
					if(isStartActiveAlarm != null){
						Contants.ACTIIVE_ALARM_START = isStartActiveAlarm;
						logger.info("NC是否主动告警："+Contants.ACTIIVE_ALARM_START+" web端操作时间："+webHandleTime);
					}
				}
				logger.debug("接收请求 "+msg+" 完成");
			} catch (Exception e) {
				// Any failure in the exchange raises an NMS alarm with the peer address, or the
				// local IP if the failure came before the peer address was read.
				logger.error("Receiving information anomaly："+Utils.printExceptionStack(e));
				if(ip==null){
					ip = Utils.getLocalIp();
				}
				AlarmUtil.sendNMSErrorMsg(ErrorCode.SocketError,ip, "NC communication thread exception："+e.getMessage());
			}finally{
				logger.debug("关闭通信");
				// Runs on every path, including the early returns above.
				close();
			}
		}
		/**
		 * Does nothing when oldTaskId is null or 0. Otherwise it creates temp/filepush_<taskId>
		 * and copies the old task's push directory into it if that exists. A copy error is logged
		 * and not thrown.
		 */
		private void reExecTask(Long taskId, Long oldTaskId) throws Exception{
			if(oldTaskId == null || "".equals(oldTaskId.toString()) || "0".equals(oldTaskId.toString())){
				return;
			}
			File tempDir = new File(Contants.localTempPath+File.separator
					+"filepush_"+taskId);
			if(!tempDir.exists()){
				tempDir.mkdirs();
			}
			

			File oldFileDir = new File(TaskReqHandle.getUpgradeTaskPushPath(oldTaskId));
			try{
				if(oldFileDir.exists()){
					FileUtils.copyDirectory(oldFileDir, tempDir);
				}
			} catch (IOException e) {
				logger.error(e);
			} 
		}
		
		private boolean checkTaskResultExist(String taskId,String taskType,String isLoop,String sTime,String eTime,List<File> fileList) throws Exception{			
			// A null, empty or "null" time becomes 0, which is the epoch, so dateName then falls
			// on the epoch date.
			long startTime = sTime!=null&&!"".equals(sTime)&&!"null".equals(sTime)?Long.parseLong(sTime):0;
			long endTime =  eTime!=null&&!"".equals(eTime)&&!"null".equals(eTime)?Long.parseLong(eTime):0;
			logger.debug("checkTaskResultExist"+" startTime="+DateUtil.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(startTime))+" -- endTime="+DateUtil.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(endTime)));
			String dateName = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(startTime));
			// For taskType 4 and taskId 12 the prefix is "tasktype4_12_".
			String prefix = "tasktype"+taskType+"_"+taskId+"_";
			boolean isExistResult = false;
			// Searches each subdirectory of the done path; a null listing means no result.
			File[] fileDirs = FileUtil.getDirectoryArray(new File(Contants.localTaskDonePath));
			if(fileDirs==null){
				logger.info("fileDirs为空");
			}else{
				try {
					for (File dir: fileDirs) {
						// Date-named folders that FileUtil selects relative to dateName are
						// scanned in ascending name order. isLoop "0" matches by prefix only;
						// otherwise matches must also fall inside the start/end millisecond range.
						File[] dateFiles = FileUtil.sortASCByFileName(FileUtil.getDirsAfterDateName(dir, dateName));					
						for (File dateFile:dateFiles) {
							File[] matches = null;
							if("0".equals(isLoop)){
								matches = FileUtil.getFilesStartWith(dateFile, prefix);
							}else{
								matches = FileUtil.getFilesStartWithByMillis(dateFile, prefix,startTime,endTime);
							}
							if (matches.length > 0) {
								fileList.addAll(Arrays.asList(matches));
								isExistResult = true;
								// Leaves only the date loop, so each top-level subdirectory can
								// still add the matches from its first matching date folder.
								break;
							}
						}
					}
				} catch (Exception e) {					
					// An exception stops the search, but files already added stay in fileList and
					// the flag keeps its value.
					logger.error(e);
				}
			}
			if(!isExistResult){
				logger.info("再次获取任务结果"+" > TaskId: "+taskId +", TaskType: "+taskType+", IsLoop: "+isLoop+" > 任务结果不存在");
			}
			return isExistResult;
		}		
		/**
		 * Same search as checkTaskResultExist, but over subdirectories of both the done path and
		 * the result path, done first.
		 */
		private boolean checkTaskResultExistFromDoneAndIncoming(String taskId,String taskType,String isLoop,String sTime,String eTime,List<File> fileList) throws Exception{
			long startTime = sTime!=null&&!"".equals(sTime)&&!"null".equals(sTime)?Long.parseLong(sTime):0;
			long endTime =  eTime!=null&&!"".equals(eTime)&&!"null".equals(eTime)?Long.parseLong(eTime):0;
			logger.debug("checkTaskResultExist"+" startTime="+DateUtil.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(startTime))+" -- endTime="+DateUtil.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(endTime)));
			String dateName = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(startTime));
			String prefix = "tasktype"+taskType+"_"+taskId+"_";
			boolean isExistResult = false;
			/**
			 * 搜索done目录和结果目录下面所有的子目录
			 */
			File[] fileDoneDirs = FileUtil.getDirectoryArray(new File(Contants.localTaskDonePath));
			File[] fileIncomingDirs = FileUtil.getDirectoryArray(new File(Contants.localTaskResultPath));
			File[] fileDirs = null;
			// addAll is called when at least one listing is non-null and combines what is present;
			// when both are null, fileDirs stays null.
			if(fileIncomingDirs != null || fileDoneDirs != null){
				fileDirs = (File[])ArrayUtils.addAll(fileDoneDirs, fileIncomingDirs);
			}
			if(fileDirs==null){
				logger.info("fileDirs为空");
			}else{
				try {
					for (File dir: fileDirs) {
						File[] dateFiles = FileUtil.sortASCByFileName(FileUtil.getDirsAfterDateName(dir, dateName));					
						for (File dateFile:dateFiles) {
							File[] matches = null;
							if("0".equals(isLoop)){
								matches = FileUtil.getFilesStartWith(dateFile, prefix);
							}else{
								matches = FileUtil.getFilesStartWithByMillis(dateFile, prefix,startTime,endTime);
							}
							if (matches.length > 0) {
								fileList.addAll(Arrays.asList(matches));
								isExistResult = true;
								break;
							}
						}
					}
				} catch (Exception e) {					
					logger.error(e);
				}
			}
			if(!isExistResult){
				logger.info("判断新下发的任务结果是否已经存在"+" > TaskId: "+taskId +", TaskType: "+taskType+", IsLoop: "+isLoop+" > 任务结果不存在");
			}else{
				logger.info("判断新下发的任务结果是否已经存在"+" > TaskId: "+taskId +", TaskType: "+taskType+", IsLoop: "+isLoop+" > 任务结果已存在");
			}
			return isExistResult;
		}		
		/**
		 * Files ending in ".return" go to the return path. When the first line of such a file is
		 * JSON naming a return file, that named file in the same folder is moved first. All other
		 * files go to the result path. The first exception stops the remaining moves and is
		 * logged.
		 */
		private void moveTaskResultOrReturn(List<File> fileList){
			try {
				if(fileList==null || fileList.size() == 0){
					return;
				}
				for(File file : fileList){
					if(file.getName().endsWith(".return")){
						if (file.exists() && file.isFile()) {
							String[] resultArr = FileWrUtil.cfgFileReader(file);
							if (resultArr != null && resultArr.length > 0) {
								JSONObject jsonObject = JSONObject.fromObject(resultArr[0]);
								ReturnFilePO rfPo = (ReturnFilePO)JSONObject.toBean(jsonObject,ReturnFilePO.class);
								if(rfPo.getReturnFileName() != null && !"".equals(rfPo.getReturnFileName())){
									File returnFile = new File(new StringBuilder(String.valueOf(file.getParent())).append(File.separator).append(rfPo.getReturnFileName()).toString());
									FileUtil.moveFile(returnFile, Contants.localTaskReturnPath, true);	
								}
							}
							FileUtil.moveFile(file, Contants.localTaskReturnPath, true);
						}
					}else{
						FileUtil.moveFile(file, Contants.localTaskResultPath, true);
					}
				}
			} catch (Exception e) {
				logger.error("Get the task result again > mobile file exception again",e);
			}
		}
	}
}
