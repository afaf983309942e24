/*
 * Static entry points for symmetric encryption of strings, streams and string maps, plus XOR
 * encoding, URL-safe encoding and HMAC-MD5. Most methods delegate to CryptoUtil or XorCrypto. The
 * map methods add a random SALT entry before encrypting and remove it after decrypting, so equal
 * maps encrypt to different text. The two-argument map variants build their own passphrase from
 * key constants, Base64-encode the cipher bytes, and can URL-encode the result.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.CryptoUtil;
import com.eldanex.base.impl.IEnc.KEYS;
import com.eldanex.base.impl.XorCrypto;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

public class EncryptionService {

	public static byte[] enCrypt(String data, String passphrase) throws Exception {
		return CryptoUtil.encrypt(data, passphrase);
	}

	public static String deCrypt(byte[] edata, String passphrase) throws Exception {
		return CryptoUtil.decrypt(edata, passphrase);
	}
	public static byte[] enCryptXOR(String data, String passphrase)  {
		 // A fresh XorCrypto per call, so calls share no instance.
		 XorCrypto xcrypt=new XorCrypto();
		return xcrypt.encryptXor(data, passphrase);
	}
	public static String deCryptXOR(byte[] edata, String passphrase) {
		 XorCrypto xcrypt=new XorCrypto();
		return xcrypt.decryptXor(edata, passphrase);
	}

	public static String readEnc(InputStream in, String key) throws Exception {
		return CryptoUtil.decryptStream(in, key);
	}

	public static String readEnc(InputStream in, String key,long size) throws Exception {
		return CryptoUtil.decryptStreamLimited(in, key,size);
	}
	public static void writeEnc(OutputStream out, String data, String key) throws Exception {
		CryptoUtil.writeEncrypted(out, data, key);
	}

	public static String encURLSafe(String data) {
		return CryptoUtil.encodeUrl(data);
	}

	public static String decURLSafe(String data, boolean fixspace) {
		return CryptoUtil.decodeUrl(data, fixspace);
	}
	public static String createHMACMD5(String data,String key) throws Exception{
		return CryptoUtil.hmacMd5(data, key);
	}

	public static String encryptMap(Map<String, String> map) throws Exception {
		// The SALT entry is written into the caller's map and stays there after the call.
		map.put("SALT", UUID.randomUUID().toString());
		return CryptoUtil.encryptMap(map);
	}
	public static Map<String,String> decryptMap(String data) throws Exception {
		Map<String,String> map=CryptoUtil.decryptMap(data);
		if(map!=null){
			map.remove("SALT");
		}
		return map;
	}
	public static String encryptMap(Map<String, String> map,boolean isURLSafe) throws Exception {
		// decryptMap uses the same SK2, SK1, SK4 order; both methods must keep it the same for a
		// round trip.
		String passphrase = KEYS.SK2.value()+KEYS.SK1.value()+KEYS.SK4.value();
		map.put("SALT", UUID.randomUUID().toString());
		byte[] encrypted = enCrypt(Collections.mapToString(map), passphrase);
		Base64 base64 = new Base64();
		String encryptedstr = new String(base64.encode(encrypted));
		if (isURLSafe) {
			// URL-encoding escapes the '+', '/' and '=' characters that Base64 output can contain.
			encryptedstr = URLEncoder.encode(encryptedstr, "UTF-8");
		}
		return encryptedstr;
	}

	public static Map<String, String> decryptMap(String data, boolean isURLSafe) throws Exception {
		String passphrase = KEYS.SK2.value()+KEYS.SK1.value()+KEYS.SK4.value();
		Map<String, String> params = null;
		try {
			try {
				// URL-safe input is URL-decoded before Base64 decoding, reversing encryptMap.
				if (isURLSafe) {
					Base64 base64 = new Base64();
					params = Collections.paramsToMap(
							EncryptionService.deCrypt(base64.decode(URLDecoder.decode(data, "UTF-8").toCharArray()), passphrase), ",", "=");
				} else {
					Base64 base64 = new Base64();
					params = Collections.paramsToMap(EncryptionService.deCrypt(base64.decode(data.toCharArray()), passphrase),
							",", "=");
				}
			} catch (Exception e) {
				// fall back to plain decoding
				Base64 base64 = new Base64();
				// The retry treats the data as plain Base64; this covers, for example, a raw '+'
				// that URL-decoding turned into a space.
				params = Collections.paramsToMap(
						EncryptionService.deCrypt(base64.decode(data.toCharArray()), passphrase), ",", "=");
			}
		} catch (Throwable t) {
			// any failure yields the map decoded so far
		}
		// If both attempts fail, params is still null, so bad input returns null rather than
		// throwing.
		if (params != null) {
			params.remove("SALT");
		}
		return params;
	}

}
