/*
 * Extracts a RAR archive into a destination directory with the de.innosystec unrar library. unRar
 * reads the archive's file headers one at a time. For each one it picks the entry name with the
 * help of existZH and joins that name to the destination. It then passes the result through
 * isInsideDir before it creates a directory or streams the entry into a new file. An entry that
 * resolves outside the destination aborts the extraction with an exception, and entries already
 * written stay on disk. The archive is closed whenever it was opened.
 */
package com.lorvetro.nmsclient.util;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.NativeStorage;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RarUtil {
	static Logger logger = Logger.getLogger(RarUtil.class);
	/**
	 * 解压Rar文件
	 * @param rarFileName 要解压的文件
	 * @param destDir 解压到的文件路径
	 * @throws Exception
	 */
	public static void unRar(String rarFileName, String destDir) throws Exception {
    	logger.debug("unRar start……");
    	Archive archive = null;
    	FileHeader fh = null;
    	try {
    		logger.debug("unRar rarFileName---"+rarFileName);
    		logger.debug("unRar destDir---"+destDir);
    		File file = new File(rarFileName);
    		// Fails early and reports the absolute path, so a relative rarFileName shows where it
    		// was looked up.
    		if (!file.exists()) {
    			throw new Exception(
    					"Unzip source file does not exist: "
    							+ file.getAbsolutePath());
    		}

    		// 读入Rar

    		logger.debug("unRar: get archive……");

    		archive = new Archive(new NativeStorage(file));
    		// baseDir is the root that every entry path is checked against; the trailing separator
    		// does no harm because getCanonicalPath drops it.
    		File baseDir = new File(destDir + File.separator);
    		logger.debug("unRar: archive ="+archive);
    		if (archive != null) {
    			int count = 0;
    			fh = null;
    			logger.debug("unRar: while start");
    			// nextFileHeader returns null after the last entry, which ends the loop; count
    			// only numbers the debug lines.
    			while ((fh = archive.nextFileHeader()) != null) {
    				logger.debug("unRar: " + (++count) + " start");
    				// 处理压缩文件中的子目录
    				String fileName =fh.getFileNameW().trim();
    				if(!existZH(fileName)){//判断是否存在中文，不存在则取 FileName 获取文件名称
    					fileName = fh.getFileNameString().trim();
    				}
    				String path = destDir + File.separator
    							+ fileName;					
				    // RAR entry names may use backslash separators. Turning them into "/" lets
				    // File split them into segments, so a "..\\" segment is resolved by the
				    // canonical check below on any platform; "a\\b.txt" becomes destDir/a/b.txt.
				    path = path.replaceAll("\\\\","/");
					logger.debug("unRar: path---"+path);
					// The check runs before anything is created, so an entry such as "../x.txt"
					// throws without touching the file system outside destDir.
					if (!isInsideDir(baseDir, new File(path))) {
						throw new Exception("Rar entry is outside of the target directory: "
								+ fileName);
					}
    				if (fh.isDirectory()) {//判断是目录还是文件
    					int end = path.lastIndexOf("/");
    					if(end!=-1){
	    					File aim=new File(path);
				            if(!aim.exists()) {
				            	aim.mkdirs();
				            }
    					}
    				} else {
    					FileOutputStream os = null;
    					try {
    						File out = new File(path);
    						// mkdirs creates every missing ancestor, so a file still extracts when
    						// its directory entry is absent or comes later.
    						if(!out.getParentFile().exists()) {
    							out.getParentFile().mkdirs();
    			            }
    						os = new FileOutputStream(out);	
    						archive.extractFile(fh, os);
    					} catch (Exception e) {
    						throw e;
    					} finally {
    						fh = null;
    						if (os != null) {
    							os.close();
    							os = null;
    						}
    					}
    				}
    				logger.debug("unRar: " + count + "  end");
    			}
    			logger.debug("unRar end……");
    			fh = null;
    		}
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		// A failure while closing is only printed, so it never replaces an exception thrown
    		// during extraction.
    		try {
	    		if(archive != null) {
	    			archive.close();
	    			archive = null;
	    		}
            	} catch (IOException e1) {
    			e1.printStackTrace();
    		}
    	}
    }
	
	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links. The base
	 * directory itself counts as inside. The separator is appended to the prefix so that a sibling
	 * such as /tmp/out2 does not count as inside /tmp/out.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(base)) {
			return true;
		}
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	/**
	 * 判断字符串是否包含中文
	 * @param str 待校验字符串
	 * @return 是否包含中文
	 * @warning 不能校验是否为中文标点符号 
	 */
	public static boolean existZH(String str){
		// Matches any single character in U+4E00 to U+9FA5, the common CJK unified ideographs.
		// find succeeds on the first match anywhere, so "报告.txt" gives true and "report.txt" gives
		// false; a null str throws.
		String regEx = "[\\u4e00-\\u9fa5]"; 
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		if(m.find()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs unRar on a fixed sample archive and prints any failure.
	 */
	public static void main(String[] args) {
		try {
			RarUtil.unRar("D:\\temp\\logs.rar","D:\\temp\\log");
		} catch (Exception e) 
		{		
			e.printStackTrace();
		}
	}
}
