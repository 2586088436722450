/*
 * Holds one check item's alarm rule. It records which metadata and setInfo records the item
 * belongs to, its comparison symbol, threshold value, level and state, and the marker fields used
 * when judging by rule change. Apart from plain accessors, it has two methods that turn the item
 * into text: toString gives a labelled summary, and toStringVal gives a '|'-joined record. Every
 * field is an object type, so an unset field reads as null and prints as 'null' in both strings.
 */
package com.lorvetro.nmsclient.model;

/**点检项*/
public class AlarmInfo {
	// 这个id 上报的时候用的
	private Long id;
	// 在setInfo中的id
	private Long setInfoId;

	// 检查类型 (资源利用率,文件内容匹配,存活性检测,版本核对)
	private String checkType;

	// 进程文件
	private String processIden;

	// 检测文件Id,在不同的采集项中对应不同的值，作为检测项需要上报该字段
	private Long metadataId;
	
	// 告警阈值公式   1|!|本次检测的目标内存占用为:0
	private String filedCommonts;
	

	// 检测项编号
	private Integer showNum;

	// 告警状态 0:未处理   1:已处理  3:未处理已报警' --- 2   挂起  3 一直存在的(每次心跳都报) 
	private String policeState;

	// 告警符
	private String policeSysmbols;
	
	// 告警报警值
	private String policeValue;

	// '告警级别  0:无警告    1:警告  2:一般告警  3:重要告警  4:紧急告警 5:一键排查'
	private Integer policeLevel;
	
	
	// ((判断方式【不同机器不同告警上报】 1:阈值  2: 规则变化))
	private String marker;
	
	// 当标记是 2 () 时使用
	private Integer markerFiledId;
	private Integer markerFiledShowNum;
	
	
	
	public Long getSetInfoId() {
		return setInfoId;
	}
	public void setSetInfoId(Long setInfoId) {
		this.setInfoId = setInfoId;
	}

	public Long getMetadataId() {
		return metadataId;
	}

	public void setMetadataId(Long metadataId) {
		this.metadataId = metadataId;
	}

	public Integer getShowNum() {
		return showNum;
	}

	public void setShowNum(Integer showNum) {
		this.showNum = showNum;
	}

	public String getPoliceState() {
		return policeState;
	}

	public void setPoliceState(String policeState) {
		this.policeState = policeState;
	}

	/**
	 * policeUnit is declared further down the class, after these accessors, and neither toString
	 * nor toStringVal includes it.
	 */
	public String getPoliceUnit() {
		return policeUnit;
	}

	public void setPoliceUnit(String policeUnit) {
		this.policeUnit = policeUnit;
	}

	public String getPoliceSysmbols() {
		return policeSysmbols;
	}

	public void setPoliceSysmbols(String policeSysmbols) {
		this.policeSysmbols = policeSysmbols;
	}

	// 告警单位
	private String policeUnit;





	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getPoliceLevel() {
  		return policeLevel;
	}

	public void setPoliceLevel(Integer policeLevel) {
		this.policeLevel = policeLevel;
	}

	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}


	public String getProcessIden() {
		return processIden;
	}

	public void setProcessIden(String processIden) {
		this.processIden = processIden;
	}

	
	public String getFiledCommonts() {
		return filedCommonts;
	}

	public void setFiledCommonts(String filedCommonts) {
		this.filedCommonts = filedCommonts;
	}




	public String getPoliceValue() {
		return policeValue;
	}

	public void setPoliceValue(String policeValue) {
		this.policeValue = policeValue;
	}

	/**
	 * Labels only four fields: showNum, policeSysmbols, policeValue and policeLevel. With showNum
	 * 3, symbol '>', value '90' and level 2 it yields
	 * 'showNum=3,policeSysmbols=>,policeValue=90,policeLevel=2'.
	 */
	@Override
	public String toString() {
		return new StringBuilder()
				.append("showNum=").append(showNum).append(",")
				.append("policeSysmbols=").append(policeSysmbols).append(",")
				.append("policeValue=").append(policeValue).append(",")
				.append("policeLevel=").append(policeLevel)
				.toString();
	}
	
	/**
	 * Joins the same four fields plus filedCommonts with '|' and no labels, in that fixed order,
	 * so showNum 3, symbol '>', value '90', level 2 and formula 'f' give '3|>|90|2|f'.
	 * filedCommonts is appended last without escaping, so any '|' inside it stays in the output. A
	 * reader splitting on '|' must treat everything after the fourth separator as that one field.
	 */
	public String toStringVal() {
		return new StringBuilder()
				.append(showNum).append("|")
				.append(policeSysmbols).append("|")
				.append(policeValue).append("|")
				.append(policeLevel).append("|")
				.append(filedCommonts)
				.toString();
	}
	public String getMarker() {
		return marker;
	}
	public void setMarker(String marker) {
		this.marker = marker;
	}
	public Integer getMarkerFiledId() {
		return markerFiledId;
	}
	public void setMarkerFiledId(Integer markerFiledId) {
		this.markerFiledId = markerFiledId;
	}
	public Integer getMarkerFiledShowNum() {
		return markerFiledShowNum;
	}
	public void setMarkerFiledShowNum(Integer markerFiledShowNum) {
		this.markerFiledShowNum = markerFiledShowNum;
	}
	
	
	
	
	
	
}
