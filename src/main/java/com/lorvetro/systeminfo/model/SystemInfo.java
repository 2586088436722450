/*
 * Collects host measurements through Sigar and turns each kind into a DetectInfo that holds one or
 * more detail rows plus a description string built from i18n keys. getDetectInfo picks one test
 * method from the check type. Each test method opens its own Sigar, joins its fields with
 * SEPARATOR, and returns null when collection throws. The network test samples counters twice with
 * a five-second sleep per reported interface. The process test can launch a program and wait up to
 * three minutes. The date test asks the server for its clock through an SSLClient task on
 * Common.service.
 */
package com.lorvetro.systeminfo.model;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.thread.socket.SSLClient;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.ProcessUtil;
import com.lorvetro.nmsclient.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.hyperic.sigar.Cpu;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Swap;
import org.hyperic.sigar.Uptime;
import org.hyperic.sigar.cmd.Ps;

public class SystemInfo {
	static Logger logger = Logger.getLogger(SystemInfo.class);
	/**
	 * Field delimiter for every detail row built here. Receivers split rows on it, so changing it
	 * changes the wire format. Description strings use a separate "$@$" marker before each
	 * per-item segment.
	 */
	public static String SEPARATOR = "@#@";

	/**
	 * 获取被检测项数据
	 * 
	 * @param checkType
	 *            检测项目
	 * @param pidFile
	 *            PID配置文件
	 * @param processPath
	 *            执行路径
	 * @param procSearchKey
	 *            查询关键字
	 * @param isStart
	 *            当没找到PID时是否执行启动路径
	 * @return 检测数据
	 */
	public DetectInfo getDetectInfo(String checkType, String pidFile, String processPath, String procSearchKey, boolean isStart) {
		// Stays null when checkType is null or matches none of the known types, so callers see the
		// same null as for a failed check. Matching ignores case.
		DetectInfo detectInfo = null;

		if (checkType != null) {
			if (checkType.equalsIgnoreCase(Contants.SYS_CHECK_TYPE_CPU)) {
				detectInfo = testCpuPerc();
			} else if (checkType.equalsIgnoreCase(Contants.SYS_CHECK_TYPE_MEMORY)) {
				detectInfo = testPhysicalMemory();
			} else if (checkType.equalsIgnoreCase(Contants.SYS_CHECK_TYPE_DISK)) {
				detectInfo = testFileSystemInfo();
			} else if (checkType.equalsIgnoreCase(Contants.SYS_CHECK_TYPE_NET)) {
				detectInfo = testNetDataList();
			} else if (checkType.equalsIgnoreCase(Contants.SYS_CHECK_TYPE_SYSDATE)) {
				detectInfo = testSystemDate();
			} else if (checkType.equalsIgnoreCase(Contants.SYS_CHECK_TYPE_PROCESS)) {
				detectInfo = testProcessInfo(pidFile, processPath, procSearchKey, isStart);
			} else if (checkType.equalsIgnoreCase(Contants.SYS_CHECK_TYPE_SYSTEMINFO)) {
				detectInfo = testSystemInfo();
			}
		}
		return detectInfo;
	}

