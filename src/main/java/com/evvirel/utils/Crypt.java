package com.evvirel.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the data the app keeps on the device (grid id, caches) with AES. The key is the
 * SHA-256 of the given key text, so a key of any length works; the text form is Base64 of the
 * random IV followed by the cipher text. Decrypt ignores line breaks in its input.
 */
public class Crypt {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt(String key, String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV for each call, so the same text encrypts differently every time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		// Example: a 5-byte text pads to one 16-byte block, so out is 16 + 16 = 32 bytes, which is
		// 44 Base64 characters.
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String text) throws Exception {
		// Input shorter than 16 bytes fails when the IV is read. A wrong key usually fails the
		// padding check and throws.
		byte[] in = Base64.decode(text.trim(), Base64.DEFAULT);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		// SHA-256 gives 32 bytes, so the key is always AES-256.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
	}
}
