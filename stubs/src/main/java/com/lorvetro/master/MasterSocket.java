// Stands in for the master (the server that commands the agents); not part of the agent.
package com.lorvetro.master;

import com.lorvetro.nmsclient.thread.socket.CommonSocket;
import com.lorvetro.nmsclient.util.Utils;
import com.socket.utils.FileComment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Stands in for the master (the server that commands the agents): one connection, master side.
 * The exchanges are CommonSocket's own halves; see ../shared/protocol.md.
 */
public class MasterSocket extends CommonSocket {
	Logger logger = Logger.getLogger(MasterSocket.class);
	private StandInMaster master;

	public MasterSocket(StandInMaster master, Socket s) throws Exception {
		super(s);
		this.master = master;
	}

	/**
	 * 应答agent的一个请求（server_port，protocol.md §2）
	 */
	public void serveRequest() {
		String ip = socket.getInetAddress().getHostAddress();
		try {
			String cmd = receiveMessageByChar();
			if (cmd == null) {
				return;
			}
			if (REQ_HAND_SHAKE.equals(cmd) || REQ_SERVER_UPGRADE.equals(cmd)) {
				master.seen(cmd, ip);
				sendMessageByChar(SUCCESS);
			} else if (REQ_LOCAL_UUID.equals(cmd)) {
				long uuid = master.nextUuid();
				master.seen(cmd, uuid + " for " + ip);
				sendMessageByChar(uuid + ":::" + ip);
				receiveMessageByChar();
			} else if (REQ_LOCAL_CHANGE.equals(cmd)) {
				sendMessageByChar(SUCCESS);
				String info = receiveMessageByChar();
				master.seen(cmd, info + " ip " + ip);
				sendMessageByChar("0$@$agent " + ip + " changed");
				receiveMessageByChar();
			} else if (REQ_INIT_CONFIG.equals(cmd)) {
				master.seen(cmd, master.get("config"));
				sendMessageByChar(master.readLine(master.get("config")));
				receiveMessageByChar();
			} else if (REQ_INIT_TASK.equals(cmd)) {
				sendMessageByChar(SUCCESS);
				String uuid = receiveMessageByChar();
				master.seen(cmd, "uuid " + uuid + ", tasks " + (master.get("tasks") == null ? "none" : master.get("tasks")));
				sendMessageByChar(master.readLine(master.get("tasks")));
				receiveMessageByChar();
			} else if (REQ_ALARM.equals(cmd) || REQ_TASK_RESULT.equals(cmd) || REQ_ERROR_INFO.equals(cmd)) {
				sendMessageByChar(SUCCESS);
				String msg = receiveMessageByChar();
				master.seen(cmd, msg);
				sendMessageByChar(SUCCESS);
			} else if (REQ_SERVER_SYSTEMDATE.equals(cmd)) {
				master.seen(cmd, ip);
				sendMessageByChar(System.currentTimeMillis() + "");
				receiveMessageByChar();
			} else if (cmd.startsWith(REQ_BP_UPLOAD_FIFE + ":")) {
				sendMessageByChar(SUCCESS);
				String type = cmd.substring(REQ_BP_UPLOAD_FIFE.length() + 1);
				String name = receiveMessageByChar();
				sendMessageByChar(SUCCESS);
				File file = receiveOne(type, name);
				master.seen(REQ_BP_UPLOAD_FIFE, type + " " + file.getPath() + " (" + file.length() + " bytes)");
				sendMessageByChar(SUCCESS);
			} else if (REQ_TASK_RETURNFILE.equals(cmd)) {
				sendMessageByChar(SUCCESS);
				String msg = receiveMessageByChar();
				sendMessageByChar(SUCCESS);
				String name = receiveMessageByChar();
				sendMessageByChar(SUCCESS);
				File file = receiveOne("return", name);
				master.seen(cmd, msg + " " + file.getPath() + " (" + file.length() + " bytes)");
				sendMessageByChar(SUCCESS);
			} else if (REQ_UPLOAD_DATAS.equals(cmd)) {
				sendMessageByChar(SUCCESS);
				List<File> files = receiveBatch("datas");
				master.seen(cmd, files.toString());
				sendMessageByChar(SUCCESS);
			} else {
				master.seen("unknown", cmd);
			}
		} catch (Exception e) {
			logger.error("Request from " + ip + " failed: " + Utils.printExceptionStack(e));
		} finally {
			close();
		}
	}

