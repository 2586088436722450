/*
 * Holds the client's settings as static fields, read once from SysConfig when the class first
 * loads. Relative SSL, pid, log and script paths are resolved against the install directory, and
 * the local data directories are created. Field initializers run top to bottom, so SYSTEM_PATH
 * must stay first for formatPath to use, and SOCKET_SERVER_HOST must precede
 * DATA_SEND_THREAD_HOST; the static block runs after every field above it. Non-final fields such
 * as SOCKET_SERVER_HOST, the AGENT_ values and the delete-path arrays are shared mutable state.
 * Two helpers parse result messages of the form code$@$description.
 */
package com.lorvetro.nmsclient.common;

import com.lorvetro.nmsclient.util.FileUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Title:Contants
 * </p>
 * <p>
 * Description:公共信息
 * </p>
 */
public class Contants {

	/**
	 * 系统安装目录，支持jar包启动时获取目录
	 */
	public static final String SYSTEM_PATH = SysConfig.getSystemDir(); 
	
	
	
	/*************************以下是套接字配置******************************/
	/** 套接字server主机属性名  key */
	public static final String SOCKET_SERVER_HOST_KEY = "server_host";  
	/** 套接字server主机名 value */
	public static       String SOCKET_SERVER_HOST = SysConfig.getStringVal(SOCKET_SERVER_HOST_KEY);
	/** 套接字server端口 value */
	public static final Integer SOCKET_SERVER_PORT = SysConfig.getIntegerVal("server_port");
	/** agent端口 */
	public static final Integer SOCKET_AGENT_PORT = SysConfig.getIntegerVal("agent_port");
	
	/** 套接字超时分钟数 */
	public static final Integer SOCKET_TIMEOUT_MINUTES = SysConfig.getIntegerVal("socket.timeout.minutes","30");
	/****************************************************/
	
	/**********************以下是SSL配置信息**********************/
	/**ssl key证书路径  value */
	public static final String SSL_KEY_STORE = formatPath(SysConfig.getStringVal("local.ssl.keys")); 
	/**ssl trust证书路径  value */
	public static final String SSL_TRUST_KEY_STORE = formatPath(SysConfig.getStringVal("local.ssl.trust"));
	/**ssl 安全协议 */
	public static final String SSL_JSSE_TYPE = "TLS";
	/**ssl 密钥类型 */
	public static final String SSL_KEYSTORE_TYPE = "JCEKS";
	/**ssl 密钥库 私钥密码*/
	public static final String SSL_KEY_PRIVATE_PASS = SysConfig.getStringVal("local.ssl.key.pass");
	/**ssl 密钥库 密码 */
	public static final String SSL_KEY_STORE_PASS = SysConfig.getStringVal("local.ssl.store.pass");
	/**
	 * Resolved through formatPath, so a relative value is placed under SYSTEM_PATH, unlike the nc_
	 * data directories below.
	 */
	public static final String keyPath = formatPath(SysConfig.getStringVal("local.ssl.path"));
	
	/**
	 * Read as given, with no default and no path resolution.
	 */
	public static final String localDetecConfSuffix = SysConfig.getStringVal("local.config.file.suffix");
	
	/********************以下是收集路径***********************/
	public static final String localAgentPidFile = formatPath(SysConfig.getStringVal("local.agent.pidfile")); 
	/** 本地日志路径 */
	public static final String localLogsPath = formatPath(SysConfig.getLogPath()); 
	
	/**
	 * These paths are not passed through formatPath, so a relative local.data.path is resolved by
	 * File against the working directory, not the install directory.
	 */
	public static final String localDetecConfPath = SysConfig.getStringVal("local.data.path") + File.separator + "nc_config";
	
