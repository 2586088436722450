/*
 * Describes one transferred file as a Serializable value: its name, its start and end offsets and
 * its MD5. Only start can change after construction.
 */
package com.socket.utils;

import java.io.Serializable;

/**
 * 传输文件描述：文件名、起止位置、MD5，agent与主控端两侧共用
 */
public class FileComment implements Serializable {
	/**
	 * Java serialization compares this id, so both sides need the same id and compatible fields
	 * for an object to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String fileName;
	private long start;
	private long end;
	private String md5Val;

	public FileComment(String fileName, long start, long end, String md5Val) {
		this.fileName = fileName;
		this.start = start;
		this.end = end;
		this.md5Val = md5Val;
	}

	public String getFileName() {
		return fileName;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public String getMd5Val() {
		return md5Val;
	}
}
