/*
 * Small host helpers: a stack trace as text, an IPv4 address or interface name from the network
 * interfaces, and a one-line OS description built from system properties. getLocalIp builds on
 * getIpAddressByEthName.
 */
package com.lorvetro.nmsclient.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 通用工具：异常堆栈、本机网络与操作系统信息
 */
public class Utils {

	/** 异常完整堆栈文本 */
	public static String printExceptionStack(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}

	/** 本机非回环IPv4地址，找不到时为回环地址 */
	public static String getLocalIp() {
		String ip = getIpAddressByEthName(null);
		return ip == null ? "127.0.0.1" : ip;
	}

	/** 承载该IP的网卡名称，没有时为"" */
	public static String getNetInterfaceNameByIp(String ip) {
		try {
			// getByName also resolves host names. Any failure, such as an unknown host, yields "",
			// the same result as an address that no interface holds.
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
			return ni == null ? "" : ni.getName();
		} catch (Exception e) {
			return "";
		}
	}

	/** 网卡的IPv4地址；name为空时取第一块可用网卡的地址 */
	public static String getIpAddressByEthName(String name) {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				// A non-empty name selects only that interface, even if it is down or loopback.
				// Otherwise loopback and down interfaces are skipped. The first IPv4 address in
				// enumeration order wins, and IPv6 addresses are passed over.
				if (name != null && name.length() > 0 ? !name.equals(ni.getName()) : (ni.isLoopback() || !ni.isUp())) {
					continue;
				}
				for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements();) {
					InetAddress a = as.nextElement();
					if (a instanceof Inet4Address) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/** 可读的操作系统描述 */
	public static String getOperateSystem() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
	}
}
