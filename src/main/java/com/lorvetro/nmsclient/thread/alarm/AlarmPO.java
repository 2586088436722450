/*
 * Holds one alarm-check rule built from a SetInfo by AlarmUtil.getAlarmPO, and read by AlarmThread
 * on each polling pass. The id keys AlarmThread's per-rule state, type and procIden name the data
 * subdirectory and appear in alarm messages, and the process fields choose how a missing-data
 * result is refined.
 */
package com.lorvetro.nmsclient.thread.alarm;

public class AlarmPO{

	private long id;
	private String type;
	private String procIden;
	/**
	 * Interval in minutes; AlarmThread looks back four of these intervals for data files.
	 */
	private long checkGap;
	/**
	 * When true, a missing-data result also checks the process or plugin behind the rule.
	 */
	private boolean isproc;
	private String proc;
	/**
	 * Passed with processSearchKeyCode to ProcessUtil.checkPidAndGetPid to find the process.
	 */
	private String pidFileStr;
	private String processSearchKeyCode;
	/**
	 * Epoch milliseconds; AlarmThread skips this rule while the current time is before it, and
	 * null means check at once.
	 */
	private Long controlStartTime;
	/**
	 * The value "2" makes AlarmThread check for a plugin task instead of a process.
	 */
	private String IsControlStart;


	public AlarmPO() {
		super();
	}
	
	/**
	 * The last three arguments come in a different order from the fields: controlStartTime, then
	 * processSearchKeyCode, then IsControlStart.
	 */
	public AlarmPO(long id, String type, String procIden, long checkGap,	boolean isproc, String proc, String pidFileStr,Long controlStartTime,String processSearchKeyCode,String IsControlStart ) {
		super();
		this.id = id;
		this.type = type;
		this.procIden = procIden;
		this.checkGap = checkGap;
		this.isproc = isproc;
		this.proc = proc;
		this.pidFileStr = pidFileStr;
		this.controlStartTime = controlStartTime;
		this.processSearchKeyCode=processSearchKeyCode;
		this.IsControlStart=IsControlStart;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getProcIden() {
		return procIden;
	}
	public void setProcIden(String procIden) {
		this.procIden = procIden;
	}
	public long getCheckGap() {
		return checkGap;
	}
	public void setCheckGap(long checkGap) {
		this.checkGap = checkGap;
	}
	public boolean isIsproc() {
		return isproc;
	}
	public void setIsproc(boolean isproc) {
		this.isproc = isproc;
	}
	
	public String getProc() {
		return proc;
	}

	public void setProc(String proc) {
		this.proc = proc;
	}
	
	public String getPidFileStr() {
		return pidFileStr;
	}

	public void setPidFileStr(String pidFileStr) {
		this.pidFileStr = pidFileStr;
	}

	
	public Long getControlStartTime() {
		return controlStartTime;
	}

	
	public void setControlStartTime(Long controlStartTime) {
		this.controlStartTime = controlStartTime;
	}
	
	public String getProcessSearchKeyCode() {
		return processSearchKeyCode;
	}

	public void setProcessSearchKeyCode(String processSearchKeyCode) {
		this.processSearchKeyCode = processSearchKeyCode;
	}

	public String getIsControlStart() {
		return IsControlStart;
	}

	public void setIsControlStart(String isControlStart) {
		IsControlStart = isControlStart;
	}
	

}