	public static final String localPluginScriptPath = SysConfig.getStringVal("local.data.path") + File.separator + "nc_detecScript"; 
	public static final String localDataCollection =  SysConfig.getStringVal("local.data.path") + File.separator + "nc_data";
	/**
	 * incoming, done and error are children of nc_data, but the static block only creates nc_data
	 * and temp, so these three are left to whatever code writes there.
	 */
	public static final String localDataFilePath = localDataCollection + File.separator + "incoming";
	public static final String localDataDonePath = localDataCollection + File.separator + "done";
	public static final String localDataErrorPath = localDataCollection + File.separator + "error";
	public static final String localBackupPath = SysConfig.getStringVal("local.data.path") + File.separator + "nc_backup"; 
	public static final String localUploadsPath = SysConfig.getStringVal("local.data.path") + File.separator + "nc_uploads";
	public static final String localTaskPath = SysConfig.getStringVal("local.data.path") + File.separator + "nc_task"; 
	/**
	 * The task subdirectories are derived from localTaskPath; only localTaskPath itself is created
	 * at class load.
	 */
	public static final String localTaskDonePath = localTaskPath + File.separator + "done"; 
	public static final String localTaskErrorPath = localTaskPath + File.separator + "error"; 
	/**
	 * Result and return files share the incoming parent; they are told apart by the .result and
	 * .return suffixes below.
	 */
	public static final String localTaskResultPath = localTaskPath + File.separator + "incoming" + File.separator + "result"; 
	public static final String localTaskReturnPath = localTaskPath + File.separator + "incoming" + File.separator + "return";
	public static final String localTempPath = SysConfig.getStringVal("local.data.path") + File.separator + "nc_temp"; 
	public static final String localTempDataIncomingPath = localDataCollection + File.separator + "temp";
	/*******************脚本目录************************/
	public static final String LOCAL_SCRIPT_PATH = Contants.formatPath(SysConfig.getStringVal("local.script.path")) ;
	/*****************************************************/
	
	public static final String charset = SysConfig.getStringVal("charset");
	
	/** 检测类型CPU */
	public static final String SYS_CHECK_TYPE_CPU = SysConfig.getStringVal("sys.check.type.cpu","cpu");
	/** 检测类型内存 */
	public static final String SYS_CHECK_TYPE_MEMORY = SysConfig.getStringVal("sys.check.type.memory","memory");
	/** 检测类型磁盘 */
	public static final String SYS_CHECK_TYPE_DISK = SysConfig.getStringVal("sys.check.type.disk","disk");
	/** 检测类型网卡流量 */
	public static final String SYS_CHECK_TYPE_NET = SysConfig.getStringVal("sys.check.type.net","net");
	/** 检测类型系统时间 */
	public static final String SYS_CHECK_TYPE_SYSDATE = SysConfig.getStringVal("sys.check.type.systemdate","systemdate");
	/** 检测类型查看指定进程是否存在 */
	public static final String SYS_CHECK_TYPE_PROCESS = SysConfig.getStringVal("sys.check.type.process","process");
	/** 检测类型查看任务管理进程是否存在 */
	public static final String SYS_CHECK_TYPE_PROCESS_NMSAGENT = SysConfig.getStringVal("sys.check.type.process.nmsagent","nmsclient");
	/** 检测类型查看系统信息 */
	public static final String SYS_CHECK_TYPE_SYSTEMINFO = SysConfig.getStringVal("sys.check.type.systeminfo","systeminfo");
	/** 公共参数 */
	/** 自动删除日志文件保留期 天 */
	public static final Integer COMMON_DEL_LOG_DAYS = SysConfig.getIntegerVal("common.del.log.days","7");
	/** 自动清理数据保留期 小时 */
	public static final Integer COMMON_DEL_DATA_HOURS = SysConfig.getIntegerVal("common.del.data.hours","24");
	// 任务文件清理间隔时间
	public static Integer COMMON_DEL_TASK_HOURS = COMMON_DEL_DATA_HOURS > 24 ? COMMON_DEL_DATA_HOURS : 24;
	
