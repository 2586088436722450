/*
 * Writes this JVM's process id to the PID file path in Contants, but only when the "os.name"
 * property is missing or starts with "windows"; other systems just log and return. The id is the
 * text before "@" in the runtime MXBean name, and main runs the task on a new thread.
 */
package com.lorvetro.nmsclient.thread;

import com.lorvetro.nmsclient.common.Contants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;

public class WritePidThread implements Runnable {

	public void run() {
		Thread.currentThread().setName("Write The PID Thread");
		final Logger logger = Logger.getLogger(WritePidThread.class);
		String localAgentPidFile = Contants.localAgentPidFile;   //Pid文件路径
		String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
		logger.info("当前程序PID:>" + runtimeName.split("@")[0]);
		String osName = System.getProperty("os.name");
		// A missing "os.name" value is handled the same as Windows.
		if (osName == null || osName.toLowerCase().startsWith("windows")){  //仅Windows系统
				File newPid = new File(localAgentPidFile);
				if (!newPid.getParentFile().exists()) {
					newPid.getParentFile().mkdirs();
				}
				FileWriter	fw = null;
				try {
					// FileWriter replaces any earlier file content, so only the current id
					// remains.
					fw = new FileWriter(newPid);
					fw.write(runtimeName.split("@")[0]);
					fw.flush();
					logger.info("写PID完成");
				} catch (IOException e) {
					logger.error("Write PID failure",e);
				} finally{
					try {
						if(fw!=null)
							fw.close();
							fw =null;
					} catch (IOException e) {
						logger.error("",e);
					}
					logger.info("线程关闭");
				}
		}else{
			logger.info("非Windows系统 结束执行");
		}
	}
	
	public static void main(String[] args) {
		new Thread(new WritePidThread()).start();	
	}
	
	/**
	 * Prints the literal "null" when msg is null, instead of throwing.
	 */
	public static void pl(Object msg){
		System.out.println(msg ==null?null:msg.toString());
	}


}
