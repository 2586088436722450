/*
 * Picks a compression or extraction routine from a file name's suffix and hands the work to
 * ZipUtil, GzipUtil or RarUtil. decompressFile walks a folder recursively and sends each plain
 * file to decompress. Suffixes are tested by comparing the name length with the last index of the
 * suffix. Two static helpers choose an archive suffix by operating system and tell whether a file
 * looks like an archive.
 */
package com.lorvetro.nmsclient.util;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 
 * @Title: CompressFileMgr.java
 */
public class CompressFileMgr {
	static Logger logger = Logger.getLogger(CompressFileMgr.class);

	/**
	 * 
	 * @Title: compressFile
	 * @Description: 压缩文件
	 * @param sourcePath
	 * @param destFile
	 * @param excludes
	 * @param isAbs
	 */
	public boolean compressFile(String sourcePath, String destFile, String[] excludes, boolean isAbs) throws Exception {
		boolean returnFlag = true;
		File folder = new File(sourcePath);
		if (!folder.exists()) {
			// The result is false only for a missing source; every other outcome either returns
			// true or throws.
			return false;
		}
		// Worked case: "a.zip" has length 5 and ".zip" at index 1, and 1 + 4 = 5, so it matches.
		// For "x.tar.gz" the .gz test comes before .tar, so gzipByCmd handles it.
		if (destFile.length() == destFile.lastIndexOf(".zip") + 4) {
			ZipUtil.zip(sourcePath, destFile, excludes);
		} else if (destFile.length() == destFile.lastIndexOf(".gz") + 3) {
			GzipUtil.gzipByCmd(sourcePath, destFile, excludes, isAbs);
		} else if (destFile.length() == destFile.lastIndexOf(".tar") + 4) {
			GzipUtil.tarByCmd(sourcePath, destFile, excludes, isAbs);
		} else {
			throw new Exception("unable to compress this compressed file");
		}
		return returnFlag;
	}

	/**
	 * 
	 * @Title: decompressFile
	 * @Description: 解压文件
	 * @param sourcePath
	 * @param destPath
	 * @param isAbs
	 */
	public boolean decompressFile(String sourcePath, String destPath, boolean isAbs) throws Exception {
		logger.debug("decompressFile start……");
		boolean returnFlag = true;
		logger.debug("decompressFile sourcePath-----" + sourcePath);
		logger.debug("decompressFile destPath-----" + destPath);

		File folder = new File(sourcePath);
		if (!folder.exists()) {
			return false;
		}
		if (folder.isDirectory()) {
			String[] files = folder.list();
			String fileAbs = null;
			// Every entry shares the same destination, and nested folders recurse; one unsupported
			// file throws and stops the remaining entries.
			for (int i = 0; i < files.length; i++) {
				fileAbs = sourcePath + File.separator + files[i];
				decompressFile(fileAbs, destPath, isAbs);
			}
		} else {
			decompress(sourcePath, destPath, isAbs);
		}
		logger.debug("decompressFile end!");
		return returnFlag;
	}

	/**
	 * 
	 * @Title: decompress
	 * @Description: 解压文件
	 * @param sourceFile
	 * @param destPath
	 * @param isAbs
	 * @throws Exception
	 */
	private void decompress(String sourceFile, String destPath, boolean isAbs) throws Exception {
		logger.debug("decompress start……");
		logger.debug("decompress sourceFile---" + sourceFile);
		logger.debug("decompress 1-----" + (sourceFile.length() == sourceFile.lastIndexOf(".zip") + 4));
		logger.debug("decompress 2-----" + (sourceFile.length() == sourceFile.lastIndexOf(".rar") + 4));
		logger.debug("decompress 3-----" + (sourceFile.length() == sourceFile.lastIndexOf(".gz") + 3));
		if (sourceFile.length() == sourceFile.lastIndexOf(".zip") + 4) {
			ZipUtil.unZip(sourceFile, destPath);
		} else if (sourceFile.length() == sourceFile.lastIndexOf(".rar") + 4) {
			RarUtil.unRar(sourceFile, destPath);
		} else if (sourceFile.length() == sourceFile.lastIndexOf(".gz") + 3) {
			GzipUtil.unGzipByCmd(sourceFile, destPath, isAbs);
		} else if (sourceFile.length() == sourceFile.lastIndexOf(".tar") + 4) {
			GzipUtil.unTarByCmd(sourceFile, destPath, isAbs);
		} else {
			throw new Exception("unable to decompress this decompressed file");
		}
		logger.debug("decompress end!");
	}

	/**
	 * 
	 * @Title: getCompressSuffixByOs
	 * @Description: 根据操作系统判断文件压缩后缀
	 */
	public static String getCompressSuffixByOs(boolean isAbs) {
		// Systems other than Windows or Linux keep ".zip".
		String suffix = ".zip";
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			suffix = ".zip";
		} else if (os.startsWith("Linux")) {
			// For example, isAbs true gives "_absolute.tar.gz". That name ends in .gz, so
			// compressFile sends it to gzipByCmd.
			suffix = (isAbs?"_absolute":"_relative") + ".tar.gz";
		}
		return suffix;
	}

	/**
	 * 
	 * @Title: isCompressFile
	 * @Description: 文件是否是压缩包
	 * @param file
	 */
	public static boolean isCompressFile(File file) {
		boolean flag = false;
		// Directories and missing paths yield false.
		if (file.isFile()) {
			String fileName = file.getName();
			// The match ignores case; for a name shorter than the suffix, the negative offset
			// makes regionMatches return false.
			if (fileName.regionMatches(true, fileName.length() - 4, ".rar", 0, 4) || fileName.regionMatches(true, fileName.length() - 4, ".zip", 0, 4) || fileName.regionMatches(true, fileName.length() - 4, ".tar", 0, 4) || fileName.regionMatches(true, fileName.length() - 3, ".gz", 0, 3)) {
				flag = true;
			}
		}
		return flag;
	}
}