	/**
	 * 接收DataSendThread的帧（data port），每帧后回复一行
	 */
	public void serveFrames() {
		String ip = socket.getInetAddress().getHostAddress();
		DataInputStream dis = new DataInputStream(in);
		try {
			while (true) {
				int len;
				try {
					len = dis.readInt();
				} catch (EOFException e) {
					break;
				}
				byte[] name = new byte[dis.readUnsignedByte()];
				int type = dis.readUnsignedByte();
				dis.readFully(name);
				byte[] payload = new byte[len];
				dis.readFully(payload);
				if (type == 0) {
					master.seen("frame:HeartBeat", new String(payload));
				} else if (type == 1 || type == 2) {
					File file = master.uploadFile("frames", System.currentTimeMillis() + "_" + master.nextSeq() + (type == 1 ? ".zip" : ".csv"));
					FileUtils.writeByteArrayToFile(file, payload);
					master.seen(type == 1 ? "frame:DetectZip" : "frame:DetectData", file.getPath() + " (" + len + " bytes)");
				} else if (type == 3) {
					Object results = new ObjectInputStream(new ByteArrayInputStream(payload)).readObject();
					master.seen("frame:ObjTaskResult", String.valueOf(results));
				} else if (type == 4) {
					DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
					byte[] msg = new byte[p.readInt()];
					p.readFully(msg);
					File file = master.uploadFile("frames", new File(new String(name)).getName());
					FileUtils.writeByteArrayToFile(file, Arrays.copyOfRange(payload, 4 + msg.length, payload.length));
					master.seen("frame:FileTaskReturn", new String(msg) + " " + file.getPath() + " (" + file.length() + " bytes)");
				} else {
					master.seen("frame:unknown", "type " + type + ", " + len + " bytes");
				}
				sendMessageByChar(SUCCESS);
			}
		} catch (Exception e) {
			logger.error("Data connection from " + ip + " failed: " + Utils.printExceptionStack(e));
		} finally {
			close();
		}
	}

	/**
	 * 断点续传接收一个文件（bpSendFile的对端），存入上传目录
	 */
	private File receiveOne(String type, String name) throws Exception {
		File file = master.uploadFile(type, new File(name).getName());
		FileUtils.deleteQuietly(file);
		bpReceiveFile(file.getPath());
		return file;
	}

	/**
	 * 接收sendFileByBath发出的一批文件（目录、文件列表、文件内容），存入上传目录
	 */
	private List<File> receiveBatch(String type) throws Exception {
		String dir = receiveMessageByChar();
		sendMessageByChar(SUCCESS);
		List<File> files = new ArrayList<File>();
		@SuppressWarnings("unchecked")
		List<String[]> list = (List<String[]>) receiveObject();
		DataInputStream dis = new DataInputStream(in);
		for (String[] arr : list) {
			String path = arr[0].replaceAll("\\\\", "/");
			int at = path.indexOf(dir + "/");
			File file = master.uploadFile(type, at < 0 ? new File(path).getName() : path.substring(at + dir.length() + 1));
			byte[] data = new byte[Integer.parseInt(arr[1])];
			dis.readFully(data);
			FileUtils.writeByteArrayToFile(file, data);
			files.add(file);
		}
		return files;
	}

