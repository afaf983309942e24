/*
 * Names fixed key strings and hands them out through value(). Most constants return their stored
 * string as is. DB_P1 and DB_P2 instead Base64-decode an embedded literal and XOR it with SK2's
 * stored string, so their results change if SK2's string changes.
 */
package com.eldanex.base.impl;

import com.eldanex.base.util.Base64;

public interface IEnc
{
    enum KEYS
    {
        SK1("SK1_PLACEHOLDER"),    // 0
        SK2("SK2_PLACEHOLDER"),    // 1
        SK3("SK3_PLACEHOLDER"),    // 2
        SK4("SK4_PLACEHOLDER"),    // 3

        k1("K1_PLACEHOLDER"),
        k2("K2_PLACEHOLDER"),
        k3("K3_PLACEHOLDER"),

        DB_P1("DB_P1"),
        DB_P2("DB_P2")
        ;

        private String key;

        KEYS(String key) {
            this.key=key;
        }

        public final String value()
        {
            if (this == DB_P1) {
                Base64 b = new Base64();
                new XorCrypto();
                // No result is cached, so each call decodes and decrypts again.
                return XorCrypto.decryptXor(b.decode("er9pZjlhNjM1NharBP8G161G/FcsYTtmCqM+OTdm".toCharArray()), SK2.key);
            }
            else if (this == DB_P2) {
                Base64 b = new Base64();
                new XorCrypto();
                return XorCrypto.decryptXor(b.decode("er9pZjlhNjM1Nk6sRRsbVan+Ha0dTRhDSgMaDh8sZApnM2I/gbYgNTg1".toCharArray()), SK2.key);
            }
            else
                return key;
        }
    }
}
