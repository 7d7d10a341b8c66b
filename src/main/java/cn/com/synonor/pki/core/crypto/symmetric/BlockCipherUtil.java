/*
 * Runs SM4 or Triple DES in CBC mode with PKCS#7 padding; each public method only picks the engine
 * and passes it to cbc, which does the setup, buffering and finishing.
 */
package cn.com.synonor.pki.core.crypto.symmetric;

import cn.com.synonor.pki.core.bouncycastle.crypto.BlockCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.BufferedBlockCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.DESedeEngine;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.SM4Engine;
import cn.com.synonor.pki.core.bouncycastle.crypto.modes.CBCBlockCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.paddings.PKCS7Padding;
import cn.com.synonor.pki.core.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.KeyParameter;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.ParametersWithIV;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.util.Arrays;

/**
 * 分组密码工具类，CBC模式，PKCS#7填充
 */
public class BlockCipherUtil {

    /**
     * SM4/CBC加解密
     *
     * @param forEncryption true加密 false解密
     * @param iv            16字节IV
     * @param key           16字节密钥
     * @param data          数据
     * @return 结果
     */
    public static byte[] sm4_cbc(boolean forEncryption, byte[] iv, byte[] key, byte[] data) {
        return cbc(new SM4Engine(), forEncryption, iv, key, data);
    }

    /**
     * 3DES/CBC加解密
     *
     * @param forEncryption true加密 false解密
     * @param iv            8字节IV
     * @param key           16或24字节密钥
     * @param data          数据
     * @return 结果
     */
    public static byte[] desede_cbc(boolean forEncryption, byte[] iv, byte[] key, byte[] data) {
        return cbc(new DESedeEngine(), forEncryption, iv, key, data);
    }

    private static byte[] cbc(BlockCipher engine, boolean forEncryption, byte[] iv, byte[] key, byte[] data) {
        try {
            // Encryption adds between 1 and a full block of padding bytes, and decryption strips
            // them in doFinal, failing when the padding is malformed.
            BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine), new PKCS7Padding());
            cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
            // getOutputSize is an upper bound: encrypting 20 bytes with SM4's 16-byte blocks gives
            // 32, which is 20 data bytes plus 12 padding bytes.
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int len = cipher.processBytes(data, 0, data.length, out, 0);
            // doFinal writes the last block after the len bytes already produced and returns its
            // count, so len becomes the true total.
            len += cipher.doFinal(out, len);
            // Trimming matters on decryption, where the bound still counts the padding: 32
            // ciphertext bytes decode to 20 real bytes, and copyOf cuts the array at len.
            return Arrays.copyOf(out, len);
        } catch (Exception e) {
            throw new SYNONORException(engine.getAlgorithmName() + "/CBC" + (forEncryption ? "加密" : "解密") + "发生异常", e);
        }
    }
}
