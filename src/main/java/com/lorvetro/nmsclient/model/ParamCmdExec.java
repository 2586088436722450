/*
 * Gathers the parameters for running one command: the command, y/n switches for forcing, resident
 * mode, returning results and attachment mode, where results go, a wait limit, the run-as user and
 * arguments. Every field is a String or String array that starts null. Each is stored and returned
 * as given, with no parsing, checking or defaults applied here, so the root default named in the
 * comments is not filled in.
 */
package com.lorvetro.nmsclient.model;

public class ParamCmdExec {
	// 模块名
	private String execCmd = null;
	// 是否强制执行，y:强制执行，n:不是强制，即检查状态是启动或停止不匹配才执行相关命令操作
	private String forceExec = null;
	// 是否常驻服务，y:是，n:否 ( 注:模块名为startup时忽略此参数 )
	private String residentFlag = null;
	// 是否返回执行结果,y or n
	private String execResult = null;
	// 是否以attachment返回邮件服务器执行结果文件模式，y:是,n:否
	private String returnFlag = null;
	// 执行结果返回文件存放路径，服务器端
	private String returnPath = null;
	// 最大等待时间，单位：秒
	private String maxWaitTime = null;
	// 以何用户运行，默认:root
	private String username = null;
	// 执行命令所带的参数
	private String[] execParams = null;
	// 打开界面
	private String param1 = null;
	
	public String getExecCmd() {
		return execCmd;
	}
	public void setExecCmd(String execCmd) {
		this.execCmd = execCmd;
	}
	public String getForceExec() {
		return forceExec;
	}
	public void setForceExec(String forceExec) {
		this.forceExec = forceExec;
	}
	public String getResidentFlag() {
		return residentFlag;
	}
	public void setResidentFlag(String residentFlag) {
		this.residentFlag = residentFlag;
	}
	public String getExecResult() {
		return execResult;
	}
	public void setExecResult(String execResult) {
		this.execResult = execResult;
	}
	public String getReturnFlag() {
		return returnFlag;
	}
	public void setReturnFlag(String returnFlag) {
		this.returnFlag = returnFlag;
	}
	public String getReturnPath() {
		return returnPath;
	}
	public void setReturnPath(String returnPath) {
		this.returnPath = returnPath;
	}
	public String getMaxWaitTime() {
		return maxWaitTime;
	}
	/**
	 * The wait limit is kept as text, so any use of it as a number of seconds needs the reader to
	 * parse it first.
	 */
	public void setMaxWaitTime(String maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String[] getExecParams() {
		return execParams;
	}
	/**
	 * Stores the given array by reference, so the caller and this object share it.
	 */
	public void setExecParams(String[] execParams) {
		this.execParams = execParams;
	}
	public String getParam1() {
		return param1;
	}
	public void setParam1(String param1) {
		this.param1 = param1;
	}
}
