package com.lorvetro.nmsclient.thread.socket;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.ReturnFilePO;
import com.lorvetro.nmsclient.thread.task.TaskReqHandle;
import com.lorvetro.nmsclient.thread.task.TaskResultOper;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SSLClient extends CommonSocket implements Callable<Object>{

	
	Logger logger = Logger.getLogger(SSLClient.class);
	
	/**
	 * Used only to build the worker thread's name in call().
	 */
	private String name;
	private String reqCmd ;
	/**
	 * Expected shape depends on reqCmd: a String for text pushes, an Object[] for byte:datas, a
	 * ReturnFilePO for byte:taskReturn, a String[] for byte:bpUploadFile.
	 */
	private Object reqData;
	private String serverHost;
	
	public SSLClient(String name,String reqCmd,Object reqData) {
		super();
		this.name = name;
		this.reqCmd = reqCmd;
		this.reqData = reqData;
		// Falls back to the configured default host. The second constructor lets the caller choose
		// the host.
		this.serverHost = Contants.SOCKET_SERVER_HOST;
	}
	public SSLClient(String name,String reqCmd,Object reqData,String serverHost) {
		super();
		this.name = name;
		this.reqCmd = reqCmd;
		this.reqData = reqData;
		this.serverHost = serverHost;
	}
	public void init() throws Exception{
		SSLContext ctx = SSLCertOper.getSSLContext();
		SSLSocketFactory ssf = ctx.getSocketFactory();
		socket = (SSLSocket)ssf.createSocket(serverHost, Contants.SOCKET_SERVER_PORT);
		logger.debug("create socket success.");
		// The timeout is given in minutes and converted to milliseconds, so 5 minutes gives 300000
		// ms.
		socket.setSoTimeout(60000*Contants.SOCKET_TIMEOUT_MINUTES);
		((SSLSocket)socket).startHandshake();  
		logger.debug("handshake success.");
	}
	
	@Override
	public Object call() throws Exception{
		// The thread is renamed and the name is not restored afterwards.
		Thread.currentThread().setName(name+">>Communication "+serverHost);
		
		Object object =null;
		try{
			
			init();
			
			if(socket !=null){
				out = socket.getOutputStream();
				in = socket.getInputStream();
				socket.setSoTimeout(60000*Contants.SOCKET_TIMEOUT_MINUTES);
				object = toDo();
			}

		}catch(Exception e){
			object = "1$@$anomaly";
			logger.error("Communication anomaly："+Utils.printExceptionStack(e));
		}finally{
			logger.debug("关闭通信");
			// This runs after success too, so each SSLClient instance serves exactly one exchange.
			close();
		}
		return object;
	}
	
	protected Object toDo() throws Exception{
		logger.debug("发送通信请求："+reqCmd);
		// A null or empty command returns null before anything is written.
		if( StringUtils.isEmpty(reqCmd)){
			return null;
		}
		// flag keeps the value of the latest send that assigned it, result the latest reply and
		// msg a payload reply. The final status at the end is built from these.
		boolean flag=false;
		String msg = null;
		String result = null;
		//握手
		if(reqCmd.equals("char:handshake")){
			flag = sendMessageByChar(reqCmd);
			logger.debug("握手状态："+(result=receiveMessageByChar()));
		}
		if(reqCmd.equals("char:upgradeServer")){
			flag = sendMessageByChar(reqCmd);
			result = receiveMessageByChar();
		}
		//获取本机唯一标志
		if(reqCmd.equals("char:uuid")){
			flag = sendMessageByChar(reqCmd);
			msg = receiveMessageByChar();
			flag = sendMessageByChar("success");
			logger.info("本机标志UUID："+msg);
		}
		//获取服务器系统时间
		if(reqCmd.equals("char:systemdate")){
			flag = sendMessageByChar(reqCmd);
			msg = receiveMessageByChar();
			logger.debug("服务器系统时间："+msg);
			flag = sendMessageByChar("success");
		}
		//主机标识改变
		if(reqCmd.equals("char:agentChange")){
			flag = sendMessageByChar(reqCmd);
			result = receiveMessageByChar();
			flag = sendMessageByChar((String)reqData);
			msg = receiveMessageByChar();
			flag = sendMessageByChar("success");
			// Returns the raw reply with no status prefix, skipping the final status logic.
			return msg;
		}
		//初始化
		if(reqCmd.equals("char:init")){
			flag = sendMessageByChar(reqCmd);
			msg = receiveMessageByChar();
			flag = sendMessageByChar("success");
		}
		//初始化任务
		if(reqCmd.equals("char:initTask")){
			flag = sendMessageByChar(reqCmd);
			result = receiveMessageByChar();
			flag = sendMessageByChar(Contants.AGENT_HOST_UUID+"");
			msg = receiveMessageByChar();
			// The acknowledgement goes out before the tasks are handled. Each JSON element is then
			// handled in turn on this thread while the socket is still open.
			flag = sendMessageByChar("success");//通知反馈结果
			
			if( msg!=null && !"".equals(msg)){
				JSONArray jsonArr = JSONArray.fromObject(msg);
				for(int i=0;i<jsonArr.size();i++){
					new TaskReqHandle().taskHandle(jsonArr.get(i).toString());
				}
			}
			logger.debug("初始化任务完成--"+msg);
			// This branch always returns null, never a status string.
			return null;
		}
		//推送告警信息
		if(reqCmd.equals("char:alarm")){
			if(reqData!=null){
				flag = sendMessageByChar(reqCmd);
				result = receiveMessageByChar();
				// A non-String reqData throws ClassCastException here, which call() turns into the
				// failure marker.
				flag = sendMessageByChar((String)reqData);
				logger.debug("主动告警信息："+reqData);
				result = receiveMessageByChar();
			}else{
				logger.debug("主动告警信息为空");
			}
		}
		//推送任务结果
		if(reqCmd.equals("char:taskResult")){
			if(reqData!=null){
				flag = sendMessageByChar(reqCmd);
				result = receiveMessageByChar();
				flag = sendMessageByChar((String)reqData);
				result = receiveMessageByChar();
			}else{
				logger.warn("Task result information is empty");
			}
		}
		if(reqCmd.equals("byte:datas")){
			if(reqData!=null && reqData instanceof Object[]){
				Object[] objArr = (Object[])reqData;
				// At least two non-null elements are required, and the second must be a List.
				// Otherwise nothing is sent and the status becomes failed.
				if(objArr==null || objArr.length<2 || objArr[0]==null || objArr[1]==null || !(objArr[1] instanceof List)){
					logger.warn("Uploading the contents of the monitored data object is incorrect");
				}else{
					flag = sendMessageByChar(reqCmd);
					result = receiveMessageByChar();
					sendFileByBath((String)objArr[0], (List)objArr[1]);
					result = receiveMessageByChar();
				}
			}else{
				logger.warn("Uploading monitoring data objects is empty");
			}
		}
		//任务结果文件返回
		if(reqCmd.equals("byte:taskReturn")){
			if(reqData!=null && reqData instanceof ReturnFilePO){
				ReturnFilePO rfPo = (ReturnFilePO)reqData;
				flag = sendMessageByChar(reqCmd);
				result = receiveMessageByChar();
				//返回状态消息文件（TaskResult）
				sendMessageByChar(TaskResultOper.getTaskResultMsg(rfPo.getTaskId(),rfPo.getTaskType(),null,null,null,rfPo.getStartTime(),rfPo.getEndTime(),rfPo.getIsLoop()));
				result = receiveMessageByChar();
				//返回文件
				sendMessageByChar(rfPo.getReturnFileName());
				result = receiveMessageByChar();
				//文件断点传输
				flag = bpSendFile(Contants.localTaskReturnPath+File.separator+rfPo.getReturnFileName());
				result = receiveMessageByChar();
			}else{
				logger.warn("The return file object is empty");
			}
		}
		//转发文件 （断点传输）
		if(reqCmd.equals("byte:bpUploadFile")){
			if(reqData!=null&&reqData instanceof String[]){
				String[] strArr=(String[])reqData;
				if(strArr!=null&&strArr.length>1){
					// The data type is appended to the command, for example
					// "byte:bpUploadFile:detectdata".
					flag = sendMessageByChar(new StringBuilder(reqCmd).append(":").append(strArr[0]).toString());
					result = receiveMessageByChar();
						
					File file = new File(strArr[1]);
					//先告诉服务端文件名称
					flag = sendMessageByChar(file.getName());
					result = receiveMessageByChar();
					//正式传送文件
					flag = bpSendFile(strArr[1]);
					result = receiveMessageByChar();
					//移动文件夹之前判断文件是否传送成功
					if(flag&&"success".equalsIgnoreCase(result)&&file.exists()){
						String dataType = strArr[0];
						if("detectdata".equalsIgnoreCase(dataType)){
							FileUtil.moveFile(file, Contants.localDataDonePath,true);//移动文件到done
						}else if("taskresult".equalsIgnoreCase(dataType)){
							FileUtil.moveFile(file, Contants.localTaskDonePath,true);//移动文件到done
						}else if("taskreturn".equalsIgnoreCase(dataType)){
							FileUtil.moveFile(file, Contants.localTaskDonePath,true);//移动文件到done
						}
					}
				}
			}
		}
		
		//异常信息
		if(reqCmd.equals("char:ncErrorInfo")){
			if(reqData!=null){
				flag = sendMessageByChar(reqCmd);
				result = receiveMessageByChar();
				flag = sendMessageByChar((String)reqData);
				result = receiveMessageByChar();
			}else{
				logger.warn("Abnormal information is empty");
			}
		}
		
		// For example, char:uuid with a true last send and reply "abc" gives "0$@$abc". char:alarm
		// with reply "success" gives "0$@$成功". A branch that sent nothing leaves flag false, which
		// gives "1$@$failed".
		if(flag && ("success".equalsIgnoreCase(result) || msg!=null)){
			msg = "0$@$"+(msg!=null?msg:"成功");
		}else{
			msg = "1$@$failed";
		}
		logger.debug("SSLClient toDo()---"+msg);
		logger.debug("发送通信请求结束："+reqCmd);
		return msg;
	}
	
}
