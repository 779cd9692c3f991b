/*
 * Encrypts text to raw AES/CBC/PKCS5 bytes and decrypts a hex string back to bytes, with one key
 * and IV built in the constructor; callers turn encrypt's bytes into hex with bytesToHex so that
 * decrypt can read them.
 */
package com.dorvalia.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the app's own key and IV; the cipher text travels as hex.
 */
public class MCrypt {
	private static final String KEY = "ezclk-qr-key-016";
	private static final String IV = "ezclk-qr-iv-0016";

	private SecretKeySpec m_pKeySpec;
	private IvParameterSpec m_pIvSpec;

	public MCrypt() {
		m_pKeySpec = new SecretKeySpec(KEY.getBytes(), "AES");
		m_pIvSpec = new IvParameterSpec(IV.getBytes());
	}

	public byte[] encrypt(String text) throws Exception {
		// A new Cipher on each call, so calls on one MCrypt share no cipher state.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, m_pKeySpec, m_pIvSpec);
		return cipher.doFinal(text.getBytes("UTF-8"));
	}

	public byte[] decrypt(String hexText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, m_pKeySpec, m_pIvSpec);
		return cipher.doFinal(hexToBytes(hexText));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// The & 0xff stops negative bytes from sign-extending, and %02x pads to two digits:
			// byte -1 gives "ff", byte 10 gives "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] hexToBytes(String hexText) {
		byte[] data = new byte[hexText.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Each pair of hex digits makes one byte: "0aff" gives {10, -1}.
			data[i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
