/*
 * Collects the files and directories listed for a task and copies them into a per-task temporary
 * directory. It then publishes them to the task return directory, as a plain copy for a single
 * file or as one compressed archive otherwise. Finally it writes the ReturnFilePO as JSON into a
 * ".return" file. startTaskReturnFileThread runs the handling on the shared executor. For non-loop
 * tasks, an existing non-empty ".return" file marks the task as already handled. The temporary
 * directory is deleted in the finally block once it has been created.
 */
package com.lorvetro.nmsclient.thread.task;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.ReturnFilePO;
import com.lorvetro.nmsclient.thread.socket.CommonSocket;
import com.lorvetro.nmsclient.util.CompressFileMgr;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 回传文件处理
 */
public class TaskReturnHandle {
    
    Logger logger = Logger.getLogger(TaskReturnHandle.class);

    /**
     * 开启回传文件处理线程
     * @param rfPo	回传文件所需参数
     * @param filePaths	需要回传的文件列表
     */
    public static void startTaskReturnFileThread(final ReturnFilePO rfPo,final List<String> filePaths){
        // 异步处理回传文件
        Common.service.execute(new Runnable() {
            @Override
            public void run() {
                // Naming the worker thread after the task id ties its log lines to the task.
                Thread.currentThread().setName(new StringBuilder("Backpass File Processing ID:").append(rfPo.getTaskId()).toString());
        		new TaskReturnHandle().taskReturnFileHandle(rfPo, filePaths);
            }
        });
    }
    
