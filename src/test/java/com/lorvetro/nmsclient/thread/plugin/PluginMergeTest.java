package com.lorvetro.nmsclient.thread.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.SetInfo;
import com.lorvetro.nmsclient.util.DateUtil;
import com.lorvetro.nmsclient.util.FileWrUtil;
import com.lorvetro.systeminfo.thread.NewPluginResultMerge;
import com.lorvetro.systeminfo.thread.PluginResultMerge;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** PluginResultMerge.main, and the rules by which a plugin's result becomes the agent's CSV and alarm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginMergeTest {
	/**
	 * Shared by every test; each test uses its own setting ids and directory names, so their
	 * alarms and CSVs do not collide.
	 */
	static PluginMaster master;
	// two rows: the first passes rule c2 > 90 (level 2), no row passes c3 > 50 (level 1)
	static final String FULL = "0,1,checked\ndetails,2\na,95,10\nb,10,10\n";

	@BeforeClass
	public static void start() throws Exception {
		master = new PluginMaster();
	}

	/** Leaves a plugin result in nc_data/temp/<type>_<iden>/. */
	static File result(String subDir, String text) throws Exception {
		// The file is named by the current time to the second, so a second result in the same
		// directory within that second would overwrite it. Tests needing two files derive the
		// second name from the first.
		File f = new File(Contants.localTempDataIncomingPath + "/" + subDir,
				DateUtil.getStingDate(DateUtil.YYYYMMDDHH24MMSS, new Date()) + ".csv");
		FileUtils.writeStringToFile(f, text, "UTF-8");
		return f;
	}

	/** The only CSV merged for the setting, parsed, or null when there is none. */
	static List<String[]> csv(String subDir) throws Exception {
		// Only files[0] is read and listFiles has no fixed order, so each setting's directory must
		// hold at most one merged CSV.
		File[] files = new File(Contants.localDataFilePath, subDir).listFiles();
		// A missing directory and an empty one both give null.
		return files == null || files.length == 0 ? null : FileWrUtil.csvFileParser(files[0], "UTF-8");
	}

	/**
	 * Columns from (inclusive) to to (exclusive) of row i, as a list view.
	 */
	static List<String> row(List<String[]> rows, int i, int from, int to) {
		return Arrays.asList(rows.get(i)).subList(from, to);
	}

	/**
	 * NAME_ASCENDING sorts this name after pluginResultMergeGoesOn... and the merge... tests.
	 * Renaming it could make it run before them.
	 */
	@Test // runs last: main shuts the agent's thread pool down when it is done
	public void pluginResultMergeMainLoadsConfigurationAndMerges() throws Exception {
		// Setting 9 gets no rule, so its CSV shows the no-alarm case beside setting 8.
		master.initJson = PluginMaster.config(PluginMaster.set(8, "plug", "p8", "2", "1") + ","
				+ PluginMaster.set(9, "plug", "p9", "2", "1"),
				PluginMaster.rule(8, 2, ">", "90", 2) + "," + PluginMaster.rule(8, 3, ">", "50", 1));
		result("plug_p8", FULL);
		result("plug_p9", FULL);
		PluginResultMerge.main(new String[0]);
		String[] alarm = master.alarm(8, "totalAlarmInfo2");
		// The same three alarm fields that mergeRules checks for the rule c2 > 90, level 2.
		assertEquals(Arrays.asList("2", "0", "2"), Arrays.asList(alarm[6], alarm[7], alarm[9]));
		// Rows 0 and 1 are the header and the details line. Row 2, the first data row "a", is
		// prefixed by the fired rule's level 2, column 2 and threshold 90.
		assertEquals(Arrays.asList("2", "2", "90", "a"), row(csv("plug_p8"), 2, 0, 4));
		assertEquals("1", csv("plug_p9").get(0)[9]); // a plugin without rules is merged as normal
	}

	@Test
	public void mergeRules() throws Exception {
		List<SetInfo> sets = PluginMaster.init(PluginMaster.config(PluginMaster.set(11, "full", "p11", "2", "1") + ","
				+ PluginMaster.set(12, "line", "p12", "2", "1") + "," + PluginMaster.set(13, "bad", "p13", "2", "1"),
				PluginMaster.rule(11, 2, ">", "90", 2) + "," + PluginMaster.rule(11, 3, ">", "50", 1) + ","
						+ PluginMaster.rule(12, 2, ">", "90", 2)));
		result("full_p11", FULL);
		// One line holds both the header and the data row. The merge still writes header, details
		// 1 and the data row as three CSV rows.
		result("line_p12", "0,1,checked,c,10,10\n"); // the one-line shell layout
		// There is no details line, so this result cannot be parsed.
		File bad = result("bad_p13", "no,details\n");
		for (SetInfo s : sets) {
			new NewPluginResultMerge().merge(s);
		}
		// full layout: the alarm carries the level and column of the rule that fired
		String[] alarm = master.alarm(11, "totalAlarmInfo2");
		assertEquals(Arrays.asList("2", "0", "2"), Arrays.asList(alarm[6], alarm[7], alarm[9]));
		List<String[]> rows = csv("full_p11");
		assertEquals(Arrays.asList("11", "full", "p11"), row(rows, 0, 1, 4));
		// Column 9 of the header is "0" here, where a rule fired. It is "1" for the one-line and
		// rule-less settings.
		assertEquals("0", rows.get(0)[9]);
		assertEquals(Arrays.asList("2", "2", "90", "a", "95", "10"), row(rows, 2, 0, 6));
		// A row that passes no rule gets three empty leading columns, so data columns line up with
		// alarmed rows.
		assertEquals(Arrays.asList("", "", "", "b", "10", "10"), row(rows, 3, 0, 6));
		// one-line layout, rule not fired: normal CSV, no alarm
		rows = csv("line_p12");
		assertEquals("1", rows.get(0)[9]);
		assertEquals(Arrays.asList("details", "1"), Arrays.asList(rows.get(1)));
		assertEquals(Arrays.asList("", "", "", "c", "10", "10"), Arrays.asList(rows.get(2)));
		// malformed: format alarm, no CSV, the result is dropped
		master.alarm(13, "formatErr");
		assertNull(csv("bad_p13"));
		assertFalse(bad.exists());
		// Gives a late alarm for setting 12 time to arrive; without the wait, its absence would be
		// checked too early to mean anything.
		Thread.sleep(500);
		assertFalse(master.anyAlarm(12));
	}

	@Test // fewer data rows than details declares: a format error, not a stuck merge
	public void mergeShortDetailsIsFormatError() throws Exception {
		List<SetInfo> sets = PluginMaster.init(PluginMaster.config(PluginMaster.set(14, "short", "p14", "2", "1"), ""));
		// Details declares 3 rows but only 2 follow.
		File shortFile = result("short_p14", "0,1,checked\ndetails,3\na,95\nb,10\n");
		new NewPluginResultMerge().merge(sets.get(0));
		master.alarm(14, "formatErr");
		assertNull(csv("short_p14"));
		assertFalse(shortFile.exists());
	}

	@Test // a file that cannot be merged fails alone; the later files and settings are merged
	public void pluginResultMergeGoesOnPastFailedFiles() throws Exception {
		PluginMaster.init(PluginMaster.config(PluginMaster.set(15, "short", "p15", "2", "1") + ","
				+ PluginMaster.set(16, "name", "p16", "2", "1") + "," + PluginMaster.set(17, "text", "p17", "2", "1"),
				PluginMaster.rule(17, 2, ">", "90", 2)));
		File shortFile = result("short_p15", "0,1,checked\ndetails,3\na,95\nb,10\n");
		// The _ok suffix puts a second, valid result in the same directory without colliding with
		// the timestamp name.
		FileUtils.writeStringToFile(new File(shortFile.getPath().replace(".csv", "_ok.csv")), "0,1,checked\ndetails,1\na,95\n", "UTF-8");
		// A result whose name is not a timestamp: it gets an alarm and is removed, while the
		// timestamped file beside it is merged.
		File badName = new File(result("name_p16", FULL).getParent(), "result.csv");
		FileUtils.writeStringToFile(badName, FULL, "UTF-8");
		// A non-numeric value in the column that rule c2 > 90 compares.
		File text = result("text_p17", "0,1,checked\ndetails,1\na,high\n");
		FileUtils.writeStringToFile(new File(text.getPath().replace(".csv", "_ok.csv")), FULL, "UTF-8");
		// Runs every setting from the init above in one pass. Each failure must stay with its own
		// file.
		new PluginResultMerge().merge();
		for (long id = 15; id <= 17; id++) {
			master.alarm(id, "detecateData");
		}
		assertFalse(shortFile.exists() || badName.exists() || text.exists());
		// Setting 15 has no rules, so its valid row gets empty prefix columns.
		assertEquals(Arrays.asList("", "", "", "a", "95"), row(csv("short_p15"), 2, 0, 5));
		assertEquals("1", csv("name_p16").get(0)[9]);
		assertEquals(Arrays.asList("2", "2", "90", "a", "95"), row(csv("text_p17"), 2, 0, 5));
	}
}
