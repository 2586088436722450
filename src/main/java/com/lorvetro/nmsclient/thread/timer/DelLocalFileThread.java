/*
 * Deletes aged local files when run as a scheduled task. run renames the current thread and then
 * clears, in this order, logs, the data and task done/error trees, temp files and upload files.
 * Each pass measures age against the current time and deletes entries older than a limit from
 * Contants, logging what it removes. The temp and upload passes catch and log their own
 * exceptions, while an exception from the first two passes ends run before the later passes start.
 */
package com.lorvetro.nmsclient.thread.timer;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

public class DelLocalFileThread implements Runnable {
	Logger logger = Logger.getLogger(DelLocalFileThread.class);
	
	private String name;
	
	public DelLocalFileThread(String name){
		this.name = name;
	}
	
	@Override
	public void run() {
		// The name stays on the executing thread after run returns, so log lines from this task
		// carry it.
		Thread.currentThread().setName(name);
		delLogFile();
		delDataFile();
		delTempFile();
		delUpgradeFile();
	}
	/**
	 * 删除日志文件
	 */
	public void delLogFile(){
		long curDate = System.currentTimeMillis();
		File logs = new File(Contants.localLogsPath);
		if(logs.exists() && logs.isDirectory()){
			for(File f:logs.listFiles()){
				// Age is in whole days from DateUtil, and only plain files are removed, so
				// subdirectories of the log folder are never touched here.
				long diff = DateUtil.getDaysFromBeginToEnd(f.lastModified(),curDate);
				if(f.isFile()){
					// The comparison is strictly greater, so a file whose age equals the limit is
					// kept until the next run.
					if(diff>Contants.COMMON_DEL_LOG_DAYS){
						FileUtil.delDir(f);
						logger.info("删除日志文件"+f.getAbsolutePath());
					}
				}
			}
		}
	}
	/**
	 * 递归删除数据文件
	 */
	public void delDataFile(){
		long curDateMillis = System.currentTimeMillis();
		File doneFile = new File(Contants.localDataDonePath);
		if(doneFile.exists()){//删除压缩文件
			// Cutoff in milliseconds, e.g. 48 hours gives now minus 172,800,000 ms.
			long timeMillis = curDateMillis-Contants.COMMON_DEL_DATA_HOURS*60*60*1000L;
			File[] zipFiles = FileUtil.getFilesEndWithBeforeMillis(doneFile, ".zip", timeMillis);
			if(zipFiles!=null && zipFiles.length>0){
				for(File f:zipFiles){
					FileUtil.delDir(f);
					logger.debug("delDataFile 删除打包文件--"+f.getAbsolutePath());
				}
			}
			// After the old zips are gone, every subdirectory is swept recursively with the same
			// hour limit.
			File[] doneDirs = FileUtil.getDirectoryArray(doneFile);
			delDataFileCallBack(curDateMillis,doneDirs,Contants.COMMON_DEL_DATA_HOURS);
		}
		File errorFile = new File(Contants.localDataErrorPath);
		if(errorFile.exists()){
			File[] errorDirs = FileUtil.getDirectoryArray(errorFile);
			delDataFileCallBack(curDateMillis,errorDirs,Contants.COMMON_DEL_DATA_HOURS);
		}
		// The task trees get the same zip and recursive sweep as the data trees, but use their own
		// hour limit.
		doneFile = new File(Contants.localTaskDonePath);
		if(doneFile.exists()){//删除压缩文件
			long timeMillis = curDateMillis-Contants.COMMON_DEL_TASK_HOURS*60*60*1000L;
			File[] zipFiles = FileUtil.getFilesEndWithBeforeMillis(doneFile, ".zip", timeMillis);
			if(zipFiles!=null && zipFiles.length>0){
				for(File f:zipFiles){
					FileUtil.delDir(f);
					logger.debug("delDataFile 删除打包文件2--"+f.getAbsolutePath());
				}
			}
			File[] doneDirs = FileUtil.getDirectoryArray(doneFile);
			delDataFileCallBack(curDateMillis,doneDirs,Contants.COMMON_DEL_TASK_HOURS);
		}
		errorFile = new File(Contants.localTaskErrorPath);
		if(errorFile.exists()){
			File[] errorDirs = FileUtil.getDirectoryArray(errorFile);
			delDataFileCallBack(curDateMillis,errorDirs,Contants.COMMON_DEL_TASK_HOURS);
		}
	}
	
	/**
	 * For each directory, it first recurses into the child directories that FileUtil picks by
	 * comparing their names with the cutoff date in YYYYMMDD form. It then deletes files older
	 * than the cutoff and finally removes the directory if nothing is left in it.
	 */
	public void delDataFileCallBack(long curDateMillis,File [] dirs,int delHours){
		if(!(dirs==null || dirs.length==0)){
			for (File dir : dirs) {
				// Every level uses the same cutoff because curDateMillis is passed down unchanged;
				// for example, delHours 72 gives curDateMillis minus 259,200,000 ms.
				long timeMillis = curDateMillis - delHours*60*60*1000L;
				File[] sonDirs = FileUtil.getDirsBeforeDateName(dir,DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(timeMillis)));
				delDataFileCallBack(curDateMillis,sonDirs,delHours);//递归
				File[] oldFiles = FileUtil.getFilesBeforeMillis(dir, timeMillis);
				if(oldFiles!=null && oldFiles.length>0){
					for (File f : oldFiles) {
						FileUtil.delDir(f);
						logger.debug("删除文件--"+f.getAbsolutePath());
					}
				}
				if(oldFiles!=null && oldFiles.length>0){
					logger.info("删除文件夹"+dir.getAbsolutePath()+"下的文件：文件"+oldFiles.length+"个");
				}
				// This check runs last, so a directory is removed only after its children have
				// been handled and its old files deleted.
				if(dir.exists() && dir.listFiles().length<=0){
					FileUtil.delDir(dir);//删除文件夹
					logger.info("删除文件夹"+dir.getAbsolutePath());
				}
				
			}
		}
	}
	
	/**
	 * 删除临时文件
	 */
	public void delTempFile(){
		try{
			long curDate = System.currentTimeMillis();
			File temp = new File(Contants.localTempPath);
			if(temp.exists() && temp.isDirectory()){
				for(File f:temp.listFiles()){
					long diff = DateUtil.getDaysFromBeginToEnd(f.lastModified(),curDate);
					if(f.exists() && diff>Contants.COMMON_DEL_TEMP_DAYS){
						FileUtil.delDir(f);
						logger.info("删除临时文件或文件夹"+f.getAbsolutePath());
					}
				}
			}
		}catch(Exception e){
			logger.error(Utils.printExceptionStack(e));
		}
	}
	
	/**
	 * 删除升级文件
	 */
	public void delUpgradeFile(){
		try{
			long curDate = System.currentTimeMillis();
			File uploads = new File(Contants.localUploadsPath);
			if(uploads.exists() && uploads.isDirectory()){
				// Unlike the log pass, this pass removes directories as well as files, each as a
				// whole through delDir.
				for(File f:uploads.listFiles()){
					long diff = DateUtil.getDaysFromBeginToEnd(f.lastModified(),curDate);
					if(f.exists() && diff>Contants.COMMON_DEL_UPGRADEFILE_DAYS){
						FileUtil.delDir(f);
						logger.info("删除升级文件或文件夹"+f.getAbsolutePath());
					}
				}
			}
		}catch(Exception e){
			logger.error(Utils.printExceptionStack(e));
		}
	}

}
