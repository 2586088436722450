/*
 * Pushes locally collected files to a server over a TLS socket on a schedule. Each run connects if
 * needed, then sends a heartbeat, the monitoring CSV files, the task return files and the
 * collected task results, in that order. Each message is framed as a length from
 * Common.intToByteArray, a name-length byte, a type byte and then the payload, and the sender then
 * blocks until it reads a one-line reply. Only a "success" reply moves the sent files into dated
 * done directories; anything else leaves them to be sent on the next run. The socket and its two
 * streams are instance state shared by every sender.
 */
package com.lorvetro.nmsclient.thread.upload;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.common.StopWatch;
import com.lorvetro.nmsclient.model.ReturnFilePO;
import com.lorvetro.nmsclient.thread.socket.SSLCertOper;
import com.lorvetro.nmsclient.thread.task.TaskResultOper;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.nmsclient.util.StringUtil;
import java.io.ByteArrayOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * One instance is scheduled repeatedly, so the connection opened by one run is reused by later
 * runs until it fails.
 */
public class DataSendThread implements Runnable {
	
	public static final Logger logger = Logger.getLogger(DataSendThread.class);

	/**
	 * Null until init runs for the first time; init replaces all three connection fields together.
	 */
	private Socket socket;
	private OutputStream os;
	private InputStream is;

	private String host;
	private int port;

