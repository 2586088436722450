/*
 * Builds separator-joined text messages for alarms and client errors and submits each one as an
 * SSLClient task to Common.service. It also converts a SetInfo into the AlarmPO that AlarmThread
 * checks.
 */
package com.lorvetro.nmsclient.thread.alarm;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.config.DetecConfOper;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.thread.socket.SSLClient;
import com.lorvetro.nmsclient.util.Utils;

import java.util.Date;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class AlarmUtil {
	
	static Logger logger = Logger.getLogger(AlarmUtil.class);

	/**
	 * 发送预警信息
	 * 消息格式：alarmId + seprator + Contants.AGENT_HOST_UUID + seprator + checkType + seprator + procIden + seprator + start.getTime() + seprator + end.getTime() + seprator + alarmLevel + seprator + state + seprator + alarmMsg + seprator + showNum
	 * @param alarm AlarmPO
	 * @param start 开始时间
	 * @param end 结束时间
	 * @param alarmLevel 告警级别
	 * @param state 状态
	 * @param alarmMsg 错误信息
	 * @param showNum 实例化个数信息
	 */
	public static void sendAlarmMsg(AlarmPO alarm,Date start,Date end,int alarmLevel,int state,String alarmMsg,String... showNum){
		sendAlarmMsg(alarm.getId(),alarm.getType(),alarm.getProcIden(), start, end, alarmLevel, state, alarmMsg, showNum);
	}
	
	
	public static void sendAlarmMsg(Long alarmId,String checkType,String procIden,Date start,Date end,int alarmLevel,int state,String alarmMsg,String... showNum){
		// Fields are joined with "$@$", so a field that contains this text would break the message
		// layout.
		String seprator = "$@$";
		String showAlarmNum = "";
		// Only the first extra showNum value is used; with none, the last field is empty.
		if(showNum!=null&&showNum.length>0)
			showAlarmNum = showNum[0];
		
		// start and end are written as epoch milliseconds, so both must be non-null.
		String msg = alarmId + seprator + Contants.AGENT_HOST_UUID + seprator + checkType + seprator + procIden + seprator + start.getTime() + seprator + end.getTime() + seprator+alarmLevel + seprator + state + seprator + alarmMsg + seprator + showAlarmNum;
		
		// Sending is asynchronous: this returns once the task is queued, and the log line below
		// does not confirm that delivery happened.
		Common.service.submit(new SSLClient(Thread.currentThread().getName(),"char:alarm",msg)); 
		
		logger.warn("Active alarm level"+alarmLevel+" >> setId: "+alarmId +"，"+ checkType + "_" + procIden +"，state: " + state + " > " + alarmMsg + "，showNum: " + showAlarmNum);
	}
	
	/**
	 * Fills the AlarmPO constructor in its own argument order, with controlStartTime before
	 * processSearchKeyCode.
	 */
	public static AlarmPO getAlarmPO(SetInfo setInfo){
		
		return new AlarmPO(setInfo.getId(), setInfo.getCheckTypeName(), setInfo.getProcessIden(), setInfo.getCheckGap(), DetecConfOper.isProcess(setInfo), DetecConfOper.getProcess(setInfo), setInfo.getProcessFile(),setInfo.getControlStartTime(),setInfo.getProcessSearchKeyCode(),setInfo.getIsControlStart());
	}
	
	/**
	 * 发送异常信息
	 * @param errorCode ErrorCode
	 * @param errorIp 最有可能造成异常的ip地址
	 * @param errorDesc 异常描述
	 */
	public static void sendNMSErrorMsg(ErrorCode errorCode,String errorIp,String errorDesc){
		String seprator = "$@$";
		try{
			// The field after the timestamp is always "1".
			String msg = errorCode.toString()+seprator+Utils.getLocalIp()+seprator+errorIp+seprator+System.currentTimeMillis()+seprator+"1"+seprator+errorDesc;
			
			Future<?> future =Common.service.submit(new SSLClient(Thread.currentThread().getName(),"char:ncErrorInfo",msg));
			
			// Only a port-listener failure blocks until the send finishes; every other code is
			// sent in the background.
			if(errorCode.equals(ErrorCode.ProtListenerError)
					){
				future.get();  // 端口监听失败时等待发送完成
			}
			logger.error("Abnormal information "+errorCode +" >> errorIp: "+ errorIp +" > "+errorDesc);
		}catch(Exception e){
		    // Failures, including any thrown by future.get, are only logged, so callers never see
		    // an exception.
		    logger.error(e);
		}
		
	}
	
}
