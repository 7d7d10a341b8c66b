/*
 * Encrypts with an RSA public key and decrypts with the matching private key under PKCS#1 v1.5
 * padding; both call doFinal, which builds a Cipher from the provider named SYNONOR.
 */
package cn.com.synonor.pki.core.crypto.asymmetric;

import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.BasePKICore;

import javax.crypto.Cipher;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * RSA加解密工具类，PKCS#1 v1.5填充
 */
public class RSACipherUtil extends BasePKICore {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static byte[] encrypt(byte[] data, PublicKey publicKey) {
        return doFinal(Cipher.ENCRYPT_MODE, publicKey, data);
    }

    public static byte[] decrypt(byte[] data, PrivateKey privateKey) {
        return doFinal(Cipher.DECRYPT_MODE, privateKey, data);
    }

    private static byte[] doFinal(int mode, Key key, byte[] data) {
        try {
            // A new Cipher per call means that calls share no cipher state.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION, "SYNONOR");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            // The message names the direction taken from mode; any provider, key or padding
            // failure ends up here.
            throw new SYNONORException("RSA" + (mode == Cipher.ENCRYPT_MODE ? "加密" : "解密") + "发生异常", e);
        }
    }
}