	/**
	 * 向agent发送一条命令（agent_port，protocol.md §3），打印agent的每一行应答
	 * 
	 * @param cmd 命令
	 * @param payload 命令内容（一行；collectNonRltTaskResult可多行）
	 * @param files 命令携带的文件
	 * @return agent的应答
	 */
	public List<String> sendCommand(String cmd, String payload, List<File> files) throws Exception {
		List<String> replies = new ArrayList<String>();
		try {
			sendMessageByChar(cmd);
			if (REQ_HAND_SHAKE.equals(cmd)) {
				reply(replies);
			} else if (REQ_SERVER_SYSTEMDATE.equals(cmd)) {
				reply(replies);
				sendMessageByChar(SUCCESS);
			} else if (SERVER_COLLECT_DATA.equals(cmd)) {
				collectData(replies);
			} else if (SERVER_GET_TASKRESULT.equals(cmd)) {
				reply(replies);
				for (String line : payload == null ? new String[0] : payload.split("\r?\n")) {
					if (line.trim().length() > 0) {
						sendMessageByChar(line.trim());
						reply(replies);
					}
				}
				sendMessageByChar(END);
				reply(replies);
			} else if (REQ_CERT.equals(cmd)) {
				reply(replies);
				sendFileByByte(files.get(0));
				reply(replies);
			} else if (SEND_PLUGIN_SCRIPT_FILE.equals(cmd)) {
				reply(replies);
				sendMessageByChar(oneLine(payload));
				reply(replies);
				bpSendFileByBath(files, files.isEmpty() ? "" : files.get(0).getAbsoluteFile().getParent());
				reply(replies);
			} else if (SERVER_FILE_PUSH.equals(cmd) || SERVER_UPGRADE.equals(cmd)) {
				reply(replies);
				sendMessageByChar(oneLine(payload));
				reply(replies);
				if (payload != null && payload.contains("taskInfo")) {
					List<FileComment> list = new ArrayList<FileComment>();
					for (File f : files) {
						list.add(new FileComment(f.getAbsolutePath(), 0, f.length(), null));
					}
					bpSendFileByBathMD5(list);
				}
				reply(replies);
				sendMessageByChar(SUCCESS);
			} else if (SERVER_TASK.equals(cmd) || SERVER_TASK_CANCEL.equals(cmd)) {
				reply(replies);
				sendMessageByChar(oneLine(payload));
				reply(replies);
				sendMessageByChar(SUCCESS);
			} else if (SERVER_UPDATE_CONFIG.equals(cmd) || ACTIVE_ALARM_START_ALERT.equals(cmd)) {
				reply(replies);
				sendMessageByChar(oneLine(payload));
				reply(replies);
			} else {
				reply(replies);
			}
		} finally {
			close();
		}
		return replies;
	}

	/**
	 * byte:collectData：按agent的每个首行接收 ZIP/CSV/OBJ/RET，直到 end
	 */
	private void collectData(List<String> replies) throws Exception {
		String type;
		while ((type = reply(replies)) != null && !END.equals(type)) {
			sendMessageByChar(SUCCESS);
			if (DATA_TYPE_CSV_DETECT.equals(type)) {
				print("received " + receiveBatch("collect"));
			} else if (DATA_TYPE_OBJ_TASKRESULT.equals(type)) {
				print("received " + receiveObject());
			} else if (DATA_TYPE_FILE_TASKETURN.equals(type)) {
				reply(replies);
				sendMessageByChar(SUCCESS);
				String name = reply(replies);
				sendMessageByChar(SUCCESS);
				print("received " + receiveOne("collect", name));
			} else {
				String name = reply(replies);
				sendMessageByChar(SUCCESS);
				print("received " + receiveOne("collect", name));
			}
			sendMessageByChar(SUCCESS);
		}
	}

	private String reply(List<String> replies) throws Exception {
		String line = receiveMessageByChar();
		replies.add(line);
		print(line);
		return line;
	}

	private void print(String line) {
		if (master.printReplies) {
			System.out.println(line);
		}
	}

	private static String oneLine(String payload) {
		return payload == null ? "" : payload.replaceAll("[\r\n]+", "");
	}
}
