/*
 * Static string helpers that cover an emptiness test, MD5 hashing, truncation, domain extraction,
 * charset and URL encoding, digit checks, digit-to-Chinese conversion, UUID creation and HTML
 * escaping. Many of them call isEmpty first and return null, an empty string or false for null or
 * blank input instead of throwing. isEmpty stores the measured length in the static size field and
 * then reads it back. Because it is synchronized, concurrent callers cannot overwrite each other's
 * value between the write and the read.
 */
package com.lorvetro.nmsclient.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import java.util.Base64;

/**
 * String处理类
 * 
 */
public final class StringUtil {

    /**
     * ISO字符编码
     */
    public static final String CODE_ISO8859_1 = "ISO8859_1";

    /**
     * GB2312字符编码
     */
    public static final String CODE_GB2312 = "GB2312";

    /**
     * GBK字符编码
     */
    public static final String CODE_GBK = "GBK";

    /**
     * UTF-8字符编码
     */
    public static final String CODE_UTF_8 = "UTF-8";
    
    /**
     * 判断对象是否为空时使用的长度
     */
    private static int size = 0;
	
	/**
	 * Indexed by digit value: the entry at index n replaces digit n in convertSimplifiedCase, and
	 * TRADITIONAL_CASE does the same for convertTraditionalCase.
	 */
	private static final String[] SIMPLIFIED_CASE = {"O","一","二","三","四","五","六","七","八","九","十"};
    private static final String[] TRADITIONAL_CASE = {"零","壹","贰","叁","肆","伍","陆","柒","捌","玖","拾"};

    /**
     * 私有的构造方法
     */
    private StringUtil() {
    }

