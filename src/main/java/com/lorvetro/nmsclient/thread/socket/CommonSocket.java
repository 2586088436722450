/*
 * Moves text lines, serialized objects and raw file bytes over one socket, in sender and receiver
 * pairs that must run on opposite ends in the same order. Each exchange mixes line messages, a
 * serialized header or file list, and raw bytes whose count comes from that header or list. The
 * receiver must read exactly the announced number of bytes to stay aligned with the next message.
 * Received files are written to a path ending in TEMP_SUFFIX and then copied to their final name,
 * and peer-supplied file names are checked with fileInDir. The resumable variants let the receiver
 * report how many bytes it already holds, so the sender streams only the remainder.
 */
package com.lorvetro.nmsclient.thread.socket;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.MD5Util;
import com.lorvetro.nmsclient.util.Utils;
import com.lorvetro.nmsclient.util.file.BufferedRandomAccessFile;
import com.socket.utils.FileComment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonSocket {

	static Logger logger = Logger.getLogger(CommonSocket.class);
	/**
	 * Suffix of the partial file a receiver writes into before copying to the final name; in the
	 * resumable methods the length of this file is the offset reported back to the sender.
	 */
	protected static final String TEMP_SUFFIX = ".tp";
	/**
	 * Chunk size of every copy loop; receiveFileByByte and the batch receivers also cap each
	 * socket read at the bytes still owed, so a read stops at a file's end instead of taking the
	 * next file's bytes.
	 */
	protected static final int BUFF_SIZE = 1024;

	/**
	 * 成功 执行message信息
	 */
	public static final String SUCCESS = "success";
	/**
	 * 异常 执行message信息
	 */
	public static final String FAIL = "fail";

	/**
	 * 结束发送或接收 执行message信息
	 */
	public static final String END = "end";

	/**
	 * 请求agent握手
	 */
	public static final String REQ_HAND_SHAKE = "char:handshake";
	/**
	 * 获取agentId
	 */
	public static final String REQ_LOCAL_UUID = "char:uuid";
	/**
	 * agent 采集变更同步
	 */
	public static final String REQ_LOCAL_CHANGE = "char:agentChange";
	/**
	 * 获取agent 初始化设置
	 */
	public static final String REQ_INIT_CONFIG = "char:init";
	/**
	 * 获取agent 初始化时的任务信息
	 */
	public static final String REQ_INIT_TASK = "char:initTask";
	/**
	 * 上传采集告警信息
	 */
	public static final String REQ_ALARM = "char:alarm";

	/**
	 * 获取服务器系统时间
	 */
	public static final String REQ_SERVER_SYSTEMDATE = "char:systemdate";

	/**
	 * 服务器升级请求
	 */
	public static final String REQ_SERVER_UPGRADE = "char:upgradeServer";
	/**
	 * 上传 采集异常信息
	 */
	public static final String REQ_ERROR_INFO = "char:ncErrorInfo";
	/**
	 * 数据上传请求
	 */
	public static final String REQ_UPLOAD_DATAS = "byte:datas";
	/**
	 * 任务回传文件上传
	 */
	public static final String REQ_TASK_RETURNFILE = "byte:taskReturn";
	/**
	 * 上传任务结果信息
	 */
	public static final String REQ_TASK_RESULT = "char:taskResult";

	/********************************* 断点续传接口 *******************/
	/**
	 * 上传单文件（断点续传）
	 */
	public static final String REQ_BP_UPLOAD_FIFE = "byte:bpUploadFile";
	/**
	 * 任务结果文件上传 断点续传类型
	 */
	public static final String BP_TYPE_TASK_RESULT = "taskresult";
	/**
	 * 任务回传文件上传 断点续传类型
	 */
	public static final String BP_TYPE_TASK_RETURN = "taskreturn";
	/**
	 * 探测数据文件上传 断点续传类型
	 */
	public static final String BP_TYPE_DETECT_DATA = "detectdata";

	/******************************* 获取 Agent程序运行证书接口 ******************/
	/**
	 * 获取agent程序的运行证书
	 */
	public static final String REQ_CERT = "byte:cert";
	/******************************* 服务器端下发命令 **************************/
	/**
	 * 配置信息同步
	 */
	public static final String SERVER_UPDATE_CONFIG = "char:updateConfig";
	/**
	 * 插件配置文件同步
	 */
	public static final String SEND_PLUGIN_SCRIPT_FILE = "char:sendPluginScriptFile";

	/**
	 * 告警立即同步
	 */
	public static final String ACTIVE_ALARM_START_ALERT = "char:isActiveAlarmStart";

	/**
	 * 服务器主动推送文件
	 */
	public static final String SERVER_FILE_PUSH = "byte:filePush";

	/**
	 * 升级
	 */
	public static final String SERVER_UPGRADE = "byte:upgrade";
	/**
	 * 任务
	 */
	public static final String SERVER_TASK = "char:task";
	
	/**
	 * 停止任务
	 */
	public static final String SERVER_TASK_CANCEL = "char:taskCancel";
	/**
	 * 收集非实时任务结果
	 */
	public static final String SERVER_GET_TASKRESULT = "char:collectNonRltTaskResult";

	/******************************* 采集数据发送接口 **************************/
	public static final String SERVER_COLLECT_DATA = "byte:collectData";

	/******************************* 不同数据类型的标志（zip,csv，obj等）**************************/
	/**
	 * zip探测数据
	 */
	public static final String DATA_TYPE_ZIP_DETECT = "zipDetectData";
	/**
	 * csv探测数据
	 */
	public static final String DATA_TYPE_CSV_DETECT = "csvDetectData";
	/**
	 * zip格式 任务结果数据
	 */
	public static final String DATA_TYPE_ZIP_TASKRESULT = "zipTaskResult";
	/**
	 * obj格式 任务结果数据
	 */
	public static final String DATA_TYPE_OBJ_TASKRESULT = "objTaskResult";
	/**
	 * zip格式 任务返回确认数据
	 */
	public static final String DATA_TYPE_ZIP_TASKRETURN = "zipTaskReturn";

	/**
	 * 任务返回确认数据使用没有压缩的文件传输
	 */
	public static final String DATA_TYPE_FILE_TASKETURN = "fileTaskReturn";

	/**
	 * 对端发来的对象只能是这些类（文件列表、文件描述、结果集合）
	 */
	protected static final Class<?>[] OBJECT_CLASSES = { ArrayList.class, LinkedList.class, String.class, String[].class, FileComment.class };
	/**
	 * Connection and its two streams; the Socket constructor fills all three, the no-argument one
	 * leaves them null, and the exchange methods write to out or read from in directly.
	 */
	protected Socket socket = null;
	protected OutputStream out = null;

	protected InputStream in = null;

	public CommonSocket() {

	}

	/**
	 * 基本参数初始化
	 * @param client
	 * @throws Exception
	 */
	public CommonSocket(Socket client) throws Exception {
		//socket
		this.socket = client;
		//输出流
		this.out = this.socket.getOutputStream();
		//输入流
		this.in = this.socket.getInputStream();
	}

	/**
	 * 字符串请求发送 以换行符结束
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public boolean sendMessageByChar(String msg) throws Exception {
		logger.debug("sendMessageByChar---" + msg);
		PrintWriter pw = null;
		// A fresh writer wraps out on each call and is flushed but not closed, since closing it
		// would close the socket's output stream; println ends the message with the line
		// terminator that receiveMessageByChar's readLine waits for.
		pw = new PrintWriter(new OutputStreamWriter(this.out, Contants.charset));

		pw.println(msg);
		pw.flush();
		return true;
	}

	/**
	 * 接收 字符串请求
	 * 
	 * @return
	 * @throws Exception
	 */
	public String receiveMessageByChar() throws Exception {
		// Returns one line in Contants.charset without its terminator, or null if the peer closed
		// the stream before sending a line.
		BufferedReader br = new BufferedReader(new InputStreamReader(in, Contants.charset));
		String str = br.readLine();
		logger.debug("receiveMessageByChar---" + str);
		return str;
	}

	/**
	 * 发送端发送单个文件
	 * 
	 * @param file
	 * @throws Exception
	 */
	public boolean sendFileByByte(File file) throws Exception {
		ObjectOutputStream oos = null;
		FileInputStream fis = null;
		try {
			// The header goes through a new ObjectOutputStream, which first writes its own stream
			// header; receiveFileByByte builds one ObjectInputStream per call to read it.
			oos = new ObjectOutputStream(out);
			// Header is {size, name} as strings, and the size tells the receiver where the raw
			// bytes that follow end. Example: a 2500-byte a.txt sends {"2500", "a.txt"} and then
			// 2500 bytes.
			String[] strArr = { file.length() + "", file.getName() };
			oos.writeObject(strArr);

			byte[] buff = new byte[BUFF_SIZE];
			int len = 0;
			fis = new FileInputStream(file);
			// File bytes go straight to out after the header, as one run with no framing of their
			// own.
			while ((len = fis.read(buff)) != -1) {
				this.out.write(buff, 0, len);// 写到接收端
			}
			this.out.flush();
			return true;
		} catch (Exception e) {
			logger.error("Single file sending failure");
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(Utils.printExceptionStack(e));
				}
			}
		}
	}

	/**
	 * 接收端接收单个文件
	 * 
	 * @param filePath
	 *            当前文件存储路径
	 * @throws Exception
	 */
	public boolean receiveFileByByte(String filePath) throws Exception {
		ObjectInputStream ois = null;
		FileOutputStream fos = null;

		try {
			// Reads the {size, name} header written by sendFileByByte through a stream limited to
			// OBJECT_CLASSES.
			ois = new ValidatingObjectInputStream(this.in).accept(OBJECT_CLASSES);
			String strArr[] = (String[]) ois.readObject();
			long fileSize = Long.parseLong(strArr[0]);
			String fileName = strArr[1];

			byte[] buff = new byte[BUFF_SIZE];
			// The name comes from the peer, so fileInDir rejects one that resolves outside
			// filePath, such as ../x; an existing file with that name is overwritten.
			fos = new FileOutputStream(fileInDir(filePath, filePath + File.separator + fileName));
			int nRead = 0;
			// 正式接收val个字节
			while ((nRead = this.in.read(buff, 0, (BUFF_SIZE < fileSize) ? BUFF_SIZE : (int) fileSize)) > 0) {
				// Each read asks for min(BUFF_SIZE, bytes left), so a fileSize of 2500 is read as
				// 1024, 1024 and 452, and later bytes stay on in for the next message. A size of 0
				// makes the first read ask for zero bytes, which returns 0 and leaves an empty
				// file.
				fos.write(buff, 0, nRead);
				fos.flush();
				fileSize -= nRead;
				if (fileSize <= 0) {
					break;
				}
			}
			// Closed here so the file is complete before returning; the finally block closes it
			// again.
			fos.close();
			return true;
		} catch (Exception e) {
			logger.error("Single file receiving failure");
			throw e;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.error(Utils.printExceptionStack(e));
			}
		}
	}

	/**
	 * 发送端批量发送文件
	 * 
	 * @param dir
	 *            文件所在根目录
	 * @param fileList
	 *            文件列表
	 * @throws Exception
	 */
	public void sendFileByBath(String dir, List<File> fileList) throws Exception {
		ObjectOutputStream oos = null;
		FileInputStream fis = null;
		try {

			// The root directory goes first as a text line, and its reply is read before the
			// object stream is created, because receiveFileByBath answers only after reading that
			// line.
			sendMessageByChar(dir);
			String result = receiveMessageByChar();
			logger.debug("根目录地址发送状态: " + result);

			oos = new ObjectOutputStream(out);

			// Each entry is {absolute path, length}; missing files are logged and left out, so the
			// list and the bytes that follow describe the same files in the same order.
			List<String[]> fileStrList = new ArrayList<>();
			// With a null or empty fileList no list is written, only the directory line.
			if (fileList != null && fileList.size() > 0) {
				for (File f : fileList) {
					if (f.exists()) {// 文件存在
						String[] tmpArr = { f.getAbsolutePath(), f.length() + "" };
						fileStrList.add(tmpArr);
					} else {
						logger.warn("File:>" + f.getAbsolutePath() + " do not exist, can not send");
					}
				}

				oos.writeObject(fileStrList);

				// 发送文件
				byte[] buff = new byte[BUFF_SIZE];
				int len = 0;

				// Files are streamed back to back with no separator, and the receiver splits them
				// by the listed lengths, so files must keep their size between listing and
				// sending.
				for (String[] fileStr : fileStrList) {// 只发送列表中已告知的文件
					File file = new File(fileStr[0]);
					logger.debug("--sendFileByBath---" + file.getName() + "---length=" + file.length());
					fis = new FileInputStream(file);
					while ((len = fis.read(buff)) != -1) {
						this.out.write(buff, 0, len);
					}
					this.out.flush();
					fis.close();
					fis = null;
				}
			}
			logger.debug("批量发送文件个数：" + (fileList == null ? 0 : fileList.size()));
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (fis != null) {
					fis.close();
					fis = null;
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 接收端批量接收文件
	 * 
	 * @param newDir
	 *            本地新目录，用于替换原路径
	 * @return true or false
	 * @throws Exception
	 */
	public boolean receiveFileByBath(String newDir) throws Exception {

		ObjectInputStream ois = null;
		FileOutputStream fos = null;
		try {

			// The peer's root directory, which prefixes the listed paths; SUCCESS goes back before
			// the list so the sender can go on to write it.
			String oldDir = receiveMessageByChar();
			sendMessageByChar(SUCCESS);// 回复

			ois = new ValidatingObjectInputStream(in).accept(OBJECT_CLASSES);
			List<String[]> fileList = (List<String[]>) ois.readObject();

			if (fileList != null && fileList.size() > 0) {
				for (String[] arr : fileList) {
					// Maps a sender path to a local one by replacing every occurrence of oldDir
					// with newDir, then turns backslashes into '/'. Example: oldDir C:\data, entry
					// C:\data\a\b.txt and newDir /opt/in give /opt/in\a\b.txt, then
					// /opt/in/a/b.txt.
					String newUrl = arr[0].replace(oldDir, newDir);
					newUrl = newUrl.replaceAll("\\\\", "/");
					// Lengths are parsed as int, so each listed length must fit in an int or
					// parseInt throws NumberFormatException.
					int fileLength = Integer.parseInt(arr[1]);

					// fileInDir rejects a mapped path that leaves newDir, for example an entry not
					// under oldDir that keeps the sender's absolute path outside newDir.
					File newFile = fileInDir(newDir, newUrl);
					if (newFile.exists()) {
						FileUtil.delDir(newFile);
						logger.debug("receiveFileByBath delete file---" + newFile.getAbsolutePath());
					}
					if (!newFile.getParentFile().exists()) {// 不存在则先建立目录
						newFile.getParentFile().mkdirs();
					}
					// Bytes land in the path plus TEMP_SUFFIX and are copied to the final name
					// only after the full length was read, so a transfer that fails mid-file
					// leaves its partial data only in the temp file.
					fos = new FileOutputStream(newUrl + TEMP_SUFFIX);// 先写入临时文件
					int nRead = 0;
					byte[] buff = new byte[BUFF_SIZE];
					// 正式接收val个字节
					while ((nRead = this.in.read(buff, 0, (BUFF_SIZE < fileLength) ? BUFF_SIZE : fileLength)) > 0) {
						fos.write(buff, 0, nRead);
						fos.flush();
						fileLength -= nRead;
						if (fileLength <= 0) {
							break;
						}
					}
					fos.close();
					fos = null;
					File tempFile = new File(newUrl + TEMP_SUFFIX);
					FileUtils.copyFile(tempFile, newFile);
					tempFile.delete();
				}
			}
			logger.debug("批量接收文件个数：" + (fileList == null ? 0 : fileList.size()));
		} catch (Exception e) {
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
					fos = null;
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	/**
	 * 发送端批量发送文件及其MD5值
	 * 
	 * @param fileCommentsList
	 *            每项为 {文件路径, MD5值}
	 * @throws IOException
	 */
	protected void sendFileWithMd5ByBath(List<String[]> fileCommentsList) throws IOException {
		ObjectOutputStream oos = null;
		FileInputStream fis = null;

		try {
			// Unlike sendFileByBath there is no directory line; the list is the first thing
			// written, as receiveFileWithMd5ByBath expects.
			oos = new ObjectOutputStream(out);

			List<File> fileList = new LinkedList<File>();
			List<String[]> fileStrList = new ArrayList<String[]>();
			for (String[] fileComments : fileCommentsList) {
				File file = new File(fileComments[0]);
				if (file.exists()) {// 文件存在
					// Entry is {bare file name, length, MD5 from the caller}; only the name
					// travels, and fileList keeps the File objects in the same order so the byte
					// stream matches the announced list.
					String[] tmpArr = { file.getName(), file.length() + "", fileComments[1] };
					fileList.add(file);
					fileStrList.add(tmpArr);
				} else {
					logger.warn("File:>" + file.getAbsolutePath() + " do not exist, can not send");
				}
			}

			oos.writeObject(fileStrList);

			// 发送文件
			byte buff[] = new byte[BUFF_SIZE];
			int len = 0;
			for (File file : fileList) {
				fis = new FileInputStream(file);// 打开文件输入流
				while ((len = fis.read(buff)) != -1) {// 循环读取文件数据
					this.out.write(buff, 0, len);// 写到接收端
				}
				this.out.flush();
				fis.close();
				fis = null;
			}
			logger.debug("批量发送文件结束，共 " + (fileList == null ? 0 : fileList.size()) + "个文件");

		} catch (IOException e) {
			logger.error("Batch file failed!");
			// Failures are logged and rethrown wrapped in a new IOException.
			throw new IOException(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
					fis = null;
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 接收端批量接收文件并校验MD5值
	 * 
	 * @param newDir
	 *            文件存放目录
	 * @return true or false
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public boolean receiveFileWithMd5ByBath(String newDir) throws IOException {

		boolean flag = true;

		ObjectInputStream ois = null;
		FileOutputStream fos = null;

		try {

			ois = new ValidatingObjectInputStream(in).accept(OBJECT_CLASSES);
			List<String[]> fileList = (List<String[]>) ois.readObject();

			if (fileList != null && fileList.size() > 0) {

				int sucessCnt = 0, failCnt = 0;

				for (int i = 0; i < fileList.size(); i++) {

					String[] arr = fileList.get(i);
					// Target is newDir plus the sender's bare name; fileInDir still rejects names
					// such as ../x that would climb out of newDir.
					String newUrl = newDir + File.separator + arr[0];
					int fileLength = Integer.parseInt(arr[1]);
					String md5Val = arr[2];

					File newFile = fileInDir(newDir, newUrl);
					if (newFile.exists()) {
						FileUtil.delDir(newFile);
						logger.debug("receiveFileWithMd5ByBath delete file--" + newFile.getAbsolutePath());
					}
					if (!newFile.getParentFile().exists()) {// 不存在则先建立目录
						newFile.getParentFile().mkdirs();
					}
					fos = new FileOutputStream(newUrl + TEMP_SUFFIX);
					int nRead = 0;
					byte[] buff = new byte[BUFF_SIZE];
					// 正式接收val个字节
					while ((nRead = this.in.read(buff, 0, (BUFF_SIZE < fileLength) ? BUFF_SIZE : fileLength)) > 0) {
						fos.write(buff, 0, nRead);
						fos.flush();
						fileLength -= nRead;
						if (fileLength <= 0) {
							break;
						}
					}
					fos.close();
					fos = null;
					File tempFile = new File(newUrl + TEMP_SUFFIX);
					// The listed MD5 is compared with the temp file's MD5; a match copies it to
					// the final name and removes the temp file, while a mismatch or a null MD5
					// keeps the temp file and only counts a failure, and reading goes on with the
					// next file's bytes.
					if (md5Val != null && md5Val.equals(MD5Util.getFileMD5String(tempFile))) {
						logger.debug("接收文件" + (i + 1) + "“" + newFile.getAbsolutePath() + "”完整");
						FileUtils.copyFile(tempFile, newFile);
						tempFile.delete();
						sucessCnt++;
					} else {
						logger.debug("接收文件" + (i + 1) + "“" + newFile.getAbsolutePath() + "”不完整，失败");
						failCnt++;
					}
				}
				logger.info("批理接收文件个数：" + fileList.size() + ", 成功：" + sucessCnt + ", 失败：" + failCnt);
				// Any mismatch makes the result false even though matching files were kept; a null
				// or empty list returns true.
				if (failCnt > 0) {
					flag = false;
				}
			} else {
				logger.info("批量接收文件列表为空");
			}

		} catch (Exception e) {
			logger.error("Batch file failure");
			throw new IOException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
					fos = null;
				} catch (IOException e) {
				}
			}
		}
		return flag;
	}

	/********************************* 断点续传 ****************************************/
	// 发送单文件完整路径
	protected boolean bpSendFile(String filePath) throws Exception {
		File file = new File(filePath);

		// 发送等文件大小
		sendMessageByChar(file.length() + "");
		// Sends the total length, receives the offset the peer already holds, then sends from
		// there. Example: a 10000-byte file with 4096 bytes on the receiver gets "4096" back and
		// sends bytes 4096 to 9999. A missing file reports length 0.
		String msg = receiveMessageByChar();
		long start = Long.parseLong(msg);
		long end = file.length();

		logger.debug("start " + start);
		logger.debug("end " + end);

		bpSendFile(filePath, start, end);
		return true;
	}

	/**
	 * 接收端接收单文件 用于文件下载,重复调用用于断点下载
	 * 
	 * @param filePath
	 *            保存到本地的路径
	 * @return 0 执行成功
	 * @throws Exception
	 */
	protected int bpReceiveFile(String filePath) throws Exception {
		File file = new File(filePath);

		// Resumes into the final file when it already exists, otherwise into the temp file, whose
		// current length is the resume offset (0 if it does not exist yet).
		if (!file.exists()) {
			file = new File(filePath + TEMP_SUFFIX);
		}

		long start = 0;
		String msg = receiveMessageByChar();

		// start is taken after the peer's length arrives and sent back as text; this is the offset
		// bpSendFile(String) waits for.
		start = file.length();
		long end = Long.parseLong(msg);
		sendMessageByChar(start + "");

		logger.debug("start " + start);
		logger.debug("end " + end);

		bpReceiveFile(file.getAbsolutePath(), start, end);
		// When the temp file was used it is copied to filePath and deleted; when the final file
		// already existed the new bytes were written into it at its old length.
		if (!file.equals(new File(filePath))) {// 写入的是临时文件
			FileUtils.copyFile(file, new File(filePath));
			file.delete();
		}

		logger.debug("bpReceiveFile sucess");

		return 0;
	}

	// 指定长度的文件传输
	protected void bpSendFile(String filePath, long start, long end) throws Exception {

		// An empty range returns before any handshake; bpReceiveFile(String, long, long) checks
		// the same two values the same way, so neither side waits for the other.
		if (start == end) {
			return;
		}

		BufferedRandomAccessFile braf = null;

		try {
			File file = new File(filePath);

			// A missing file is reported with FAIL so the receiver stops before any bytes;
			// otherwise SUCCESS is sent and the receiver's reply is read before data starts,
			// keeping both sides in step.
			if (!file.exists()) {
				// 文件不存在
				sendMessageByChar(FAIL);
				return;
			}

			sendMessageByChar(SUCCESS);
			String msg = receiveMessageByChar();
			logger.debug("Recive:   " + msg);

			// 读取的字节数
			int nRead = 0;
			// 缓冲区
			byte[] b = new byte[BUFF_SIZE];
			// 创建读文件对象
			braf = new BufferedRandomAccessFile(file, "r");
			// Streams from the offset until the running position equals end or the file runs out.
			braf.seek(start);
			while ((nRead = braf.read(b, 0, BUFF_SIZE)) > 0) {
				this.out.write(b, 0, nRead);

				start += nRead;

				if (start == end) {
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (braf != null) {
					braf.close();
				}
			} catch (IOException e) {
				logger.error(Utils.printExceptionStack(e));
			}
		}
	}

	// 指定长度的文件接收
	protected void bpReceiveFile(String filePath, long start, long end) throws Exception {

		// An empty path or empty range returns with no messages exchanged, matching the sender's
		// early return.
		if (StringUtils.isEmpty(filePath)) {
			return;
		}
		if (start == end) {
			return;
		}

		BufferedRandomAccessFile raf = null;

		try {
			File file = new File(filePath);

			// Missing parent directories and the file itself are created before it is opened for
			// writing.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}

			// FAIL from the sender means its file is missing; the call returns with the local file
			// left as created.
			String msg = receiveMessageByChar();
			if (FAIL.equals(msg)) {
				return;
			}
			sendMessageByChar(SUCCESS);

			// 读取的字节数
			int nRead = 0;
			// 缓冲区
			byte[] b = new byte[BUFF_SIZE];
			// 创建写文件对象
			raf = new BufferedRandomAccessFile(file, "rw");
			// Writes at the resume offset, so the bytes already held are kept and the new data
			// continues them.
			raf.seek(start);

			// Each read asks for a full buffer; the loop ends when the running position reaches
			// end or the stream ends.
			while ((nRead = this.in.read(b, 0, BUFF_SIZE)) > 0) {
				raf.write(b, 0, nRead);

				start += nRead;

				if (start == end) {
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				logger.error(Utils.printExceptionStack(e));
			}
		}
	}

	/**
	 * 批量文件上传
	 * 
	 * @param fileList
	 * @param dir
	 * @throws Exception
	 */
	protected void bpSendFileByBath(List<File> fileList, String dir) throws Exception {

		BufferedRandomAccessFile oReadFile = null;

		try {
			// The root is sent with an "abs:" prefix that bpReceiveFileByBath strips; a null dir
			// sends only the prefix, which makes the receiver put every file directly into its own
			// directory.
			sendMessageByChar("abs:" + (dir == null ? "" : dir));
			String result = receiveMessageByChar();
			logger.debug("根目录路径通信状态: " + result);

			// 文件列表参数
			List<String[]> sourceFileList = new ArrayList<String[]>();
			List<String> offered = new ArrayList<String>();// 对端只能选取列表中的文件
			for (File f : fileList) {
				// Each entry is {absolute path, start "0", length}; the receiver rewrites start to
				// what it already holds and returns only the entries it wants.
				String[] tmpArr = { f.getAbsolutePath(), "0", f.length() + "" };
				sourceFileList.add(tmpArr);
				offered.add(tmpArr[0]);
			}

			// 参数表
			logger.debug("发送信息: " + Arrays.toString(sourceFileList.toArray()));

			sendObject(sourceFileList);
			// The returned list decides which files are sent and in what order, and the receiver
			// reads them in that same order.
			List<String[]> sendFileList = (List<String[]>) receiveObject();

			byte buff[] = new byte[BUFF_SIZE];

			for (String[] sendFile : sendFileList) {

				// Example: an entry {"/src/x.log", "1024", "3000"} seeks to 1024 and sends 1976
				// bytes; entries with start at or past end are skipped without bytes, and the
				// receiver skips reading them the same way.
				long start = Long.parseLong(sendFile[1]);
				long end = Long.parseLong(sendFile[2]);

				if (start >= end) {
					continue;
				}
				// Only paths from the offered list may be read, so a returned entry naming any
				// other file aborts with IOException.
				if (!offered.contains(sendFile[0])) {
					throw new IOException("File " + sendFile[0] + " was not offered");
				}

				File file = new File(sendFile[0]);

				oReadFile = new BufferedRandomAccessFile(file, "r");
				oReadFile.seek(start);

				int nRead = 0;
				while ((nRead = oReadFile.read(buff, 0, BUFF_SIZE)) > 0) {
					this.out.write(buff, 0, nRead);

					start += nRead;

					if (start >= end) {
						break;
					}
				}

				oReadFile.close();
				oReadFile = null;
			}
			logger.debug("多文件上传结束，共 " + (fileList == null ? 0 : fileList.size()) + "个文件");
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (oReadFile != null) {
					oReadFile.close();
					oReadFile = null;
				}
			} catch (IOException e) {
				logger.error(Utils.printExceptionStack(e));
			}
		}
	}

	/**
	 * 批量文件下载
	 * 
	 * @param newDir
	 *            保存到本地的路径
	 * @throws Exception
	 */
	protected void bpReceiveFileByBath(String newDir) throws Exception {

		BufferedRandomAccessFile oSavedFile = null;

		try {

			String oldDir = receiveMessageByChar();
			// Drops the first four characters, the length of "abs:", when the line is at least
			// that long; an empty result means the sender gave no root.
			int headLength = "abs:".length();
			oldDir = (StringUtils.isNotEmpty(oldDir) && oldDir.length() >= headLength) ? oldDir.substring(headLength, oldDir.length()) : oldDir;

			if (StringUtils.isEmpty(oldDir)) {
				logger.debug("远程 目录根路径为空 接收文件不保留目录格式 统一存放到本地目录：》" + newDir);
			} else {
				logger.debug("根目录 记录: " + oldDir + " VS " + newDir);
			}

			sendMessageByChar(SUCCESS);

			List<String[]> remoteFileList = (List<String[]>) receiveObject();

			List<String[]> receiveFileList = new LinkedList<String[]>();
			byte buff[] = new byte[BUFF_SIZE];

			if (remoteFileList != null && remoteFileList.size() > 0) {

				for (String[] arr : remoteFileList) {

					String newUrl = null;

					// With no root each file goes straight into newDir under its bare name, after
					// backslashes become '/' so getName also splits Windows paths; with a root,
					// the root is replaced by newDir as in receiveFileByBath.
					if (StringUtils.isEmpty(oldDir)) {
						newUrl = newDir + File.separator + new File(arr[0].replaceAll("\\\\", "/")).getName();
					} else {
						newUrl = arr[0].replace(oldDir, newDir);
						newUrl = newUrl.replaceAll("\\\\", "/");
					}

					// Files whose final target already exists are not requested; for the rest
					// arr[1] becomes the temp file's length, so an earlier partial download
					// resumes. Example: a 1024-byte temp file turns start "0" into "1024".
					File newFile = fileInDir(newDir, newUrl);
					if (!newFile.exists()) {
						newFile = new File(newUrl + TEMP_SUFFIX);

						arr[1] = newFile.length() + "";
						receiveFileList.add(arr);
					}
				}
			}

			// 参数传递
			sendObject(receiveFileList);

			// Only the requested entries follow, in the order just sent, which is the order the
			// sender streams them.
			if (receiveFileList != null && receiveFileList.size() > 0) {

				for (String[] arr : receiveFileList) {

					String newUrl = null;

					if (StringUtils.isEmpty(oldDir)) {
						newUrl = newDir + File.separator + new File(arr[0].replaceAll("\\\\", "/")).getName();
					} else {
						newUrl = arr[0].replace(oldDir, newDir);
						newUrl = newUrl.replaceAll("\\\\", "/");
					}

					File newFile = new File(newUrl + TEMP_SUFFIX);
					if (!newFile.getParentFile().exists()) {
						newFile.getParentFile().mkdirs();
					}

					if (!newFile.exists()) {
						newFile.createNewFile();
					}

					// 文件读取
					int start = Integer.parseInt(arr[1]);
					// Offsets are parsed as int, so listed lengths must fit in an int here.
					int end = Integer.parseInt(arr[2]);

					// Only end minus start bytes arrive for this file. Example: start 1024 and end
					// 3000 leave 1976 to read, requested as 1024 then 952, with each read capped
					// at what is left so the next file's bytes stay on the stream.
					if (start < end) {
						oSavedFile = new BufferedRandomAccessFile(newFile, "rw");
						oSavedFile.seek(start);
						int nRead = 0;
						end -= start;// 发送端只发送 start 之后的部分

						while ((nRead = this.in.read(buff, 0, (BUFF_SIZE < end) ? BUFF_SIZE : end)) > 0) {
							oSavedFile.write(buff, 0, nRead);

							end -= nRead;

							if (end <= 0) {
								break;
							}
						}
						oSavedFile.close();
						oSavedFile = null;
					}

					// The temp file is copied to the final name even when no bytes were read for
					// it, then removed.
					FileUtils.copyFile(newFile, new File(newUrl));
					newFile.delete();
				}
			}
			
			logger.debug("多文件接收结束，共 " + (remoteFileList == null ? 0 : remoteFileList.size()) + "个文件");

		} finally {
			// No catch here: the open file is closed and any exception propagates.
			if (oSavedFile != null) {
				oSavedFile.close();
				oSavedFile = null;
			}
		}
	}

	/**
	 * 批量文件上传
	 * 
	 * @param fileCommentsList
	 *            文件列表
	 * @throws Exception
	 */
	protected void bpSendFileByBathMD5(List<FileComment> fileCommentsList) throws Exception {

		BufferedRandomAccessFile oReadFile = null;

		try {
			// 文件列表参数
			List<FileComment> sourceFileList = new ArrayList<FileComment>();
			List<String> offered = new ArrayList<String>();// 对端只能选取列表中的文件
			if (fileCommentsList != null && fileCommentsList.size() != 0) {
				for (FileComment fileComment : fileCommentsList) {
					File f = new File(fileComment.getFileName());
					// A missing file is still listed, with end -1, so the receiver can report it;
					// since its start 0 is not below -1 the send loop skips it. An existing file
					// uses the caller's MD5 or, when that is empty, one computed here.
					if (!f.exists()) {
						// 文件不存在
						sourceFileList.add(new FileComment(f.getAbsolutePath(), 0, -1, fileComment.getMd5Val()));
					} else {
						String md5Val = StringUtils.isEmpty(fileComment.getMd5Val()) ? MD5Util.getFileMD5String(f) : fileComment.getMd5Val();
						sourceFileList.add(new FileComment(f.getAbsolutePath(), 0, f.length(), md5Val));
					}
					// Every listed path, present or missing, goes into offered, the set the peer
					// may pick from.
					offered.add(f.getAbsolutePath());
				}
			}

			// 参数表
			logger.debug("发送信息: " + Arrays.toString(sourceFileList.toArray()));

			sendObject(sourceFileList);
			// No root line precedes the list here; the exchange starts directly with the
			// FileComment list, as bpReceiveFileByBathMd5 expects.
			List<FileComment> sendFileList = (List<FileComment>) receiveObject();

			byte buff[] = new byte[BUFF_SIZE];

			for (FileComment sendFile : sendFileList) {

				long start = sendFile.getStart();
				long end = sendFile.getEnd();

				// Entries with nothing left to send, including missing files with end -1, are
				// skipped without writing bytes.
				if (start >= end) {
					continue;
				}
				if (!offered.contains(sendFile.getFileName())) {
					throw new IOException("File " + sendFile.getFileName() + " was not offered");
				}
				File file = new File(sendFile.getFileName());

				oReadFile = new BufferedRandomAccessFile(file, "r");
				oReadFile.seek(start);

				int nRead = 0;
				while ((nRead = oReadFile.read(buff, 0, BUFF_SIZE)) > 0) {
					this.out.write(buff, 0, nRead);

					start += nRead;

					if (start >= end) {
						break;
					}
				}

				oReadFile.close();
				oReadFile = null;
			}
			logger.debug("多文件上传结束，共 " + (sendFileList == null ? 0 : sendFileList.size()) + "个文件");
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (oReadFile != null) {
					oReadFile.close();
					oReadFile = null;
				}
			} catch (IOException e) {
				logger.error(Utils.printExceptionStack(e));
			}
		}
	}

	/**
	 * 批量文件下载
	 * 
	 * @param newDir
	 *            保存到本地的路径
	 * @return 0 成功，-1 MD5校验不一致，-3 远程文件不存在
	 * @throws Exception
	 */
	public int bpReceiveFileByBathMd5(String newDir) throws Exception {

		// newDir gets a trailing separator so file names can be appended directly; a null newDir
		// stays null.
		if (newDir != null) {
			newDir += File.separator;
		}

		BufferedRandomAccessFile oSavedFile = null;

		try {

			List<FileComment> remoteFileList = (List<FileComment>) receiveObject();

			List<FileComment> receiveFileList = new LinkedList<FileComment>();
			byte buff[] = new byte[BUFF_SIZE];

			if (remoteFileList != null && remoteFileList.size() > 0) {
				for (FileComment fileComment : remoteFileList) {
					// The sender's path is cut to the part after its last '/' or '\', and
					// removeTimeTagFileName strips the time tag, so C:\out\rep_123.csv is saved as
					// newDir plus rep.csv.
					String filePath = fileComment.getFileName().replaceAll("\\\\", "/");
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
					String newUrl = newDir + removeTimeTagFileName(fileName, null);

					File newFile = fileInDir(newDir, newUrl);
					// An existing target is kept and not requested when the list gives no MD5 or
					// its MD5 matches; otherwise it is deleted and downloaded again.
					if (newFile.exists()) {
						if(StringUtils.isEmpty(fileComment.getMd5Val())) {
							continue;
						}else if(fileComment.getMd5Val().equals(MD5Util.getFileMD5String(newFile))){
							logger.debug("1--"+newFile.getAbsolutePath() + " MD5值校验一致");
							continue;
						}else{
							FileUtil.delDir(newFile);
							logger.debug("1--bpReceiveFileByBathMd5 delete file ---" + newFile.getAbsolutePath());
							logger.debug("1--"+newFile.getAbsolutePath() + " MD5值校验不一致");
						}
					}

					// The resume offset is the temp file's current length, 0 if there is none.
					newFile = new File(newUrl + TEMP_SUFFIX);
					fileComment.setStart(newFile.length());

					receiveFileList.add(fileComment);
				}
			}

			// 参数传递
			sendObject(receiveFileList);

			if (receiveFileList != null && receiveFileList.size() > 0) {

				for (FileComment fileComment : receiveFileList) {
					String filePath = fileComment.getFileName().replaceAll("\\\\", "/");
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
					String newUrl = newDir + removeTimeTagFileName(fileName, null);

					File newFile = new File(newUrl + TEMP_SUFFIX);
					if (!newFile.getParentFile().exists()) {
						newFile.getParentFile().mkdirs();
					}

					if (!newFile.exists()) {
						newFile.createNewFile();
					}

					// 文件读取
					long start = fileComment.getStart();
					long end = fileComment.getEnd();

					// End -1 marks a file missing on the sender and returns -3 at once, without
					// handling the entries after it.
					if (end == -1) {
						return -3;
					} else if (start < end) {

						oSavedFile = new BufferedRandomAccessFile(newFile, "rw");
						oSavedFile.seek(start);
						int nRead = 0;
						end -= start;// 发送端只发送 start 之后的部分

						// The remaining count is kept as a long and each read is capped at
						// min(BUFF_SIZE, remaining) before the cast to int, so the requested
						// length is at most 1024.
						while ((nRead = this.in.read(buff, 0, (int) ((BUFF_SIZE < end) ? BUFF_SIZE : end))) > 0) {
							oSavedFile.write(buff, 0, nRead);

							end -= nRead;

							if (end <= 0) {
								break;
							}
						}

						// 关闭
						oSavedFile.close();
						oSavedFile = null;
					}

					// Copied to the final name before the MD5 check; a mismatch deletes the final
					// file and returns -1 at once, skipping later entries, while an empty MD5
					// skips the check.
					FileUtils.copyFile(newFile, new File(newUrl));
					newFile.delete();

					logger.debug(newFile.getAbsolutePath() + " 下载完成！");

					if (!StringUtils.isEmpty(fileComment.getMd5Val())) {
						File receivedFile = new File(newUrl);
						if (!fileComment.getMd5Val().equals(MD5Util.getFileMD5String(receivedFile))) {
							FileUtil.delDir(receivedFile);
							logger.debug("bpReceiveFileByBathMd5 delete file ---" + receivedFile.getAbsolutePath());
							logger.debug(newFile.getAbsolutePath() + " MD5值校验不一致");
							return -1;
						} else {
							logger.debug(newFile.getAbsolutePath() + " MD5值校验一致");
						}
					}

				}
			}

			logger.debug("多文件接收结束，共 " + (remoteFileList == null ? 0 : remoteFileList.size()) + "个文件");

		} catch (Exception e) {
			throw e;
		} finally {
			if (oSavedFile != null) {
				try {
					oSavedFile.close();
					oSavedFile = null;
				} catch (IOException e) {
					logger.error(Utils.printExceptionStack(e));
				}
			}
		}
		// 0 means every requested file matched or had no MD5, which includes an empty list.
		return 0;
	}

	/**
	 * 发送对象参数 用于断点续传，多文件上传,下载
	 * 
	 * @param object
	 * @throws Exception
	 */
	protected void sendObject(Object object) throws Exception {
		// A new ObjectOutputStream per call writes a fresh stream header, so each sendObject must
		// be met by one receiveObject on the peer, which builds its own input stream; the flush
		// pushes the object out before the caller streams bytes or waits for a reply.
		ObjectOutputStream oos = new ObjectOutputStream(this.out);
		oos.writeObject(object);
		oos.flush();
	}

	/**
	 * 接收对象参数 用于断点续传，多文件上传,下载
	 * 
	 * @throws Exception
	 */
	protected Object receiveObject() throws Exception {
		// Only classes in OBJECT_CLASSES are accepted (ArrayList, LinkedList, String, String[],
		// FileComment); the validating stream throws InvalidClassException for any other class
		// before it is built.
		ObjectInputStream ois = new ValidatingObjectInputStream(this.in).accept(OBJECT_CLASSES);
		return ois.readObject();
	}

	/**
	 * 关闭流和连接
	 */
	public void close() {
		// Closes output, then input, then the socket, nulling each so a second call skips them;
		// the socket is closed only while isConnected is true, and an exception is logged, not
		// thrown, which skips the steps after it.
		try {
			if (this.out != null) {
				this.out.close();
				this.out = null;
			}
			if (this.in != null) {
				this.in.close();
				this.in = null;
			}
			if (this.socket != null && this.socket.isConnected()) {
				this.socket.close();
				this.socket = null;
			}
		} catch (Exception e) {
			logger.error(Utils.printExceptionStack(e));
		}
	}

	/**
	 * 对端给出的文件路径，须在本地目录之内
	 * 
	 * @param dir
	 *            本地目录
	 * @param path
	 *            文件路径
	 * @return 该文件
	 * @throws IOException
	 *             路径在目录之外
	 */
	protected static File fileInDir(String dir, String path) throws IOException {
		File file = new File(path);
		// Compares canonical paths, which resolve "..", and requires the directory plus a
		// separator as prefix. Example: with dir /opt/in, /opt/in/a.txt passes, while
		// /opt/in/../etc/x, /opt/input/a.txt and /opt/in itself throw IOException.
		if (!file.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
			throw new IOException("File " + path + " is outside " + dir);
		}
		return file;
	}

	/**
	 * 去除文件名中的时间戳标记
	 * 
	 * @param fileName
	 * @param taskId
	 * @return
	 */
	public static String removeTimeTagFileName(String fileName, String taskId) {
		if (StringUtils.isNotBlank(fileName) && fileName.contains("_")) {
			// Cuts from the last underscore up to the last dot, or to the end when there is no
			// dot, removes every occurrence of that piece, then removes "_" plus taskId. Example:
			// data_t1_999.zip with taskId t1 gives tag _999, then data_t1.zip, then data.zip. A
			// name whose last underscore follows its last dot, such as a.b_c, makes substring
			// throw StringIndexOutOfBoundsException.
			String timeTag = fileName.substring(fileName.lastIndexOf("_"), fileName.lastIndexOf(".") == -1 ? fileName.length() : fileName.lastIndexOf("."));
			fileName = fileName.replace(timeTag, "");
			if (taskId != null) {
				fileName = fileName.replace("_" + taskId, "");
			}
		}
		return fileName;
	}

	/**
	 * 回传文件的命名
	 * 
	 * @param fileName
	 * @param taskId
	 * @param isFile
	 *            为了区分是否是文件还是文件夹
	 * @return
	 */
	public static String addTimeTagForFileName(String fileName, String taskId, boolean isFile) {
		try {
			Calendar calendar = new GregorianCalendar();
			long timestamp = calendar.getTimeInMillis();
			String fielType = "";
			// For a file with a dot the extension is set aside and appended last; a folder name
			// (isFile false) keeps any dot where it is.
			if (isFile && fileName.lastIndexOf(".") != -1) {
				fielType = fileName.substring(fileName.lastIndexOf("."));
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
			}
			if (taskId != null) {
				fileName = fileName + "_" + taskId;
			}
			// The millisecond time and a random 0 to 999 are joined with no separator, and
			// Contants.AGENT_LOCAL_IP is added when not blank. Example: out.zip, taskId 7, time
			// 5000 and random 42 give out_7_500042.zip when the IP is blank.
			fileName = fileName + "_" + timestamp + (int) (Math.random() * 1000);

			if (StringUtils.isNotBlank(Contants.AGENT_LOCAL_IP)) {
				fileName = fileName + "_" + Contants.AGENT_LOCAL_IP;
			}
			fileName = fileName + fielType;
			logger.debug("回传文件名称为： " + fileName);
		} catch (Exception e) {
			// Any exception is logged and the name built so far is returned.
			logger.error("Generating the name exception of the return file", e);
		}
		return fileName;
	}
}
