package com.lorvetro.nmsclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressFileMgrTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File sampleDir() throws Exception {
		File src = tmp.newFolder("src");
		FileUtils.writeStringToFile(new File(src, "a.txt"), "alpha\n", "UTF-8");
		FileUtils.writeStringToFile(new File(src, "sub/b.txt"), "beta\n", "UTF-8");
		return src;
	}

	private void roundTrip(String archiveName) throws Exception {
		File src = sampleDir();
		File archive = new File(tmp.getRoot(), archiveName);
		File out = tmp.newFolder("out");
		CompressFileMgr mgr = new CompressFileMgr();
		assertTrue(mgr.compressFile(src.getAbsolutePath(), archive.getAbsolutePath(), null, false));
		assertTrue(archive.length() > 0);
		assertTrue(mgr.decompressFile(archive.getAbsolutePath(), out.getAbsolutePath(), false));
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
	public void unRarStoredArchive() throws Exception {
		File rar = new File(tmp.getRoot(), "sample.rar");
		FileUtils.copyURLToFile(getClass().getResource("/sample.rar"), rar);
		File out = tmp.newFolder("rar");
		assertTrue(new CompressFileMgr().decompressFile(rar.getAbsolutePath(), out.getAbsolutePath(), false));
		assertEquals("hello rar\n", FileUtils.readFileToString(new File(out, "sub/hello.txt"), "UTF-8"));
		assertEquals("top level\n", FileUtils.readFileToString(new File(out, "top.txt"), "UTF-8"));
	}
}
