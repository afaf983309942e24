package com.eldanex.base.impl;

/**
 * The XOR obfuscation that IEnc.KEYS.DB_P1/DB_P2 and EncryptionService.enCryptXOR/deCryptXOR go
 * through. Its transform is not part of this tree and is deliberately not supplied: both methods
 * return null, so the hidden strings stay hidden. They must not throw, because IEnc's constants
 * call decryptXor while the interface initialises.
 */
public class XorCrypto
{
	public XorCrypto()
	{
	}

	public static byte[] encryptXor(String data, String key)
	{
		return null;
	}

	/**
	 * Callers get null for every input, including a null data or key.
	 */
	public static String decryptXor(byte[] data, String key)
	{
		return null;
	}
}
