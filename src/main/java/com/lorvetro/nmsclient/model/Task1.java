/*
 * Pairs a file-push task's id with its parameter string, and both stay null until set.
 */
package com.lorvetro.nmsclient.model;

/**
 * 文件推送任务
 */
public class Task1 {
	private Long taskId;
	private String taskParam;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getTaskParam() {
		return taskParam;
	}

	public void setTaskParam(String taskParam) {
		this.taskParam = taskParam;
	}
}
