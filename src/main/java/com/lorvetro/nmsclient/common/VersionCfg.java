/*
 * Loads version.properties from the classpath once into a shared Properties, answers lookups from
 * it, and on every setValue stores the whole set back to the same file.
 */
package com.lorvetro.nmsclient.common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * NA--->NC客户端版本
 * NS--->NC服务器端版本
 */
public class VersionCfg {
	private static Logger logger = Logger.getLogger(VersionCfg.class);
	public static final String NAGENT_VERSION = "NA_version";
	public static final String NSERVER_VERSION = "NS_version";
	private static String url = null;
	private static Properties properties;

	static {
		url =  FileUtils.toFile(VersionCfg.class.getClassLoader().getResource("version.properties")).getPath();
			  
		FileInputStream fis = null;
		properties = new Properties();
		try {
			fis = new FileInputStream(url);
			// A failed read is logged and leaves the set empty, so getValue returns null for
			// NA_version and NS_version.
			properties.load(fis);
		} catch (IOException e) {
			logger.error("Reading version.properties file error", e);
		}finally{
			try {
				if(fis!=null) fis.close();
			} catch (Exception e) {
			}
		}
	}

	public static String getValue(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Memory is updated before the write, so even if the store fails getValue returns the new
	 * value for the rest of the run; store rewrites the file from memory with a timestamp header,
	 * dropping any comments it had.
	 */
	public static void setValue(String key, String value) {
		logger.debug("setVersion----->" + key + "=" + value);
		properties.setProperty(key, value);
		logger.debug("properties.getProperty(\"" + key + "\")----->"
				+ value);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(url);
			if (url != null && !"".equals(url)) {
				properties.store(fos, "");
			}
		} catch (Exception e) {
			logger.error(e);
		}finally{
			try {
				if(fos!=null){fos.flush();fos.close();}
			} catch (Exception e) {
			}
		}
	}
}