    /**
     * 获取回传文件，复制到临时目录后放入回传目录，多个文件或文件夹时打成压缩包
     * @param rfPo	回传文件所需参数
     * @param filePaths	需要回传的文件列表
     * @return 处理后的回传文件信息，已处理过或出错时返回null
     */
    public ReturnFilePO taskReturnFileHandle(ReturnFilePO rfPo, List<String> filePaths){
        // A null descriptor or an empty path list produces no return file and no ".return" record.
        if(rfPo == null || filePaths == null || filePaths.size()<=0){// 参数错误返回
            logger.warn("No return file, no return");
            return null;
        }
        File tempDir = null;
        try {
        	File file = new File(getTaskReturnFile(rfPo.getTaskType(), rfPo.getTaskId(), rfPo.getIsLoop()));
            // For a non-loop task the record name is fixed, so a second call finds it and stops
            // early. For loop tasks the name carries the current millisecond, so this check
            // matches only if a file with that exact name exists.
            if(file.exists() && file.length() > 0){
            	// 结果文件已存在，表明已经处理过，直接返回，不进行重复处理
            	return null;
            }
            if (!file.getParentFile().exists()) {// 路径不存在创建相应路径
                file.getParentFile().mkdirs();
            }
            // 存放处理结果说明
            StringBuffer sb = new StringBuffer();
            // 复制文件到临时目录，以便打压缩包
            tempDir = new File(new StringBuilder(Contants.localTempPath).append(File.separator)
            		.append("return_").append(rfPo.getTaskId()).toString());
            // The temporary directory "return_<taskId>" gathers all copies so they can be
            // compressed as one unit.
            if(!tempDir.exists()){// 目录不存在就创建
            	tempDir.mkdirs();
            }
            // A blank or missing path does not stop the loop; an i18n failure note naming the path
            // is added to the description and the next path is handled.
            for (String returnPath : filePaths) {
				if(StringUtils.isEmpty(returnPath)){
					sb.append(new StringBuilder("i18n_client.TaskReturnHandle.backpass_n81i\u201c").append(returnPath).append("\u201d i18n_client.TaskReturnHandle.backFail1_n81i;").toString());
					continue;
				}
				File returnFile = new File(returnPath);
				if (!returnFile.exists()) {// 文件、文件夹不存在
					sb.append(new StringBuilder("i18n_client.TaskReturnHandle.backpass_n81i\u201c").append(returnPath).append("\u201d i18n_client.TaskReturnHandle.backFail2_n81i;").toString());
					continue;
				}
				// 文件名加上任务ID和时间标记
				String aliasName = CommonSocket.addTimeTagForFileName(returnFile.getName(), 
						new StringBuilder("T").append(rfPo.getTaskId()).toString(), 
						returnFile.isFile());
				// 临时返回文件
				File returnTmpFile = new File(new StringBuilder(tempDir.getCanonicalPath()).append(File.separator).append(aliasName).toString()); 
				// Copies are stored under an alias that carries "T<taskId>" and a time tag, so
				// sources with the same name from different paths get separate entries.
				if (returnFile.isDirectory()) {// 复制文件或文件夹
					FileUtils.copyDirectory(returnFile, returnTmpFile);
				}
				else{
					FileUtils.copyFile(returnFile, returnTmpFile);
				}
			}
            // 返回文件名
            String returnFileName = null;
            // If every path failed, the directory is empty, neither branch runs, and the return
            // file name stays null.
            File[] files = tempDir.listFiles();
            if(files.length == 1){// 存在一个返回文件--不打包
        		returnFileName = files[0].getName();
        		File destFile = new File(new StringBuilder(Contants.localTaskReturnPath)
        				.append(File.separator).append(files[0].getName()).toString());
            	// A single directory is compressed into an archive named after the destination
            	// plus the OS-specific suffix; a single file is copied under its alias.
            	if(files[0].isDirectory()){// 文件夹打压缩包
            		// 目的返回文件
            		String compressFileStr = new StringBuilder(destFile.getAbsolutePath())
            				.append(CompressFileMgr.getCompressSuffixByOs(false)).toString();
            		returnFileName = new File(compressFileStr).getName();
            		CompressFileMgr cfm = new CompressFileMgr();
            		cfm.compressFile(files[0].getAbsolutePath(), compressFileStr, null, false);
            	}
            	else{// 文件直接复制
            		FileUtils.copyFile(files[0], destFile, false);
            	}
            }
            else if(files.length>1){// 多个文件或多个文件夹--统一打一个压缩包
            	// The archive for several entries is named after the temporary directory, i.e.
            	// "return_<taskId>" plus the suffix.
            	String compressFileStr = new StringBuilder(Contants.localTaskReturnPath)
            	.append(File.separator).append(tempDir.getName())
            	.append(CompressFileMgr.getCompressSuffixByOs(false)).toString();
            	returnFileName = new File(compressFileStr).getName();
        		CompressFileMgr cfm = new CompressFileMgr();
        		cfm.compressFile(tempDir.getAbsolutePath(), compressFileStr, null, false);
            }
            rfPo.setReturnFileName(returnFileName);//压缩包文件名称
            rfPo.setResDesc(sb.toString());
            // 存储任务结果
            if(!file.exists()){
	            // The record is written only if no ".return" file exists at this point.
	            String[] values = new String[]{JSONObject.fromObject(rfPo).toString()};
	            FileWrUtil.cfgFilePrinter(file, Contants.charset, values);
            }
            return rfPo;
        } catch (Exception e) {
            logger.error(new StringBuilder("Handling backpass file exceptions：")
            		.append(Utils.printExceptionStack(e)).toString());
            return null;
        } finally{
			// The finally block runs on success, on the early return for an existing record, and
			// on exceptions, so no temporary copy is left behind.
			if(tempDir != null && tempDir.exists()){
				try {
					logger.debug(new StringBuilder("删除临时目录--").append(tempDir.getAbsolutePath()).toString());
					FileUtils.deleteDirectory(tempDir);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
   
    /**
     * 生成任务执行后的回传结果文件
     * @param taskType
     * @param taskId
     * @param isLoop
     * @return
     */
    public static String getTaskReturnFile(long taskType, long taskId, long isLoop){
    	// A loop flag of 0 gives a fixed name per task, such as "tasktype3_15.return". Any other
    	// value adds the current millisecond, such as "tasktype3_15_<millis>.return".
    	if(isLoop == 0){// 不循环
    		return new StringBuilder(Contants.localTaskReturnPath).append(File.separator).append("tasktype")
    		.append(taskType).append("_").append(taskId).append(".return").toString();
    	}
    	else{// 循环任务结果文件加上时间后缀
    		return new StringBuilder(Contants.localTaskReturnPath).append(File.separator).append("tasktype")
    		.append(taskType).append("_").append(taskId).append("_").append(System.currentTimeMillis()).append(".return").toString();
    	}
    }
    
    
}
