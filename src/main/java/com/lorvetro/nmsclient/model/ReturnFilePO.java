/*
 * Records one task's return file, holding its ids, state, loop flag, start and end times, file
 * name and description behind plain accessors.
 */
package com.lorvetro.nmsclient.model;

import java.util.Date;

/**
 * 任务回传文件记录，以JSON写入.return文件
 */
public class ReturnFilePO {
	/**
	 * taskId and uuid are boxed Long and may be null. taskType, state and isLoop are primitive
	 * long and read as 0 when never set, so a missing value among those three looks the same as an
	 * explicit 0.
	 */
	private Long taskId;
	private long taskType;
	private Long uuid;
	private long state;
	/**
	 * The setters keep the Date objects they are given, so a caller that mutates one afterwards
	 * also changes this record.
	 */
	private Date startTime;
	private Date endTime;
	private long isLoop;
	private String returnFileName;
	private String resDesc;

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

	public Long getUuid() {
		return uuid;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public long getState() {
		return state;
	}

	public void setState(long state) {
		this.state = state;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public long getIsLoop() {
		return isLoop;
	}

	public void setIsLoop(long isLoop) {
		this.isLoop = isLoop;
	}

	public String getReturnFileName() {
		return returnFileName;
	}

	public void setReturnFileName(String returnFileName) {
		this.returnFileName = returnFileName;
	}

	public String getResDesc() {
		return resDesc;
	}

	public void setResDesc(String resDesc) {
		this.resDesc = resDesc;
	}
}
