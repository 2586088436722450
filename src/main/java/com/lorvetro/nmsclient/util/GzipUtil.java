/*
 * Packs and unpacks tar and tar.gz archives in two ways: by running bash with gunzip, tar and
 * gzip, or in-process with the com.ice.tar streams and java.util.zip. The command variants hand
 * each path to bash as a positional argument. They drain stdout line by line into the debug log
 * while ProcessUtil.readAsync collects stderr, and any stderr output counts as failure.
 * In-process, gzip first writes a temporary tar through tar and then compresses it, while unGzip
 * inflates to a temporary tar and passes it to unTar, which rejects entries that resolve outside
 * the target directory. Temporary files are removed in finally blocks.
 */
package com.lorvetro.nmsclient.util;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.ice.tar.TarOutputStream;
import com.lorvetro.nmsclient.common.Contants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 
 * 文件压缩解压缩，支持四种方案： 1、压缩tar+gzip,解压缩gzip+tar 2、压缩tar操作，解压缩tar操作
 * 3、使用linux自带命令压缩（gzip+tar），解压缩（gzip+tar） 4、使用linux自带命令压缩（tar），解压缩（tar）
 * 
 */
public class GzipUtil {
	/**
	 * Shared by every static method; each step and each line of command output is logged at debug
	 * level.
	 */
	static Logger logger = Logger.getLogger(GzipUtil.class);
	
