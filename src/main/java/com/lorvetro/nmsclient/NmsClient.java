/*
 * Starts the node monitoring client and keeps it registered with its master. main registers a
 * shutdown hook, opens the SSL listener thread, makes sure an OS-specific guardian script is
 * running, waits a random startup delay, then calls run. run retries a handshake with the master
 * until it succeeds. It then fetches the local identity, reports OS or IP changes, loads the
 * detection configuration into setInfos and alarmInfos, and schedules detections and periodic jobs
 * on the shared executors in Common. The two collections are temporary and are set to null once
 * scheduling is done, and every retry loop waits testGap seconds between attempts.
 */
package com.lorvetro.nmsclient;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.common.SysConfig;
import com.lorvetro.nmsclient.config.DetecConfReqHandle;
import com.lorvetro.nmsclient.model.AlarmInfo;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.WritePidThread;
import com.lorvetro.nmsclient.thread.alarm.AlarmThread;
import com.lorvetro.nmsclient.thread.alarm.AlarmUtil;
import com.lorvetro.nmsclient.thread.alarm.ErrorCode;
import com.lorvetro.nmsclient.thread.socket.SSLClient;
import com.lorvetro.nmsclient.thread.socket.SSLServer;
import com.lorvetro.nmsclient.thread.task.TaskResultOper;
import com.lorvetro.nmsclient.thread.timer.DelLocalFileThread;
import com.lorvetro.nmsclient.thread.upload.DataSendThread;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class NmsClient
{
	/**
	 * Shared by the static main path and the instance methods, so it is static.
	 */
	static Logger logger = Logger.getLogger(NmsClient.class);
	/**
	 * Filled by initDetecConfig and read by the two scheduling loops in run, then cleared and set
	 * to null, so it must not be used after run finishes.
	 */
	public List<SetInfo> setInfos = new LinkedList<SetInfo>();
	/**
	 * Keyed by SetInfo id. A system detection whose id has no entry gets null passed to
	 * addOrUpdateSysDetec.
	 */
	public Map<Long, List<AlarmInfo>> alarmInfos = new HashMap<Long, List<AlarmInfo>>();
	/**
	 * Seconds between retries; 60 gives Thread.sleep(60000) in each retry loop.
	 */
	private int testGap = 60;
	
	/**
	 * Runs when the class is initialised, which happens on the thread entering main, so that
	 * thread gets the name.
	 */
	static
    {
        //设置线程名称
        Thread.currentThread().setName("NMSClient Main Program");       
    }
	
	
	public static void main(String[] args)
	{
		logger.info("------- NMSClient 启动开始------------");
		// Registered first so the hook is in place even when the System.exit(0) below ends the
		// process.
		doShutDownWork();
		SSLServer sslServer = null;
		try
		{
			// Without the listener the client cannot be reached. It records a failed upgrade
			// result, raises a port alarm and exits with status 0.
			sslServer = new SSLServer();
		}catch(IOException e) {			
			//通信处理失败，记录 任务结果中的 节点脚本升级处理结果
			TaskResultOper.handerAgentUpgradeResult(false);
			logger.error("NMSClient Program termination："+e.getMessage());			
			AlarmUtil.sendNMSErrorMsg(ErrorCode.ProtListenerError, Utils.getLocalIp(), "i18n_client.NmsClient.ncCommunicatePortErr_n81i");
			System.exit(0);
		}
		Thread server = new Thread(sslServer,"Communication Thread");   
		server.start();
		
		//启动守护进程
		try {
    		String os = System.getProperty("os.name");
			String cmd = "";
			String procSearchKey = null;    			
			// On an OS that is neither Windows nor Linux, neither branch matches, so cmd stays
			// empty and procSearchKey stays null.
			if (os.startsWith("Windows")) {	          	
				String homePath = new File(Contants.SYSTEM_PATH).getParent();	//获取上级目录
				cmd = homePath + File.separator + "script" + File.separator + "nmsclient_shouhu.bat";
				procSearchKey = "nmsclient_shouhu.bat";
			} else if (os.startsWith("Linux")) {
	          	cmd = Contants.SYSTEM_PATH + File.separator + "nmsclient_shouhu.sh";
	          	procSearchKey = "nmsclient_shouhu.sh";
	        }
			
			Object[] objArr = ProcessUtil.checkPidAndGetPid(null, procSearchKey);	
    		// Element 0 is parsed as an int flag, and 0 is taken to mean no process matching the
    		// key was found.
    		int isExistFlag = Integer.parseInt(objArr[0].toString());
			if(isExistFlag == 0){
	    		logger.info("正在启动守护进程...");
	    		ProcessUtil.runExec(cmd,new String[]{Contants.localTaskResultPath},null, null, true);
				// Checks again after launching, because runExec's own result is not used to decide
				// success.
				objArr = ProcessUtil.checkPidAndGetPid(null, procSearchKey);	
				isExistFlag = Integer.parseInt(objArr[0].toString());
	    		if(isExistFlag != 0){
	    			logger.info("守护进程 启动成功");
	    		}else{
	    			logger.info("守护进程 启动失败");	    			
	    			AlarmUtil.sendNMSErrorMsg(ErrorCode.DeamonNotExist, Utils.getLocalIp(), "i18n_client.NmsClient.ncDeamonStartFail_n81i");
	    		}
	    	}else{
	    		logger.info("守护进程 已存在，无需再启动");	    		
	    	}
    	} catch (Exception e) {
    		logger.error("Start the daemon exception", e);    		
    		AlarmUtil.sendNMSErrorMsg(ErrorCode.DeamonNotExist, Utils.getLocalIp(), "i18n_client.NmsClient.ncDeamonStartException_n81i，"+e.getMessage());
    	}
		
		//随机sleep一下，减少master压力
    	try
        {    		
    		// Gives a whole number of seconds from 1 up to STARTUP_SLEEP_SECOND. For example, with
    		// a constant of 30 and a random value of 0.5, 1 + 15 truncates to 16 seconds. This
    		// spreads out clients that start at the same time.
    		int sleep = (int) (1 + Math.random() * Contants.STARTUP_SLEEP_SECOND);
    		logger.debug(String.format("startup sleep %ss", sleep));    		
        	Thread.sleep(sleep * 1000); 
        }
        catch(Exception e)
        {
            logger.error("",e);
        }    
    	
    	NmsClient nmsClient = new NmsClient();
		nmsClient.run();
		
		

	} //end main
	
	
	public void run()
	{
		//启动写入PID文件
		Common.service.submit(new WritePidThread());
		
		//与master进行握手
		while(true){
			boolean handshakeOk = false;
			try
			{
				// Blocks on get() until the SSLClient task returns its reply string. An exception,
				// including a failed cast, leaves handshakeOk false, so the loop sleeps and
				// retries.
				Future<?> serFuture = Common.service.submit(new SSLClient(Thread.currentThread().getName(), "char:handshake", null));
				handshakeOk = Contants.isSucessByResult((String)serFuture.get());
			}catch(Exception e){
				logger.error("Handshake communication abnormality："+Utils.printExceptionStack(e));
			}
			
			if(handshakeOk)  //握手成功
			{
				//初始化本机识别ID
				initUUID();
				
				//检测操作系统类型，和主机IP
				checkLocalOperSystemAndIp();
				
				//初始化首次发送 任务执行的结果
				TaskResultOper.handerAgentUpgradeResult(true);  //记录程序首次启动，节点脚本升级处理结果
				// Runs only after initUUID, which blocks until an identity exists.
				TaskResultOper.initSendAllTaskResult();
				
				//向Master提交初始化任务信息			  	
				if(Contants.DEBUG_INIT_TASK_FLAG == 0){
					// Submitted once rather than periodically, after
					// COMMON_TASK_INIT_DELAY_MINUTES.
					Common.scheduled.schedule(new SSLClient("Initialization Task", "char:initTask", null), Contants.COMMON_TASK_INIT_DELAY_MINUTES, TimeUnit.MINUTES);		
				}				
	
				//用于清理已完成任务的Future对象，定期执行
				Common.scheduled.scheduleWithFixedDelay(new Runnable() {					
					@Override
					public void run()
					{
						Thread.currentThread().setName("Clean Up The Completed Task");						
						//还存在未处理脚本，未出结果文件，不清理
						File taskDir = new File(Contants.localTaskPath);
						// Cleanup is skipped while any .zip script is still waiting in the task
						// directory or any .result file is still unsent. Futures are removed only
						// when both directories hold none.
						if(taskDir.exists())
						{
							File[] zipArr = FileUtil.getFilesEndWith(taskDir, ".zip");
							if(zipArr.length > 0)
							{
								return;
							}
						}
						//还存在未出的结果文件，暂时不清理
						File resultDir = new File(TaskResultOper.getTaskResultPath());
						if(resultDir.exists())
						{
							File[] fileArr = FileUtil.getFilesEndWith(resultDir, ".result");
							if(fileArr.length > 0)
							{
								return;
							}
						}
						
						//移除已取消和已完成的任务Future
						Common.removeCancelAndDoneTaskFuture();
						
					}
				}, Contants.COMMON_TASK_CLEAR_HOURS, Contants.COMMON_TASK_CLEAR_HOURS, TimeUnit.HOURS);
	
				//使用 scheduleAtFixedRate 方法，在次日 00:00:00 开始，定期执行
				if(Contants.DEBUG_DELFILE_FLAG == 0){ //设为1，不进行文件清理
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DATE, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0); 
					// Milliseconds until the next midnight. At 22:30 the delay is 5,400,000. The
					// period is in hours, and the 1000L makes the final product a long.
					long delay = cal.getTimeInMillis() - System.currentTimeMillis();
					Common.scheduled.scheduleAtFixedRate(new DelLocalFileThread("Delete Files"), delay, getMinCheckPeriod() * 60 * 60 * 1000L, TimeUnit.MILLISECONDS);  //周期
				}
				
				//初始化监测配置 setInfo、告警配置 并添加到缓存中
				initDetecConfig();
								
				//添加监测任务(缓存与线程池)
				if(Contants.DEBUG_PLUGIN_FLAG == 0){
					// Each configuration is cached only when plugin detection is enabled. Entries
					// whose isSchedule is not "0" start as plugin detections here, and "0" entries
					// go to system detection below.
					for(SetInfo setInfo:setInfos)
					{
						Common.putPluginDetecSetInfo(setInfo.getId(), setInfo);
						if(!"0".equals(setInfo.getIsSchedule())){
							Common.startPluginDetec(setInfo);
						}
					}
				}
				
				//启动系统服务监测 线程
				if(Contants.DEBUG_SYSDETECT_FLAG == 0){
					for(SetInfo setInfo:setInfos)
					{
						if("0".equals(setInfo.getIsSchedule())){
							Common.addOrUpdateSysDetec(setInfo, alarmInfos.get(setInfo.getId()));
						}
					}
				}
				
				//监测主动上传的 线程
				if(Contants.DATA_SEND_THREAD_FLAG == 0)
				{
					// The initial delay is a random number of whole seconds below
					// DATA_SEND_THREAD_INTERVAL, then the job repeats with that interval as its
					// fixed delay.
					Common.scheduled.scheduleWithFixedDelay(new DataSendThread(Contants.DATA_SEND_THREAD_HOST, Contants.DATA_SEND_THREAD_PORT), (int)(Math.random() * Contants.DATA_SEND_THREAD_INTERVAL), Contants.DATA_SEND_THREAD_INTERVAL, TimeUnit.SECONDS);//间隔时间
					logger.info("监测主动上传已成功添加到线程池");
				}
				
				// The alarm upload first runs after 1 minute, then every
				// COMMON_UPLOAD_DATA_MINUTES.
				if(Contants.DEBUG_ALARM_FLAG == 0){
					//定时主动上传线程
  				    Common.scheduled.scheduleAtFixedRate(new AlarmThread("Active Early Warning"), 1, Contants.COMMON_UPLOAD_DATA_MINUTES, TimeUnit.MINUTES);/*周期*/
				}
				
				//移除监测临时配置
				setInfos.clear();
				// The scheduled jobs no longer need the lists. Calling initDetecConfig again on
				// this instance would now fail on the null setInfos.
				setInfos = null;
				alarmInfos.clear();
				alarmInfos = null;
				break;
			}
			
			// Reached only when the handshake failed, and the loop has no exit other than a
			// successful handshake.
			try
  			{
  				Thread.sleep(1000 * testGap);
  			}catch(InterruptedException e){
  				logger.error(Utils.printExceptionStack(e));
  			} 
		}

	}
	
	/**
	 * 初始化交互ID
	 */
	public void initUUID(){
		// Does nothing when an identity is already stored. Otherwise it loops until the reply
		// holds a usable id and IP.
		if(Contants.AGENT_HOST_UUID == null)
		{
			while(true)
			{
				 String uuid = null;				 
				 try
				 {
					Future<?> future = Common.service.submit(new SSLClient("Obtain The Local Identity", "char:uuid", null));
					String msg = (String) future.get();
					if(Contants.isSucessByResult(msg))
					{
						//执行成功，获取UUID
						String [] result = Contants.getDescByResult(msg).split(":::");
						uuid = result[0];
						String localIp = result[1];
						logger.info("本机标识ID："+uuid);
						
						//判断uuid是否有效
				       	if(uuid != null && !"".equals(uuid) && !"null".equals(uuid)
				       			&& localIp != null && !"".equals(localIp) && !"null".equals(localIp))
				       	{
				       		//保存uuid
				       		SysConfig.setUUIDValue(uuid);
				       		
				        	//根据通信IP地址获取 对应的网卡名称interfaceName
						  	String name = Utils.getNetInterfaceNameByIp(localIp);
						  	// The network interface name is looked up from the IP the master
						  	// reported and stored with the id.
						  	SysConfig.setInterfaceNameValue(name);
						  	return;
				       	}
					}
		  			
		  		}catch(Exception e){
		  			logger.error("Get the unique identity of the native or IP port name exception："+Utils.printExceptionStack(e));
		  		}
				
				try
	  			{
					logger.debug(testGap*1000+"s 后重试");
	  				Thread.sleep(1000 * testGap);
	  			}catch(InterruptedException e){
	  				logger.error(Utils.printExceptionStack(e));
	  			}
				
			}			
		}
	
	}
	
	/**
	 * 检测操作系统类型、IP
	 */
	public void checkLocalOperSystemAndIp(){
		
		//获取本机IP地址
		String operateSysType = getOperateSysType();
		// Reports only when the IP read from the configured interface is usable and the stored OS
		// type or IP is unset or differs from the current values.
		String localIp = Utils.getIpAddressByEthName(Contants.AGENT_INTERFACE_NAME_KEY);
		logger.info("本机通讯IP："+localIp);
		if(localIp != null && !"".equals(localIp) && !"null".equals(localIp) &&
			(Contants.AGENT_OPERATE_SYSTEM == null || Contants.AGENT_LOCAL_IP == null
			|| (!operateSysType.equals(Contants.AGENT_OPERATE_SYSTEM)) || !localIp.equals(Contants.AGENT_LOCAL_IP))){  //系统类型、IP 任意一个发生变更
			SysConfig.setUUIDValue(operateSysType, localIp);
			// The message is the stored host id and the stored OS type joined by "$@$", read after
			// setUUIDValue has run.
			String sendMsg = Contants.AGENT_HOST_UUID+"$@$"+Contants.AGENT_OPERATE_SYSTEM;
			try{
				Future<?> future = Common.service.submit(new SSLClient("Information Change", "char:agentChange", sendMsg));
				String resultMsg = (String)future.get();
				String descMsg = Contants.getDescByResult(resultMsg);
				if(!Contants.isSucessByResult(resultMsg))
				{
					// A failed change is only logged and is not retried. A blank description falls
					// back to a generic hint.
					if(descMsg == null || "".equals(descMsg) || "null".equals(descMsg))
					{
						descMsg = "Information changes may occur. Duplicate IP may exist. Please check manually.";
					}					
					logger.error("Failure of information change："+descMsg);
				}else{
					if(descMsg != null && !"".equals(descMsg)){ //给人看的日志，也可能为空
						logger.info("信息变更："+descMsg);
					}
				}
			}catch(Exception e){
				logger.error("Information change："+Utils.printExceptionStack(e));
			}
		}
	}
	
	
	/**
	 * 获取操作系统类型
	 */
	public static String getOperateSysType(){
		
		// Windows maps to "2", Linux to "1" and any other OS to an empty string. That empty string
		// is what checkLocalOperSystemAndIp compares and stores.
		String operateSysType = null;
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")){
			operateSysType = "2";
		}else if (os.startsWith("Linux")){
			operateSysType = "1";
		}else{
			operateSysType = ""; //这里在判断系统类型是需要注意
		}
		return operateSysType;
	}
	
	/**
	 * 初始化 监测配置信息
	 */
	public void initDetecConfig()
	{
		// Succeeds only when the master reply is marked successful and handlerConfigByInit leaves
		// at least one SetInfo. An empty configuration counts as failure and is requested again.
		while(true)
		{
  			try
  			{
  				//描述：用于节点初始化时，master端 生成相应的监测配置
  				Future<?> future = Common.service.submit(new SSLClient("Initialization Of Monitoring Configuration", "char:init", null));
  				String msg = (String) future.get();
  				if(Contants.isSucessByResult(msg))
  				{
  					msg = Contants.getDescByResult(msg);
  					
  					//初始化
      				new DetecConfReqHandle().handlerConfigByInit(msg, setInfos, alarmInfos);  
      				logger.info("初始化监测配置个数："+setInfos.size());
      				if(setInfos.size() > 0)  //初始化成功
      				{
			    	    return;
			    	}
  				}
  			}catch(Exception e){
  				logger.error("Initialization of monitoring configuration exceptions："+Utils.printExceptionStack(e));
  			}
  		
  			try
  			{
  				Thread.sleep(1000 * testGap);
  			}catch(InterruptedException e){
  				logger.error(Utils.printExceptionStack(e));
  			}
		}
		
	}
	
	
	/**
	 * 获取最小的检测周期，用于文件清理
	 * @return
	 */
	public int getMinCheckPeriod()
	{
		// The smallest of the data-retention hours and the three day settings converted to hours.
		// For example, 12 hours against 7 log days (168 hours) gives 12. This becomes the deletion
		// job's period.
		int period = Contants.COMMON_DEL_DATA_HOURS;
		period = period < Contants.COMMON_DEL_LOG_DAYS * 24 ? period : (Contants.COMMON_DEL_LOG_DAYS * 24);
		period = period < Contants.COMMON_DEL_TEMP_DAYS * 24 ? period : (Contants.COMMON_DEL_TEMP_DAYS * 24);
		period = period < Contants.COMMON_DEL_UPGRADEFILE_DAYS * 24 ? period : (Contants.COMMON_DEL_UPGRADEFILE_DAYS * 24);
		logger.debug("=========del file period="+period);
		return period;
	}
	
	public static void doShutDownWork() {
		logger.info("注册程序退出事件");
		// The hook runs on normal JVM exit and on System.exit. It only logs start and end
		// messages.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					Thread.currentThread().setName("Exit NMSClient, Caching Data Cleaning Thread");
					logger.info("停止NMSClient，处理缓存数据。。。");
					logger.info("停止NMSClient，处理缓存数据 完成");
				} catch (Exception ex) {
					logger.error("Stop NMSClient, cache data entry anomalies, cache data to disk.", ex);
					logger.error("Stop NMSClient, cache data entry anomalies, cache data stored in hard disk to complete", ex);
				}
			}
		});
	}
	
	
} //end class NmsClient
