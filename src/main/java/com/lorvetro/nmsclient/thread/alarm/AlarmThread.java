/*
 * Checks each alarm rule on every pass for recent data files and keeps per-rule state between
 * passes, so an alarm goes out only after the same problem message repeats. run copies the rules
 * from Common, prunes state for removed rules, and calls alarm for each rule that is due. alarm
 * gets a level and message from checkDataIsExist, refines them with a process or plugin check,
 * then updates the rule's AlarmStateMsg and sends through AlarmUtil on the fourth identical
 * message in a row.
 */
package com.lorvetro.nmsclient.thread.alarm;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.config.DetecConfOper;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class AlarmThread implements Runnable{

	Logger logger = Logger.getLogger(AlarmThread.class);
	
	private String name;
	/**
	 * State per rule id that outlives one run call on the same instance; this is what allows
	 * counting repeats across passes.
	 */
	private Map<Long, AlarmStateMsg> alarmSmMap = new HashMap<Long, AlarmThread.AlarmStateMsg>();
	
	public AlarmThread(String name){
		this.name = name;
	}
	
	
	
	public void run() {

		Thread.currentThread().setName(name);
		logger.debug("主动预警检查开始 ~~~~~~~");
		try{
			
			// Works on a copy, so changes to Common's rules during the pass do not affect this
			// loop.
			Map<Long, AlarmPO> alarmPOs = new HashMap<Long, AlarmPO>(Common.getAlarmPOs());
			
			// Stale entries are removed only when there are more states than rules.
			if(alarmSmMap.size()>alarmPOs.size()){
				Iterator<Long> it = alarmSmMap.keySet().iterator();
				while(it.hasNext()){
					Long key = it.next();
					if(!alarmPOs.containsKey(key)){
						it.remove();
					}
				}
			}

			
			Set<Entry<Long, AlarmPO>> entrys = alarmPOs.entrySet();
			
			int alarmCnt = 0;
			StringBuffer alarmDescInfo = new StringBuffer();
			
			for(Entry<Long, AlarmPO> entry : entrys){

				/**
				 * 如果控制启动时间存在且尚未到达，则跳过，不检查该条规则
				 */
				if(entry.getValue().getControlStartTime()!=null){
					if(entry.getValue().getControlStartTime() > System.currentTimeMillis()){
						continue;
					}
				}
				 
				Long key = entry.getValue().getId();
				// A rule seen for the first time gets an empty state; alarm depends on this entry
				// existing and would fail on a null state otherwise.
				if(alarmSmMap.get(key)==null){
					alarmSmMap.put(key, new AlarmStateMsg(new Date(),0,new StringBuffer(),false));
				}else if(alarmSmMap.get(key).getAlarmMsg().length()==0){
					alarmSmMap.get(key).setStart(new Date());
					
				}
				
				boolean flag = alarm(entry.getValue());
				if(flag){
					alarmCnt++;
					alarmDescInfo.append("\tsetId: " + key + " >> " + entry.getValue().getType() +"_"+ entry.getValue().getProcIden());
					alarmDescInfo.append("\n");
				}
			}
			
			// Rules skipped for a future start time are counted as normal here.
			logger.info("本次预警轮循检查监测设置总数："+alarmPOs.size()+"，正常："+(alarmPOs.size()-alarmCnt)+"，不正常："+alarmCnt);
			if(alarmCnt>0){
				logger.info("本次预警检查不正常的监测如下：\n" + alarmDescInfo.toString());
			}
		}catch(Exception e){
			logger.error("Active early warning thread exception："+Utils.printExceptionStack(e));
		}
		logger.debug("主动预警检查结束 ~~~~~~~");
	}
	
	/**
	 * Returns true when this pass produced a problem message, even before the alarm threshold is
	 * reached.
	 */
	public boolean alarm(AlarmPO alarm) throws Exception{
		
		Long key =alarm.getId();
		String sonDirName = DetecConfOper.getFileName(alarm.getType(), alarm.getProcIden(), null);

		/**
		 * 逻辑说明
		 * 1、检测该时间段内数据目录、DONE目录、ERROR目录中是否有数据
		 * 2、无有效数据且为业务进程时：
		 *   	若业务进程管理为2 检测插件是否存在
		 *      否则 检测进程是否存在
		 * 3、同一告警信息连续出现4次时发送告警
		 */
		
		StringBuffer sbMsg = new StringBuffer();
		
		int alarmLevel = checkDataIsExist(sonDirName, alarm.getCheckGap(), sbMsg);
		
		// The process or plugin refinement runs only when data is missing.
		if(alarmLevel!=0){

			if(alarm.isIsproc()){
				if("2".equals(alarm.getIsControlStart())){//业务进程管理开关.用来判断是否检测业务进程
					// 为2 检测插件
					if(Common.containPluginDetecFuture(key)){ 
						String temp =sbMsg.toString();
						sbMsg.delete(0, sbMsg.length());
						// A plugin task is present but no data arrived, so the level rises to 2
						// and the data message is kept after the prefix.
						sbMsg.append("i18n_client.AlarmThread.processExists_n81i" + temp);
						alarmLevel = 2;
					}else{
						sbMsg.delete(0, sbMsg.length());
						// The data message is replaced entirely, because a missing plugin task is
						// reported on its own at level 1.
						sbMsg.append("i18n_client.AlarmThread.loopMission1_n81i“"+alarm.getType()+"”"+"i18n_client.AlarmThread.loopMission2_n81i");
						alarmLevel = 1;
					}
				}else {
					//则监测业务进程
					Object[] objArr = ProcessUtil.checkPidAndGetPid(alarm.getPidFileStr(),alarm.getProcessSearchKeyCode());
					
					// A flag of 0 means the process was not found; in that case pidInfo becomes
					// the whole message.
					int isExistFlag = Integer.parseInt(objArr[0].toString());
					String pidInfo = objArr[1].toString();
					

					if(isExistFlag==0){
						sbMsg.delete(0, sbMsg.length());
						sbMsg.append(pidInfo);
						alarmLevel = 1;
					}else{
						//进程存在
						String temp =sbMsg.toString();
						sbMsg.delete(0, sbMsg.length());
						sbMsg.append("i18n_client.AlarmThread.processExists_n81i" + temp);
						alarmLevel = 2;
					}
					
				}
				
			}
			
		}
		
		
		
		
		AlarmStateMsg asMsg =  alarmSmMap.get(key);
		int times = asMsg.getTimes();
		boolean flag = true;
		// Same message as the last pass: the count goes up. For example, message A on four passes
		// in a row gives counts 1, 2, 3, 4, and the alarm is sent only at 4; later repeats (5, 6,
		// ...) send nothing more.
		if(sbMsg.length()>0&&sbMsg.toString().equals(asMsg.getAlarmMsg().toString())){
			times+=1;
			if(times==4){
				// The stored message is sent with state 0, covering the time from the streak start
				// to now.
				AlarmUtil.sendAlarmMsg(alarm, asMsg.getStart(), new Date(), alarmLevel, 0, asMsg.getAlarmMsg().toString()+ "，i18n_client.AlarmThread.state_n81i" + times + "i18n_client.AlarmThread.times_n81i");
				asMsg.setAlarmState(true);
			}
		}else if(sbMsg.length()>0&&!sbMsg.toString().equals(asMsg.getAlarmMsg().toString())){
			asMsg.getAlarmMsg().delete(0, asMsg.getAlarmMsg().length());
			asMsg.getAlarmMsg().append(sbMsg.toString());
			times = 1;
		}else{
			asMsg.getAlarmMsg().delete(0, asMsg.getAlarmMsg().length());
			times = 0;
			if(asMsg.isAlarmState()){
				asMsg.setAlarmState(false);
			}
			flag = false; 
		}
		asMsg.setTimes(times);
		alarmSmMap.put(key,asMsg);
		return flag;
	}
	

	
	/**
	 * 检查数据文件是否存在
	 * @param sonDirName 子目录名称(checkType_procIden)
	 * @param checkGap 检测时间间隔(分钟)
	 * @param sbMsg 告警信息
	 * @return int 告警级别
	 */
	private int checkDataIsExist(String sonDirName,long checkGap,StringBuffer sbMsg){
		
		int alarmLevel = 0;
	
		// A missing data directory is reported at once with level 1, without checking the DONE and
		// ERROR directories.
		File curDir = new File(Contants.localDataFilePath + File.separator + sonDirName);
		
		if(!curDir.exists()){
			sbMsg.append("i18n_client.AlarmThread.dataFileNotExists1_n81i“" + curDir.getAbsolutePath() + "”i18n_client.AlarmThread.dataFileNotExists2_n81i");
			alarmLevel = 1;
			return alarmLevel;
		}
		
		// Look-back window of four check gaps: checkGap 5 gives 5*60*1000*4 = 1,200,000 ms, which
		// is 20 minutes before now.
		long timeMillis = System.currentTimeMillis()-checkGap*60*1000*4;
		
		/**
		 * 获取有效数据目录中的数据
		 */
		
		File[] rightFiles = FileUtil.getFilesAfterMillis(curDir, timeMillis);

		
		// Any recent file in the live data directory means the data is fine, and the result is
		// level 0 with no message.
		if(rightFiles!=null&&rightFiles.length>0){
			alarmLevel = 0;
			return alarmLevel;
		}
		
		
		
		/**
		 * 在DONE和ERROR目录中查询该时间段的数据
		 */

		
		String dateDirName = DateUtil.getCurrentDate(DateUtil.YYYYMMDD);
		// The window crosses midnight when it starts on an earlier day (always for gaps of a day or more).
		boolean crossesDay = DateUtil.getStingDate(DateUtil.YYYYMMDD, new Date(timeMillis)).compareTo(dateDirName) < 0;
		
		File doneDir = new File(Contants.localDataDonePath + File.separator + sonDirName);
		File error_path = new File(Contants.localDataErrorPath + File.separator + sonDirName);
		File dateDir;
		
		if(doneDir.exists()){
			// When the window crosses midnight, earlier date directories are searched newest
			// first. Otherwise, only today's directory is searched.
			if(crossesDay){
				File[] dateDirs = FileUtil.getDirsBeforeDateName(doneDir, dateDirName);
				dateDirs = FileUtil.sortDescByFileName(dateDirs);
				// Stops at the first date directory that has files newer than the window start.
				for(File ddir : dateDirs){
					rightFiles = FileUtil.getFilesAfterMillis(ddir, timeMillis);
					if(rightFiles!=null&&rightFiles.length>0){
						break;
					}
				}
				
			}else{
				dateDir = new File(doneDir.getAbsolutePath() + File.separator + dateDirName);
				if(dateDir.exists()){
					rightFiles = FileUtil.getFilesAfterMillis(dateDir, timeMillis);
				}
			}
		}
			
		// Recent files among the processed data also count as healthy data.
		if(rightFiles!=null&&rightFiles.length>0){
			alarmLevel = 0;
			return alarmLevel;
		}

		
		
		
		File[] errorFiles = null;
		
		// The ERROR directory is searched the same way as DONE, but files found here still give
		// level 1.
		if(error_path.exists()){
			if(crossesDay){
				File[] dateDirs = FileUtil.getDirsBeforeDateName(error_path, dateDirName);
				dateDirs = FileUtil.sortDescByFileName(dateDirs);
				for(File ddir : dateDirs){
					errorFiles = FileUtil.getFilesAfterMillis(ddir, timeMillis);
					if(errorFiles!=null&&errorFiles.length>0){
						break;
					}
				}
			}else{
				dateDir = new File(error_path.getAbsolutePath() + File.separator + dateDirName);
				if(dateDir.exists()){
					errorFiles = FileUtil.getFilesAfterMillis(dateDir, timeMillis);
				}
			}
		}
		
		
		// Either outcome is level 1; only the message tells whether data ended up in ERROR or no
		// data was found at all.
		if(errorFiles!=null&&errorFiles.length>0){
			sbMsg.append("i18n_client.AlarmThread.dataSize_n81i") ;
			alarmLevel = 1;
		}else{
			sbMsg.append("i18n_client.AlarmThread.noDetecateData_n81i");
			alarmLevel = 1;
		}
		
		return alarmLevel;
	}
	
	/**
	 * Tracks one rule across passes: start is when the current streak began, times is the count of
	 * identical messages, alarmMsg is the last message, and alarmState is set when the alarm is
	 * sent and cleared when the problem goes away.
	 */
	class AlarmStateMsg{
		private Date start;
		private Integer times;
		private StringBuffer alarmMsg;
		private boolean alarmState;
		public AlarmStateMsg(Date start,Integer times,StringBuffer alarmMsg,boolean alarmState){
			this.start = start;
			this.times = times;
			this.alarmMsg = alarmMsg;
			this.alarmState =alarmState;
			
		}
		
		public Date getStart() {
			return start;
		}

		public void setStart(Date start) {
			this.start = start;
		}

		public Integer getTimes() {
			return times;
		}

		public void setTimes(Integer times) {
			this.times = times;
		}

		public StringBuffer getAlarmMsg() {
			return alarmMsg;
		}

		public void setAlarmMsg(StringBuffer alarmMsg) {
			this.alarmMsg = alarmMsg;
		}

		public boolean isAlarmState() {
			return alarmState;
		}

		public void setAlarmState(boolean alarmState) {
			this.alarmState = alarmState;
		}
		
	}
}