	/** 自动删除升级备份文件保留期 天 */
	public static final Integer COMMON_DEL_UPGRADEFILE_DAYS = SysConfig.getIntegerVal("common.del.upgradefile.days","30");
	/** 自动删除临时文件保留期 天 */
	public static final Integer COMMON_DEL_TEMP_DAYS = SysConfig.getIntegerVal("common.del.temp.days","2");
	/** 自动删除包含的路径 */
	public static String[] COMMON_DEL_PATH_INCLUDE;
	/** 自动删除排除的路径 */
	public static String[] COMMON_DEL_PATH_EXCLUDE;
	/** 告警发送频率 分钟 */
	public static final Integer COMMON_ALARM_MINUTES = 5;
	/** 任务结果发送频率 分钟 */
	public static final Integer COMMON_TASK_RESULT_SEND_MINUTES = 5;
	/** 任务启动延时 分钟 */
	public static final Integer COMMON_TASK_INIT_DELAY_MINUTES = 2;
	/** 数据上传频率 分钟 */
	public static final Integer COMMON_UPLOAD_DATA_MINUTES = SysConfig.getIntegerVal("common.upload.data.minutes","5");
	/** 清理任务频率 小时 */
	public static final Integer COMMON_TASK_CLEAR_HOURS = SysConfig.getIntegerVal("common.task.clear.hours","2");
	/** socket服务端线程池大小 */
	public static final Integer COMMON_THREAD_SOCKET_SIZE = SysConfig.getIntegerVal("common.thread.socket.size","10");
	/** 数据收集完成定时任务线程池大小 */
	public static final Integer COMMON_THREAD_SCHEDULE_SIZE = SysConfig.getIntegerVal("common.thread.schedule.size","15");
	/** 压缩文件最小开关 KB */
	public static final Integer COMMON_ZIP_MIN_SIZE = SysConfig.getIntegerVal("common.zip.min.size","1000");
	/** 压缩文件最大结束 KB */
	public static final Integer COMMON_ZIP_MAX_SIZE = SysConfig.getIntegerVal("common.zip.max.size","2000");
	
	/**
	 * Defaults to 10 when common.max.return.size is not configured.
	 */
	public static final Integer COMMON_MAX_RETURN_CNT = SysConfig.getIntegerVal("common.max.return.size","10");
	
	/** 消息分隔符 */
	public static final String COMMON_MSG_SEPRATOR = "$@$";
	/** 消息分隔符（用于split的正则） */
	public static final String COMMON_MSG_SEPRATOR_SPLIT = "\\$@\\$";
	/**
	 * The numeric code that isSucessByResult compares with the first $@$-separated field of a
	 * message; any other number counts as failure.
	 */
	public static final int COMMON_MSG_SUCCESS = 0;
	public static final int COMMON_MSG_FAIL = 1;
	
	/** 指向任务结果文件status */
	public static final int DETECTION_STATUS_FAILURE = -1;
	/**
	 * A detection result of 0 means abnormal and 1 normal, while -1 above means the check itself
	 * failed.
	 */
	public static final int DETECTION_STATUS_ABNORMAL = 0;
	public static final int DETECTION_STATUS_NORMAL = 1;
	
	/** 任务结果文件后缀 */
	public static final String TASK_RESULT_FILE_SUFFIX = ".result";
	/**
	 * These suffixes are added to the task result directories, so a file's suffix decides which
	 * handling it gets.
	 */
	public static final String TASK_RESULT_AGENTTMPFILE_SUFFIX = ".upgrade";
	public static final String TASK_RETURN_FILE_SUFFIX = ".return";
	
	
	
	// 调试开关
	/** 初始化任务 */
	public static final Integer DEBUG_INIT_TASK_FLAG = SysConfig.getIntegerVal("debug.init.task.flag", "0");
	/** 插件执行  */
	public static final Integer DEBUG_PLUGIN_FLAG = SysConfig.getIntegerVal("debug.plugin.flag", "0");
	/** 系统检测 */
	public static final Integer DEBUG_SYSDETECT_FLAG = SysConfig.getIntegerVal("debug.sysdetect.flag", "0");
	/** 数据上传 */
	public static final Integer DEBUG_UPLOADDATA_FLAG = SysConfig.getIntegerVal("debug.uploaddata.flag", "0");
	/** 告警上传 */
	public static final Integer DEBUG_ALARM_FLAG = SysConfig.getIntegerVal("debug.alarm.flag", "0");
	/** 删除文件  */
	public static final Integer DEBUG_DELFILE_FLAG = SysConfig.getIntegerVal("debug.delfile.flag", "0");
	/** 任务结果  */
	public static final Integer DEBUG_TASKRESULT_FLAG = SysConfig.getIntegerVal("debug.taskresult.flag", "0");
	/**
	 * Like the other debug switches, this defaults to 0 when the key is absent.
	 */
	public static final Integer DEBUG_TASKRETURN_FLAG = SysConfig.getIntegerVal("debug.taskreturn.flag", "0");
	
