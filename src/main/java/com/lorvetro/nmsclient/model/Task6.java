/*
 * Extends Task4 with a version and an upgrade time, both boxed Long that stay null until set.
 */
package com.lorvetro.nmsclient.model;

/**
 * 升级任务
 */
public class Task6 extends Task4 {
	private Long version;
	private Long upgradeTime;

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Long getUpgradeTime() {
		return upgradeTime;
	}

	public void setUpgradeTime(Long upgradeTime) {
		this.upgradeTime = upgradeTime;
	}
}
