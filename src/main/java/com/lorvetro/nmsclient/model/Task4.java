/*
 * Holds one task's record: its ids, task and command types, command name, parameters and script
 * path, a numeric state, start and end times, a loop flag with its period, and a state used when
 * resuming after a restart. It is a plain holder with no logic beyond its accessors.
 */
package com.lorvetro.nmsclient.model;

public class Task4 {
	private Long taskId;
	/**
	 * taskType, commandType, state, isLoop and loopDelay are primitive longs that read 0 until
	 * set; for state, 0 is the pending value listed below. The Long fields start null.
	 */
	private long taskType;
	private long commandType; // 0,1执行命令 2,3代表是定制策略
	private String commandName;
	private String commandParam;
	private String scriptPath;
	/* 0待执行 1执行中 2成功 3失败  4执行中(中间过程中) 5失败(中间过程中)*/
	private long state;
	private Long startTime;
	private Long endTime;
	private long isLoop;
	/**
	 * No unit is fixed here. The value is stored and returned unchanged, and like isLoop it reads
	 * 0 when never set.
	 */
	private long loopDelay;	//执行周期
	private Long missionState;  // 重启完成阶段恢复执行的任务状态
	private Long oldTaskId;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public long getTaskType() {
		return taskType;
	}

	public void setTaskType(long taskType) {
		this.taskType = taskType;
	}

	public long getCommandType() {
		return commandType;
	}

	public void setCommandType(long commandType) {
		this.commandType = commandType;
	}

	public long getState() {
		return state;
	}

	public void setState(long state) {
		this.state = state;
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

	public String getScriptPath() {
		return scriptPath;
	}

	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public long getIsLoop() {
		return isLoop;
	}

	public void setIsLoop(long isLoop) {
		this.isLoop = isLoop;
	}

	public long getLoopDelay() {
		return loopDelay;
	}

	public void setLoopDelay(long loopDelay) {
		this.loopDelay = loopDelay;
	}

	public Long getMissionState() {
		return missionState;
	}

	public void setMissionState(Long missionState) {
		this.missionState = missionState;
	}

	public Long getOldTaskId() {
		return oldTaskId;
	}

	public void setOldTaskId(Long oldTaskId) {
		this.oldTaskId = oldTaskId;
	}
	
}