	/**
	 * 获取CPU 数据
	 * 按每个核心返回数据
	 * <pre>
	 * 核心1：userCpuPerc,sysCpuPerc,waitCpuPerc,niceCpuPerc,idleCpuPerc,totalCpuPerc,mhzCpuPerc
	 * 核心2：userCpuPerc,sysCpuPerc,waitCpuPerc,niceCpuPerc,idleCpuPerc,totalCpuPerc,mhzCpuPerc
	 * 核心n：userCpuPerc,sysCpuPerc,waitCpuPerc,niceCpuPerc,idleCpuPerc,totalCpuPerc,mhzCpuPerc
	 * 所有核心平均：userCpuPerc,sysCpuPerc,waitCpuPerc,niceCpuPerc,idleCpuPerc,totalCpuPerc,mhzCpuPerc
	 * </pre>
	 * @return 检测数据
	 */
	public DetectInfo testCpuPerc() {
		// Builds one row per core and then an averaged row, in the field order given in the
		// Javadoc. Each field comes from the same CpuPerc sample taken once at the start.
		DetectInfo detectInfo = new DetectInfo();
		try {
			Sigar sigar = new Sigar(); // Sigar API的入口
			CpuPerc cpuList[] = sigar.getCpuPercList(); // 取全部CPU的信息
			// Indexed with the same i as cpuList, so the method relies on getCpuInfoList having at
			// least as many entries as getCpuPercList.
			CpuInfo[] cpuInfos = sigar.getCpuInfoList();// 取MHz数据专用

			StringBuffer sb2 = new StringBuffer(); // 存放描述信息
			double userCpuPerc = 0; // userCpu累计值
			double sysCpuPerc = 0; // sysCpu累计值
			double waitCpuPerc = 0; // waitCpu累计值
			double niceCpuPerc = 0; // niceCpu累计值
			double idleCpuPerc = 0; // idleCpu累计值
			double totalCpuPerc = 0; // 总使用率累计值
			// Overwritten on each loop pass, so the averaged row reports the clock speed of the
			// last core rather than a mean.
			long mhzCpuPerc = 0; // 赫兹 取最后一个核心的数据

			// 取cpu所有核心
			for (int i = 0; i < cpuList.length; i++) {
				StringBuffer sb = new StringBuffer(); // 存放数据信息

				sb.append("cpu" + i);
				sb.append(SEPARATOR);
				sb.append(CpuPerc.format(cpuList[i].getUser())); // 用户使用率
				sb.append(SEPARATOR);
				sb.append(CpuPerc.format(cpuList[i].getSys())); // 系统使用率
				sb.append(SEPARATOR);
				sb.append(CpuPerc.format(cpuList[i].getWait())); // 当前等待率
				sb.append(SEPARATOR);
				sb.append(CpuPerc.format(cpuList[i].getNice())); // nice率
				sb.append(SEPARATOR);
				sb.append(CpuPerc.format(cpuList[i].getIdle())); // 当前空闲率
				sb.append(SEPARATOR);
				sb.append(CpuPerc.format(cpuList[i].getCombined())); // 总的使用率
				sb.append(SEPARATOR);
				sb.append(cpuInfos[i].getMhz()); // 赫兹
				
				// CpuPerc.format yields text such as "12.5%". The percent sign is stripped so the
				// row carries bare numbers, for example "cpu0@#@12.5@#@3.0@#@...".
				detectInfo.getDetailDatas().add(sb.toString().replace("%", ""));

				// Per-core description segments are added only when this global switch is on. The
				// overall summary is always inserted at the front afterwards.
				if (Contants.DESC_CPU_DETAIL) {
					sb2.append("$@$cpu" + i + " i18n_client.SystemInfo.mhz_n81i" + cpuInfos[i].getMhz() + "MHz，i18n_client.SystemInfo.shiyonglv_n81i "
							+ CpuPerc.format(cpuList[i].getCombined()) + "; ");
				}

				userCpuPerc = userCpuPerc + cpuList[i].getUser(); // userCpu
				sysCpuPerc = sysCpuPerc + cpuList[i].getSys(); // sysCpu
				waitCpuPerc = waitCpuPerc + cpuList[i].getWait(); // waitCpu
				niceCpuPerc = niceCpuPerc + cpuList[i].getNice(); // niceCpu
				idleCpuPerc = idleCpuPerc + cpuList[i].getIdle(); // idleCpu
				totalCpuPerc = totalCpuPerc + cpuList[i].getCombined(); // 总使用率
				mhzCpuPerc = cpuInfos[i].getMhz(); //  赫兹(最后一次)
			}

			// 总的平均数据
			StringBuffer sb = new StringBuffer();

			// The averaged row is labelled plain "cpu". Each value is the sum divided by the core
			// count: two cores with combined 0.20 and 0.40 give 0.60 / 2 = 0.30, formatted as
			// "30.0".
			sb.append("cpu");
			sb.append(SEPARATOR);
			sb.append(CpuPerc.format(userCpuPerc / cpuList.length)); // 用户使用率
			sb.append(SEPARATOR);
			sb.append(CpuPerc.format(sysCpuPerc / cpuList.length)); // 系统使用率
			sb.append(SEPARATOR);
			sb.append(CpuPerc.format(waitCpuPerc / cpuList.length)); // 当前等待率
			sb.append(SEPARATOR);
			sb.append(CpuPerc.format(niceCpuPerc / cpuList.length)); // nice率
			sb.append(SEPARATOR);
			sb.append(CpuPerc.format(idleCpuPerc / cpuList.length)); // 当前空闲率
			sb.append(SEPARATOR);
			sb.append(CpuPerc.format(totalCpuPerc / cpuList.length)); // 总的使用率
			sb.append(SEPARATOR);
			sb.append(mhzCpuPerc + ""); // 赫兹
			
			detectInfo.getDetailDatas().add(sb.toString().replace("%", ""));
			
			// Prefixes the core count and the overall summary so they come before any per-core
			// segments already in sb2.
			sb2.insert(0, cpuList.length + "i18n_client.SystemInfo.core_n81i: " + "$@$" + "cpu" + "i18n_client.SystemInfo.mhz_n81i"
					+ mhzCpuPerc + "MHz，i18n_client.SystemInfo.shiyonglv_n81i " + CpuPerc.format(totalCpuPerc / cpuList.length) + "; ");
			
			detectInfo.setDescInfo(sb2.toString());
			

			logger.debug("testCpuPerc---" + sb2.toString());
		} catch (Exception e) {
			logger.error("Getting CPU information exception",e);
			// Any failure, including an index error from mismatched CPU arrays, is logged and
			// turned into a null result.
			return null;
		}
		return detectInfo;
	}
	/**
	 * 物理内存及交换区信息
	 * 
	 * @return 检测数据
	 */
	public DetectInfo testPhysicalMemory() {

		// Produces a single row: swap total, swap free, memory total, used, free (all divided by
		// 2^30 and shown with two decimals) and the used percentage with one decimal.
		DetectInfo detectInfo = new DetectInfo();
		try {
			Sigar sigar = new Sigar();
			StringBuffer sb = new StringBuffer();

			// 交换区
			Swap sw = sigar.getSwap();
			Long swapTotal = sw.getTotal(); // 可交换空间总大小
			Long swapFree = sw.getFree(); // 可交换空间空闲大小
			// 1073741824 is 2^30, so a byte count of 8589934592 becomes "8.00". The description
			// labels these values G.
			sb.append(doubleFormat(swapTotal / 1073741824.0, 2));
			sb.append(SEPARATOR);
			sb.append(doubleFormat(swapFree / 1073741824.0, 2));
			sb.append(SEPARATOR);

			// 当前内存信息
			Mem mem = sigar.getMem();
			Long memTotal = mem.getTotal(); // 内存总量
			Long memFree = mem.getActualFree();// 实际剩余的物理内存
			Long memUsed = mem.getActualUsed();// 实际使用的物理内存

			sb.append(doubleFormat(memTotal / 1073741824.0, 2));
			sb.append(SEPARATOR);
			sb.append(doubleFormat(memUsed / 1073741824.0, 2));
			sb.append(SEPARATOR);
			sb.append(doubleFormat(memFree / 1073741824.0, 2));
			sb.append(SEPARATOR);
			// Sigar already gives getUsedPercent on a 0–100 scale, so it is only rounded to one
			// decimal here, with no multiplication.
			sb.append(doubleFormat(mem.getUsedPercent(), 1));
			
			StringBuffer sb2 = new StringBuffer();
			sb2.append("i18n_client.SystemInfo.memerySize_n81i: " + doubleFormat(memTotal / 1073741824.0, 2) + "G, i18n_client.SystemInfo.currentUsed_n81i："
					+ doubleFormat(memUsed / 1073741824.0, 2) + "G, i18n_client.SystemInfo.spaceRemain_n81i："
					+ doubleFormat(memFree / 1073741824.0, 2) + "G, i18n_client.SystemInfo.shiyonglv_n81i："
					+ doubleFormat(mem.getUsedPercent(), 1) + "%");
			
			// Exactly one detail row is added. The percentage stays as digits without a "%",
			// unlike the description.
			detectInfo.getDetailDatas().add(sb.toString());
			detectInfo.setDescInfo(sb2.toString());
			

			logger.debug("testPhysicalMemory--sb2=[ " + sb2.toString() + " ] -- tt=" + doubleFormat(mem.getUsedPercent(), 1));
		} catch (SigarException e) {
			logger.error("Getting the exception of memory information",e);
			return null;
		}
		return detectInfo;
	}

