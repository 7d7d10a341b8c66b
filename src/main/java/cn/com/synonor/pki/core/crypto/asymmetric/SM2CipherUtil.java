/*
 * Encrypts with an SM2 public key in the C1C3C2 or C1C2C3 ciphertext order and decrypts either
 * order with the private key. Every path ends in process, which builds an SM2Engine for the chosen
 * order; decrypt tries C1C3C2 first and retries as C1C2C3.
 */
package cn.com.synonor.pki.core.crypto.asymmetric;

import cn.com.synonor.pki.core.bouncycastle.crypto.CipherParameters;
import cn.com.synonor.pki.core.bouncycastle.crypto.InvalidCipherTextException;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.SM2Engine;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.synonor.pki.core.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * SM2加解密工具类
 */
public class SM2CipherUtil {

    /**
     * 新格式加密，C1C3C2(GM/T 0003-2012)
     */
    public static byte[] encrypt(byte[] data, PublicKey publicKey) {
        return encrypt(SM2Engine.Mode.C1C3C2, data, publicKey);
    }

    /**
     * 旧格式加密，C1C2C3
     */
    public static byte[] encryptWithOld(byte[] data, PublicKey publicKey) {
        return encrypt(SM2Engine.Mode.C1C2C3, data, publicKey);
    }

    /**
     * 解密，新旧格式均可
     */
    public static byte[] decrypt(byte[] data, PrivateKey privateKey) {
        try {
            // The key is converted once and reused for both decryption attempts.
            CipherParameters key = ECUtil.generatePrivateKeyParameter(privateKey);
            try {
                // Only InvalidCipherTextException triggers the retry; other exceptions, and a
                // failure of the retry itself, reach the outer catch and become SYNONORException.
                return process(SM2Engine.Mode.C1C3C2, false, key, data);
            } catch (InvalidCipherTextException e) {
                // C3校验失败时按旧格式解密
                return process(SM2Engine.Mode.C1C2C3, false, key, data);
            }
        } catch (Exception e) {
            throw new SYNONORException("SM2解密发生异常", e);
        }
    }

    private static byte[] encrypt(SM2Engine.Mode mode, byte[] data, PublicKey publicKey) {
        try {
            // The random source supplies the per-encryption ephemeral value in C1, so encrypting
            // the same data twice gives different ciphertexts.
            CipherParameters key = new ParametersWithRandom(ECUtil.generatePublicKeyParameter(publicKey), new SecureRandom());
            return process(mode, true, key, data);
        } catch (Exception e) {
            throw new SYNONORException("SM2加密发生异常", e);
        }
    }

    private static byte[] process(SM2Engine.Mode mode, boolean forEncryption, CipherParameters key, byte[] data)
            throws InvalidCipherTextException {
        // The order is fixed when the engine is constructed, hence a new engine per call.
        SM2Engine engine = new SM2Engine(mode);
        engine.init(forEncryption, key);
        return engine.processBlock(data, 0, data.length);
    }
}
