/*
 * Carries one command execution record: its id, type, receive path, command name and parameters,
 * state, version and loop flag, each stored and returned as given with no checks.
 */
package com.lorvetro.nmsclient.model;

public class CommandPO {

    private Long execId;
    /**
     * execType, execState and isLoop are primitive longs that read 0 until set, while execId and
     * execVersion start as null; an unset execState therefore reads 0.
     */
    private long execType; // 0执行命令 2代表是定制策略
    private String srcPath; // 数据接收路径
    private String commandName; // 命令名称
    private String commandParam; // 命令参数
    /* 1成功 2执行中 3失败  4待执行 */
    private long execState;
    private Long execVersion; // 执行版本
    /**
     * Only stored and returned; nothing here limits which values it may take.
     */
    private long isLoop;
    


	public Long getExecId() {
		return execId;
	}

	public void setExecId(Long execId) {
		this.execId = execId;
	}

	public long getExecType() {
		return execType;
	}

	public void setExecType(long execType) {
		this.execType = execType;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public String getCommandParam() {
		return commandParam;
	}

	public void setCommandParam(String commandParam) {
		this.commandParam = commandParam;
	}
	
	public long getExecState() {
		return execState;
	}
	
	public void setExecState(long execState) {
		this.execState = execState;
	}

	public Long getExecVersion() {
		return execVersion;
	}

	public void setExecVersion(Long execVersion) {
		this.execVersion = execVersion;
	}

	public long getIsLoop() {
		return isLoop;
	}

	public void setIsLoop(long isLoop) {
		this.isLoop = isLoop;
	}

}