	/**
	 * 获取硬盘信息
	 * 
	 * @return 检测数据
	 */
	public DetectInfo testFileSystemInfo() {
		// Counts local disks whose write test failed. It is compared with the number of rows
		// collected to tell whether every disk is read-only.
		int num = 0;
		DetectInfo detectInfo = new DetectInfo();
		try {
			Sigar sigar = new Sigar();

			long allTotal = 0;
			long allUse = 0;
			StringBuffer sb2 = new StringBuffer();
			String dirName = "";
			FileSystem fslist[] = sigar.getFileSystemList();
			for (int i = 0; i < fslist.length; i++) {
				FileSystem fs = fslist[i];
				// 文件系统类型名，比如本地硬盘、光驱、网络文件系统等
				try {
					// 文件系统信息
					FileSystemUsage usage = sigar.getFileSystemUsage(fs.getDirName());
					// Only TYPE_LOCAL_DISK entries add rows and totals. Every other type,
					// including network mounts and CD-ROMs, is read for usage and then ignored.
					switch (fs.getType()) {
					case FileSystem.TYPE_UNKNOWN: // 未知
						break;
					case FileSystem.TYPE_NONE:
						break;
					case FileSystem.TYPE_LOCAL_DISK: // 本地硬盘
						long total = usage.getTotal();
						long free = usage.getFree();
						// getUsePercent is a fraction, so 0.457 × 100 gives "45.7".
						String usePerc = doubleFormat(usage.getUsePercent() * 100, 1);

						allTotal = allTotal + total;
						allUse = allUse + usage.getUsed();
						
						StringBuffer sb = new StringBuffer();
						sb.append(fs.getDirName());
						// Collects mount names with a trailing comma. The comma is cut off later
						// with substring when a message is built, and an empty value means no
						// local disk was seen.
						dirName = dirName + fs.getDirName() + ",";
						
						sb.append(SEPARATOR);
						// Usage figures are divided by 1048576 (2^20) and labelled G in the
						// description.
						sb.append(doubleFormat(total / 1048576.0, 2));
						sb.append(SEPARATOR);
						sb.append(doubleFormat(free / 1048576.0, 2));
						sb.append(SEPARATOR);
						sb.append(usePerc);
						sb.append(SEPARATOR);
						// The last field is "0" when a test file could be written to the mount
						// point and "1" when it could not. Every call writes and deletes a file on
						// each local disk.
						if(checkFileSystemIsWrite(fs.getDirName())){
							sb.append("0");
						}else{
							sb.append("1");
							num = num + 1;
						}
						
						detectInfo.getDetailDatas().add(sb.toString());
						
						sb2.append("$@$【" + fs.getDirName() + "】i18n_client.SystemInfo.size_n81i " + doubleFormat(total / 1048576.0, 2) + "G, i18n_client.SystemInfo.used1_n81i "
								+ doubleFormat((total - free) / 1048576.0, 2) + "G, i18n_client.SystemInfo.spaceRemain_n81i "
								+ doubleFormat(free / 1048576.0, 2) + "G, i18n_client.SystemInfo.shiyonglv_n81i "
								+ usePerc +"% ; ");

						break;
					case FileSystem.TYPE_NETWORK: // 网络
						break;
					case FileSystem.TYPE_RAM_DISK: // 闪存
						break;
					case FileSystem.TYPE_CDROM: // 光驱
						break;
					case FileSystem.TYPE_SWAP: // 页面交换
						break;
					default:
						break;
					}
				} catch (SigarException e) {
					// A usage error on a local disk aborts the whole check, and the outer catch
					// returns null. Errors on other types are swallowed so that, for example, an
					// unreadable CD-ROM does not block the result.
					if (fs.getType() == FileSystem.TYPE_LOCAL_DISK){
						throw e;
					}
				}
			}
			
			// The read-only case is checked before the full-disk case. When both hold, only the
			// read-only message is set. Both early returns keep the rows but set no description.
			if(!dirName.isEmpty() && num == detectInfo.getDetailDatas().size()){
				String msg = "i18n_client.SystemInfo.disk_n81i" + dirName.substring(0,dirName.length()-1) + "i18n_client.SystemInfo.readOnly_n81i";
				// Reached only when every collected local disk failed the write test. With no
				// local disk collected, neither message is built and the check has no detail row.
				detectInfo.setDiskMsg(msg);
				return detectInfo;
			}else if(!dirName.isEmpty() && allUse == allTotal){
				String msg = "i18n_client.SystemInfo.diskSize_n81i" + doubleFormat(allTotal / 1048576.0, 2)
						+ "G，i18n_client.SystemInfo.zongShiYongLv_n81i，i18n_client.SystemInfo.zone_n81i " + dirName.substring(0,dirName.length()-1) + "i18n_client.SystemInfo.spaceRemain_n81i 0%";
				detectInfo.setDiskMsg(msg);
				return detectInfo;
			}
			
			DecimalFormat decimalFormat = new DecimalFormat("0.00");

			// Overall usage is summed used over summed total across local disks: 30 used of 120
			// gives 25.00. It is prefixed so it comes before the per-disk segments.
			sb2.insert(
					0,
					"i18n_client.SystemInfo.diskSize_n81i：" + doubleFormat(allTotal / 1048576.0, 2) + "G，i18n_client.SystemInfo.used2_n81i "
							+ decimalFormat.format(((double) allUse / (double) allTotal) * 100) + "% ; ");
			
			detectInfo.setDescInfo(sb2.toString());
			

			logger.debug("testFileSystemInfo--sb2=[ " + sb2.toString() + " ]");
		} catch (SigarException e) {
			logger.error("Getting hard disk information abnormity",e);
			return null;
		}
		return detectInfo;
	}