	public DataSendThread(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Must run before any send, because every sender writes to os and reads from is directly. The
	 * read timeout is given in minutes and converted to milliseconds, so a value of 5 becomes
	 * 300000 ms. The handshake is forced here so that certificate or TLS failures show up in init
	 * rather than on the first write.
	 */
	public void init() throws Exception {
		// SSLSocket
		SSLContext ctx = SSLCertOper.getSSLContext();
		SSLSocketFactory ssf = ctx.getSocketFactory();
		this.socket = (SSLSocket) (ssf.createSocket(this.host, this.port));
		logger.debug("create socket success.");
		socket.setSoTimeout(1000 * 60 * Contants.SOCKET_TIMEOUT_MINUTES);
		((javax.net.ssl.SSLSocket) socket).startHandshake();
		logger.debug("handshake success.");
		this.os = socket.getOutputStream();
		this.is = socket.getInputStream();
	}

	@Override
	public void run() {
		Thread.currentThread().setName("DataSendThread");
		logger.debug("开始");
		StopWatch sw = new StopWatch();
		sw.start();
		try {
			// On the first run the socket is null, so this always connects; later runs reconnect
			// only when the old socket is closed or unconnected.
			if (this.socket == null || this.socket.isClosed() || !this.socket.isConnected() || this.os == null
					|| this.is == null) {
				init();
			}
			// 每次先发送心跳
			sendHeartBeat();
			// 发送探测数据
			sendDetectData();
			// 传送任务回传文件
			sendTaskReturnFile();
			// 发送任务结果
			sendTaskResult();

		} catch (SSLException | SocketException e) {
			// The remaining sends of this run are skipped. If the reconnect throws, its error is
			// dropped, and the next scheduled run checks the connection again before it sends.
			logger.error("SocketException|SSLException", e);
			try {
				init();
			} catch (Exception ex) {
			}
		} catch (Exception e) {
			// Any other failure ends this run without touching the connection.
			logger.error("", e);
		}
		sw.end();
		logger.debug("耗时：" + StopWatch.toString(sw.total()));
		logger.debug("结束");
	}

	/**
	 * Sends each non-empty CSV file as a separate message and waits for that file's reply before
	 * it sends the next one.
	 */
	private void sendDetectData() {
		StopWatch sw = new StopWatch();

		try {
			File dataDir = new File(Contants.localDataFilePath);
			if (!dataDir.exists()) {
				logger.warn("数据目录 : " + dataDir.getAbsolutePath() + " 不存在！！！");
			} else {
				long total = 0;
				List<File> allFiles = new ArrayList<File>();
				/**
				 * 数据文件归并
				 */
				File[] dataDirs = FileUtil.getDirectoryArray(dataDir);
				// Fills allFiles with the non-empty CSVs and returns the count of all CSVs found.
				// For example, 10 files with 2 empty ones give a total of 10, allFiles holds 8,
				// and the log reports 2 empty.
				total += handleNullDataFile(allFiles, dataDirs);
				logger.info("本次收集监测数据文件总数：" + total + ", 正常数据：" + allFiles.size() + ", 空数据：" + (total - allFiles.size()));

	            /**
	             * 发送
	             */
				total = allFiles.size();
				// From here on, total counts only the files that will be sent.
				if (total > 0) {
					for (int i = 0; i < total; i++) {
						File dataFile = allFiles.get(i);
						sendData(dataFile, BusinessType.DetectData);
						// A null reply (end of stream) or any text other than "success" leaves the
						// file in place, so it is sent again on a later run.
						String res = readLine();
						// 如果成功了就把文件移到 Done目录 ，否则不管，等待下次再发送
						if ("success".equalsIgnoreCase(res)) {
							moveDetecDataToDateDir(dataFile);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		}

		sw.end();
		logger.debug("耗时：" + StopWatch.toString(sw.total()));
		logger.debug("结束");
	}

	/**
	 * Joins the lines of every .result file, sorted by name, into one string per file and sends
	 * the whole list as a single serialized object with a single reply.
	 */
	private void sendTaskResult() {
		StopWatch sw = new StopWatch();

		try {
			logger.debug("传送任务结果开始 ~~~~~~~");
			long currentTime = System.currentTimeMillis();

			File taskDir = new File(Contants.localTaskPath);
			if (!taskDir.exists()) {
				return;
			}

			File resultDir = new File(TaskResultOper.getTaskResultPath());
			if (!resultDir.exists()) {
				return;
			}

			File[] fileArr = FileUtil.getFilesEndWith(resultDir, ".result");
			fileArr = FileUtil.sortASCByFileName(fileArr);

			List<String> results = new LinkedList<String>();
			// 拼接任务结果
			StringBuffer sb = new StringBuffer();
			for (File file : fileArr) {
				// 每循环一遍就清空一次
				sb.delete(0, sb.length());
				if (file.exists() && file.isFile()) {
					String[] resultArr = FileWrUtil.cfgFileReader(file);
					if (resultArr != null && resultArr.length > 0) {
						for (String line : resultArr) {
							sb.append(line + ";");
						}
						// 删除可能的最后一个`;`
						sb.deleteCharAt(sb.length() - 1);

						// After the trailing ';' is removed, lines a and b become the entry a;b.
						results.add(sb.toString());
					}
				}
			}

			if (results.size() > 0) {
				logger.debug("sendTaskResult-->" + Arrays.toString(results.toArray()));
				sendObject(results, BusinessType.ObjTaskResult);
				String res = readLine();
				// 成功了就把文件移到 Done目录
				if ("success".equalsIgnoreCase(res)) {
					// The whole array is moved, including files that added no entry; zero-length
					// files go to the error path.
					moveTaskResultToDateDir(fileArr);
				}
			}

			sw.end();
			logger.info("本次收集传送任务结果总数：" + fileArr.length + "，用时：" + StopWatch.toString(sw.total()));
		} catch (Exception e) {
			logger.error("", e);
		}

		logger.debug("结束");
	}
	
	/**
	 * Each .return file holds a JSON record on its first line, and the records are handled oldest
	 * modification first.
	 */
	private void sendTaskReturnFile() {
		StopWatch sw = new StopWatch();
		logger.debug("传送回传文件开始 ~~~~~~~");

		try {
			File taskDir = new File(Contants.localTaskPath);
			if (!taskDir.exists()) {
				return;
			}

			File returnDir = new File(Contants.localTaskReturnPath);
			if (!returnDir.exists()) {
				return;
			}

			File[] fileArr = FileUtil.getFilesEndWith(returnDir, ".return");
            if (fileArr == null || fileArr.length == 0) {
                return;
            }
			// 根据时间插入顺序排序
			fileArr = FileUtil.sortASCByModify(fileArr);

			for (File file : fileArr) {
				if (file.exists() && file.isFile()) {
					String[] resultArr = FileWrUtil.cfgFileReader(file);
					if (resultArr != null && resultArr.length > 0) {
						// Only the first line is parsed; any further lines are ignored.
						JSONObject jsonObject = JSONObject.fromObject(resultArr[0]);
						ReturnFilePO rfPo = (ReturnFilePO) JSONObject.toBean(jsonObject, ReturnFilePO.class);

						//主要是指如果没有回传文件删除本文件
					    if (StringUtil.isEmpty(rfPo.getReturnFileName()) &&
					            StringUtil.isEmpty(rfPo.getResDesc())) {

					        logger.warn("无回传文件, 不用回传");
                            // A record with neither a returned file nor a description is deleted
                            // without sending anything.
                            FileUtil.delDir(file);
					        continue;
                        }

						// 任务结果信息
						StringBuffer sb = new StringBuffer();
						if (rfPo.getResDesc() != null) {
							sb.append(rfPo.getResDesc());
						}

						// A record that has only a description becomes a task result at once, as
						// ServerCollectData does.
						if (rfPo.getReturnFileName() != null 
								&& rfPo.getReturnFileName().trim().length() > 0) {
							// The task message travels as a header in the same frame, ahead of the
							// returned file's bytes.
							String msg = TaskResultOper.getTaskResultMsg(rfPo.getTaskId(), rfPo.getTaskType(), null, null, null, rfPo.getStartTime(),
									rfPo.getEndTime(), rfPo.getIsLoop());
							// 回传文件
							File returnFile = new File(Contants.localTaskReturnPath + File.separator + rfPo.getReturnFileName());
							// Waits for the server's reply itself, so no extra readLine is needed
							// here.
							String res = sendReturnFile(msg, returnFile, BusinessType.FileTaskReturn);
							// 传送成功则保存任务结果
							if ("success".equals(res)) {
								TaskResultOper.sendTaskResult(rfPo.getTaskId(), rfPo.getTaskType(), rfPo.getState(), sb.toString(), "",
										rfPo.getStartTime(), rfPo.getEndTime(), false, rfPo.getIsLoop());
								// move the .return file and the returned file to the done directory
								moveTaskReturnToDateDir(file, rfPo.getReturnFileName());
							}
						} else {
							// A description-only record involves no network send here; with a null
							// name only the .return file is moved.
							TaskResultOper.sendTaskResult(rfPo.getTaskId(), rfPo.getTaskType(), rfPo.getState(), sb.toString(), "",
									rfPo.getStartTime(), rfPo.getEndTime(), false, rfPo.getIsLoop());
							moveTaskReturnToDateDir(file, null);
						}
					}
				}
			}
			sw.end();
			logger.info("本次收集传送任务回传总数：" + fileArr.length + "，用时：" + StopWatch.toString(sw.total()));
		} catch (Exception e) {
			logger.error("send Task Return File error", e);
		}

		logger.debug("结束");
	}

	/**
	 * The payload is the current time in milliseconds as decimal text. The reply is logged but not
	 * checked.
	 */
	private void sendHeartBeat() throws IOException {
		byte[] msg = (System.currentTimeMillis() + "").getBytes();
		int len = msg.length;
		int t = BusinessType.HeartBeat.getType();
		os.write(Common.intToByteArray(len));
		os.write(0);
		os.write(t);

		os.write(msg);
		os.flush();
		String res = readLine();
		logger.debug("HeartBeat :" + res);
	}

	/**
	 * Frame: a total length equal to the file bytes plus the message bytes plus 4 for the
	 * message-length field, then the name length, type, name, message length, message and file
	 * content. A 1000-byte file with a 50-byte message gives 1054; the name is not counted.
	 */
	private String sendReturnFile(String msg, File file, BusinessType type) throws IOException {
		String name = file.getName();
		byte[] nameByte = name.getBytes();
		// The name length is written as a single byte, so it is limited to 127 bytes in the
		// default charset.
		if (nameByte.length > 127) {
			throw new IllegalArgumentException("file name too long,max length is 127");
		}

		byte[] msgBytes = msg.getBytes();
		int msgLen = msgBytes.length;
		int totalLen = (int) file.length() + msgBytes.length + 4;
		int t = type.getType();

		os.write(Common.intToByteArray(totalLen));

		os.write(nameByte.length);
		os.write(t);

		os.write(nameByte);
		os.write(Common.intToByteArray(msgLen));
		os.write(msgBytes);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			IOUtils.copy(fis, os);
			os.flush();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		String res = readLine();
		logger.debug("sendReturnFile :" + res);
		return res;
	}

	/**
	 * Serializes into memory first, so the length is known before the header is written.
	 */
	private void sendObject(Object data, BusinessType type) throws IOException {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(data);
			byte[] bytes = bos.toByteArray();
			int len = bytes.length;
			int t = type.getType();
			os.write(Common.intToByteArray(len));
			os.write(0);
			os.write(t);
			os.write(bytes);
		} finally {
			if (bos != null) {
				bos.close();
			}
			if (oos != null) {
				oos.close();
			}
		}
	}

	/**
	 * Same frame as the heartbeat: length, a zero name-length byte, the type, then the raw bytes.
	 */
	private void sendData(byte[] data, BusinessType type) throws IOException {
		int len = data.length;
		int t = type.getType();
		os.write(Common.intToByteArray(len));
		os.write(0);
		os.write(t);
		os.write(data);
	}

	/**
	 * The length is taken from file.length() before streaming, so the file must not change while
	 * it is sent.
	 */
	private void sendData(File file, BusinessType bt) throws IOException {
		int len = (int) file.length();
		int t = bt.getType();
		os.write(Common.intToByteArray(len));
		os.write(0);
		os.write(t);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			IOUtils.copy(fis, os);
			os.flush();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Like sendReturnFile without the message header; the length covers only the file content.
	 */
	private void sendFile(File file, BusinessType type) throws IOException {
		String name = file.getName();
		byte[] nameByte = name.getBytes();
		if (nameByte.length > 127) {
			throw new IllegalArgumentException("file name too long,max length is 127");
		}
		int len = (int) file.length();
		os.write(Common.intToByteArray(len));
		os.write(nameByte.length);
		os.write((byte) type.getType());
		os.write(name.getBytes());
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			IOUtils.copy(fis, os);
			os.flush();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		// 阻塞读取服务端的消息确认
		String res = readLine();
		logger.debug("HeartBeat :" + res);

	}

	/**
	 * Decodes with Contants.charset and blocks until a line arrives or the read timeout set in
	 * init expires; returns null at end of stream.
	 */
	private String readLine() throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, Contants.charset));
		String str = br.readLine();
		logger.debug("recieve : " + str);
		return str;
	}

	/**
	 * Target is base path / parent directory name / the day of the file's last modification
	 * formatted with DateUtil.YYYYMMDD. Non-empty files go under the done path and empty ones
	 * under the error path.
	 */
	public static void moveDetecDataToDateDir(File... allFiles) {
		if (allFiles == null || allFiles.length == 0) {
			return;
		}

		for (File file : allFiles) {
			// 获取数据文件最后一次修改的时间目录
			String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));

			String newDir = "";
			if (file.length() > 0) {
				newDir = Contants.localDataDonePath + File.separator + file.getParentFile().getName() + File.separator + dirTime;
			} else {
				newDir = Contants.localDataErrorPath + File.separator + file.getParentFile().getName() + File.separator + dirTime;
			}
			FileUtil.moveFile(file, newDir, true);
		}
	}

