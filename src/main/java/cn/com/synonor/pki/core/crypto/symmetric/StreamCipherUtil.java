/*
 * Applies RC4 to a byte array under a key; RC4 XORs the data with a key-derived keystream, so the
 * same call both encrypts and decrypts.
 */
package cn.com.synonor.pki.core.crypto.symmetric;

import cn.com.synonor.pki.core.bouncycastle.crypto.engines.RC4Engine;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.KeyParameter;
import cn.com.synonor.pki.core.common.SYNONORException;

/**
 * 序列密码工具类
 */
public class StreamCipherUtil {

    /**
     * RC4加解密
     *
     * @param forEncryption true加密 false解密
     * @param key           密钥
     * @param data          数据
     * @return 结果
     */
    public static byte[] encrypt_rc4(boolean forEncryption, byte[] key, byte[] data) {
        try {
            // A fresh engine restarts the keystream from the key on every call.
            RC4Engine engine = new RC4Engine();
            engine.init(forEncryption, new KeyParameter(key));
            // There is no padding, so the output is exactly as long as the input.
            byte[] out = new byte[data.length];
            engine.processBytes(data, 0, data.length, out, 0);
            return out;
        } catch (Exception e) {
            throw new SYNONORException("RC4" + (forEncryption ? "加密" : "解密") + "发生异常", e);
        }
    }
}
