/*
 * Runs one upload pass over locally collected data. First, every existing "detectdata" zip in the
 * collection folder is sent. Then the CSV files in each data subfolder are gathered, and empty
 * ones are moved to an error tree. The rest are sent either as one new archive or as a direct
 * batch, depending on how many there are. Each network step is submitted to the shared executor as
 * an SSLClient task and waited on with get(), so steps run strictly in order, and any exception is
 * logged and ends the pass.
 */
package com.lorvetro.nmsclient.thread.upload;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.thread.socket.CommonSocket;
import com.lorvetro.nmsclient.thread.socket.SSLClient;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.Utils;
import com.lorvetro.nmsclient.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * 
 * @Title: UploadDataThread.java
 * @Description: 上传数据
 */
public class UploadDataThread implements Runnable {
	Logger logger = Logger.getLogger(UploadDataThread.class);

	private String name;

	public UploadDataThread(String name) {
		this.name = name;
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		Thread.currentThread().setName(name);
		logger.debug("上传数据开始 ~~~~~~~");
		try {
			// 上传本地文件夹打包数据
			File parDir = new File(Contants.localDataCollection);
			if (!parDir.exists()) {
				// A missing collection folder ends the whole pass, so the CSV stage below is
				// skipped too.
				return;
			}
			File[] fileArr = FileUtil.getFilesEndWith(parDir, ".zip");
			if (fileArr != null && fileArr.length > 0) {
				for (File file : fileArr) {
					if (file.getName().startsWith("detectdata")) {
						// get() blocks until this archive's upload task finishes, so archives go
						// one at a time; the task's result is not inspected here.
						Common.service.submit(new SSLClient(name, "byte:bpUploadFile", new String[] { "detectdata", file.getAbsolutePath() })).get();
					}
				}
			}

			// 上传本地文件系统类型中的数据
			File dataDir = new File(Contants.localDataFilePath);
			if (!dataDir.exists()) {
				logger.warn("Data directory“" + dataDir.getAbsolutePath() + "”Non-existent！！！");
				return;
			}
			long total = 0;
			List<File> allFiles = new ArrayList<File>();
			File[] dataDirs = FileUtil.getDirectoryArray(dataDir);
			for (File dir : dataDirs) {
				File[] files = FileUtil.getFilesEndWith(dir, ".csv");
				if (files != null && files.length != 0) {
					files = FileUtil.sortASCByModify(files);
					total += files.length;
					for (File file : files) {
						if (file.length() > 0) {
							allFiles.add(file);
						} else {
							// Empty files go under the error path, then the parent folder name,
							// then the eight-digit last-modified day from YYYYMMDD.
							String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));
							String newDir = Contants.localDataErrorPath + File.separator + file.getParentFile().getName() + File.separator + dirTime;
							FileUtil.moveFile(file, newDir, true);
						}
					}
				}
			}
			logger.info("本次轮循数据文件总数：" + total + ", 正常数据：" + allFiles.size() + ", 空数据：" + (total - allFiles.size()));

			// From here total counts only non-empty files, not all CSVs seen.
			total = allFiles.size();
			// Above COMMON_ZIP_MIN_SIZE files, everything is sent as one archive; from one up to
			// that limit, the files go as a direct batch.
			if (total > Contants.COMMON_ZIP_MIN_SIZE) {
				Future<?> serFuture = Common.service.submit(new SSLClient(Thread.currentThread().getName(), "char:handshake", null));
				// If the handshake is not accepted, the pass ends with the files left in place.
				if (!Contants.isSucessByResult((String) serFuture.get())) {
					logger.debug("UploadDataThread--ServerHandShake--fail return");
					return;
				}
				String compressFileStr = Contants.localDataCollection + File.separator + CommonSocket.addTimeTagForFileName("detectdata", null, true) + ".zip";
				ZipUtil.zipWithDelFile(dataDirs, compressFileStr, true);
				Common.service.submit(new SSLClient(Thread.currentThread().getName(), "byte:bpUploadFile", new String[] { "detectdata", compressFileStr })).get();
				logger.info("-----本次轮循将所有数据打包上传");
			} else if (total > 0) {
				Future<?> future = Common.service.submit(new SSLClient(name, "byte:datas", new Object[] { dataDir.getParent(), allFiles }));
				String msg = (String) future.get();
				// Files are moved only after an accepted reply; otherwise they stay and are picked
				// up again on the next pass.
				if (Contants.isSucessByResult(msg)) {
					for (File file : allFiles) {
						String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));
						String newDir = "";
						// Every file here was non-empty when gathered, so the error branch applies
						// only to a file emptied since then.
						if(file.length() > 0){
							newDir = Contants.localDataDonePath + File.separator + file.getParentFile().getName() + File.separator + dirTime;
						}else{
							newDir = Contants.localDataErrorPath + File.separator + file.getParentFile().getName() + File.separator + dirTime;
						}
						FileUtil.moveFile(file, newDir, true);
					}
				}
				logger.info("-----本次轮循上传数据总数：" + total + "，用时：" + (System.currentTimeMillis() - startTime) + "ms");
			} else {
				logger.info("-----本次轮循未上传数据");
			}
		} catch (Exception e) {
			logger.error("Upload data exception：" + Utils.printExceptionStack(e));
		}
		logger.debug("上传数据结束 ~~~~~~~");
	}
}
