/*
 * Holds a cover update's parameters as plain strings and one string array, each behind a bare
 * getter and setter. Nothing is checked or converted, so isCreateCover and isAbs stay text for the
 * caller to read.
 */
package com.lorvetro.nmsclient.model;

/**
 * 覆盖更新参数：源、覆盖目录、是否创建覆盖目录、是否绝对路径、先删除的条目
 */
public class ParamCoverUpdate {
	private String source;
	private String cover;
	private String isCreateCover;
	private String isAbs;
	private String[] delete;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getIsCreateCover() {
		return isCreateCover;
	}

	public void setIsCreateCover(String isCreateCover) {
		this.isCreateCover = isCreateCover;
	}

	public String getIsAbs() {
		return isAbs;
	}

	public void setIsAbs(String isAbs) {
		this.isAbs = isAbs;
	}

	public String[] getDelete() {
		return delete;
	}

	/**
	 * Keeps the caller's array itself rather than a copy, so later changes to that array show
	 * through getDelete.
	 */
	public void setDelete(String[] delete) {
		this.delete = delete;
	}
}
