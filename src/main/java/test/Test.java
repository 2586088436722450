/*
 * Runs ad hoc checks. main prints where the class loader finds myconfig.properties. Two timing
 * methods compare two ways of removing .csv files: one deletes old files directly while scanning
 * subdirectories, the other first saves every path to a text file, reads the paths back and
 * deletes from that list. Each timing method prints elapsed milliseconds to standard output, and
 * neither is called from main.
 */
package test;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Test {

	public static void main(String[] args) {
		try {
			// Class.getResource returns null when the resource is missing, so the resulting
			// NullPointerException lands in the catch and is printed.
			System.out.println(Contants.class.getClassLoader().getResource("myconfig.properties").getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 删除功能性能测试
	 * */
	public static void timeDirectDelete() {
		// One start time serves both as the reference for each file's age and as the base for the
		// elapsed time printed at the end.
		long curDate = System.currentTimeMillis();
		File file = new File("C:/Documents and Settings/demo_user/桌面/nmsdata/test");
		if (!file.exists()) {
			return;
		}
		File[] dirs = FileUtil.getDirectoryArray(file);
		if (dirs != null && dirs.length > 0) {
			for (File dir : dirs) {
				File[] files = FileUtil.getFilesEndWith(dir, ".csv");
				if (files != null && files.length > 0) {
					for (File f : files) {
						long diff = DateUtil.getMinutesFromBeginToEnd(f.lastModified(), curDate);
						// Only files whose age as computed by DateUtil exceeds one minute are
						// removed, so files written within the last minute stay.
						if (f.exists() && diff > 1) {
							f.delete();
						}
					}
				} else {
					// A subdirectory with no .csv files is skipped; the later ones are still
					// cleaned.
					continue;
				}
			}
		} else {
			// With a missing root or no subdirectories the method returns before printing any
			// timing.
			return;
		}
		System.out.println("=========method1 : " + (System.currentTimeMillis() - curDate));
	}

	/**
	 * 删除功能性能测试
	 * */
	public static void timeDeleteByPathList() {
		try {
			long curDate = System.currentTimeMillis();
			File file = new File("D:/test1");
			if (!file.exists()) {
				return;
			}

			File[] dirs = FileUtil.getDirectoryArray(file);
			if (dirs != null && dirs.length > 0) {
				for (File dir : dirs) {
					File[] files = FileUtil.getFilesEndWith(dir, ".csv");
					if (files != null && files.length > 0) {
						for (File f : files) {
							// Each path is written with its own call to the appender, one call per
							// file.
							FileWrUtil.cfgFileAppender(
									new File("C:/Documents and Settings/demo_user/桌面/nmsdata/test.txt"), "utf-8",
									new String[] {f.getAbsolutePath()});
						}
					} else {
						continue;
					}
				}
			} else {
				return;
			}
			System.out.println("=========method2 Write end : " + (System.currentTimeMillis() - curDate));

			// The timer restarts for each phase, so the three printed figures are the write,
			// read-back and delete times taken separately.
			curDate = System.currentTimeMillis();
			FileInputStream in = new FileInputStream(new File("C:/Documents and Settings/demo_user/桌面/nmsdata/test.txt"));
			BufferedReader bReader = new BufferedReader(new InputStreamReader(in, Contants.charset));
			String line = "";
			List<File> arrList = new ArrayList<File>();
			while ((line = bReader.readLine()) != null) {
				arrList.add(new File(line));
			}
			bReader.close();
			in.close();
			System.out.println("=========method2 : " + (System.currentTimeMillis() - curDate));

			curDate = System.currentTimeMillis();
			for (File f : arrList) {
				// The exists check skips list entries whose files are already gone.
				if (f.exists()) {
					f.delete();
				}
			}
			System.out.println("=========method2 : " + (System.currentTimeMillis() - curDate));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
