/*
 * Encrypts text with one DES key fixed at construction and turns the result into hex. decrypt
 * reverses both steps, so only text produced by encrypt with the same key comes back.
 */
package com.velrelor.app.xwywuxtfc.uitl.file;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密（DES/ECB/PKCS5Padding）。密文以小写十六进制文本表示，可放进文件名和Intent的extra。
 * 密钥取key的UTF-8字节的前8个字节，所以key至少要有8个字节。
 */
public class DesUtil {
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final SecretKey secretKey;

	public DesUtil(String key) {
		try {
			secretKey = SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// A null key, or one under 8 bytes, fails here and is wrapped as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 加密，返回十六进制密文
	 */
	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] bytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// Padding makes the cipher text a multiple of 8 bytes, and each byte takes two hex digits.
		// So 5 bytes of UTF-8 text give 8 bytes, or 16 characters, while 8 bytes of text give 16
		// bytes, or 32 characters.
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * 解密encrypt得到的十六进制密文；不是密文时抛出异常
	 */
	public String decrypt(String hex) throws Exception {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("not a DES hex text");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit also accepts upper-case digits, so "A3" decodes the same as "a3".
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a DES hex text");
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
	}
}
