/*
 * Lists the kinds of upload business, each with a name string and an integer code.
 */
package com.lorvetro.nmsclient.thread.upload;

public enum BusinessType {
	HeartBeat("HeartBeat",0),
	DetectZip("DetectZip",1),
	DetectData("DetectData",2),
	ObjTaskResult("ObjTaskResult",3),
	FileTaskReturn("FileTaskReturn",4);
	
	private final String name;
	private final int type;
	
	BusinessType(String name,int type){
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}
	/**
	 * Scans the constants to map an integer code back to its constant, returning null for an
	 * unknown code such as 5.
	 */
	public static BusinessType getType(int type){
		for(BusinessType t:BusinessType.values()){
			if(t.getType()==type){
				return t;
			}
		}
		return null;
	}
	
}
