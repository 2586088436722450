/*
 * Reads and writes line-based text files and CSV files in a charset the caller chooses.
 * cfgFilePrinter first lets addFileHeadByEncoding write a charset-specific byte header and then
 * adds the lines after it. cfgFileAppender appends without a header, and cfgFileReader reads lines
 * back through UnicodeReader. The CSV methods wrap the stream in the Ostermiller ExcelCSVPrinter
 * or ExcelCSVParser. Each method closes its stream in finally and ignores errors from close, while
 * IOExceptions from reading or writing reach the caller.
 */
package com.lorvetro.nmsclient.util;

import com.Ostermiller.util.ExcelCSVParser;
import com.Ostermiller.util.ExcelCSVPrinter;
import com.lorvetro.nmsclient.util.io.UnicodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileWrUtil {
	static Logger logger = Logger.getLogger(FileWrUtil.class);
	
	/**
	 * For five Unicode charset names, matched case-insensitively, this truncates the file, writes
	 * a fixed header and returns true. For any other name, such as "GBK" or plain "UTF-16", the
	 * file is neither opened nor changed and the result is false.
	 */
	protected static boolean addFileHeadByEncoding(File file, String encoding) throws Exception {
		FileOutputStream fos = null;
		boolean flag = false;
		try {
			byte[] head = null;
			if ("UTF-8".equalsIgnoreCase(encoding)) {
				head = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
			} else if ("UTF-16BE".equalsIgnoreCase(encoding)) {
				head = new byte[] {(byte) 0xFE, (byte) 0xFF };
			} else if ("UTF-16LE".equalsIgnoreCase(encoding)) {
				head = new byte[] {(byte) 0xFF, (byte) 0xFE };
			} else if ("UTF-32BE".equalsIgnoreCase(encoding)) {
				head = new byte[] {0x00, 0x00, (byte) 0xFE, (byte) 0xFF };
			} else if ("UTF-32LE".equalsIgnoreCase(encoding)) {
				head = new byte[] {(byte) 0xFF, (byte) 0xFE, 0x00, 0x00 };
			}
			
			if (head != null) {
				fos = new FileOutputStream(file);
				fos.write(head);
				fos.flush();
				flag = true;
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return flag;
	}
	
	public static boolean cfgFilePrinter(File file, String charset, String[] values) throws Exception {

		OutputStreamWriter fos = null;
		try {
			// After a header is written, the writer must open in append mode, or it would truncate
			// the header it follows. Without a header, overwrite mode clears any old content.
			if (addFileHeadByEncoding(file, charset)) {
				fos = new OutputStreamWriter(new FileOutputStream(file, true), charset);
			} else {
				fos = new OutputStreamWriter(new FileOutputStream(file), charset);
			}

			// Each value gets a "\n" terminator whatever the platform. An empty array leaves only
			// the header, or an empty file.
			for (String val : values) {
				fos.write(val);
				fos.write("\n");
			}

			fos.flush();
			
			return true;
		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public static boolean cfgFileAppender(File file, String charset, String[] values) throws Exception {

		OutputStreamWriter fos = null;
		try {
			// Appends without writing any header, so an existing file keeps its current start; a
			// missing file is created.
			fos = new OutputStreamWriter(new FileOutputStream(file, true), charset);

			for (String val : values) {
				fos.write(val);
				fos.write("\n");
			}

			fos.flush();
			
			return true;
		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String[] cfgFileReader(File file) throws Exception {
		BufferedReader br = null;
		List<String> list = new ArrayList<String>();
		try {
			// Decoding goes through UnicodeReader with the platform default charset name. readLine
			// splits on "\n", "\r" or "\r\n" and drops the terminators, so an empty file gives an
			// empty array.
			br = new BufferedReader(new UnicodeReader(new FileInputStream(file), Charset.defaultCharset().name()));

			String str = null;
			while ((str = br.readLine()) != null) {
				list.add(str);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		String[] values = new String[list.size()];
		return list.toArray(values);
	}

	// 使用 com.Ostermiller.util.ExcelCSVPrinter 输出
	public static boolean csvFilePrinter(File file, String charset, String[] values) throws Exception {
		OutputStreamWriter fos = null;
		try {
			fos = new OutputStreamWriter(new FileOutputStream(file), charset);

			// Writes all values as a single comma-separated row and overwrites the file instead of
			// appending to it.
			ExcelCSVPrinter ecsvp = new ExcelCSVPrinter(fos);
			ecsvp.changeDelimiter(',');
			ecsvp.setAutoFlush(true);
			ecsvp.writeln(values);

			fos.flush();
		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
	
	// 使用 com.Ostermiller.util.ExcelCSVPrinter 输出
	public static boolean csvFilePrinter(File file, String charset, List<String[]> values) throws Exception {
		OutputStreamWriter fos = null;
		try {
			fos = new OutputStreamWriter(new FileOutputStream(file), charset);

			ExcelCSVPrinter ecsvp = new ExcelCSVPrinter(fos);
			ecsvp.changeDelimiter(',');
			ecsvp.setAutoFlush(true);
			// Each array becomes one row, written in list order.
			for(String val[] : values){
				ecsvp.writeln(val);
			}
			

			fos.flush();
			return true;
		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	// 使用 com.Ostermiller.util.ExcelCSVParser 解析
	public static String[] csvFileParser(File file, String charset, int rowNum) throws Exception {
		Reader in = null;
		String[] currLine = null;
		try {
			in = new InputStreamReader(new FileInputStream(file), charset);

			 // Reads row by row until the parser's last line number equals rowNum, then returns
			 // that row. If no row matches, currLine ends as null and null is returned. Earlier
			 // rows are read and discarded, so the cost grows with rowNum.
			 ExcelCSVParser csvParser = new ExcelCSVParser(in);
			 while ((currLine = csvParser.getLine()) != null) {
				 if(rowNum != csvParser.getLastLineNumber()){
					 currLine = null;
				 } else {
					 break;
				 }
			 }
			 
			 return currLine;
		} catch (IOException e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	// 使用 com.Ostermiller.util.ExcelCSVParser 解析
	public static List<String[]> csvFileParser(File file, String charset) throws Exception {
		Reader in = null;
		List<String[]> allLineList = new ArrayList<String[]>();
		try {
			in = new InputStreamReader(new FileInputStream(file), charset);

			 // Collects every row in file order; an empty file gives an empty list.
			 ExcelCSVParser csvParser = new ExcelCSVParser(in);

			 String[] currLine = null;
			 while ((currLine = csvParser.getLine()) != null) {
				 allLineList.add(currLine);
			 }
			 
			 return allLineList;
		} catch (IOException e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