	/**
	 * 使用linux命令解压缩tar.gz包
	 */
	public static void unGzipByCmd(String srcFileStr, String destDir, boolean isAbs) throws Exception {
		// Extracts a .tar.gz in three steps: it gunzips the source in place, untars the resulting
		// .tar, then gzips it again so the source path ends as it began. Stderr output from any of
		// the three commands aborts with an IOException. With isAbs true, extraction runs relative
		// to / (the P flag keeps absolute member names), so destDir is only created and passed
		// along unused.
		logger.debug("unGzip start……");
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;
		try {
			logger.debug("unGzipByCmd srcFile---" + srcFileStr);
			logger.debug("unGzipByCmd destDir---" + destDir);
			File srcFile = new File(srcFileStr);
			File descFile = new File(destDir);
			if (!srcFile.exists()) {
				throw new Exception("source file not exist");
			}
			if (!srcFile.isFile()) {
				throw new Exception("source file is not a file");
			}
			if (!descFile.exists()) {
				descFile.mkdirs();
			}
			// If destDir names an existing file, extraction goes to its parent directory instead,
			// e.g. /data/out.txt becomes /data.
			if (!descFile.isDirectory()) {
				descFile = descFile.getParentFile();
				destDir = descFile.getAbsolutePath();
			}

			// Strips the last three characters, expected to be ".gz": /data/pkg.tar.gz gives
			// /data/pkg.tar, the name gunzip leaves behind and the one the later tar and gzip
			// steps receive as $2.
			String tarFile = srcFile.getParent() + File.separator
					+ srcFile.getName().substring(0, srcFile.getName().length() - 3);
			StringBuffer sb = new StringBuffer();
			sb.append("gunzip \"$1\"");
			sb.append(";tar xvpPf \"$2\"");
			if (!isAbs)
				sb.append(" -C \"$3\"");
			else
				sb.append(" -C /");
			sb.append(";gzip \"$2\"");
			logger.debug("unGzipByCmd cmd--->" + sb.toString());
			// bash -c takes the script first and then "bash" as $0, so srcFileStr, tarFile and
			// destDir become $1, $2 and $3 inside the quoted script.
			String[] shellCmd = { "/bin/bash", "-c", sb.toString(), "bash", srcFileStr, tarFile, destDir };// 将命令脚本写成字符串数组, 路径作为参数 $1.. 传入
			process = Runtime.getRuntime().exec(shellCmd);
			process.getOutputStream().close();// 不需要输入
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Stderr is gathered on another thread so the process cannot stall on a full stderr
			// pipe while this thread reads stdout to its end.
			FutureTask<byte[]> error = ProcessUtil.readAsync(process.getErrorStream());
			String line = null;
			while ((line = bReader.readLine()) != null) {
				logger.debug("unGzipByCmd--->" + line);
			}
			// error.get() waits for the stderr reader to finish. Only the first line is checked,
			// and any line at all, even a warning, fails the call and becomes the exception
			// message.
			errorReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(error.get())));
			if ((line = errorReader.readLine()) != null) {
				logger.debug("unGzipByCmd error--->" + line);
				throw new IOException(line);
			}
			logger.debug("unGzipByCmd end……");
		} catch (Exception e) {
			throw e;
		} finally {
			// Cleanup errors are swallowed so they never replace an exception from the try block;
			// destroy() also runs after a normal exit.
			try {
				if (bReader != null)
					bReader.close();
				if (errorReader != null)
					errorReader.close();
				if (process != null)
					process.destroy();
			} catch (Exception e2) {
			}
		}
	}
	
	/**
	 * 使用linux命令压缩tar.gz包
	 */
	@SuppressWarnings("resource")
	public static void gzipByCmd(String srcPath, String destFileStr, String[] excludes, boolean isAbs) throws Exception {
		// Creates a .tar.gz from a file or directory with tar -czvpPf. When isAbs is false, the
		// shell first cd's into the directory (or a file's parent) so that member names are
		// relative. When it is true, the source's canonical path is archived as is.
		logger.debug("gzipByCmd start……");
		OutputStreamWriter fos = null;
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;
		File excludeFile = null;
		// Cleared only when tar reports an error, which tells the finally block to delete the
		// half-written archive.
		boolean flag = true;
		try {
			logger.debug("gzipByCmd srcPath---" + srcPath);
			logger.debug("gzipByCmd destFileStr---" + destFileStr);

			File srcFile = new File(srcPath);
			File descFile = new File(destFileStr);
			if (!srcFile.exists()) {
				throw new Exception("decompress file not exist");
			}
			if (!descFile.getParentFile().exists()) {
				descFile.getParentFile().mkdirs();
			}
			// bash -c 的 $0..$4: 路径作为参数传入, 不拼入命令
			String[] params = { "bash", "", descFile.getAbsolutePath(), "", "" };
			// params fills the arguments after the script: $0 is the name "bash", $1 the cd
			// directory, $2 the archive, $3 the exclude list and $4 the item to archive; unused
			// slots stay empty strings.
			StringBuffer sb = new StringBuffer();
			if (!isAbs) {
				if (srcFile.isFile()) {
					params[1] = srcFile.getParentFile().getCanonicalPath();
				} else {
					params[1] = srcFile.getCanonicalPath();
				}
				sb.append("cd \"$1\";");
			}
			sb.append("tar -czvpPf \"$2\"");

			// With no excludes (null or empty), no list file is made and no -X option is added.
			// Otherwise each exclude that contains the source's canonical path is cut down, in the
			// caller's own array, to the part after that path and its separator.
			if (excludes != null && excludes.length > 0) {
				if (!isAbs) {
					for (int i = 0; i < excludes.length; i++) {
						int index = excludes[i].indexOf(srcFile.getCanonicalPath());
						logger.debug("gzipByCmd index--->" + index + "---src=" + (srcFile.getCanonicalPath()));
						// Example: source /opt/app and exclude /opt/app/logs/a.log give index 0
						// and start 0+8+1=9, leaving logs/a.log.
						int start = index + (srcFile.getCanonicalPath().length()) + 1;
						logger.debug("gzipByCmd start--->" + start + "--length=" + excludes[i].length()
								+ "---exclude=" + excludes[i]);

						// Entries without the source path (index -1) stay unchanged, and so does
						// an exclude equal to the source path itself, since its start of 9 exceeds
						// its length of 8.
						if (index != -1 && start <= excludes[i].length()) {
							excludes[i] = excludes[i].substring(start, excludes[i].length());
							logger.debug("gzipByCmd exclude--->" + excludes[i]);
						}
					}
				}
				// The list goes to a temporary file under Contants.localTempPath, one pattern per
				// line, written in the JVM's file.encoding, and is fed to tar's -X option. It is
				// deleted in finally whether or not tar succeeds.
				excludeFile = File.createTempFile("excludelist_", ".temp", new File(Contants.localTempPath));
				fos = new OutputStreamWriter(new FileOutputStream(excludeFile, true),
						System.getProperty("file.encoding"));
				logger.debug("gzipByCmd ---- " + System.getProperty("file.encoding"));
				for (String val : excludes) {
					fos.write(val);
					fos.write("\n");
				}
				fos.flush();
				params[3] = excludeFile.getCanonicalPath();
				sb.append(" -X \"$3\"");
			}
			if (!isAbs) {
				if (srcFile.isFile()) {
					params[4] = srcFile.getName();
					sb.append(" \"$4\"");
				} else {
					// Archiving "." after the cd puts the directory's contents, not the directory
					// itself, at the archive's top level.
					sb.append(" .");// 连同隐藏文件; 空目录也能打包
				}
			} else {
				// In absolute mode the canonical path is archived, and with the P flag members
				// keep their leading /, so extraction with isAbs puts them back at the same place.
				params[4] = srcFile.getCanonicalPath();
				sb.append(" \"$4\"");
			}

			logger.debug("gzipByCmd cmd--->" + sb.toString());
			String[] shellCmd = { "/bin/bash", "-c", sb.toString(), params[0], params[1], params[2], params[3], params[4] };// 将命令脚本写成字符串数组
			process = Runtime.getRuntime().exec(shellCmd);
			process.getOutputStream().close();// 不需要输入
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			FutureTask<byte[]> error = ProcessUtil.readAsync(process.getErrorStream());
			String line = null;
			while ((line = bReader.readLine()) != null) {
				logger.debug("gzipByCmd--->" + line);
			}
			errorReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(error.get())));
			if ((line = errorReader.readLine()) != null) {
				logger.debug("gzipByCmd error--->" + line);
				flag = false;
				throw new IOException(line);
			}
			logger.debug("gzipByCmd end……");
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// The writer has only been flushed so far, so it is closed here before the exclude
				// file is deleted.
				if (fos != null) {
					fos.close();
				}
				if (excludeFile != null && excludeFile.exists()) {
					FileUtil.delDir(excludeFile);
					logger.debug("GzipUtil.gzipByCmd()--delete excludeFile=" + excludeFile.getAbsolutePath());
				}
				if (bReader != null)
					bReader.close();
				if (errorReader != null)
					errorReader.close();
				if (process != null)
					process.destroy();
				// Only a failure reported on stderr triggers deletion; an exception thrown
				// earlier, such as a missing source, leaves flag true and any file already at
				// destFileStr untouched.
				if (!flag) {
					File destFile = new File(destFileStr);
					if (destFile.exists()) {
						FileUtil.delDir(destFile);
						logger.debug("GzipUtil.gzipByCmd()--delete destFile=" + destFile.getAbsolutePath());
					}
				}
			} catch (Exception e2) {
			}
		}
	}
	
	/**
	 * 使用linux命令解压缩tar包
	 */
	public static void unTarByCmd(String srcFileStr, String destDir, boolean isAbs) throws Exception {
		// Extracts a plain tar with tar xvpPf into destDir, or relative to / when isAbs is set.
		// Unlike unGzipByCmd, a destination that exists but is not a directory is rejected rather
		// than swapped for its parent.
		logger.debug("unTarByCmd start……");
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;
		try {
			logger.debug("unTarByCmd srcFile---" + srcFileStr);
			logger.debug("unTarByCmd destDir---" + destDir);
			File srcFile = new File(srcFileStr);
			File descFile = new File(destDir);
			if (!srcFile.exists()) {
				throw new Exception("source file not exist");
			}
			if (!srcFile.isFile()) {
				throw new Exception("source file is not a file");
			}
			if (!descFile.exists()) {
				descFile.mkdirs();
			}
			if (!descFile.isDirectory()) {
				throw new Exception("compress destination path is not a directory");
			}
			StringBuffer sb = new StringBuffer();
			sb.append("tar xvpPf \"$1\"");
			if (!isAbs)
				sb.append(" -C \"$2\"");
			else
				sb.append(" -C /");
			logger.debug("unTarByCmd cmd--->" + sb.toString());
			// $0 is "bash", so srcFileStr and destDir arrive as $1 and $2.
			String[] shellCmd = { "/bin/bash", "-c", sb.toString(), "bash", srcFileStr, destDir };// 将命令脚本写成字符串数组, 路径作为参数 $1.. 传入
			process = Runtime.getRuntime().exec(shellCmd);
			process.getOutputStream().close();// 不需要输入
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			FutureTask<byte[]> error = ProcessUtil.readAsync(process.getErrorStream());
			String line = null;
			while ((line = bReader.readLine()) != null) {
				logger.debug("unTarByCmd--->" + line);
			}
			errorReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(error.get())));
			// Any stderr line fails the call, with that line as the message.
			if ((line = errorReader.readLine()) != null) {
				logger.debug("unTarByCmd--->" + line);
				throw new IOException(line);
			}
			logger.debug("unTarByCmd end……");
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (bReader != null)
					bReader.close();
				if (errorReader != null)
					errorReader.close();
				if (process != null)
					process.destroy();
			} catch (Exception e2) {
			}
		}
	}
	
	
	/**
	 * 使用linux命令压缩tar包
	 */
	@SuppressWarnings("resource")
	public static void tarByCmd(String srcPath, String destFileStr, String[] excludes, boolean isAbs) throws Exception {
		// Follows the same flow as gzipByCmd but runs tar -cvpPf without compression, and hands
		// the exclude list to FileWrUtil.cfgFilePrinter with Contants.charset instead of an
		// OutputStreamWriter.
		logger.debug("tarByCmd start……");
		BufferedReader bReader = null;
		BufferedReader errorReader = null;
		Process process = null;
		File excludeFile = null;
		boolean flag = true;
		try {
			logger.debug("tarByCmd srcPath---" + srcPath);
			logger.debug("tarByCmd destFileStr---" + destFileStr);

			File srcFile = new File(srcPath);
			File descFile = new File(destFileStr);
			if (!srcFile.exists()) {
				throw new Exception("decompress file not exist");
			}
			if (!descFile.getParentFile().exists()) {
				descFile.getParentFile().mkdirs();
			}
			// bash -c 的 $0..$4: 路径作为参数传入, 不拼入命令
			String[] params = { "bash", "", descFile.getAbsolutePath(), "", "" };
			StringBuffer sb = new StringBuffer();
			if (!isAbs) {
				if (srcFile.isFile()) {
					params[1] = srcFile.getParentFile().getCanonicalPath();
				} else {
					params[1] = srcFile.getCanonicalPath();
				}
				sb.append("cd \"$1\";");
			}
			sb.append("tar -cvpPf \"$2\"");

			if (excludes != null && excludes.length > 0) {
				if (!isAbs) {
					for (int i = 0; i < excludes.length; i++) {
						// Same in-place trimming as in gzipByCmd: /opt/app/logs under source
						// /opt/app becomes logs.
						int index = excludes[i].indexOf(srcFile.getCanonicalPath());
						logger.debug("tarByCmd index--->" + index + "---src=" + (srcFile.getCanonicalPath()));
						int start = index + (srcFile.getCanonicalPath().length()) + 1;
						logger.debug("tarByCmd start--->" + start + "--length=" + excludes[i].length()
								+ "---exclude=" + excludes[i]);

						if (index != -1 && start <= excludes[i].length()) {
							excludes[i] = excludes[i].substring(start, excludes[i].length());
							logger.debug("tarByCmd exclude--->" + excludes[i]);
						}
					}
				}
				excludeFile = File.createTempFile("excludelist_", ".temp", new File(Contants.localTempPath));
				//采用java的方式打印目标文件中的数据。
				FileWrUtil.cfgFilePrinter(excludeFile, Contants.charset, excludes);
				
				params[3] = excludeFile.getCanonicalPath();
				sb.append(" -X \"$3\"");
			}
			if (!isAbs) {
				if (srcFile.isFile()) {
					params[4] = srcFile.getName();
					sb.append(" \"$4\"");
				} else {
					sb.append(" .");// 连同隐藏文件; 空目录也能打包
				}
			} else {
				params[4] = srcFile.getCanonicalPath();
				sb.append(" \"$4\"");
			}

			logger.debug("tarByCmd cmd--->" + sb.toString());
			String[] shellCmd = { "/bin/bash", "-c", sb.toString(), params[0], params[1], params[2], params[3], params[4] };// 将命令脚本写成字符串数组
			process = Runtime.getRuntime().exec(shellCmd);
			process.getOutputStream().close();// 不需要输入
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			FutureTask<byte[]> error = ProcessUtil.readAsync(process.getErrorStream());
			String line = null;
			while ((line = bReader.readLine()) != null) {
				logger.debug("tarByCmd--->" + line);
			}
			errorReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(error.get())));
			if ((line = errorReader.readLine()) != null) {
				logger.debug("tarByCmd error--->" + line);
				flag = false;
				throw new IOException(line);
			}
			logger.debug("tarByCmd end……");
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Removes the exclude file first, then closes the readers, destroys the process
				// and, if tar reported an error, deletes the partial tar; any cleanup exception is
				// ignored.
				if (excludeFile != null && excludeFile.exists()) {
					FileUtil.delDir(excludeFile);
					logger.debug("GzipUtil.tarByCmd()--delete excludeFile=" + excludeFile.getAbsolutePath());
				}
				if (bReader != null)
					bReader.close();
				if (errorReader != null)
					errorReader.close();
				if (process != null)
					process.destroy();
				if(!flag){
					File destFile = new File(destFileStr);
					if(destFile.exists()){
						FileUtil.delDir(destFile);
						logger.debug("GzipUtil.tarByCmd()--delete destFile=" + destFile.getAbsolutePath());
					}
				}
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * 解压tar.gz
	 */
	public static void unGzip(String srcFile, String destDir) throws Exception {
		// Inflates the .tar.gz into a temporary tar inside destDir, named from the current
		// millisecond count, and extracts it with unTar. The temporary tar is deleted in finally
		// whether or not extraction succeeded.
		logger.debug("unGzip start……");
		OutputStream out = null;
		GZIPInputStream gis = null;
		File tempFile = new File(destDir + File.separator + System.currentTimeMillis() + ".tar");
		try {
			logger.debug("unGzip tempFile----" + tempFile.getAbsolutePath());
			logger.debug("unGzip srcFile---" + srcFile);
			logger.debug("unGzip destDir---" + destDir);
			gis = new GZIPInputStream(new FileInputStream(new File(srcFile)));
			if (!tempFile.getParentFile().exists()) {
				tempFile.getParentFile().mkdirs();
			}
			out = new FileOutputStream(tempFile);
			logger.debug("unGzip tempFile---------" + tempFile.getAbsolutePath());
			int len = 0;
			byte[] buf = new byte[2048];
			// Copies in 2048-byte chunks until read returns -1 at the end of the compressed data,
			// logging each chunk length.
			while ((len = gis.read(buf)) != -1) {
				logger.debug("unGzip len---------" + len);
				out.write(buf, 0, len);
			}
			// out stays open until finally, so it is flushed before unTar opens the same file for
			// reading.
			out.flush();
			unTar(tempFile.getAbsolutePath(), destDir);
			logger.debug("unGzip end……");
		} catch (Exception e) {
			throw e;
		} finally {
			// Close errors are only printed, so the temporary tar below is still deleted.
			try {
				if (gis != null)
					gis.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.debug("tempFile.delete() start……" + tempFile.getAbsolutePath());
			if (tempFile.exists()) {
				FileUtil.delDir(tempFile);
				logger.debug("unGzip delete file --" + tempFile.getAbsolutePath());
			}
			logger.debug("tempFile.delete() end……" + tempFile.getAbsolutePath());
		}
	}
	
	/**
	 * 压缩tar.gz
	 */
	public static void gzip(String srcPath, String destFile) throws Exception {
		// Builds a .tar.gz by writing a temporary tar beside destFile with tar, then streaming it
		// through a GZIPOutputStream; the temporary tar is removed in finally.
		File desFile = new File(destFile);
		File tempFile = new File(desFile.getParent() + File.separator + System.currentTimeMillis() + ".tar");//先压缩tar文件
		GZIPOutputStream gzout = null;
		FileInputStream tarin = null;
		int len;
		byte[] buf = new byte[2048];
		try {
			GzipUtil.tar(srcPath, tempFile.getAbsolutePath());
			gzout = new GZIPOutputStream(new FileOutputStream(destFile));
			tarin = new FileInputStream(tempFile);

			while ((len = tarin.read(buf)) != -1) {
				gzout.write(buf, 0, len);
			}
			// The gzip trailer is written when gzout is closed in finally; flush alone does not
			// complete the file.
			gzout.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			if (tarin != null)
				tarin.close();
			if (gzout != null)
				gzout.close();
			if (tempFile.exists()) {
				FileUtil.delDir(tempFile);
				logger.debug("GzipUtil.gzip()--delete tempFile=" + tempFile.getAbsolutePath());
			}
		}
	}

	/**
	 * 解压tar
	 */
	public static void unTar(String srcFile, String outpath) throws Exception {
		// Extracts each entry of a tar into outpath and checks it with isInsideDir before writing
		// anything. An entry such as ../x that resolves outside outpath aborts the whole
		// extraction with an IOException, leaving the entries already written in place.
		logger.debug("unTar start……");
		TarInputStream tis = null;
		try {
			logger.debug("unTar srcFile---" + srcFile);
			logger.debug("unTar outpath---" + outpath);
			File file = new File(srcFile);
			if (!file.exists()) {
				throw new Exception("Unzip source file does not exist: " + file.getAbsolutePath());
			}
			tis = new TarInputStream(new FileInputStream(file));
			File baseDir = new File(outpath + File.separator);
			TarEntry tarEntry = null;
			int end = 0;
			while ((tarEntry = tis.getNextEntry()) != null) {
				logger.debug("unTar tarEntry---" + tarEntry);
				// Backslashes become slashes so the splitting on "/" below also works for
				// Windows-style paths, e.g. out\dir\ becomes out/dir/.
				String tempFileName = (outpath + File.separator + tarEntry.getName()).replaceAll("\\\\", "/");
				logger.debug("unTar tempFileName---" + tempFileName);
				if (!isInsideDir(baseDir, new File(tempFileName))) {
					throw new IOException("Tar entry is outside of the target directory: " + tarEntry.getName());
				}
				if (tarEntry.isDirectory()) {
					logger.debug("unTar tarEntry is Dir");
					// Directory names written by tar() below end in "/", so cutting at the last
					// "/" gives the directory itself: out/dir/ gives out/dir.
					end = tempFileName.lastIndexOf("/");
					if (end != -1) {
						File dir = new File(tempFileName.substring(0, end));
						if (!dir.exists()) {
							dir.mkdirs();
						}
					}
					continue;
				}
				logger.debug("unTar tarEntry is file");
				// Parents are also created for file entries, since an archive need not list a
				// file's directories before the file.
				File tempFile = new File(tempFileName);
				if (!tempFile.getParentFile().exists()) {
					tempFile.getParentFile().mkdirs();
				}
				tempFile.createNewFile();
				OutputStream out = new FileOutputStream(tempFile);
				try {
					// Copies the current entry's data from the tar stream into the new file, which
					// is closed before the next entry is read.
					IOUtils.copy(tis, out);
				} finally {
					out.close();
				}
			}
			logger.debug("unTar end……");
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (tis != null)
					tis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when target's canonical path equals baseDir's or lies beneath it. Canonical
	 * paths resolve .. and symbolic links first, so out/../etc becomes a path outside out and
	 * fails. The separator is appended before startsWith so that /data/out2 is not counted as
	 * inside /data/out.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}

	/**
	 * 压缩tar
	 */
	public static void tar(String srcDir, String destFile) throws Exception {
		TarOutputStream tout = null;
		try {
			// destFile is opened before the source is checked. A directory is archived under its
			// own name (entries like app/ and app/a.txt), and a single file under its bare name.
			tout = new TarOutputStream(new FileOutputStream(destFile));
			File srcFile = new File(srcDir);
			if (!srcFile.exists()) {
				throw new Exception("Compressed directories or files do not exist: " + srcFile.getAbsolutePath());
			}
			if (srcFile.isDirectory()) {
				tar(tout, srcFile, srcFile.getName());
			} else {
				tar(tout, srcFile, "");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (tout != null)
				tout.close();
		}
	}

	/**
	 * Recursively writes srcFile into the archive with base as its member name. A directory gets
	 * an entry named base plus "/" (none when base is empty), and each child is added under base.
	 * A file gets one entry with its content, named base or, when base is empty, its own file
	 * name.
	 */
	public static void tar(TarOutputStream tout, File srcFile, String base) throws Exception {
		if (!srcFile.exists()) {
			throw new Exception("Compressed directories or files do not exist: " + srcFile.getAbsolutePath());
		}
		if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			// E.g. base "app" becomes "app/", so child a.txt is named app/a.txt; an empty base
			// stays empty, and children are then named by file name alone.
			base = (base.length() == 0 ? "" : base + "/");
			if (base.length() > 0) {
				TarEntry tarEn = new TarEntry(srcFile);
				tarEn.setName(base);
				tout.putNextEntry(tarEn);
			}
			for (int i = 0; i < files.length; i++) {
				tar(tout, files[i], base + files[i].getName());
			}
		} else {
			base = base.length() == 0 ? srcFile.getName() : base;
			TarEntry tarEn = new TarEntry(srcFile);
			tarEn.setName(base);
			tout.putNextEntry(tarEn);
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(srcFile);
				IOUtils.copy(fis, tout);
			} catch (IOException e) {
				throw e;
			} finally {
				if (fis != null)
					fis.close();
			}
		}
		// Runs once for every srcFile, directory or file, after its content or children have been
		// written.
		tout.closeEntry();
	}

	/**
	 * Manual run: times one unGzip of a fixed archive and prints the elapsed milliseconds.
	 */
	public static void main(String[] args) {
		try {
			long tt = System.currentTimeMillis();
			unGzip("d:\\temp\\nms.tar.gz", "D:\\temp\\t1");
			System.out.println(System.currentTimeMillis() - tt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
