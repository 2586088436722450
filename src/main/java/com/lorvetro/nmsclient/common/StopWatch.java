package com.lorvetro.nmsclient.common;

import java.util.LinkedHashMap;

/**
 * 计时工具类，功能类似秒表，计时精度为毫秒级。
 * 提供开始、结束、重置、转换为可阅读字符串等基本功能，
 * 并支持打标签（到达某一环节时记录当前时间点）以便计算阶段耗时。
 */
public class StopWatch {
	/** 1秒表示的毫秒数 */
	private static final long		SEC_MILL	= 1000;
	/** 1分钟表示的毫秒数 */
	private static final long		MIN_MILL	= 60 * SEC_MILL;
	/** 1个小时表示的毫秒数 */
	private static final long		HOUR_MILL	= 60 * MIN_MILL;
	/** 1天表示的毫秒数 */
	private static final long		DAY_MILL	= 24 * HOUR_MILL;

	/** 存储开始计时的时间点（毫秒数）。 */
	private long					start;
	/** 存储结束计时的时间点（毫秒数）。 */
	private long					end;
	/** 用于存储被打上标签使用的标签名称和时间点（毫秒数） */
	private LinkedHashMap<String, Long>	tagMap;

	/**
	 * 构造方法
	 */
	public StopWatch() {
		// The map has to exist before start(), because reset() clears it. LinkedHashMap keeps tags
		// in insertion order.
		this.tagMap = new LinkedHashMap<String, Long>();
		this.start();
	}

	/**
	 * 返回一个新的秒表
	 * 
	 * @return 新的秒表
	 */
	public static StopWatch newStopWacth() {
		return new StopWatch();
	}

	/**
	 * 开始计时
	 * 
	 * @return start 开始计时时间点（毫秒数）。
	 */
	public long start() {
		start = System.currentTimeMillis();
		return start;
	}

	/**
	 * 结束计时
	 * 
	 * @return end 结束时间点（毫秒数）。
	 **/
	public long end() {
		end = System.currentTimeMillis();
		return end;
	}

	/**
	 * 打一个标签，或理解为记录当前时间点。
	 * 
	 * @param tag
	 *            标签名称
	 * @return 记录的时间点
	 */
	public long tag(String tag) {
		long l = System.currentTimeMillis();
		tagMap.put(tag, l);
		return l;
	}

	/**
	 * 计算两个标签记录的时间点的时间差
	 * 
	 * @param b
	 *            标签名称
	 * @param a
	 *            标签名称
	 * @return 标签b与标签a的时间差（b - a），任一标签不存在时返回-1
	 */
	public long between(String b, String a) {
		Long l1 = tagMap.get(b);
		Long l2 = tagMap.get(a);
		if (l1 == null || l2 == null) {
			return -1;
		}
		else {
			// Result is b minus a, so it is negative when b was tagged before a. A real gap of 1
			// ms in that direction gives -1, the same value as a missing tag.
			return l1 - l2;
		}
	}

	/**
	 * 将long 型的值转换为可读的字符串
	 * 
	 * @param l
	 *            欲转换的前时值
	 * @return 返回可阅读的字符串。
	 */
	public static String toString(long l) {
		StringBuilder sb = new StringBuilder();
		// Each unit is emitted only when reached, then the remainder carries down. For example 2
		// days, 12 min, 30 s and 388 ms prints "2天12分30秒388毫秒", and no hour part appears.
		// Milliseconds are always printed, even when zero.
		if (l >= DAY_MILL){
			sb.append(l / DAY_MILL);
			sb.append("天");
			l = l % DAY_MILL;
		}
		if (l >= HOUR_MILL){
			sb.append(l / HOUR_MILL);
			sb.append("小时");
			l = l % HOUR_MILL;
		}
		if (l >= MIN_MILL){
			sb.append(l / MIN_MILL);
			sb.append("分");
			l = l % MIN_MILL;
		}
		if (l >= SEC_MILL){
			sb.append(l / SEC_MILL);
			sb.append("秒");
			l = l % SEC_MILL;
		}
		sb.append(l);
		sb.append("毫秒");
		return sb.toString();
	}

	@Override
	public String toString() {
		return "";
	}

	/**
	 * 获得自起始到当前的时间差
	 * 
	 * @return l 自起始到结束的时间差（毫秒值）
	 */
	public long total() {
		long now = System.currentTimeMillis();
		// Before end() has been called, end is 0, or older than a restarted start, so it is set to
		// now. From then on total keeps returning that frozen value until end() or setEnd moves
		// end.
		if (end < start){
			end = now;
		}
		return end - start;
	}

	/**
	 * 重置秒表：清空所有标签并重新开始计时。
	 */
	public void reset() {
		this.tagMap.clear();
		// Only start is reset; end keeps its old value, and total() then pins end to the current
		// time.
		this.start();
	}

	/**
	 * @return start 计时起始时间
	 */
	public long getStart() {
		return start;
	}

	/**
	 * @param start
	 *            设置计时起始时间
	 */
	public void setStart(long start) {
		this.start = start;
	}

	/**
	 * @return end 计时结束时间
	 */
	public long getEnd() {
		return end;
	}

	/**
	 * @param end
	 *            设置计时结束时间
	 */
	public void setEnd(long end) {
		this.end = end;
	}

	/**
	 * @return tag
	 */
	public LinkedHashMap<String,Long> getTag() {
		return tagMap;
	}

	/**
	 * @param tag
	 *            设置标签集合
	 */
	public void setTag(LinkedHashMap<String,Long> tag) {
		this.tagMap = tag;
	}

	/**
	 * Builds a span of 2 days, 12 minutes, 30 seconds and 388 ms to print the format.
	 */
	public static void main(String[] args) {
		long s = System.currentTimeMillis();
		long end = s + 2 * DAY_MILL + 12 * MIN_MILL + 30 * SEC_MILL + 388;

		System.out.println(toString(end - s));
	}

}
