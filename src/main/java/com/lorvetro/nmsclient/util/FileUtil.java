/*
 * Static helpers for listing, sorting, moving and deleting files on the local disk. Each list
 * method passes an anonymous FilenameFilter to listFiles and picks entries by directory flag, name
 * substring, prefix, suffix, name order or last-modified time. The sort methods reorder such
 * arrays in place. Deletion goes through delDir, which acts only on paths that pass the include
 * and exclude prefix lists in Contants. moveFile copies and then deletes through that same gate,
 * and getAll with getLevel logs a directory tree as indented text.
 */
package com.lorvetro.nmsclient.util;

import com.lorvetro.nmsclient.common.Contants;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileUtil {
	static Logger logger = Logger.getLogger(FileUtil.class);
	
	/**
	 * Keeps only subdirectories and drops plain files. The array comes straight from listFiles, so
	 * its order is whatever the file system returns.
	 */
	public static File[] getDirectoryArray(File dir) {
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory()) {
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Accepts plain files whose name contains keyword anywhere, case-sensitively; for example
	 * keyword "log" accepts both "app.log" and "catalog.txt".
	 */
	public static File[] getFilesArray(File dir, final String keyword) {
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory()) {
					return false;
				}
				if (name.indexOf(keyword) != -1) {
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Accepts plain files whose name starts with prefix, case-sensitively; directories are always
	 * rejected.
	 */
	public static File[] getFilesStartWith(File dir, final String prefix) {
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory()) {
					return false;
				}
				if (name.startsWith(prefix)) {
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Accepts plain files with the given prefix. When both bounds are above zero, the
	 * last-modified time must also lie between sTimeMillis and eTimeMillis, bounds included. A
	 * zero or negative bound on either side turns the time test off.
	 */
	public static File[] getFilesStartWithByMillis(File dir, final String prefix, long sTimeMillis, long eTimeMillis) {
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}

		final long timeStart = sTimeMillis;
		final long timeEnd = eTimeMillis;
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory()) {
					return false;
				}
				// With start 1000 and end 2000, a file modified at 2000 passes and one modified at
				// 2001 fails; with start 0 the same file passes on its name alone.
				if (timeStart > 0 && timeEnd > 0) {
					if ((new File(dir, name).lastModified() < timeStart) || (new File(dir, name).lastModified() > timeEnd)) {
						return false;
					}
				}
				if (name.startsWith(prefix)) {
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Accepts plain files whose name ends with the prefix argument; for example ".csv" accepts
	 * "a.csv" but not "a.csv.bak".
	 */
	public static File[] getFilesEndWith(File dir, final String prefix) {
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory()) {
					return false;
				}
				if (name.endsWith(prefix)) {
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Both tests must hold: modified at or before timeMillis, and the name ends with prefix.
	 * Directories are excluded.
	 */
	public static File[] getFilesEndWithBeforeMillis(File dir, final String prefix , long timeMillis) {
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory()) {
					return false;
				}
				if (new File(dir, name).lastModified() <= timeMillis) {
					if (name.endsWith(prefix)) {
						return true;
					}
					return false;
				}
				return false;
			}
		});
	}
	
	/**
	 * Plain files last modified at or before timeMillis; the bound is inclusive.
	 */
	public static File[] getFilesBeforeMillis(File dir, final long timeMillis) {
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory()) {
					return false;
				}
				if (new File(dir, name).lastModified() <= timeMillis) {
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * This filter has no directory check, so subdirectories modified at or after timeMillis are
	 * returned alongside files.
	 */
	public static File[] getFilesAfterMillis(File dir, final long timeMillis){
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (new File(dir,name).lastModified() >= timeMillis) {
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * 获取目录下在 指定日期之前的文件夹
	 * @param dir
	 * @param yyyyMMddName
	 * @return
	 */
	public static File[] getDirsBeforeDateName(File dir, final String yyyyMMddName) {
		// The name comparison is lexicographic, so it follows date order only when all names share
		// one fixed-width digit format; for example "9" sorts after "10". Files are never
		// returned, and a name equal to the argument counts as before.
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory() && (name.compareTo(yyyyMMddName) <= 0)) {
					return true;
				}

				return false;
			}
		});
	}
	
	/**
	 * Directories whose name compares at or above yyyyMMddName; an equal name also matches in
	 * getDirsBeforeDateName, so that directory appears in both results.
	 */
	public static File[] getDirsAfterDateName(File dir, final String yyyyMMddName) {
		if (!dir.isDirectory()) {
			new Exception(dir.getAbsolutePath() + " Not A Directory");
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory() && (name.compareTo(yyyyMMddName) >= 0)) {
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Sorts the given array in place, oldest modification first, and returns the same array.
	 * Arrays.sort on objects is stable, so files with equal times keep their input order.
	 */
	public static File[] sortASCByModify(File[] files){
		Arrays.sort(files,new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if(f1.lastModified() > f2.lastModified()){
					return 1;
				}else if (f1.lastModified() < f2.lastModified()){
					return -1;
				}
				return 0;
			}
		});
		return files;
	}
	/**
	 * Same in-place sort with the comparison reversed, so the newest file comes first.
	 */
	public static File[] sortDescByModify(File[] files){
		Arrays.sort(files,new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if(f1.lastModified() > f2.lastModified()){
					return -1;
				}else if (f1.lastModified() < f2.lastModified()){
					return 1;
				}
				return 0;
			}
		});
		return files;
	}
	
	/**
	 * Orders by String.compareTo on the names, which is case-sensitive: uppercase sorts before
	 * lowercase, so "B.txt" comes before "a.txt".
	 */
	public static File[] sortASCByFileName(File[] files){
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
		return files;
	}
	/**
	 * Reverse name order, produced by swapping the operands of compareTo.
	 */
	public static File[] sortDescByFileName(File[] files){
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f2.getName().compareTo(f1.getName());
			}
		});
		return files;
	}
	
	/**
	 * Moves f into newDir by copying and then deleting the source, and creates newDir first if it
	 * is absent. When flag is true, an existing entry of the same name at the destination is
	 * removed first through delDir. Both deletions obey the include and exclude ranges, so a
	 * source outside the allowed range is copied but stays in place.
	 */
	public static void moveFile(File f, String newDir, boolean flag) {
		if(!f.exists()){
			logger.debug("文件已不存在，无法移动！"+f.getAbsolutePath());
			return;
		}
		File fileDir = new File(newDir);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		// The destination keeps the source's simple name under newDir.
		File dtnFile = new File(fileDir.getAbsolutePath() + File.separator + f.getName());
		if (dtnFile.exists() && flag) {
			delDir(dtnFile);
			logger.debug("moveFile 删除已存在文件--"+ dtnFile.getAbsolutePath());
		}
		
		// An IOException from the copy is logged, not rethrown. The source is then kept, because
		// its deletion comes after the copy inside the same try.
		try {
			FileUtils.copyFile(f, dtnFile);
			logger.debug("文件 From 》 " + f.getAbsolutePath() + "\n    To 》 " + dtnFile.getAbsolutePath());
			if(f.exists()){
				logger.debug("删除源文件"+f.getAbsolutePath());
				delDir(f);
			}else{
				logger.debug("源文件不存在！不用删了！"+f.getAbsolutePath());
			}
		} catch (IOException e) {
			logger.error(Utils.printExceptionStack(e));
		}
	}
	
	/**
	 * Every deletion in this class starts here. The range checks run once on the canonical path;
	 * plain files are then deleted directly and directories go to delDir2 for recursive removal.
	 * Nothing is returned, so results show only in the log.
	 */
	public static void delDir(File file) {
		try {
			if(file.exists() && isIncludeDelRange(file) && !isExcludeDelRange(file)){//校验后才是真的要删
				if (!file.isDirectory()) {
					file.delete();
					logger.debug("FileUtil.delDir(File file)删除文件--"+file.getAbsolutePath());
					checkParentDirExist(file);
				} else if (file.isDirectory()) {
					delDir2(file);
				}
			}
		} catch (IOException e) {
			logger.error(Utils.printExceptionStack(e));
		}
	}
	
	/**
	 * Removes depth-first, deleting children before their parent because a directory must be empty
	 * before it can be deleted. A subdirectory matching an exclude prefix is skipped with all its
	 * contents, and each parent above it then stays because it is not empty. Plain files below the
	 * top are not checked against the ranges again.
	 */
	private static void delDir2(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		
		if (!file.isDirectory()) {
			file.delete();
			logger.debug("FileUtil.delDir2(File file)删除文件--"+file.getAbsolutePath());
			checkParentDirExist(file);
		} else if (file.isDirectory() && !isExcludeDelRange(file)) {
			for (File f : file.listFiles()) {
				delDir2(f);
			}
			file.delete();
			logger.debug("FileUtil.delDir2(File file)删除文件夹--"+file.getAbsolutePath());
			checkParentDirExist(file);
		}

	}
	
	// 删除的文件路径范围控制，1、白名单(路径不包含白名单不能删) 2、黑名单(路径包含黑名单不能删)
	public static boolean isIncludeDelRange(File file) throws IOException{
		// Returns true when the canonical path starts with any configured include prefix, or when
		// the list is null; a non-null empty list allows nothing. Matching is a plain string
		// prefix test, so "/data/app" also accepts "/data/app2/x".
		boolean checkFlag = false;
		String path = file.getCanonicalPath();
		if(Contants.COMMON_DEL_PATH_INCLUDE != null){
			for(String include : Contants.COMMON_DEL_PATH_INCLUDE){
				if(path.startsWith(include)){
					checkFlag = true;
					break;
				}
			}
		}else{//没有配置就是不控制
			checkFlag = true;
		}
		return checkFlag;
	}
	
	/**
	 * True when the canonical path starts with any exclude prefix; a null list excludes nothing.
	 * The canonical form resolves "." and ".." and symbolic links before the comparison.
	 */
	public static boolean isExcludeDelRange(File file) throws IOException{
		boolean checkFlag = false;
		String path = file.getCanonicalPath();
		if(Contants.COMMON_DEL_PATH_EXCLUDE != null){
			for(String exclude : Contants.COMMON_DEL_PATH_EXCLUDE){
				if(path.startsWith(exclude)){
					checkFlag = true;
					break;
				}
			}
		}else{//没有配置就是不控制
			checkFlag = false;
		}
		return checkFlag;
	}
	
	/**
	 * Only logs whether the parent directory still exists after a delete; it changes nothing on
	 * disk.
	 */
	public static void checkParentDirExist(File file){
		logger.debug("检查父目录是否存在---"+file.getParentFile().exists()+"---"+file.getParent());
	}
	
	/**
	 * Returns the canonical form of the path, or the input string unchanged if resolving it
	 * throws.
	 */
	public static String handlerPath(String tmonDirPath){
		File tmonDir = new File(tmonDirPath);
		try {
			tmonDirPath = tmonDir.getCanonicalPath();
		} catch (IOException e) {
			logger.error(Utils.printExceptionStack(e));
		}
		return tmonDirPath;
	}
	
	/**
     * 读取文件层次结构
     * @param rootFile
     * @param level  常为0
     */
    public static File[] getAll(File rootFile, int level) {
        // Logs this node at info level, then recurses with level plus one. Subdirectories log
        // themselves at info and plain files log at debug. The return value holds only the direct
        // children of rootFile, not the whole tree.
        logger.info(getLevel(level) + rootFile.getName());
        level++;
        File[] files = rootFile.listFiles();
        for (int x = 0; x < files.length; x++) {
            // 判断是否为文件夹
            if (files[x].isDirectory()) {
                getAll(files[x], level);
            } else {
                logger.debug(getLevel(level) + files[x].getName());
            }
        }
        return files;
    }

    // 根据目录级别画出前面空格和"-"
    public static String getLevel(int level) {
        // Puts one "|  " in front of "|--" for each level: level 0 gives "|--", and level 2 gives
        // "|  |  |--".
        StringBuilder sb = new StringBuilder();
        sb.append("|--");
        for (int x = 0; x < level; x++) {
            sb.insert(0, "|  ");
        }
        return sb.toString();
    }
	
}
