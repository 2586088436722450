/*
 * Turns Base64 ciphertext into UTF-8 text with DES under the fixed KEY.
 */
package com.lorvetro.nmsclient.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 任务参数中的用户密码：DES/ECB/PKCS5Padding，密文为Base64，主控端用同一密钥加密
 */
public class DESUtil {
	/**
	 * DESKeySpec reads the first 8 bytes of this array and throws if it has fewer. getBytes()
	 * encodes in the platform's default charset.
	 */
	public static final byte[] KEY = "lorvetro".getBytes();

	public static String desDecrypt(String cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
		return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), "UTF-8");
	}
}
