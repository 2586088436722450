/*
 * Holds one backup step's settings: a source, a destination, names to exclude and an isAbs flag,
 * all null until set.
 */
package com.lorvetro.nmsclient.model;

public class ParamBackup {
	private String backup = null;
	private String backupTo = null;
	private String[] except = null;
	private String isAbs = null;

	public String getBackup() {
		return backup;
	}

	public void setBackup(String backup) {
		this.backup = backup;
	}

	public String getBackupTo() {
		return backupTo;
	}

	public void setBackupTo(String backupTo) {
		this.backupTo = backupTo;
	}

	public String[] getExcept() {
		return except;
	}

	/**
	 * Keeps the caller's array itself, so later changes to its elements show through getExcept.
	 */
	public void setExcept(String[] except) {
		this.except = except;
	}

	public String getIsAbs() {
		return isAbs;
	}

	public void setIsAbs(String isAbs) {
		this.isAbs = isAbs;
	}
}
