/*
 * Describes one package upgrade: the package and cover names, install user, group and permissions,
 * pid and startup file paths, and files to delete. It also carries the command-style settings
 * forceExec, maxWaitTime and execParams. It nests a ParamBackup array for backup steps and a
 * ParamCoverUpdate array, so one object carries the whole upgrade plan. Fields are set and read
 * only through plain accessors, and the root and 755 defaults named in the field comments are not
 * applied here, so an unset field reads null.
 */
package com.lorvetro.nmsclient.model;

public class ParamUpgrade {
	// 包名称
	private String fileName = null;
	// 掩护程序名称
	private String cover = null;
	// 是否创建覆盖目录的备份目录，y:创建，n:不创建
	private String isCreateCover = null;
	// 以何用户安装，默认为root
	private String username = null;
	// login用户
	private String param1 = null;
	// 以何用户组安装，默认为root
	private String groupName = null;
	// 安装后修改的文件权限，默认为755，多个文件以分号分隔，无空格
	private String permisson = null;
	// backup模块配置对象
	private ParamBackup[] backups = null;
	private ParamCoverUpdate[] recoverys;
	


	// 程序运行后pid所在文件路径
	private String pidFile = null;
	// 安装后自动启动脚本存放路径
	private String startupFile = null;
	
	// 文件删除列表,多个值以;间隔
	private String[] delete = null;

	/**
	 * isAbs, forceExec, maxWaitTime and execParams share names with fields of ParamBackup and
	 * ParamCmdExec but are separate fields held on this object, set independently of those.
	 */
	private String isAbs = null;
	private String forceExec;
	private String maxWaitTime;
	private String[] execParams;
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public ParamBackup[] getBackups() {
		return backups;
	}

	/**
	 * Stores the given array itself, so changing its elements later changes what getBackups
	 * returns.
	 */
	public void setBackups(ParamBackup[] backups) {
		this.backups = backups;
	}

	public String getPidFile() {
		return pidFile;
	}

	public void setPidFile(String pidFile) {
		this.pidFile = pidFile;
	}

	public String getStartupFile() {
		return startupFile;
	}

	public void setStartupFile(String startupFile) {
		this.startupFile = startupFile;
	}

	public String[] getDelete() {
		return delete;
	}

	public void setDelete(String[] delete) {
		this.delete = delete;
	}

	public String getIsCreateCover() {
		return isCreateCover;
	}

	public void setIsCreateCover(String isCreateCover) {
		this.isCreateCover = isCreateCover;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPermisson() {
		return permisson;
	}

	public void setPermisson(String permisson) {
		this.permisson = permisson;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getIsAbs() {
		return isAbs;
	}

	public void setIsAbs(String isAbs) {
		this.isAbs = isAbs;
	}

	public String getForceExec() {
		return forceExec;
	}

	public void setForceExec(String forceExec) {
		this.forceExec = forceExec;
	}

	public String getMaxWaitTime() {
		return maxWaitTime;
	}

	public void setMaxWaitTime(String maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}

	public void setExecParams(String[] execParams) {
		this.execParams = execParams;
	}

	public String[] getExecParams() {
		return execParams;
	}

	public ParamCoverUpdate[] getRecoverys() {
		return recoverys;
	}

	public void setRecoverys(ParamCoverUpdate[] recoverys) {
		this.recoverys = recoverys;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}
	

	
	
}