    /**
     * 判断对象是否为空
     * 
     * @param object
     *            要判断的对象<br>
     *            1.字符串（String）<br>
     *            2.集合（Collection）<br>
     *            3.Map<br>
     *            4.其他对象 <br>
     * @return 为空或为null时返回true，否则返回false
     */
    public static synchronized boolean isEmpty(Object object) {
    	// initSize writes the shared static size, so this write and the read below must stay
    	// inside the same synchronized call.
    	initSize(object);
        if (size == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * 统计集合长度
     * @param object
     */
    private static void initSize(Object object){
    	// size is set as follows: null gives 0, a String gives its trimmed length, a Collection or
    	// Map gives its element count, and anything else gives 1. So "  " is empty, while an empty
    	// array counts as not empty.
    	if (object == null) {// 为null时
            size = 0;
        } else if (object instanceof String) {// 字符串（String）时
        	size = ((String) object).trim().length();
        } else if (object instanceof Collection<?>) {// 集合（Collection）时
        	size = ((Collection<?>) object).size();
        } else if (object instanceof Map<?, ?>) {// Map时
        	size = ((Map<?, ?>) object).size();
        } else {// 其他对象时
        	size = 1;
        }
    }
    
    /**
     * 看看是否是空，是的话就设置默认值
     * @param object
     * @param defaultValue
     * @return
     */
    public static Object setDefaultValueIfNull(Object object, Object defaultValue){
    	// Blank strings and empty collections or maps are replaced as well as null; for example, "
    	// " returns defaultValue.
    	if(isEmpty(object)){
    		return defaultValue;
    	}else{
    		return object;
    	}
    }
    
    /**
     * MD5加密
     * @param msg
     * @return
     */
    public static String md5(String msg){
    	
    	try { 
    		// The 16-byte MD5 digest is Base64-encoded into 24 characters rather than 32 hex
    		// digits. getBytes uses the platform default charset. Any exception, including one
    		// from a null msg, leads to a null return.
    		MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(msg.getBytes()); 
            Base64.Encoder encoder = Base64.getEncoder();
            return encoder.encodeToString(b); 
        } 
        catch (Exception e) { 
        	
        }
    	
        return null; 
    }
    
    /**
     * 获取指定长度的字符串
     * @param text
     * @param length 文字长度
     * @return 获取指定长度的字符串
     */
    public static String getMoreString(String text, int length){
    	StringBuilder textBuilder = new StringBuilder();
    	if (isEmpty(text)) {
			return null;
		}
    	// Longer text is cut to length characters and marked with "......", so ("abcdef", 3) gives
    	// "abc......"; text of at most length characters comes back unchanged.
    	if (text.length() > length) {
			text = text.substring(0, length);
			textBuilder.append(text).append("......");
		} else {
			textBuilder.append(text);
		}
    	return textBuilder.toString();
    }
    
    /**
     * 获得主域名
     * @param webSiteUrl
     * @return
     */
    public static String getDomain(String webSiteUrl){
    	String url = "";
    	if (isEmpty(webSiteUrl)) {
    		return url;
		}
    	if (webSiteUrl.indexOf("http://") >= 0)
			url = webSiteUrl.substring("http://".length(), webSiteUrl.length());
		else if (webSiteUrl.indexOf("https://", 0) >= 0) 
			url = webSiteUrl.substring("https://".length(), webSiteUrl.length());
		else if (webSiteUrl.indexOf("ftp://", 0) >= 0) 
			url = webSiteUrl.substring("ftp://".length(), webSiteUrl .length());
		else
			url = webSiteUrl;
		
		if (url.indexOf("/", 0) >= 0)
			url = url.substring(0, url.indexOf("/", 1));
		
		if (url.indexOf("www.") == 0)
			url = url.substring(url.indexOf(".") + 1, url.length());
		
		if (url.indexOf("?") >= 0)
			url = url.substring(0, url.indexOf("?"));
		
		return url;
    }
    
    /**
     * 以特定的标志拆分字符串
     * @param str 字符串
     * @param regex 定界字符串
     * @return 以特定的标志拆分字符串
     */
    public static String[] Split(String str,String regex){
    	if (isEmpty(str)) {
			return null;
		}
    	// regex is a regular expression, so the caller must escape a delimiter such as "." or "|".
    	return str.split(regex);
    }
    
    /**
     * 编码方式转换
     * 换不了的字符（例如从GBK转换成ISO8859_1时汉字会被转换成“？”）
     * @param value 指定需转换编码字符串
     * @param sourceCodingFormat 转换前的编码格式
     * @param destCodingFormat 转换后的编码格式
     * @return 编码方式转换后的字符串
     * @throws UnsupportedEncodingException 编码方式转换异常
     */
    public static String getCodingConversionResult(String value,String sourceCodingFormat,String destCodingFormat) throws UnsupportedEncodingException {
		if(isEmpty(value))
			return null;
		// Encodes value into bytes with sourceCodingFormat and decodes those bytes as
		// destCodingFormat; an unknown charset name throws UnsupportedEncodingException.
		return new String(value.getBytes(sourceCodingFormat),destCodingFormat);
	}
    
    /**
     * 执行url编码
     * @param url
     * @return 执行url编码后的字符串
     * @throws UnsupportedEncodingException
     */
	public static String getUTF8URLEncode(String url) throws UnsupportedEncodingException {
		// Text that already looks like a percent-encoded UTF-8 character is returned as is, so it
		// is not encoded a second time.
		if (StringUtil.isUtf8Url(url)) 
			return url;
		return URLEncoder.encode(url, StringUtil.CODE_UTF_8);
	}
	
	/**
	 * 执行url解码
	 * @param url
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getUTF8URLDecode(String url) throws UnsupportedEncodingException {
		// URLDecoder turns "+" into a space and reads "%xx" sequences as UTF-8 bytes.
		return URLDecoder.decode(url, StringUtil.CODE_UTF_8);
	}
	
	
	private static boolean Utf8codeCheck(String text){
		String sign = "";
		if (text.startsWith("%e")) {
			int i = 0, p = 0;
			// sign collects the position just after each "%", then -1 once none remain. For
			// "%e4%b8%ad" the positions are 1, 4 and 7, so sign is "147-1". Only text that opens
			// with "%e" and holds exactly three "%" at offsets 0, 3 and 6 matches, which is one
			// escaped three-byte UTF-8 character.
			while (p != -1) {
				p = text.indexOf("%", p);
				if (p != -1) p++; 
				sign += p;
				i++;
			}
		}
		return (sign.equals("147-1"));
	}
	
	
	private static boolean isUtf8Url(String text){
		// Lowercasing lets "%E4" pass the "%e" test.
		text = text.toLowerCase();
		int p = text.indexOf("%");
		// Only nine characters from the first "%" are inspected; if fewer remain, the
		// whole lowercased text is checked and must itself start with "%e".
		if (p != -1 && text.length() - p >= 9 ) {
			text = text.substring(p, p + 9);
		}
		return Utf8codeCheck(text);
	}
	
	/**
	 * 判断是不是数字（包括小数点）
	 * @param numberString
	 * @return
	 */
	public static boolean isNumeric(String numberString) {
		if (isEmpty(numberString)) {
			return false;
		}
		// A leading or trailing dot fails here. The split then counts interior dots, so "1.5"
		// passes while "1.2.3" and "1..2" count more than one and fail.
		if (numberString.startsWith(".") || numberString.endsWith(".")) {
			return false;
		}
		int length = numberString.split("\\.").length - 1;
		if (length > 1) {
			return false;
		}
		// Only digits and "." pass, so "-1" is not numeric; Character.isDigit also accepts digits
		// from other Unicode scripts.
		for (int i = 0; i < numberString.length(); i++) {
			if (!Character.isDigit(numberString.charAt(i))
					&& !".".equals(String.valueOf(numberString.charAt(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 从 0 开始准换为中文数字
	 * @param numberString 需要转换的数字
	 * @return 中文数字
	 */
	public static String convertSimplifiedCase(String numberString) {
		StringBuilder simplifiedBuilder = new StringBuilder();
		if (isEmpty(numberString)) {
			return null;
		}
		for (int i = 0; i < numberString.length(); i++) {
			String tempNumberString = String.valueOf(numberString.charAt(i));
			// Each ASCII digit is replaced by its SIMPLIFIED_CASE entry and any other character is
			// copied, so "3.5" becomes "三.五"; no place units are added.
			if ("0123456789".indexOf(tempNumberString) >= 0) {
				int number = Integer.parseInt(tempNumberString);
				simplifiedBuilder.append(SIMPLIFIED_CASE[number]);
			} else {
				simplifiedBuilder.append(tempNumberString);
			}
		}
		return simplifiedBuilder.toString();
	}
	
	/**
	 * 转换中文金额大写
	 * @param numberString 需要转换的数字
	 * @return 中文金额大写
	 */
	public static String convertTraditionalCase(String numberString) {
		StringBuilder simplifiedBuilder = new StringBuilder();
		if (isEmpty(numberString)) {
			return null;
		}
		for (int i = 0; i < numberString.length(); i++) {
			String tempNumberString = String.valueOf(numberString.charAt(i));
			// Digits are mapped one by one to TRADITIONAL_CASE without place units, so "105" gives
			// "壹零伍".
			if ("0123456789".indexOf(tempNumberString) >= 0) {
				int number = Integer.parseInt(tempNumberString);
				simplifiedBuilder.append(TRADITIONAL_CASE[number]);
			} else {
				simplifiedBuilder.append(tempNumberString);
			}
		}
		return simplifiedBuilder.toString();
	}
	
	/**
	 * 生产16进制的大写的UUID
	 * @return 16进制的大写的UUID
	 */
	public static String createUUID(){
		// The 36-character random UUID loses its four hyphens, which leaves 32 uppercase hex
		// digits.
		String uuid = UUID.randomUUID().toString();
		uuid = uuid.replace("-", "");
		return uuid.toUpperCase();
	}
	
	/**
	 * 将参数转换为HTML代码字符串
	 * @param str
	 * @return
	 */
	public static String htmlFilter(String str)
    {
        // Builds the escaped text one character at a time; a null str throws.
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            switch(c)
            {
            // Each character is escaped once and the output is never re-scanned, so "&" becomes
            // "&amp;" only once.
            case 32: // ' '
                stringbuffer.append("&#32;");
                break;

            case 60: // '<'
                stringbuffer.append("&lt;");
                break;

            case 62: // '>'
                stringbuffer.append("&gt;");
                break;

            case 34: // '"'
                stringbuffer.append("&quot;");
                break;
                
            case 8220: // '“'
                stringbuffer.append("&ldquo;");
                break;  
            case 8221: // '”'
                stringbuffer.append("&rdquo;");
                break;  

            // Only "\n" becomes a line break and "\r" is copied unchanged, so "a\r\nb" yields
            // "a\r<br>b".
            case 10: // '\n'
                stringbuffer.append("<br>");
                break;

            case 39: // '\''
                stringbuffer.append("&#039;");
                break;

            case 38: // '&'
                stringbuffer.append("&amp;");
                break;

            default:
                stringbuffer.append(c);
                break;
            }
        }

        return stringbuffer.toString();
    }
	
}
