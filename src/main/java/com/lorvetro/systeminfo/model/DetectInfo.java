/*
 * Holds what one detection returns: the detail lines, a description of why fetching them failed,
 * related rows keyed by a detail line's label, and a disk message. GetInfoRun treats a missing or
 * empty detail list as a failed fetch.
 */
package com.lorvetro.systeminfo.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 信息检测数据info
 *
 */
public class DetectInfo {
	/**
	 * 检测返回详细信息，如果没有则为空
	 */
	private List<String> detailDatas=new LinkedList<String>();
	/**
	 * 检测获取详细信息时，错误原因描述,如果成功则无数据
	 */
	private String descInfo;
	/**
	 * 检测返回详细信息的细节，key值为某一项返回的详细信息的条体的标签，用作数据详细信息的关联信息
	 */
	private Map<String,List<String[]>> relatedDatas;
	
	/**
	 * When not blank, GetInfoRun sends it as an alarm and ends that run at once, so no data file
	 * is written.
	 */
	private String diskMsg;
	
	public List<String> getDetailDatas() {
		return detailDatas;
	}
	public void setDetailDatas(List<String> detailDatas) {
		this.detailDatas = detailDatas;
	}
	public String getDescInfo() {
		return descInfo;
	}
	public void setDescInfo(String descInfo) {
		this.descInfo = descInfo;
	}
	public Map<String, List<String[]>> getRelatedDatas() {
		return relatedDatas;
	}
	public void setRelatedDatas(Map<String, List<String[]>> relatedDatas) {
		this.relatedDatas = relatedDatas;
	}
	public String getDiskMsg() {
		return diskMsg;
	}
	public void setDiskMsg(String diskMsg) {
		this.diskMsg = diskMsg;
	}
	
}