	/**
	 * 重试最大次数
	 */
	public static final int max_times = 5;
	
	/**
	 * 最大延迟秒数
	 */
	public static final long max_delay_seconds = 30L;
	
	/**
	 * 无数据最大时间
	 */
	public static final int noDataTimes = 4;

	/**
	 * 超过预警值最大时间
	 */
	public static final int overAlarmValTimes = 4;
	/**
	 * 保存agent 本机分配的id号
	 */
	public static Long AGENT_HOST_UUID;

    /**
     * This value and the ones following are loaded by SysConfig from host_uuid.properties (no
     * initialiser here, so that load is kept) and are null until stored, so readers must tolerate
     * null.
     */
    public static String AGENT_OPERATE_SYSTEM;

	public static String AGENT_LOCAL_IP;
	
	//系统信息描述符分隔符
	public static final String DETEC_STATE_INFO_FORMATE_POINT = "$@$"; 
	//是否开启告警
	public static Boolean ACTIIVE_ALARM_START = false;
	//搜集网卡流量的网口名称
	public static String AGENT_INTERFACE_NAME_KEY;
	/**
	 * The thread flag, host, port and interval for data sending are each read once with string
	 * defaults.
	 */
	public static final int DATA_SEND_THREAD_FLAG = SysConfig.getIntegerVal("data.send.thread.flag",
			"0");

	/**
	 * Falls back to the SOCKET_SERVER_HOST value held at class load; a later assignment to that
	 * non-final field does not change this constant.
	 */
	public static final String DATA_SEND_THREAD_HOST = SysConfig.getStringVal(
			"data.send.thread.host", SOCKET_SERVER_HOST);
	/**
	 * Defaults to port 9527 when data.send.thread.port is absent.
	 */
	public static final int DATA_SEND_THREAD_PORT = SysConfig.getIntegerVal(
			"data.send.thread.port", "9527");
	/**
	 * Defaults to 10 when unset; the unit is set by the code that reads it.
	 */
	public static final int DATA_SEND_THREAD_INTERVAL = SysConfig.getIntegerVal(
			"data.send.thread.interval", "10");
	
	//启动时，不采集数据时间间隔
	public static final int STARTUP_SLEEP_SECOND = SysConfig.getIntegerVal(
			"startup.sleep.second", "60");
	
	//是否描述CPU详细信息
	public static final boolean DESC_CPU_DETAIL = SysConfig.getIntegerVal(
			"desc.cpu.detail", "0") == 1;
	
	
    
