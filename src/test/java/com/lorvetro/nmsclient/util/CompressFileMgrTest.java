/*
 * Checks CompressFileMgr by round trips inside a JUnit temporary folder: a tree is packed with
 * compressFile, unpacked with decompressFile into a new folder, and the file contents are
 * compared. The zip and tar.gz round trips differ only in the archive name's suffix. Other cases
 * cover spaces in paths, hidden files and empty folders, and a tar.gz whose extraction must end
 * with an IOException that carries tar's warnings. A stored rar fixture from the test class path
 * is also unpacked.
 */
package com.lorvetro.nmsclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressFileMgrTest {
	/**
	 * Each test gets a fresh root that is deleted afterwards, so names like "src" and "out" can be
	 * reused across tests. Within one test each name can be used only once, because newFolder
	 * throws when the folder already exists.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File sampleDir() throws Exception {
		File src = tmp.newFolder("src");
		FileUtils.writeStringToFile(new File(src, "a.txt"), "alpha\n", "UTF-8");
		// writeStringToFile creates the missing sub folder, so the sample tree is two levels deep.
		FileUtils.writeStringToFile(new File(src, "sub/b.txt"), "beta\n", "UTF-8");
		return src;
	}

	private void roundTrip(String archiveName) throws Exception {
		File src = sampleDir();
		// The archive sits in the temp root, outside src, so it is not packed into itself.
		File archive = new File(tmp.getRoot(), archiveName);
		File out = tmp.newFolder("out");
		CompressFileMgr mgr = new CompressFileMgr();
		assertTrue(mgr.compressFile(src.getAbsolutePath(), archive.getAbsolutePath(), null, false));
		assertTrue(archive.length() > 0);
		assertTrue(mgr.decompressFile(archive.getAbsolutePath(), out.getAbsolutePath(), false));
		// listFiles searches out recursively, so this check holds whether or not the archive keeps
		// src as a top folder; if a.txt is missing, findFirst().get() throws and fails the test.
		assertEquals("alpha\n", FileUtils.readFileToString(FileUtils.listFiles(out, new String[] { "txt" }, true)
				.stream().filter(f -> f.getName().equals("a.txt")).findFirst().get(), "UTF-8"));
		assertEquals("beta\n", FileUtils.readFileToString(FileUtils.listFiles(out, new String[] { "txt" }, true)
				.stream().filter(f -> f.getName().equals("b.txt")).findFirst().get(), "UTF-8"));
	}

	@Test
	public void zipRoundTrip() throws Exception {
		roundTrip("pack.zip");
	}

	@Test
	public void tarGzRoundTrip() throws Exception {
		roundTrip("pack.tar.gz");
	}

	@Test
	public void tarGzRoundTripWithSpacesInPaths() throws Exception {
		File src = tmp.newFolder("my src");
		FileUtils.writeStringToFile(new File(src, "a.txt"), "alpha\n", "UTF-8");
		// Spaces appear in the source, archive and output paths alike.
		File archive = new File(tmp.newFolder("my packs"), "pack.tar.gz");
		File out = tmp.newFolder("my out");
		CompressFileMgr mgr = new CompressFileMgr();
		assertTrue(mgr.compressFile(src.getAbsolutePath(), archive.getAbsolutePath(), null, false));
		assertTrue(mgr.decompressFile(archive.getAbsolutePath(), out.getAbsolutePath(), false));
		// Here a.txt must sit directly under out, so this tar.gz holds the folder's contents and
		// not the folder itself.
		assertEquals("alpha\n", FileUtils.readFileToString(new File(out, "a.txt"), "UTF-8"));
	}

	@Test
	public void tarGzKeepsHiddenFilesAndEmptyFolders() throws Exception {
		File src = sampleDir();
		FileUtils.writeStringToFile(new File(src, ".profile"), "hidden\n", "UTF-8");
		new File(src, "empty").mkdir();
		File archive = new File(tmp.getRoot(), "pack.tar.gz");
		File out = tmp.newFolder("out");
		CompressFileMgr mgr = new CompressFileMgr();
		assertTrue(mgr.compressFile(src.getAbsolutePath(), archive.getAbsolutePath(), null, false));
		assertTrue(mgr.decompressFile(archive.getAbsolutePath(), out.getAbsolutePath(), false));
		// The dot file and the empty folder must both come back at the top level of out.
		assertEquals("hidden\n", FileUtils.readFileToString(new File(out, ".profile"), "UTF-8"));
		assertTrue(new File(out, "empty").isDirectory());
		// a folder holding only an empty folder
		File only = tmp.newFolder("only");
		new File(only, "empty").mkdir();
		// Only the packing step is checked for this tree; nothing is extracted.
		assertTrue(mgr.compressFile(only.getAbsolutePath(), new File(tmp.getRoot(), "only.tar.gz").getAbsolutePath(), null, false));
	}

	/**
	 * The timeout turns an extraction that stops making progress into a failure after a minute,
	 * instead of a hung build.
	 */
	@Test(timeout = 60000)
	public void tarGzExtractionWithMuchWarningOutputEnds() throws Exception {
		// files stamped in the future: tar warns once per file on standard error while it lists them
		File src = tmp.newFolder("future");
		// 2000 files give 2000 warnings, a large amount of standard error output during a single
		// extraction.
		for (int i = 0; i < 2000; i++) {
			File f = new File(src, "file" + i + ".txt");
			FileUtils.writeStringToFile(f, "x", "UTF-8");
			// A far-future modification time makes tar warn on each file when it extracts.
			f.setLastModified(4102444800000L);// 2100-01-01
		}
		File archive = new File(tmp.getRoot(), "future.tar.gz");
		CompressFileMgr mgr = new CompressFileMgr();
		assertTrue(mgr.compressFile(src.getAbsolutePath(), archive.getAbsolutePath(), null, false));
		try {
			mgr.decompressFile(archive.getAbsolutePath(), tmp.newFolder("out").getAbsolutePath(), false);
			// Reaching this line means decompressFile returned normally, but the test expects it
			// to throw.
			fail("tar's warnings are reported");
		} catch (IOException e) {
			// Passing the message as the assert text shows the actual message whenever it lacks
			// the phrase.
			assertTrue(e.getMessage(), e.getMessage().contains("in the future"));
		}
	}

	@Test
	public void unRarStoredArchive() throws Exception {
		File rar = new File(tmp.getRoot(), "sample.rar");
		// getResource gives null if sample.rar is not on the test class path, and the copy then
		// fails with an exception.
		FileUtils.copyURLToFile(getClass().getResource("/sample.rar"), rar);
		File out = tmp.newFolder("rar");
		assertTrue(new CompressFileMgr().decompressFile(rar.getAbsolutePath(), out.getAbsolutePath(), false));
		// Entries land under out with the archive's own folders, such as sub/hello.txt, and with
		// no wrapping folder.
		assertEquals("hello rar\n", FileUtils.readFileToString(new File(out, "sub/hello.txt"), "UTF-8"));
		assertEquals("top level\n", FileUtils.readFileToString(new File(out, "top.txt"), "UTF-8"));
	}
}
