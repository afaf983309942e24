package com.eldanex.base.impl;

import com.eldanex.base.service.EncryptionService;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of messages and request bodies on the wire: AES-128/CBC with a key taken from the
 * SHA-256 of the passphrase (cheap, as every request encrypts several times) and a random IV
 * written in front of the ciphertext. encrypt and decrypt are inverses over UTF-8 text.
 */
public final class CryptoUtil
{
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	private CryptoUtil()
	{
	}

	private static SecretKeySpec key(String passphrase) throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
		// The first 16 bytes of the 32-byte SHA-256 digest form the AES-128 key. The same
		// passphrase always yields the same key.
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	public static byte[] encrypt(String data, String passphrase) throws Exception
	{
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on every call means the same text encrypted twice gives different
		// bytes.
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(passphrase), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		// Layout is the 16-byte IV followed by the ciphertext. Padding rounds the body up to the
		// next multiple of 16. For example, 5 bytes of UTF-8 give 16 + 16 = 32 bytes, and 16 bytes
		// give 16 + 32 = 48.
		byte[] out = new byte[IV_LENGTH + body.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(body, 0, out, IV_LENGTH, body.length);
		return out;
	}

	public static String decrypt(byte[] edata, String passphrase) throws Exception
	{
		if (edata == null || edata.length < IV_LENGTH)
			throw new IllegalArgumentException("encrypted data too short");
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The IV is taken from the first 16 bytes, where encrypt wrote it. The rest is the
		// ciphertext.
		cipher.init(Cipher.DECRYPT_MODE, key(passphrase), new IvParameterSpec(edata, 0, IV_LENGTH));
		return new String(cipher.doFinal(edata, IV_LENGTH, edata.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * Reads the stream to its end and decrypts it.
	 */
	public static String decryptStream(InputStream in, String passphrase) throws Exception
	{
		return decrypt(StreamTransfer.readStreamIntoByteArray(in), passphrase);
	}

	/**
	 * Reads exactly length bytes (the Content-Length) and decrypts them, without waiting for the
	 * end of the stream.
	 */
	public static String decryptStreamLimited(InputStream in, String passphrase, long length) throws Exception
	{
		if (length < 0 || length > Integer.MAX_VALUE)
			throw new IllegalArgumentException("bad length: " + length);
		// The whole body is allocated up front, so length alone decides memory use. A length of 0
		// gives an empty array, which decrypt rejects as too short.
		byte[] data = new byte[(int) length];
		int off = 0;
		while (off < data.length) {
			// read may return fewer bytes than asked for, so the loop repeats until the array is
			// full.
			int got = in.read(data, off, data.length - off);
			if (got == -1)
				throw new EOFException("stream ended after " + off + " of " + length + " bytes");
			off += got;
		}
		return decrypt(data, passphrase);
	}

	public static void writeEncrypted(OutputStream out, String data, String passphrase) throws Exception
	{
		out.write(encrypt(data, passphrase));
		out.flush();
	}

	public static String encodeUrl(String data)
	{
		return URLEncoder.encode(data, StandardCharsets.UTF_8);
	}

	/**
	 * URL-decodes; with fixSpace, spaces are turned back into '+' (Base64 text whose '+' a form
	 * decoding made into spaces).
	 */
	public static String decodeUrl(String data, boolean fixSpace)
	{
		String s = URLDecoder.decode(data, StandardCharsets.UTF_8);
		// Example: "ab+c%2B" decodes to "ab c+", and fixSpace turns that into "ab+c+".
		return fixSpace ? s.replace(' ', '+') : s;
	}

	public static String hmacMd5(String data, String key) throws Exception
	{
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	public static String encryptMap(Map<String, String> map) throws Exception
	{
		return EncryptionService.encryptMap(map, false);
	}

	public static Map decryptMap(String data) throws Exception
	{
		return EncryptionService.decryptMap(data, false);
	}
}
