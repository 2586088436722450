/*
 * Carries a file push's parameters as seven string fields with plain getters and setters. No field
 * is checked or parsed, so values such as isCover and permisson reach the caller exactly as they
 * were set.
 */
package com.lorvetro.nmsclient.model;

/**
 * 文件推送参数
 */
public class ParamFilePush {
	/**
	 * Every field is null until its setter runs, and each getter hands back null for a field that
	 * was never set.
	 */
	private String fileName;
	private String destPath;
	private String username;
	private String groupName;
	private String param1;
	private String isCover;
	private String permisson;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getIsCover() {
		return isCover;
	}

	public void setIsCover(String isCover) {
		this.isCover = isCover;
	}

	public String getPermisson() {
		return permisson;
	}

	public void setPermisson(String permisson) {
		this.permisson = permisson;
	}
}
