/*
 * Packs files into ZIP archives and unpacks them with the Apache Ant zip classes. unZip walks
 * every entry and uses isInsideDir to check that the entry's target stays inside the destination.
 * It then creates the directory or copies the entry's bytes. The zip methods recurse through
 * directories and name entries by their path below the starting file. The four-argument form skips
 * excluded canonical paths. The six-argument form, used by zipWithDelFile and zipWithMoveFile, can
 * prefix names with the parent directory's name and, after each file is written, deletes it or
 * passes it to a ServerCollectData move method chosen by data type.
 */
package com.lorvetro.nmsclient.util;

import com.lorvetro.nmsclient.thread.socket.ServerCollectData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtil{
	static Logger logger = Logger.getLogger(ZipUtil.class);
    /**
     * Decompression ZIP files to the destination directory
     * @param zipFileName
     * @param destDir
     * @throws Exception
     */
    
    public static void unZip(final String zipFileName, String destDir) throws Exception {
    	logger.debug("unZip start……");
    	ZipFile zipFile = null;
    	try {
    		zipFile = new ZipFile(zipFileName);
			// Every entry path is checked against this root.
			File baseDir = new File(destDir + File.separator);
			Enumeration<?> en = zipFile.getEntries();
			ZipEntry zipEntry = null;
			while (en.hasMoreElements()) {
				zipEntry = (ZipEntry) en.nextElement();
				//Decompression when you encounter folders to create directories
				//need to merge the destination directory with the file name
				String path = destDir + File.separator
						               + zipEntry.getName();
				// Backslash separators in entry names become "/", so File splits them into
				// segments and the containment check resolves a "..\\" segment.
				path = path.replaceAll("\\\\","/");
				// The check runs before anything is written, so an entry such as "../x" aborts the
				// extraction; entries already extracted stay on disk.
				if (!isInsideDir(baseDir, new File(path))) {
					throw new Exception("Zip entry is outside of the target directory: "
							+ zipEntry.getName());
				}

				if (zipEntry.isDirectory()) {
					// A directory entry ends in "/", so cutting at the last "/" drops only that
					// slash, and "out/a/b/" creates "out/a/b". mkdir makes a single level; the
					// mkdirs before each file covers any missing parents.
					int end = path.lastIndexOf("/");
					if(end!=-1){
    					File aim=new File(path.substring(0,end));
			            if(!aim.exists()) {
			            	aim.mkdir();
			            }
					}
				} else {
					InputStream in = null;
					FileOutputStream out = null;
					try {
						//Create missing directories
						File f = new File(path);
						if(!f.getParentFile().exists()) {
							f.getParentFile().mkdirs();
			            }
						// createNewFile leaves an existing file alone, and the FileOutputStream
						// below truncates it, so a repeated extraction overwrites earlier output.
						f.createNewFile();
						
						in = zipFile.getInputStream(zipEntry);
						out = new FileOutputStream(f);
						IOUtils.copy(in, out);
					} catch (Exception e) {
						throw e;
					} finally {
						if (in != null) in.close();
						if (out != null) out.close();
					}
					
				}

			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The ZipFile is closed even when an entry fails; the end debug line is logged only
			// after success.
			if(zipFile != null) {
				zipFile.close();
				zipFile = null;
			}
		}
    	logger.debug("unZip end……");
    }

    /**
     * Uses the same canonical-prefix test as the RAR helper. The root itself counts as inside, and
     * appending the separator keeps a sibling such as out2 from matching out.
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
     * 压缩
     * @param srcDir
     * @param destFile
     * @param excludes
     * @throws Exception
     */
    public static void zip(String srcDir, String destFile, String[] excludes) throws Exception {
    	ZipOutputStream out = null;
    	try {
	    	out = new ZipOutputStream(new FileOutputStream(destFile));
			File srcFile = new File(srcDir);
			if (!srcFile.exists()) {
				throw new Exception(
						"Compressed directories or files do not exist: "
								+ srcFile.getAbsolutePath());
			}
			// The caller's excludes array is overwritten in place with canonical paths, so the
			// recursive step can compare them directly with each file's canonical path.
			if(excludes != null && excludes.length >0){
				for(int i=0;i<excludes.length;i++){
					File excudeFile = new File(excludes[i]);   
					excludes[i] =excudeFile.getCanonicalPath();
				}
			}
			// With an empty base the starting directory gets no entry of its own, so its contents
			// sit at the archive root.
			zip(out, srcFile, "",excludes);
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		if(out != null) out.close();
    	}
    }

	/**
	 * 压缩(压缩后不删除原始文件)
	 * @param out
	 * @param srcFile
	 * @param base
	 * @param excludes
	 * @throws Exception 
	 */
    protected static void zip(ZipOutputStream out, File srcFile, String base,String[] excludes) throws Exception {
		if (!srcFile.exists()) {
			throw new Exception(
					"Compressed directories or files do not exist: "
							+ srcFile.getAbsolutePath());
		}
		
		//判断是否排除,如果排除则不压缩
	    if(excludes != null && excludes.length >0){
	    	 for(String exclude: excludes ){
	    		 // The comparison ignores case, and a match skips the file or the whole directory
	    		 // subtree.
	    		 if(exclude.equalsIgnoreCase(srcFile.getCanonicalPath())){
	    			 return;
	    		 }
	    	 }
	    }
			

		if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			// Directory entries end in "/". Zipping "logs" that holds "a.txt" and "sub/b.txt"
			// yields the entries "a.txt", "sub/" and "sub/b.txt".
			base = base.length() == 0 ? "" : base + "/";
			if (base.length() > 0)// 空目录情况下也记录其目录
				out.putNextEntry(new ZipEntry(base));
			for (int i = 0; i < files.length; i++) {
				zip(out, files[i], base + files[i].getName(),excludes);
			}
		} else {
			// When the starting file is a plain file, base is empty, so the entry takes the file's
			// own name.
			base = base.length() == 0 ? srcFile.getName() : base;
			out.putNextEntry(new ZipEntry(base));
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(srcFile);
				IOUtils.copy(fis, out);
			} catch (IOException e) {
				throw e;
			} finally {
				if(fis != null) fis.close();
			}
		}
		out.closeEntry();
	}
    
    /**
	 * 压缩(压缩后删除原始文件)
	 * @param srcFiles
	 * @param destFile
	 * @param isAddPrefix
	 * @throws Exception 
	 */    
    
    public static void zipWithDelFile(File[] srcFiles, String destFile, boolean isAddPrefix) throws Exception {
    	logger.debug("pass ZipUtil zipWithDelFile(File[] srcFiles, String destFile, boolean isAddPrefix):");
    	if(srcFiles!=null){
    		logger.debug("ZipUtil zipWithDelFile(File[] srcFiles, String destFile, boolean isAddPrefix) srcFiles:"+srcFiles.length);
    	}
    	ZipOutputStream out = null;
    	try {
	    	out = new ZipOutputStream(new FileOutputStream(destFile));
	    	// Each given file or directory is written with isDel true and no data type, so every
	    	// file is removed through FileUtil.delDir once its bytes are copied.
	    	if(srcFiles != null && srcFiles.length != 0){
	    		for(File file : srcFiles){
	    			zip(out, file, "", true,isAddPrefix,null);
	    		}
			} else {
				throw new Exception("The list of compressed files is empty");
			}
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		if(out != null) out.close();
    	}
    }
    
    /**
	 * 压缩(压缩后按数据类型移动或删除原始文件)
	 * @param srcFiles
	 * @param destFile
	 * @param isAddPrefix
	 * @throws Exception 
	 */    
    
    public static void zipWithMoveFile(File[] srcFiles, String destFile, boolean isAddPrefix) throws Exception {
    	ZipOutputStream out = null;
    	try {
	    	out = new ZipOutputStream(new FileOutputStream(destFile));
	    	if(srcFiles != null && srcFiles.length != 0){
	    		//根据destFile的文件名判断数据类型
	    		String dataType = null;
	    		String destFileName = new File(destFile).getName();
	    		// The data type comes from the destination name's prefix, so "taskresult_x.zip"
	    		// gives "taskresult". Any other name leaves it null, which deletes the sources
	    		// instead of moving them.
	    		if(destFileName.startsWith("taskresult")) {
	    			dataType = "taskresult";
    			} else if(destFileName.startsWith("taskreturn")) {
    				dataType = "taskreturn";
    			} else if(destFileName.startsWith("detectdata")) {
    				dataType = "detectdata";
    			}
	    		logger.debug("zipWithMoveFile --- dataType = " + dataType);
	    		for(File file : srcFiles){
	    			
	    			// A plain detectdata file is named after its parent directory and itself, so
	    			// "d1/a.dat" is stored as "d1_a.dat". Directories and other data types start
	    			// from an empty base.
	    			if("detectdata".equalsIgnoreCase(dataType) && file.isFile()) {
    					zip(out, file, file.getParentFile().getName() + "_" + file.getName(), true,isAddPrefix,dataType);
	    			} else {
	    				zip(out, file, "", true,isAddPrefix,dataType);
	    			}
	    		}
			} else {
				throw new Exception("The list of compressed files is empty");
			}
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		if(out != null) out.close();
    	}
    }

	/**
	 * 压缩(压缩后移动或删除原始文件)
	 * @param out
	 * @param srcFile
	 * @param base
	 * @param isDel
	 * @param isAddPrefix
	 * @param dataType
	 * @throws Exception 
	 */
    protected static void zip(ZipOutputStream out, File srcFile, String base, boolean isDel,boolean isAddPrefix,String dataType) throws Exception {
		if (!srcFile.exists()) {
			throw new Exception(
					"Compressed directories or files do not exist: "
							+ srcFile.getAbsolutePath());
		}
		logger.debug("pass ZipUtil zip");
		if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			base = base.length() == 0 ? "" : base + "/";
			if (base.length() > 0) {// 空目录情况下也记录其目录
				out.putNextEntry(new ZipEntry(base));
			}
				
			for (int i = 0; i < files.length; i++) {
				String fileName =files[i].getName();
				// With isAddPrefix, a child's entry name is parentDirName_childName. Starting at
				// directory "logs", file "x.log" becomes "logs_x.log". Subdirectory "s" becomes
				// "logs_s/", and its file "y.log" is stored as "logs_s/s_y.log".
				if(isAddPrefix){
					fileName=files[i].getParentFile().getName()+"_"+files[i].getName();
				}
				zip(out, files[i], base + fileName,isDel,isAddPrefix,dataType);
			}
		} else {
			base = base.length() == 0 ? srcFile.getName() : base;
			out.putNextEntry(new ZipEntry(base));
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(srcFile);
				IOUtils.copy(fis, out);
			} catch (IOException e) {
				throw e;
			} finally {
				if(fis != null) fis.close();
			}
			// Only plain files are moved or deleted, and only after their bytes are copied;
			// directories stay in place. The move method chosen by dataType receives the source
			// file itself.
			if(srcFile.exists() && isDel){
				if("taskresult".equalsIgnoreCase(dataType)) {
					ServerCollectData.moveTaskResultToDateDir(srcFile);
				} else if("taskreturn".equalsIgnoreCase(dataType)) {
					ServerCollectData.moveTaskReturnToDateDir(srcFile,null);
				} else if("detectdata".equalsIgnoreCase(dataType)) {
					ServerCollectData.moveDetecDataToDateDir(srcFile);
				} else {
					FileUtil.delDir(srcFile);
					logger.debug("ZipUtil.zip()----delete srcFile="+srcFile.getAbsolutePath());
				}
			}
		}
		out.closeEntry();
		
	}
	//test code
    public static void main(String args[]){
    	try{       		
    		File f = new File("D:/work/create_tablespace");
    		System.out.println(f.getPath());
    		System.currentTimeMillis();
    		zipWithDelFile(new java.io.File("D:\\nmstest\\logs\\").listFiles(), "D:\\test\\nmsserver.log.zip", true);
    	    		    		
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