	/**
	 * 获取网络信息
	 * 
	 * @return 检测数据
	 */
	public DetectInfo testNetDataList() {
		// Samples each eligible interface twice, five seconds apart, and reports cumulative
		// counters plus rates derived from the difference.
		DetectInfo detectInfo = new DetectInfo();
		try {
			Sigar sigar = new Sigar();// sigar的入口
			// 获取机器上的网络接口名称
			String[] ifNames = sigar.getNetInterfaceList();
			// With no interfaces the result has no rows and no description, but it is still
			// returned instead of null.
			if (ifNames.length > 0) {
				StringBuffer sb2 = new StringBuffer();
				int ethernetCnt = 0;

				// 去掉别名后缀(":"之后)并去重
				List<String> nameList = new LinkedList<String>();
				// Alias names are reduced to their base and duplicates are dropped, so "eth0" and
				// "eth0:1" are measured once as "eth0".
				for (int i = 0; i < ifNames.length; i++) {
					String name = ifNames[i].toString();
					if (name.indexOf(":") != -1) {
						name = name.substring(0, name.indexOf(":"));
					}
					if (!nameList.contains(name)) {
						nameList.add(name);
					}
				}

				for (int i = 0; i < nameList.size(); i++) {
					String name = nameList.get(i);
					// 根据网络接口的名称取网络详细属性:address、broadcast、netmask...
					NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig(name);

					logger.debug("testNetDataList----type= " + ifconfig.getType() + "");
					// 只保留非回环、非sit0、支持广播和多播的网卡
					if ((ifconfig.getFlags() & NetFlags.IFF_LOOPBACK) > 0 || name.equals("sit0") || (ifconfig.getFlags() & NetFlags.IFF_BROADCAST) <= 0
							|| (ifconfig.getFlags() & NetFlags.IFF_MULTICAST) <= 0)
						continue;

					// The count includes interfaces that pass the flag filter but are down. Those
					// add only a "disable" segment and no detail row.
					++ethernetCnt;

					// 判断是否可用
					if ((ifconfig.getFlags() & NetFlags.IFF_UP) <= 0) {
						sb2.append("$@$" + name + " i18n_client.SystemInfo.disable_n81i; ");
						continue;
					}

					NetInterfaceStat ifstat = null;
					try {
						// An interface whose statistics cannot be read is skipped without a row or
						// description segment. It still counts toward ethernetCnt.
						ifstat = sigar.getNetInterfaceStat(name);
					} catch (SigarException e) {
						continue;// 直接取下一个网卡
					}

					Long rxPackets1 = ifstat.getRxPackets(); // 接收的总包裹数
					Long txPackets1 = ifstat.getTxPackets(); // 发送的总包裹数
					Long rxBytes1 = ifstat.getRxBytes(); // 接收到的总字节数
					Long txBytes1 = ifstat.getTxBytes(); // 发送的总字节数
					Long rxErrors1 = ifstat.getRxErrors(); // 接收到的错误包数
					Long txErrors1 = ifstat.getTxErrors(); // 发送数据包时的错误数
					Long rxDropped1 = ifstat.getRxDropped(); // 接收时丢弃的包数
					Long txDropped1 = ifstat.getTxDropped(); // 发送时丢弃的包数

					// Both the sleep and every per-second rate use this value. Changing it changes
					// the sampling window and the divisors together.
					int seconds = 5;
					// 睡5秒钟再取
					try {
						// This blocks the calling thread for 5 seconds for each reported
						// interface, so the total runtime grows with the number of interfaces. If
						// the sleep is interrupted, the check keeps the interrupt and gives no data
						// rather than rates over a shorter window.
						Thread.sleep(seconds * 1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}

					// A failure on this second read is not caught locally, so it ends the whole
					// network check with null.
					ifstat = sigar.getNetInterfaceStat(name);

					Long rxPackets2 = ifstat.getRxPackets(); // 接收的总包裹数
					Long txPackets2 = ifstat.getTxPackets(); // 发送的总包裹数
					Long rxBytes2 = ifstat.getRxBytes(); // 接收到的总字节数
					Long txBytes2 = ifstat.getTxBytes(); // 发送的总字节数
					Long rxErrors2 = ifstat.getRxErrors(); // 接收到的错误包数
					Long txErrors2 = ifstat.getTxErrors(); // 发送数据包时的错误数
					Long rxDropped2 = ifstat.getRxDropped(); // 接收时丢弃的包数
					Long txDropped2 = ifstat.getTxDropped(); // 发送时丢弃的包数

					logger.debug(" bps 输入: rxBytes1:" + rxBytes1 + ", rxBytes2:" + rxBytes2);
					logger.debug(" bps 输出: txBytes1:" + txBytes1 + ", txBytes2:" + txBytes2);
					logger.debug(" pps 输入: rxPackets1:" + rxPackets1 + ", rxPackets2:" + rxPackets2);
					logger.debug(" pps 输出: txPackets1:" + txPackets1 + ", txPackets2:" + txPackets2);

					// getSpeed is in bits per second, so 1000000000 becomes 1000 Mbps. Integer
					// division drops any remainder.
					Long speed = ifstat.getSpeed() / (1000 * 1000); // 带宽(Mbps)

					// The byte delta times 8 divided by seconds is long division done before
					// formatting, so the fraction is lost: a delta of 1000003 bytes gives 8000024
					// / 5 = 1600004, shown as "1600004.00".
					String rx_bps = doubleFormat((rxBytes2 - rxBytes1) * 8 / seconds, 2); // 接收的速率
					String tx_bps = doubleFormat((txBytes2 - txBytes1) * 8 / seconds, 2); // 发送的速率
					// Packets per second also use integer division: 12 packets in 5 seconds give
					// 2.
					Long rx_pps = (rxPackets2 - rxPackets1) / seconds; // 吞吐量
					Long tx_pps = (txPackets2 - txPackets1) / seconds; // 吞吐量

					Long rx_errorPerc = 0l;
					Long tx_errorPerc = 0l;
					Long rx_droppedPerc = 0l;
					Long tx_droppedPerc = 0l;

					// Error and drop percentages are whole numbers and stay 0 when no packets
					// moved, which avoids dividing by zero. For example 3 errors in 200 packets
					// give 300 / 200 = 1.
					if ((rxPackets2 - rxPackets1) > 0) {
						rx_errorPerc = ((rxErrors2 - rxErrors1) * 100) / (rxPackets2 - rxPackets1);
						rx_droppedPerc = ((rxDropped2 - rxDropped1) * 100) / (rxPackets2 - rxPackets1);
					}
					if ((txPackets2 - txPackets1) > 0) {
						tx_errorPerc = ((txErrors2 - txErrors1) * 100) / (txPackets2 - txPackets1);
						tx_droppedPerc = ((txDropped2 - txDropped1) * 100) / (txPackets2 - txPackets1);
					}

					StringBuffer sb = new StringBuffer();

					// Row layout: name, the eight cumulative counters from the second sample,
					// speed, rx/tx bps, rx/tx pps, rx/tx error percent, rx/tx drop percent. That
					// is 17 fields.
					sb.append(name);
					sb.append(SEPARATOR);
					sb.append(rxPackets2); // 接收的总包裹数
					sb.append(SEPARATOR);
					sb.append(txPackets2); // 发送的总包裹数
					sb.append(SEPARATOR);
					sb.append(rxBytes2); // 接收到的总字节数
					sb.append(SEPARATOR);
					sb.append(txBytes2); // 发送的总字节数
					sb.append(SEPARATOR);
					sb.append(rxErrors2); // 接收到的错误包数
					sb.append(SEPARATOR);
					sb.append(txErrors2); // 发送数据包时的错误数
					sb.append(SEPARATOR);
					sb.append(rxDropped2); // 接收时丢弃的包数
					sb.append(SEPARATOR);
					sb.append(txDropped2); // 发送时丢弃的包数
					sb.append(SEPARATOR);
					sb.append(speed); // 带宽(Mbps)
					sb.append(SEPARATOR);
					sb.append(rx_bps); // 接收的速率
					sb.append(SEPARATOR);
					sb.append(tx_bps); // 发送的速率
					sb.append(SEPARATOR);
					sb.append(rx_pps); // 吞吐量
					sb.append(SEPARATOR);
					sb.append(tx_pps); // 吞吐量
					sb.append(SEPARATOR);
					sb.append(rx_errorPerc); // 接收错误率
					sb.append(SEPARATOR);
					sb.append(tx_errorPerc); // 发送错误率
					sb.append(SEPARATOR);
					sb.append(rx_droppedPerc); // 接收丢包率
					sb.append(SEPARATOR);
					sb.append(tx_droppedPerc); // 发送丢包率
					
					detectInfo.getDetailDatas().add(sb.toString());
					
					sb2.append("$@$" + name + " i18n_client.SystemInfo.netSpeed_n81i" + speed + "Mbps, i18n_client.SystemInfo.input_n81i" + rx_bps + "bps、" + rx_pps + "pps, Output" + tx_bps + "bps、"
							+ tx_pps  + "pps; ");
					
				}

				// 网卡个数
				sb2.insert(0, String.valueOf(ethernetCnt) + "i18n_client.SystemInfo.insert_n81i: ");

				// Set only when at least one interface name was listed. The count is inserted at
				// the front of the per-interface segments.
				detectInfo.setDescInfo(sb2.toString());

				logger.debug("testNetDataList----" + sb2);
			}
		} catch (SigarException e) {
			logger.error("Obtaining network information abnormity",e);
			return null;
		}
		return detectInfo;
	}

	/**
	 * 比较系统时间信息
	 * 
	 * @return 检测数据
	 */
	public DetectInfo testSystemDate() {
		// Compares the server clock with this host's clock. When the server time is unavailable,
		// the result has a description key but no detail row.
		DetectInfo detectInfo = new DetectInfo();
		try {

			String sysDateStr = getServerSystemDate();
			if (sysDateStr != null) {
				// The server reply must be epoch milliseconds. A non-numeric reply throws, and the
				// outer catch returns null.
				long sysDate = Long.parseLong(sysDateStr); // 服务器时间
				long localDate = System.currentTimeMillis(); // 当前本地时间
				// The absolute minute difference is used, so a server ahead or behind gives the
				// same positive delay.
				long timeDelay = Math.abs(DateUtil.getMinutesFromBeginToEnd(sysDate, localDate)); // 分钟差

				// Row layout: server millis, local millis, minute difference.
				detectInfo.getDetailDatas().add(sysDate+SEPARATOR+localDate+SEPARATOR+timeDelay);
				detectInfo.setDescInfo("server:"+DateUtil.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(sysDate))+" agent:"+DateUtil.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(localDate)));
				
			}else{
				detectInfo.setDescInfo("i18n_client.SystemInfo.getSysTimeErr_n81i");
			}
		} catch (Exception e) {
			logger.error("Getting the time anomaly of the system",e);
			return null;
		}
		return detectInfo;
	}

	/**
	 * 获取服务器系统时间
	 * 
	 * @return 服务器系统时间
	 */
	private static String getServerSystemDate() {
		String date = null;
		try {
			// Runs the request as an SSLClient task on the shared executor, named after the
			// calling thread, with the command "char:systemdate".
			Future<?> future = Common.service.submit(new SSLClient(Thread.currentThread().getName(), "char:systemdate", null));

			// get() has no timeout, so this call blocks until the server exchange finishes or
			// fails.
			String msg = (String) future.get();// 向服务器查询系统时间
			// Only a reply judged successful yields a value. Any other reply or exception returns
			// null to testSystemDate.
			if (Contants.isSucessByResult(msg)) {
				date = Contants.getDescByResult(msg);
			}
		} catch (Exception e) {
			logger.error("Getting the time exception of the server system：" + Utils.printExceptionStack(e));
			date = null;
		}
		return date;
	}

	/**
	 * 获取进程信息
	 * 
	 * @param pidFile
	 *            PID配置文件
	 * @param procPath
	 *            执行路径
	 * @param procSearchKey
	 *            查询关键字
	 * @param isStart
	 *            当没找到PID时是否执行启动路径
	 * @return 检测数据
	 */
	public DetectInfo testProcessInfo(final String pidFile, final String procPath, final String procSearchKey, boolean isStart) {
		// Finds the process by PID file and search key, can start it when it is missing, then
		// reports its CPU share, memory share, start time, state and priority.
		DetectInfo detectInfo = new DetectInfo();
		try {

			// 0 表示进程不存在
			// 1 表示有一个进程符合启动状态
			// 其他值时 pidInfo 为描述信息
			Object[] objArr = ProcessUtil.checkPidAndGetPid(pidFile, procSearchKey);
			// The first element is the existence flag and the second is either the PID or a
			// description. A value that does not parse throws, and the outer catch returns null.
			int isExistFlag = Integer.parseInt(objArr[0].toString());
			String pidInfo = objArr[1].toString();

			// 当进程不存在时
			if (isStart && isExistFlag == 0) {
				logger.info("进程“" + procPath + "”不存在，正在启动……");

				// Captured here because inside the Runnable currentThread is the pool thread. The
				// worker renames itself to match the caller.
				final String threadName = Thread.currentThread().getName();
				// 进程 检测处理线程: the worker of this start only
				final AtomicReference<Thread> worker = new AtomicReference<Thread>();

				Future<?> future = Common.service.submit(new Runnable() {
					@Override
					public void run() {
						// This records the worker thread so it can be forcibly stopped on timeout.
						// Each call has its own holder, so a call stops only the thread of its
						// own start, and none while that start has not begun.
						worker.set(Thread.currentThread());
						// 线程修改名称
						Thread.currentThread().setName(threadName);
						try {
							ProcessUtil.runExec(procPath, null, null, null);
						} catch (IOException e) {
							logger.error(e);
						}
					}
				});

				// The wait allows 180 seconds for the start command to finish before the worker is
				// stopped.
				long delay = 60 * 3;
				try {
					// An exception from the start task other than a timeout reaches the outer
					// catch, and the check returns null.
					future.get(delay, TimeUnit.SECONDS);
				} catch (TimeoutException e) {
					// The worker is null if the task never started within the wait. In that case
					// only cancel is applied.
					Thread thread = worker.get();
					if (thread != null && thread.isAlive()) {
						thread.stop();
						logger.debug(procPath + "---testProcessInfo Timeout stop thread--" + thread.isAlive());
					}
					future.cancel(true); // 超时则取消该线程
					logger.info("执行“" + procPath + "”， 超时");
				}

				// 再探测进程一次，查看启动状态
				objArr = ProcessUtil.checkPidAndGetPid(pidFile, procSearchKey);

				// The flag and info are re-read after the start attempt, so the report below
				// reflects the process state after the start, not before.
				isExistFlag = Integer.parseInt(objArr[0].toString());
				pidInfo = objArr[1].toString();

				if (isExistFlag != 0) {
					logger.info("进程“" + procPath + "”启动成功");
				} else {
					logger.info("进程“" + procPath + "”启动失败");
				}
			}

			logger.debug("testProcessInfo pidInfo --> " + pidInfo);

			// For a missing process the row is five fields, "@#@@#@@#@NO@#@": empty CPU, memory
			// and start time, state "NO", empty priority.
			if (isExistFlag == 0) {
				StringBuffer sb = new StringBuffer();

				sb.append(SEPARATOR);
				sb.append(SEPARATOR);
				sb.append(SEPARATOR);
				sb.append("NO");
				sb.append(SEPARATOR);
				
				detectInfo.getDetailDatas().add(sb.toString().replace("%", ""));
				detectInfo.setDescInfo(pidInfo);;
				return detectInfo;
			}else if (isExistFlag != 1) {
				detectInfo.setDescInfo(pidInfo);;
				return detectInfo;
			}

			long pid = Long.parseLong(pidInfo);

			Sigar sigar = new Sigar();
			ProcCpu procCpu = sigar.getProcCpu(pid);
			long cpuTotal = 0;
			Cpu[] cpuArr = sigar.getCpuList();
			// The process CPU counter is divided by the sum of the total counters of all CPUs,
			// both taken once.
			for (Cpu cpu : cpuArr) {
				cpuTotal += cpu.getTotal();
			}
			logger.debug("testProcessInfo---->cpuTotal=" + cpuTotal);
			logger.debug("testProcessInfo---->cpuUse=" + procCpu.getTotal());

			ProcState procState = sigar.getProcState(pid);

			new Ps();
			List<String> list = Ps.getInfo(sigar, pid);

			String memUseStr = "";
			// Only the fifth entry from Ps.getInfo is kept. If the list is shorter, memUseStr
			// stays empty and the parse below throws, which leads to a null result.
			for (int i = 0; i < list.size(); i++) {
				switch (i) {
				// 第5项为内存占用，带单位
				case 4:
					memUseStr = list.get(4);
					break;
				}
			}
			// 按单位换算为字节
			double memUse = Double.parseDouble(memUseStr.substring(0, memUseStr.length() - 1));
			// The last character is the unit and the rest is the number: "12.5M" becomes 12.5 ×
			// 1024 × 1024 = 13107200 bytes. An unknown unit leaves the number unscaled, even
			// though its last character was already removed.
			char useUnit = memUseStr.toUpperCase().charAt(memUseStr.length() - 1);
			switch (useUnit) {
			case 'T':
				memUse = memUse * 1024 * 1024 * 1024 * 1024;
				break;
			case 'G':
				memUse = memUse * 1024 * 1024 * 1024;
				break;
			case 'M':
				memUse = memUse * 1024 * 1024;
				break;
			case 'K':
				memUse = memUse * 1024;
				break;
			case 'P':
				memUse = memUse * 1024 * 1024 * 1024 * 1024 * 1024;
				break;
			default:
				break;
			}

			logger.debug("testProcessInfo---->memTotal=" + sigar.getMem().getTotal() / 1024 + "KB");
			logger.debug("testProcessInfo---->memUseStr=" + memUseStr);
			logger.debug("testProcessInfo---->memUse=" + memUse);

			StringBuffer sb = new StringBuffer();

			// The ratio is formatted by CpuPerc as a percentage string. Its "%" is removed only in
			// the detail row.
			sb.append(CpuPerc.format(procCpu.getTotal() * 1.0 / cpuTotal));
			sb.append(SEPARATOR);
			// Memory share is bytes used over total memory × 100, one decimal: 13107200 of
			// 4294967296 gives "0.3%".
			sb.append(doubleFormat(memUse * 1.0 / sigar.getMem().getTotal() * 100, 1) + "%");
			sb.append(SEPARATOR);
			sb.append(procCpu.getStartTime());
			sb.append(SEPARATOR);
			sb.append(procState.getState());
			sb.append(SEPARATOR);
			sb.append(procState.getPriority());
			
			// The row is split back into its five fields so the description can reuse them. The
			// third field is the start time in epoch milliseconds.
			String[] tmp = sb.toString().split(SEPARATOR);
			
			StringBuffer sb2 = new StringBuffer();
			int i = 0;
			sb2.append("cpuUsage:" + tmp[i++]);
			sb2.append(" memUsage:" + tmp[i++]);
			sb2.append(" startTime:" + DateUtil.getStingDate(DateUtil.YYYY_MM_DD_HH24_MM_SS, new Date(Long.parseLong(tmp[i++]))));
			sb2.append(" state:" + tmp[i++]);
			sb2.append(" priority:" + tmp[i++]);
			
			// Row layout: CPU percent, memory percent, start millis, state, priority, all with "%"
			// removed.
			detectInfo.getDetailDatas().add(sb.toString().replace("%", ""));
			detectInfo.setDescInfo(sb2.toString());

			logger.debug("testProcessInfo---->" + sb2.toString());
		} catch (Exception e) {
			logger.error("Getting process information abnormity",e);
			return null;
		}
		return detectInfo;
	}

	/**
	 * 获取系统信息
	 * 
	 * @return 检测数据
	 */
	public DetectInfo testSystemInfo() {

		// Gathers a static host summary in one row, plus related lists of local disks and eligible
		// interfaces, keyed "disk" and "net".
		DetectInfo detectInfo = new DetectInfo();
		try {
			Sigar sigar = new Sigar();
			StringBuffer sb = new StringBuffer();

			// 主机
			sb.append(sigar.getNetInfo().getHostName());
			sb.append(SEPARATOR);
			// OS
			String operateSystem = Utils.getOperateSystem();
			sb.append(operateSystem);
			sb.append(SEPARATOR);
			// CPU 个数
			sb.append(sigar.getCpuInfoList().length);
			sb.append(SEPARATOR);
			// CPU 赫兹
			sb.append(sigar.getCpuInfoList()[0].getMhz());
			sb.append(SEPARATOR);

			// 内存
			String totalMem = doubleFormat(sigar.getMem().getTotal() / 1073741824.0, 2);
			// Memory and swap totals are divided by 2^30 with two decimals, the same scale as
			// testPhysicalMemory.
			sb.append(totalMem);
			sb.append(SEPARATOR);
			sb.append(doubleFormat(sigar.getSwap().getTotal() / 1073741824.0, 2));
			sb.append(SEPARATOR);// swap

			long allTotal = 0;
			List<String[]> diskDatas = new ArrayList<String[]>();
			FileSystem fslist[] = sigar.getFileSystemList();
			for (int i = 0; i < fslist.length; i++) {
				FileSystem fs = fslist[i];
				// 文件系统类型名，比如本地硬盘、光驱、网络文件系统等
				FileSystemUsage usage = null;
				try {
					usage = sigar.getFileSystemUsage(fs.getDirName());
					switch (fs.getType()) {
					case FileSystem.TYPE_UNKNOWN: // 未知
						break;
					case FileSystem.TYPE_NONE:
						break;
					case FileSystem.TYPE_LOCAL_DISK: // 本地硬盘
						long total = usage.getTotal();
						allTotal = allTotal + total;
						// Each disk entry is {mount name, total divided by 2^20}. The summed total
						// feeds the row and the description.
						diskDatas.add(new String[] { fs.getDirName(), doubleFormat(total / 1048576.0, 2) });
						break;
					case FileSystem.TYPE_NETWORK: // 网络
						break;
					case FileSystem.TYPE_RAM_DISK: // 闪存
						break;
					case FileSystem.TYPE_CDROM: // 光驱
						break;
					case FileSystem.TYPE_SWAP: // 页面交换
						break;
					}
				} catch (SigarException e) {
					// As in testFileSystemInfo, a usage error on a local disk fails the whole
					// summary, while errors on other types are ignored.
					if (fs.getType() == FileSystem.TYPE_LOCAL_DISK)
						throw e;
				}
			}
			// Row layout: host, OS, CPU count, MHz, memory, swap, disk total, interface count.
			sb.append(doubleFormat(allTotal / 1048576.0, 2));
			sb.append(SEPARATOR);

			int ethernetCnt = 0;
			List<String[]> netDatas = new ArrayList<String[]>();
			String[] ifNames = sigar.getNetInterfaceList();
			if (ifNames.length > 0) {
				// The default gateway is host-wide and is copied into every interface entry.
				String defaultGateWay = sigar.getNetInfo().getDefaultGateway(); // 网关

				// Unlike testNetDataList, names are used as listed, without stripping aliases or
				// removing duplicates, so each listed name is filtered and counted on its own.
				for (int i = 0; i < ifNames.length; i++) {
					String name = ifNames[i].toString();
					NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig(name);

					// 只保留非回环、非sit0、支持广播和多播的网卡
					if ((ifconfig.getFlags() & NetFlags.IFF_LOOPBACK) > 0 || name.equals("sit0") || (ifconfig.getFlags() & NetFlags.IFF_BROADCAST) <= 0
							|| (ifconfig.getFlags() & NetFlags.IFF_MULTICAST) <= 0)
						continue;

					++ethernetCnt;

					// A down interface is still listed and counted. It is only marked
					// "Unavailable".
					String state = "Available";
					if ((ifconfig.getFlags() & NetFlags.IFF_UP) <= 0) {
						state = "Unavailable";
					}

					// Speed falls back to an empty string when statistics cannot be read, so the
					// entry keeps its seven positions.
					String speed = null;
					try {
						NetInterfaceStat ifstat = sigar.getNetInterfaceStat(name);
						speed = ifstat.getSpeed() / (1000 * 1000) + "";
					} catch (SigarException e) {
						speed = "";
					}

					// 名称 状态 speed(兆) ip 子网掩码 网关 物理地址
					netDatas.add(new String[] { name, state, speed, ifconfig.getAddress(), ifconfig.getNetmask(), defaultGateWay,
							ifconfig.getHwaddr() });

				}
			}

			sb.append(ethernetCnt);
			
			// Only one detail row is added. Per-disk and per-interface data travel separately in
			// the related map.
			detectInfo.getDetailDatas().add(sb.toString());

			// 描述
			StringBuffer sb2 = new StringBuffer();

			sb2.append(sigar.getNetInfo().getHostName() + "：" + operateSystem + ", " + sigar.getCpuInfoList().length + "i18n_client.SystemInfo.message.core_n81i CPU, "
					+ sigar.getCpuInfoList()[0].getMhz() + "MHz, " + totalMem + "i18n_client.SystemInfo.message.memery_n81i, "
					+ doubleFormat(allTotal / 1048576.0, 2) + "i18n_client.SystemInfo.message.disk_n81i, " + ethernetCnt + "i18n_client.SystemInfo.message.netcard_n81i");
			detectInfo.setDescInfo(sb2.toString());;

			logger.debug("testSystemInfo--sb2--" + sb2);

			// Consumers look up these lists by the "disk" and "net" keys.
			Map<String, List<String[]>> relatedDataMap = new HashMap<String, List<String[]>>();
			relatedDataMap.put("disk", diskDatas);
			relatedDataMap.put("net", netDatas);
			detectInfo.setRelatedDatas(relatedDataMap);
		} catch (Exception e) {
			logger.error("Getting the information anomaly of the system",e);
			return null;
		}
		return detectInfo;
	}

	/**
	 * 获取系统启动时间
	 * 
	 * @return 启动时间
	 */
	public static String getStartComputerTime() {
		// Returns the boot time as epoch milliseconds in text, computed as now minus uptime. It
		// returns an empty string if Sigar fails.
		String value = "";
		/*
		 * 与Sigar结合计算
		 */
		Sigar sigar = new Sigar();
		Uptime uptime;
		try {
			uptime = sigar.getUptime();
			// 开机时间到现在的秒
			Double uptimeSeconds = new Double(uptime.getUptime());
			// The fractional part of the uptime seconds is dropped by intValue, so the result has
			// whole-second precision.
			Calendar cal = Calendar.getInstance();
			// 开机时间
			cal.add(Calendar.SECOND, -uptimeSeconds.intValue());
			value = cal.getTimeInMillis() + "";
		} catch (SigarException e) {
			logger.error("Getting the boot time anomaly",e);
		}
		return value;
	}

	/**
	 * double格式化 这里的位数不包括小数点
	 * 
	 * @param val
	 *            待格式化的值
	 * @param xsws
	 *            小数位数
	 * @return 格式化后的字符串
	 */
	private String doubleFormat(double val, int xsws) {
		// Builds a pattern of "0." followed by xsws zeros. Values below 1 are raised to 1, so xsws
		// 0 still gives "0.0".
		String pattern = "0.";
		if (xsws < 1) {
			xsws = 1;
		}
		for (int i = 1; i <= xsws; i++) {
			pattern = pattern + "0";
		}
		// DecimalFormat rounds half-even by default: 2.345 with pattern "0.00" gives "2.34" or
		// "2.35" depending on the binary value, and 3.14159 gives "3.14".
		return new DecimalFormat(pattern).format(val);
	}

	/**
	 * 测试磁盘是否可写
	 * 
	 * @param fsDirName
	 *            测试的磁盘
	 * @return true 可写，false 不可写
	 */
	private boolean checkFileSystemIsWrite(String fsDirName) {
		// Returns false only when opening, writing or flushing the test file throws IOException.
		// An error on close is ignored and does not count as a failure.
		boolean isWrite = true;
		OutputStreamWriter fos = null;

		// The test file name is fixed, so an existing file of that name in the mount root is
		// overwritten and then deleted.
		File file = new File(fsDirName + File.separator + "writetest.temp");

		logger.debug("checkFileSystemIsWrite---file path = " + file.getAbsolutePath());

		try {
			// 以UTF-8写入测试内容
			fos = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
			fos.write("i18n_client.SystemInfo.outputTest_n81i");
			fos.flush();
		} catch (IOException e) {
			logger.error("Test whether the hard disk can be written："+e.getMessage());
			// The failure is logged with only the message. The disk is then reported with flag "1"
			// by the caller.
			isWrite = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		// Deletion is tried whether or not the write succeeded, since opening the stream may have
		// created the file before a later step failed. The result of delete is not checked.
		if (file.exists()) {
			file.delete();
			logger.debug("checkFileSystemIsWrite---delete file = " + file.getAbsolutePath());
		}

		return isWrite;
	}

}