	static {
		// 解析自动删除包含/排除的路径
		String path = SysConfig.getStringVal("common.del.path.include");
		// Null or an empty string leaves COMMON_DEL_PATH_INCLUDE null, so its readers must allow a
		// null array.
		if (path != null && !"".equals(path)) {
			// A comma list such as "logs,tmp" becomes ["logs","tmp"], and each entry is then
			// rewritten in place by FileUtil.handlerPath.
			COMMON_DEL_PATH_INCLUDE = path.split(",");
			for (int i = 0; i < COMMON_DEL_PATH_INCLUDE.length; i++) {
				COMMON_DEL_PATH_INCLUDE[i] = FileUtil.handlerPath(COMMON_DEL_PATH_INCLUDE[i]);
			}
		}
		// Parsed the same way as the include list; when unset, COMMON_DEL_PATH_EXCLUDE stays null.
		path = SysConfig.getStringVal("common.del.path.exclude");
		if (path != null && !"".equals(path)) {
			COMMON_DEL_PATH_EXCLUDE = path.split(",");
			for (int i = 0; i < COMMON_DEL_PATH_EXCLUDE.length; i++) {
				COMMON_DEL_PATH_EXCLUDE[i] = FileUtil.handlerPath(COMMON_DEL_PATH_EXCLUDE[i]);
			}
		}
		// 生成数据目录
		if (!new File(localDetecConfPath).exists()){
			// mkdirs also creates missing parents, so a fresh local.data.path tree is built on
			// first load.
			new File(localDetecConfPath).mkdirs();
		}
		if (!new File(localPluginScriptPath).exists()) {
			new File(localPluginScriptPath).mkdirs();
		}
		if (!new File(localDataCollection).exists()) {
			new File(localDataCollection).mkdirs();
		}
		if (!new File(localBackupPath).exists()) {
			new File(localBackupPath).mkdirs();
		}
		if (!new File(localUploadsPath).exists()) {
			new File(localUploadsPath).mkdirs();
		}
		if (!new File(localTaskPath).exists()) {
			new File(localTaskPath).mkdirs();
		}
		if (!new File(localTempPath).exists()) {
			new File(localTempPath).mkdirs();
		}
		// Creating nc_data/temp here would also build nc_data if the earlier mkdirs had not.
		if (!new File(localTempDataIncomingPath).exists()) {
			new File(localTempDataIncomingPath).mkdirs();
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description:规定路径格式化Path，补先补全系统路径。
	 * <p>
	 * 
	 * @param path 路径 
	 * @return String 路径
	 * 
	 */
	private static String formatPath(String path){
		// Null and empty input are returned unchanged, so unset keys stay null or empty rather
		// than becoming SYSTEM_PATH.
		String returnPath = path;
		if(path != null && !"".equals(path)){
			// Only relative paths are rewritten; an absolute path such as /etc/nc/keys is returned
			// as is.
			if(! new File(path).isAbsolute()){ // 当前不是绝对路径
				// With SYSTEM_PATH /opt/nc and path conf/keys.jks on a Unix-like system, this
				// gives /opt/nc/conf/keys.jks. The call relies on SYSTEM_PATH already being set,
				// which holds because it is declared first.
				returnPath = new StringBuilder(String.valueOf(SYSTEM_PATH)).append(File.separator).append(path).toString();
			}
		}
		
		return returnPath;
	}
	
	/**
	 * 通过结果字符创判断是都执行成功
	 * @param msg
	 * @return
	 */
	public static boolean isSucessByResult(String msg){
		// False is returned for null or empty messages, and for any code other than
		// COMMON_MSG_SUCCESS.
		boolean flag = false;
		if(!StringUtils.isEmpty(msg)){
			// Splits on the regex form of $@$, because $ is a regex metacharacter. For example,
			// "0$@$ok" gives ["0","ok"].
			String[] result = msg.split(Contants.COMMON_MSG_SEPRATOR_SPLIT);
			if(result != null && result.length > 0){
				// "0$@$ok" parses to 0 and returns true, while "1$@$disk full" returns false. A
				// non-numeric first field, or one with spaces, makes Integer.parseInt throw
				// NumberFormatException to the caller.
				if(Integer.parseInt(result[0]) == Contants.COMMON_MSG_SUCCESS){
					flag = true;
				}
			}
		}
		return flag;
	}
	
	/**
	 * 通过结果字符创描述结果
	 * @param msg
	 * @return
	 */
	public static String getDescByResult(String msg){
		// Null is returned when the message is empty or has no text after the first separator.
		String desc = null;
		if(!StringUtils.isEmpty(msg)){
			String[] result = msg.split(Contants.COMMON_MSG_SEPRATOR_SPLIT);
			// String.split drops trailing empty strings, so both "0" and "0$@$" yield a single
			// element and null here. "0$@$ok$@$x" returns only "ok".
			if(result != null && result.length > 1){
				desc = result[1];
			}
		}
		return desc;
	}
	
}
