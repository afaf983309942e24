/*
 * Republishes the inherited KEYS entries as string constants through value(). It also adds ENCMODE
 * to choose between encrypting and decrypting.
 */
package com.eldanex.base.service;

public interface IEnc extends com.eldanex.base.impl.IEnc
{
	//Key1,2,3 handling
	public final static String SK1 = KEYS.SK1.value();
	public final static String SK2 = KEYS.SK2.value();
	public final static String SK3 = KEYS.SK3.value();
	public final static String SK4 = KEYS.SK4.value();
	public final static String k1 = KEYS.k1.value();
	public final static String k2 = KEYS.k2.value();
	public final static String k3 = KEYS.k3.value();
	public final static String DB_P1 = KEYS.DB_P1.value();
	public final static String DB_P2 = KEYS.DB_P2.value();
	
	public static enum ENCMODE
	{
		ENCRYPT,
		DECRYPT
	}
}
