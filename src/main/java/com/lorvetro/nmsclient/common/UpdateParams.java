/*
 * Holds the defaults SysConfig appends to myconfig.properties when the file's config.update.flag
 * differs from CONFIG_UPDATE_FLAG_VALUE; changing that value makes files holding the old flag
 * merge again.
 */
package com.lorvetro.nmsclient.common;

import java.util.ListResourceBundle;

public class UpdateParams extends ListResourceBundle {
	public static String CONFIG_UPDATE_FLAG = "config.update.flag";
	public static String CONFIG_UPDATE_FLAG_VALUE = "5";
	
	 final static String[][] contents = {
        {CONFIG_UPDATE_FLAG, CONFIG_UPDATE_FLAG_VALUE},
        {"socket.timeout.minutes","30"},//设置SOCKET连接超时时间
        {"common.zip.min.size","1000"},//压缩判断
        {"common.zip.max.size","2000"},//解压缩判断
        {"alarm.set.marker.separator","|"},//告警设置标识符
    };
	
	@Override
	public Object[][] getContents() 
	{
		return contents;
	}
}
