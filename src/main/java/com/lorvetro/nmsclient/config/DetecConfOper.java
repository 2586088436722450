/*
 * Helpers for the local monitoring config files: getFileName builds a file or directory name from
 * a setting's check type and process identifier, and getConfigFile looks that exact name up in one
 * directory. isProcess and getProcess read scheduling and process details from a SetInfo.
 */
package com.lorvetro.nmsclient.config;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.SetInfo;

import java.io.File;

import org.apache.log4j.Logger;

public class DetecConfOper
{
    static Logger logger = Logger.getLogger(DetecConfOper.class);

    /**
     * Checks only the direct entries of dir, skipping subdirectories, and matches the name exactly
     * and case-sensitively; returns null when dir is not a directory or no entry matches.
     */
    public static File getConfigFile(File dir, String fileName)
    {
        File configFile = null;
        if (dir.isDirectory())
        {
            File[] files = dir.listFiles();
            for (File f : files)
            {
                if (!f.isDirectory())
                {
                    if (f.getName().equals(fileName))
                    {
                        configFile = f;
                        break;
                    }
                }
            }
        }
        return configFile;
    }

    /**
     * Non-empty parts are joined as checkType, "_" plus processIden, then suffix with no
     * separator; e.g. ("cpu", "7", ".conf") gives "cpu_7.conf", a null checkType gives "_7.conf",
     * and all empty gives "".
     */
    public static String getFileName(String checkType, String processIden, String suffix)
    {
        String fileName = "";
        if (checkType != null && !"".equals(checkType))
        {
            fileName += checkType;
        }
        if (processIden != null && !"".equals(processIden))
        {
            fileName += "_" + processIden;
        }

        if (suffix != null && !"".equals(suffix))
        {
            fileName += suffix;
        }

        return fileName;
    }

    public static boolean isProcess(SetInfo setInfo)
    {
        boolean flag = false;
        // Scheduled settings ("1") count as processes whatever their check type; otherwise the
        // type name is compared ignoring case.
        if ("1".equals(setInfo.getIsSchedule()))
        {
            flag = true;
        }
        else if (Contants.SYS_CHECK_TYPE_PROCESS.equalsIgnoreCase(setInfo.getCheckTypeName()))
        {
            flag = true;
        }
        return flag;
    }

    public static String getProcess(SetInfo setInfo)
    {
        return setInfo.getProcessPath();
    }
}