	/**
	 * Empty CSVs are moved straight to the error path and never sent, which marks them as handled.
	 */
	private long handleNullDataFile(List<File> allFiles, File[] dataDirs) throws Exception {
		long total = 0;
		for (File dir : dataDirs) {
			File[] csvFiles = FileUtil.getFilesEndWith(dir, ".csv");
			if (csvFiles == null || csvFiles.length == 0) {
				// 跳过空目录
				continue;
			}

			// 根据时间插入顺序排序
			csvFiles = FileUtil.sortASCByModify(csvFiles);
			total += csvFiles.length;
			
			// 把空数据文件移到 Error 目录下，标记为处理过数据
			for (File file : csvFiles) {

				if (file.length() > 0) {
					allFiles.add(file);
				} else {
					// 获取数据文件最后一次修改的时间目录
					String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));
					String newDir = Contants.localDataErrorPath + File.separator + file.getParentFile().getName() + File.separator
							+ dirTime;
					FileUtil.moveFile(file, newDir, true);
				}
			}
		}
		return total;
	}

	/**
	 * Same layout as moveDetecDataToDateDir, but under the task done and error paths.
	 */
	public static void moveTaskResultToDateDir(File... fileArr) {
		if (fileArr == null || fileArr.length == 0) {
			return;
		}

		for (File file : fileArr) {
			// 获取数据文件最后一次修改的时间目录
			String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));

			String newDir = "";
			if (file.length() > 0) {
				newDir = Contants.localTaskDonePath + File.separator + file.getParentFile().getName() + File.separator + dirTime;
			} else {
				newDir = Contants.localTaskErrorPath + File.separator + file.getParentFile().getName() + File.separator + dirTime;
			}
			FileUtil.moveFile(file, newDir, true);
		}
	}

	/**
	 * Both files go to the directory derived from the .return file's parent and modification day;
	 * the returned file is looked up in localTaskReturnPath.
	 */
	public static void moveTaskReturnToDateDir(File file, String returnFileName) {
		// 获取数据文件最后一次修改的时间目录
		String dirTime = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(file.lastModified()));

		String newDir = Contants.localTaskDonePath + File.separator + file.getParentFile().getName() + File.separator + dirTime;

		FileUtil.moveFile(file, newDir, true);

		if (returnFileName != null && !"".equals(returnFileName)) {
			// move return file
			File curReturnFile = new File(Contants.localTaskReturnPath + File.separator + returnFileName);
			
			FileUtil.moveFile(curReturnFile, newDir, true);
		}
	}

	/**
	 * args[0] sets the number of instances (default 1) and args[1] the delay in seconds (default
	 * 10); a non-numeric argument throws NumberFormatException. Each instance has its own socket.
	 * With a fixed delay, the next run of an instance starts only after its previous run ends, so
	 * runs of one instance never overlap.
	 */
	public static void main(String[] args) throws Exception {

		logger.debug("--------------开始-----------------");

		int threadSize = 1;
		int interval = 10;
		if (args != null && args.length > 0) {
			threadSize = Integer.valueOf(args[0]);
		}
		if (args != null && args.length > 1) {
			interval = Integer.valueOf(args[1]);
		}

		ScheduledExecutorService stp = Executors.newScheduledThreadPool(100);
		for (int i = 0; i < threadSize; i++) {
			DataSendThread dst = new DataSendThread(Contants.DATA_SEND_THREAD_HOST, Contants.DATA_SEND_THREAD_PORT);
			stp.scheduleWithFixedDelay(dst, 0, interval, TimeUnit.SECONDS);
		}
	}

}
