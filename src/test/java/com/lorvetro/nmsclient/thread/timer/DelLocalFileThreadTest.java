/*
 * Runs one DelLocalFileThread pass over real folders under the working directory. Class setup
 * appends deletion settings to the class-path copy of myconfig.properties and clears the data
 * folders. The test then builds back-dated files and folders, runs the pass once on the calling
 * thread, and checks which of them survive. Class teardown writes the settings file back. Setup
 * must finish before DelLocalFileThread is first referenced, which only happens inside the test
 * method.
 */
package com.lorvetro.nmsclient.thread.timer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One cleanup pass as NmsClient schedules it, with common.del.* put into the settings file the
 * agent reads at class load: 600 data hours (past the 597 at which hours*3600000 overflowed an
 * int), deletes only under logs, nc_data, nc_task and nc_temp, never under nc_data/error/keep.
 */
public class DelLocalFileThreadTest {
	/**
	 * Declared long so that daysAgo * DAY is computed in long: 40 days is 3,456,000,000 ms, which
	 * is past the int maximum of 2,147,483,647.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	static File settings;
	/**
	 * Holds the settings text as it was before the append, so that restore can write back exactly
	 * that text.
	 */
	static String original;

	@BeforeClass
	public static void settings() throws Exception {
		// new File(URI) accepts only a file: URI, so the resource must be a plain file on disk and
		// not an entry in a jar; the file is rewritten in place.
		settings = new File(DelLocalFileThreadTest.class.getClassLoader().getResource("myconfig.properties").toURI());
		original = FileUtils.readFileToString(settings, "UTF-8");
		// The leading newline keeps the first added key off the original last line, in case that
		// line has no line break.
		FileUtils.writeStringToFile(settings, original + "\ncommon.del.data.hours = 600\n"
				+ "common.del.path.include = logs,data/nc_data,data/nc_task,data/nc_temp\n"
				+ "common.del.path.exclude = data/nc_data/error/keep\n", "UTF-8");
		// Removes leftovers from earlier runs; nc_uploads is cleared too, so the folder that lies
		// outside the include list starts empty; logs is not cleared.
		for (String d : new String[] { "nc_data", "nc_task", "nc_temp", "nc_uploads" }) {
			FileUtils.deleteDirectory(new File("data", d));
		}
	}

	@AfterClass
	public static void restore() throws Exception {
		FileUtils.writeStringToFile(settings, original, "UTF-8");
	}

	/** Makes a file (or, for a name ending in "/", a folder holding one file) last modified daysAgo. */
	static File make(String path, int daysAgo) throws Exception {
		// daysAgo 0 gives the current time; daysAgo 40 gives the current time minus 3,456,000,000
		// ms.
		long time = System.currentTimeMillis() - daysAgo * DAY;
		// The DATE folder is named after the back-dated day itself, so a.csv (40 days) and b.csv
		// (1 day) end up in different date folders.
		path = path.replace("DATE", new SimpleDateFormat("yyyyMMdd").format(new Date(time)));
		File f = new File(path);
		// For a folder, the inner file is back-dated first; the folder's own time is set
		// afterwards, because writing x.txt updates the folder's modification time.
		if (path.endsWith("/")) {
			File in = new File(f, "x.txt");
			FileUtils.writeStringToFile(in, "x", "UTF-8");
			in.setLastModified(time);
		} else {
			FileUtils.writeStringToFile(f, "x", "UTF-8");
		}
		f.setLastModified(time);
		return f;
	}

	@Test
	public void oneRunKeepsOnlyNewFilesInsideIncludeAndOutsideExclude() throws Exception {
		// 600 hours is 25 days, yet the 10-day-old log and temp folder are expected to be deleted,
		// so logs and nc_temp are judged by some limit other than common.del.data.hours.
		File oldLog = make("logs/old.log", 10), newLog = make("logs/new.log", 0);
		File oldZip = make("data/nc_data/done/old.zip", 40), newZip = make("data/nc_data/done/new.zip", 0);
		File oldData = make("data/nc_data/done/cpu/DATE/a.csv", 40);
		File newData = make("data/nc_data/done/cpu/DATE/b.csv", 1);
		File oldError = make("data/nc_data/error/cpu/DATE/c.csv", 40);
		File excluded = make("data/nc_data/error/keep/DATE/d.csv", 40);
		File oldTask = make("data/nc_task/done/result/DATE/e.result", 40);
		File newTask = make("data/nc_task/done/result/DATE/f.result", 1);
		File oldTemp = make("data/nc_temp/filepush_1/", 10), newTemp = make("data/nc_temp/filepush_2/", 0);
		File outside = make("data/nc_uploads/7/", 40);

		// run() executes on this thread, so the pass is finished before the asserts; start() would
		// race them.
		new DelLocalFileThread("Delete Files").run();

		assertFalse(oldLog.exists());
		assertFalse(oldZip.exists());
		assertFalse("an emptied date folder goes too", oldData.getParentFile().exists());
		assertFalse(oldError.getParentFile().exists());
		assertFalse(oldTask.getParentFile().exists());
		// oldTemp is a whole folder, so the folder itself must be gone and not just x.txt.
		assertFalse(oldTemp.exists());
		assertTrue(newLog.exists());
		assertTrue(newTemp.exists());
		assertTrue("600 hours keep a zip made now", newZip.exists());
		assertTrue("600 hours keep a day-old data file", newData.exists());
		assertTrue("600 hours keep a day-old task file", newTask.exists());
		assertTrue("inside common.del.path.exclude", excluded.exists());
		assertTrue("outside common.del.path.include", outside.exists());
	}
}
