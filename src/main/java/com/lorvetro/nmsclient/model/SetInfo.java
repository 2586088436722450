/*
 * Describes one configured check for a node: its type, its timing (gap, timeout, max tries, plan
 * time, upload gap), its on/off state and judging way, and the process file and path it watches.
 * It also holds start-control and scheduling flags and display ids. getValArr flattens these
 * settings into key=value strings, given an outside uuid and a data directory, and adds a
 * temporary-directory entry only for scheduled checks. toString lists every field by reflection,
 * and because all fields are object types, unset ones print as 'null' in both outputs.
 */
package com.lorvetro.nmsclient.model;

import com.lorvetro.nmsclient.common.Contants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class SetInfo {

	private Long id;
	private String checkTypeName; // 检查类型 (资源利用率,文件内容匹配,存活性检测',版本核对)

	private Long checkTypeId; // 检查项Id, 255:资源利用率（磁盘，内存），256：线程存活性检测，257：文件内容匹配，258：版
														// 本核对
	private Long checkMaxTimes; // 符合检查条件的最大检查次数(多次之后均不通过)
	private Long checkGap; // 检查时间间隔(马上检查完成上次检查之后，还需要间隔多久，才再次检查)
	private Long checkOutTime; // 检查超时时间
	private Long planCheckTime; // 计划开始时间
	private Long uploadGap; // 上报时间间隔
	private String checkState; // 检查状态(0:不检查，1:检查)
	private String checkWay; // 判断方式(1:阈值，2:规则变化)
	private String processFile; // 进程配置文件名
	private String processIden; // 进程配置文件中的备注(进程的标识,检测项的标识)
	private String processPath; // 进程检查文件路径(配置文件的路径,包含了上面的配置文件名字)
	private String IsControlStart; // 是否受启停控制(0:不受控，1:受控)
	private Long controlStartTime; // 控制启动参考时间
	// 是否波次执行(0:一次执行,1:波次执行)
	private String isSchedule;
	// 防重匹配的关键字
	private String processSearchKeyCode;
	
	// 首页模块id
	private String nodeGroupsId;
	
	// 首页子模块id
	private String nodeIpsId;
	
	// 界面显示的层级
	private Long viewLevel;
	
	private String nodeIp2;
	private Long isSNMP;
	//组件最后一次检测时间
	private Long lastMergeDetecTime;
	
	
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	
	
	public String getCheckTypeName() {
		return checkTypeName;
	}
	public void setCheckTypeName(String checkTypeName) {
		this.checkTypeName = checkTypeName;
	}
	public Long getCheckTypeId() {
		return checkTypeId;
	}

	public Long getCheckMaxTimes() {
		return checkMaxTimes;
	}
	public void setCheckMaxTimes(Long checkMaxTimes) {
		this.checkMaxTimes = checkMaxTimes;
	}
	public Long getCheckGap() {
		return checkGap;
	}
	public void setCheckGap(Long checkGap) {
		this.checkGap = checkGap;
	}
	public Long getCheckOutTime() {
		return checkOutTime;
	}
	public void setCheckOutTime(Long checkOutTime) {
		this.checkOutTime = checkOutTime;
	}
	public String getCheckState() {
		return checkState;
	}
	public void setCheckState(String checkState) {
		this.checkState = checkState;
	}
	
	public String getProcessIden() {
		return processIden;
	}
	public void setProcessIden(String processIden) {
		this.processIden = processIden;
	}
	public String getProcessFile() {
		return processFile;
	}
	public void setProcessFile(String processFile) {
		this.processFile = processFile;
	}
	public String getProcessPath() {
		return processPath;
	}
	public void setProcessPath(String processPath) {
		this.processPath = processPath;
	}
	public void setCheckTypeId(Long checkTypeId) {
		this.checkTypeId = checkTypeId;
	}
	public String getCheckWay() {
		return checkWay;
	}
	public void setCheckWay(String checkWay) {
		this.checkWay = checkWay;
	}
	/**给探测器使用*/
	// pubInfo=1043,437,日志检查,0
	public String[] getValArr(Long uuid,String dataFileDir) {
		// Builds the entries in a fixed order. pubInfo comes first, holding uuid, id,
		// checkTypeName and processIden joined by commas. It is followed by checkState, checkGap,
		// checkOutTime, checkMaxTimes, planCheckTime, uploadGap and dataFileDir, so the array
		// holds eight strings, or nine when the schedule entry is added.
		List<String> list = new ArrayList<String>();
		list.add(new StringBuilder()
				.append("pubInfo=").append(uuid)
				.append(",").append(id)
				.append(",").append(checkTypeName)
				.append(",").append(processIden)
				.toString()
				);
		list.add(new StringBuilder().append("checkState=").append(checkState).toString());
		list.add(new StringBuilder().append("checkGap=").append(checkGap ).toString());
		list.add(new StringBuilder().append("checkOutTime=").append(checkOutTime).toString());
		list.add(new StringBuilder().append("checkMaxTimes=").append(checkMaxTimes).toString());
		list.add(new StringBuilder().append("planCheckTime=").append(planCheckTime).toString());
		list.add(new StringBuilder().append("uploadGap=").append(uploadGap ).toString());
		list.add(new StringBuilder().append("dataFileDir=").append(dataFileDir).toString());
		
		try {
			// A tempDataFileDir entry is added only when isSchedule equals "1"; null or any other
			// value skips it. Because the literal is on the left of equals, a null isSchedule does
			// not throw.
			if("1".equals(isSchedule)) {
				// Takes just the last path part of dataFileDir and places it under
				// Contants.localTempDataIncomingPath, resolved to canonical form. For dataFileDir
				// '/data/in/set437', the entry names set437 inside that temp path. dataFileDir
				// must be non-null here, since new File(null) throws a NullPointerException that
				// the catch below does not handle.
				File dataDir = new File(dataFileDir);
				File tempDataDir = new File(Contants.localTempDataIncomingPath, dataDir.getName());
				list.add(new StringBuilder().append("tempDataFileDir=").append(tempDataDir.getCanonicalPath()).toString());
			}
		} catch (IOException e) {
			// A failure to resolve the canonical path is only printed. The tempDataFileDir entry
			// is then left out, and the other eight entries are still returned.
			e.printStackTrace();
		}
		
		String[] val = new String[list.size()];
		list.toArray(val);
		return val;
		
	}
	public String getIsControlStart() {
		return IsControlStart;
	}
	public void setIsControlStart(String isControlStart) {
		IsControlStart = isControlStart;
	}
	
	
	
	public Long getUploadGap() {
		return uploadGap;
	}
	public void setUploadGap(Long uploadGap) {
		this.uploadGap = uploadGap;
	}
	public String getIsSchedule() {
		return isSchedule;
	}
	public void setIsSchedule(String isSchedule) {
		this.isSchedule = isSchedule;
	}
	public Long getControlStartTime() {
		return controlStartTime;
	}
	public void setControlStartTime(Long controlStartTime) {
		this.controlStartTime = controlStartTime;
	}
	public Long getPlanCheckTime() {
		return planCheckTime;
	}
	public void setPlanCheckTime(Long planCheckTime) {
		this.planCheckTime = planCheckTime;
	}
	public String getProcessSearchKeyCode() {
		return processSearchKeyCode;
	}
	public void setProcessSearchKeyCode(String processSearchKeyCode) {
		this.processSearchKeyCode = processSearchKeyCode;
	}
	public String getNodeGroupsId() {
		return nodeGroupsId;
	}
	public void setNodeGroupsId(String nodeGroupsId) {
		this.nodeGroupsId = nodeGroupsId;
	}
	public String getNodeIpsId() {
		return nodeIpsId;
	}
	public void setNodeIpsId(String nodeIpsId) {
		this.nodeIpsId = nodeIpsId;
	}
	public Long getViewLevel() {
		return viewLevel;
	}
	public void setViewLevel(Long viewLevel) {
		this.viewLevel = viewLevel;
	}
	public String getNodeIp2() {
		return nodeIp2;
	}
	public void setNodeIp2(String nodeIp2) {
		this.nodeIp2 = nodeIp2;
	}
	public Long getIsSNMP() {
		return isSNMP;
	}
	public void setIsSNMP(Long isSNMP) {
		this.isSNMP = isSNMP;
	}
	public void setLastMergeDetecTime(Long lastMergeDetecTime) {
		this.lastMergeDetecTime = lastMergeDetecTime;
	}
	public Long getLastMergeDetecTime() {
		return lastMergeDetecTime;
	}
	@Override
	public String toString() {
		// Works by reflection over the declared fields, so fields added later show up without
		// editing this method.
		return ReflectionToStringBuilder.toString(this);
	}
	
	
	
}
