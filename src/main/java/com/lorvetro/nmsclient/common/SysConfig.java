/*
 * Loads myconfig.properties from the classpath into a shared Properties when the class is first
 * used. If the file's update flag differs from the UpdateParams bundle, it merges the bundle's
 * defaults into the file and rewrites it. It then reads host_uuid.properties from the nc_sysconf
 * folder under local.data.path into static fields of Contants. The getters answer from the
 * in-memory copy, while updateConfigFile(key, value) rewrites myconfig.properties line by line and
 * keeps that copy in step. The setters reload host_uuid.properties, change one or two keys, store
 * the whole file back and mirror the values into Contants.
 */
package com.lorvetro.nmsclient.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 系统配置参数读取
 */
public class SysConfig {
	static Logger logger = Logger.getLogger(SysConfig.class);
	/**
	 * In-memory copy of myconfig.properties that getStringVal and getIntegerVal read; both
	 * updateConfigFile methods add or replace entries in it as they rewrite the file.
	 */
	private static Properties myProperties;
	/**
	 * Filesystem path of myconfig.properties, resolved once in the static block and reused for
	 * every later read and rewrite.
	 */
	private static String url = null;
	static final String AGENT_HOST_UUID_KEY = "agent_host_uuid";
	static final String AGENT_OPERATE_SYSTEM_KEY = "agent_operate_system";
	static final String AGENT_LOCAL_IP_KEY = "agent_local_ip";
	/**
	 * Full path of host_uuid.properties, built in the static block; the setters skip the file step
	 * when it is null or empty.
	 */
	static String uuidUrl;
	//用户配置的网卡名称Key
	static final String AGENT_INTERFACE_NAME_KEY = "agent_interface_name";
	static {
		URL urlObj = SysConfig.class.getClassLoader().getResource(
				"myconfig.properties");
		// Without this file the client cannot run, so it shows an error dialog and ends the JVM
		// with System.exit(0) before any other static step.
		if (null == urlObj) {
			JOptionPane.showMessageDialog(null, "i18n_client.Sysconfig.init_n81i", "i18n_client.Sysconfig.error_n81i", JOptionPane.ERROR_MESSAGE);
			logger
					.error("NMSClient program termination: lack of configuration files, programs can not be executed! Please execute the configuration program for configuration first");
			System.exit(0);
		} else {
		  	  // 将路径中的 %xx 转义（空格、非ASCII字符等）还原
			url = FileUtils.toFile(urlObj).getPath();
		}
		
		myProperties = new Properties();
		FileInputStream fis = null;
		try{
		    fis = new FileInputStream(url);
		    // A read failure is only logged; the class goes on with an empty Properties, so
		    // getters fall back to their defaults.
		    myProperties.load(fis);
		} catch (IOException e) {
			logger.error("Reading myconfig.properties file error", e);
		}finally{
			try {
				if(fis!=null) fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    //更新配置文件
	    updateConfigFile();
		
		Properties properties;
		uuidUrl = null;
		String name = "host_uuid.properties";
		// With local.data.path = /opt/nc/data this gives /opt/nc/data/nc_sysconf; a missing key
		// yields an empty string, so the path becomes just the separator followed by nc_sysconf.
		String path = new StringBuilder().append(getStringVal("local.data.path")).append(File.separator)
				.append("nc_sysconf").toString();
		File filePath = new File(path);
		if (!filePath.exists()) {
			// If the folder cannot be created, createNewFile below throws an IOException that the
			// catch logs.
			filePath.mkdirs();
		}
		uuidUrl = new StringBuilder().append(path).append(File.separator)
				.append(name).toString();

		properties = new Properties();
		try {
			File file = new File(uuidUrl);
			if (!file.exists()) {
				// Creating an empty file on first run lets the load succeed; an empty set then
				// leaves the operating system, local IP and interface name fields of Contants
				// null.
				file.createNewFile();
			}
			try (FileInputStream in = new FileInputStream(uuidUrl)) { properties.load(in); }
			//属性配置的UUID
			String uuidStr = properties.getProperty(AGENT_HOST_UUID_KEY);
			// A blank or missing UUID leaves Contants.AGENT_HOST_UUID unchanged. A non-numeric
			// value is logged by the catch below and leaves the rest of this file unread.
			if (uuidStr != null && !"".equals(uuidStr.trim())) {
				Contants.AGENT_HOST_UUID = Long.parseLong(uuidStr.trim());
			}
			//操作系统类型AGENT_OPERATE_SYSTEM
			Contants.AGENT_OPERATE_SYSTEM = properties.getProperty(AGENT_OPERATE_SYSTEM_KEY);
			//配置的本机IP
			Contants.AGENT_LOCAL_IP = properties.getProperty(AGENT_LOCAL_IP_KEY);
			
			// 获取用户配置的网口名称
			Contants.AGENT_INTERFACE_NAME_KEY = properties.getProperty(AGENT_INTERFACE_NAME_KEY);
			
		} catch (IOException | NumberFormatException e) {
			logger.error("Reading host_uuid.properties file error", e);
		}
		properties.clear();
	}

	/**
	 * Loads all of host_uuid.properties, replaces the interface name and stores every key back, so
	 * other keys survive but comments are lost. An empty value is written to the file yet leaves
	 * Contants untouched; a null value makes setProperty throw, which is logged and changes
	 * nothing.
	 */
	public static void setInterfaceNameValue(String value) {
		try {
			Properties properties = new Properties();//属性集合对象 
			if (uuidUrl != null && !"".equals(uuidUrl)) {
				try (FileInputStream in = new FileInputStream(uuidUrl)) { properties.load(in); }
				properties.setProperty(AGENT_INTERFACE_NAME_KEY, value);
				try (FileOutputStream out = new FileOutputStream(uuidUrl)) { properties.store(out, ""); }
			}
			properties.clear();
			if (null != value && !"".equals(value)) {
				Contants.AGENT_INTERFACE_NAME_KEY = value;
			}
		} catch (Exception e) {
			logger.error("Setting the network port name eth* attribute error", e);
		}
	}
	
	
	/**
	 * 更新配置文件
	 */
	private static void updateConfigFile(){
			FileInputStream fis = null;
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try{
				ResourceBundle params = ResourceBundle.getBundle(UpdateParams.class.getName());
				// A missing flag reads as "-1"; when the file already holds the bundle's flag
				// value, 5, the merge is skipped and the file is not touched.
				String updateFlag = myProperties.getProperty(UpdateParams.CONFIG_UPDATE_FLAG,"-1");
				if(updateFlag.equals(params.getString(UpdateParams.CONFIG_UPDATE_FLAG))){
					return;
				}
				
				List<String> proList = new LinkedList<String>();
				// Reading and rewriting use the same platform encoding, so lines decoded here are
				// written back in the same form.
				String encode =  System.getProperty("file.encoding");
				logger.debug("----file.encoding----"+encode);
				String key,value ,line;
				boolean addFlag;
				
				fis = new FileInputStream(url);
				reader = new BufferedReader(new InputStreamReader(fis,Charset.forName(encode)));
				
			    line = null;
			    while((line=reader.readLine())!=null){
			    	proList.add(line);
			    }
				
			    
		    	//更新配置项，缺少的参数追加到末尾
		    	Enumeration<String> keys = params.getKeys();
		    	while(keys.hasMoreElements())
				{
					key = keys.nextElement();
					value = params.getString(key);
					addFlag = true;
					try{
						// A line matches when the text before its first "=" equals the key after
						// trimming, so "socket.timeout.minutes = 10" matches but
						// "#socket.timeout.minutes=10" and lines using ":" do not.
						for (int i = 0; i < proList.size(); i++) {
							//更新
							String entry = proList.get(i);
							if(!StringUtils.isEmpty(entry)){
								String lineKey = entry.split("=", 2)[0];
								if (lineKey.trim().equals(key)) {
									// Only the flag line is overwritten; any other default already
									// present keeps the user's value, which load has already put
									// into myProperties.
									if(key.equalsIgnoreCase(UpdateParams.CONFIG_UPDATE_FLAG)){//更新
										proList.set(i, new StringBuilder().append(key).append(" = ").append(value).toString());
										logger.info(new StringBuilder().append("参数更新：").append(key).append(" = ").append(StringUtils.isBlank(value)?"":value).toString());
										myProperties.put(key,value);
									}
									addFlag = false;
									break;
								}
							}
						}
						// Defaults missing from the file are appended as "key = value" in the
						// bundle's enumeration order and added to myProperties, e.g. a file
						// without the flag gains a config.update.flag = 5 line.
						if(addFlag){//新参数
							proList.add(new StringBuilder().append(key).append(" = ").append(value).toString());
							logger.info(new StringBuilder().append("参数新增：").append(key).append(" = ").append(StringUtils.isBlank(value)?"":value).toString());
							myProperties.put(key,value);
						}
					}catch(Exception e){
						// Catching per key lets the remaining keys still be merged after one
						// fails.
						logger.error(new StringBuilder().append("Update the configuration file myconfig.properties parameter ").append(key).append("error").toString(),e);
					}
					
				}
				
				// The output is opened only after the whole file is in proList, so a read failure
				// leaves the original file intact; every line is rewritten with CRLF endings.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(url),Charset.forName(encode)));
				for(String elem:proList){
					elem = elem==null?"":elem;
					writer.write(new StringBuilder().append(elem).append("\r\n").toString()); 
				}
				writer.flush();
			}catch(Exception e){
				logger.error("Update configuration file myconfig.properties exception",e);
			}finally{
				try {
					if(reader!=null) reader.close();
					if(fis!=null) fis.close();
					if(writer!=null){writer.close(); writer =null;}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * 更新配置文件
	 * 
	 * @param key
	 * @param value
	 */
	public static void updateConfigFile(String key,String value){
			FileInputStream fis = null;
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try{
				// Sets one key by rewriting the file text instead of storing Properties, so
				// comments, blank lines and line order are kept; only the first line whose trimmed
				// key matches is replaced, otherwise the entry is appended.
				List<String> proList = new LinkedList<String>();
				String encode =  System.getProperty("file.encoding");
				logger.debug("----file.encoding----"+encode);
				String line;
				boolean addFlag = true;
				
				fis = new FileInputStream(url);
				reader = new BufferedReader(new InputStreamReader(fis,Charset.forName(encode)));
			    line = null;
			    while((line=reader.readLine())!=null){
			    	proList.add(line);
			    }
			    try{
					for (int i = 0; i < proList.size(); i++) {
						//更新
						line = proList.get(i);
						if(!StringUtils.isEmpty(line)){
							String lineKey = line.split("=", 2)[0];
							if (lineKey.trim().equals(key)) {
								// Properties.load reads Latin-1 with escapes, so the value is written escaped
								// (backslashes doubled, non-ASCII characters as unicode escapes).
								proList.set(i, new StringBuilder().append(key).append(" = ").append(StringEscapeUtils.escapeJava(value)).toString());
								logger.info(new StringBuilder().append("参数更新：").append(key).append(" = ").append(StringUtils.isBlank(value)?"":value).toString());
								addFlag = false;
								break;
							}
						}
					}
					if(addFlag){//新参数
						proList.add(new StringBuilder().append(key).append(" = ").append(StringEscapeUtils.escapeJava(value)).toString());
					}
					// The in-memory copy gets the unescaped value, which is what Properties.load
					// would read back from the escaped line.
					myProperties.setProperty(key, value);
				}catch(Exception e){
					logger.error(new StringBuilder().append("Update the configuration file myconfig.properties parameter ").append(key).append("error").toString(),e);
				}
				
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(url),Charset.forName(encode)));
				for(String elem:proList){
					elem = elem==null?"":elem;
					writer.write(new StringBuilder().append(elem).append("\r\n").toString()); 
				}
				writer.flush();
			}catch(Exception e){
				logger.error("Update configuration file myconfig.properties exception",e);
			}finally{
				try {
					if(reader!=null) reader.close();
					if(fis!=null) fis.close();
					if(writer!=null){writer.close(); writer =null;}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Only the first default is used, and only when non-null; with none the fallback is an empty
	 * string. The result is trimmed, so "  30 " returns "30".
	 */
	public static String getStringVal(String key,String ... defaultVal) {
		String dStr = "";
		if(defaultVal!=null&&defaultVal.length>=1&&defaultVal[0]!=null&&defaultVal.length>0){
			dStr = defaultVal[0];
		}
		return myProperties.getProperty(key,dStr).trim();
	}

	public static Integer getIntegerVal(String name,String ... defaultVal) {
		try {
			String val = getStringVal(name,defaultVal);
			// An empty result, including a missing key with no default, gives null; text such as
			// "abc" makes parseInt throw, which is logged and also gives null.
			return StringUtils.isEmpty(val)?null:Integer.parseInt(val);
		} catch (Exception e) {
			logger.error("Digital formatting error", e);
		}
		return null;
	}

	public static String getSystemDir(){
		// Working directory of the JVM, not the folder of the configuration file.
		return System.getProperty("user.dir");
	}
	
	/**
	 * Returns the folder of log4j.appender.logfile.File, e.g. ../logs/nc.log gives ../logs. A
	 * missing property or an IOException falls back to "../logs"; a bare file name makes getParent
	 * return null, which is returned as is.
	 */
	public static String getLogPath() {
		FileInputStream fis = null;
		try
		{
			//取得log日志存放目录
    	  	  // 将路径中的 %xx 转义还原
			String log4jUrl = FileUtils.toFile(SysConfig.class.getClassLoader().getResource("log4j.properties")).getPath();
			fis = new FileInputStream(log4jUrl);
			Properties log4jProperties = new Properties();
			log4jProperties.load(fis);
			String logFile = log4jProperties.getProperty("log4j.appender.logfile.File");
			if (logFile != null) {
				return new File(logFile).getParent();
			}
		} catch (IOException e) {
			logger.error("Reading log4j.properties file error", e);
		}finally{
			try {
				if(fis!=null) fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "../logs";
	}

	/**
	 * A null value skips the parse but makes setProperty throw, so the error is logged and the
	 * file is left alone.
	 */
	public static void setUUIDValue(String value) {
		try {
			// An empty value is stored in the file but leaves Contants.AGENT_HOST_UUID unchanged.
			// A non-numeric value fails parseLong before anything is written to the file.
			if (null != value && !"".equals(value))
				Contants.AGENT_HOST_UUID = Long.parseLong(value);
			Properties properties = new Properties();//属性集合对象
			if (uuidUrl != null && !"".equals(uuidUrl)) {
				try (FileInputStream in = new FileInputStream(uuidUrl)) { properties.load(in); }
				properties.setProperty(AGENT_HOST_UUID_KEY, value);
				try (FileOutputStream out = new FileOutputStream(uuidUrl)) { properties.store(out, ""); }
			}
			properties.clear();
		} catch (Exception e) {
			logger.error("Setting the UUID attribute error", e);
		}
	}

	/**
	 * Stores both values alongside the other keys, then copies them into Contants; if either is
	 * null, setProperty throws before the store and neither Contants field changes.
	 */
	public static void setUUIDValue(String sysTypeValue, String localIpValue) {
		try {
			Properties properties = new Properties();//属性集合对象
			if (uuidUrl != null && !"".equals(uuidUrl)) {
				try (FileInputStream in = new FileInputStream(uuidUrl)) { properties.load(in); }
				properties.setProperty(AGENT_OPERATE_SYSTEM_KEY, sysTypeValue);
				properties.setProperty(AGENT_LOCAL_IP_KEY, localIpValue);
				try (FileOutputStream out = new FileOutputStream(uuidUrl)) { properties.store(out, ""); }
			}
			properties.clear();
			Contants.AGENT_OPERATE_SYSTEM = sysTypeValue;
			Contants.AGENT_LOCAL_IP = localIpValue;
		} catch (Exception e) {
			logger.error("Setting OperateSystemType and LocalIP attribute errors", e);
		}
	}
}
