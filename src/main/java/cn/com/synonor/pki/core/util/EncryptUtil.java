package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.crypto.symmetric.BlockCipherUtil;
import cn.com.synonor.pki.core.crypto.symmetric.StreamCipherUtil;

/**
 * 加密相关类
 *
 */

public class EncryptUtil {

    /**
     * 消息加密
     *
     * @param symmetricAlg: 对称算法
     * @param forEncryption： true加密 false解密
     * @param key       加密密钥
     * @param iv        IV
     * @param data      明文
     * @return base64格式的密文
     */
    public static byte[] encryptMessage(String symmetricAlg, boolean forEncryption, byte[] key, byte[] iv, byte[] data) {
        symmetricAlg = symmetricAlg.toUpperCase();
        byte[] cipherData = null;

        // SM4/CBC加密
        if (symmetricAlg.contains("SM4") && symmetricAlg.contains("CBC")) {
            cipherData = BlockCipherUtil.sm4_cbc(forEncryption, iv, key, data);
        }
        // 3DES/CBC加密
        else if (symmetricAlg.contains("DESEDE") && symmetricAlg.contains("CBC")) {
            cipherData = BlockCipherUtil.desede_cbc(forEncryption, iv, key, data);
        }
        // RC4加密
        else if (symmetricAlg.contains("RC4")) {
            cipherData = StreamCipherUtil.encrypt_rc4(forEncryption, key, data);
        }
        //其它
        else {
            throw new SYNONORException("不能识别的算法标识符->" + symmetricAlg);
        }

        return Base64Util.encode(cipherData);
    }

    /**
     * 文件加密
     *
     * @param symmetricAlg：   对称算法
     * @param forEncryption： true加密 false解密
     * @param key          加密密钥
     * @param iv           随机IV向量  
     * @param sourcePath：     待加密文件路径
     * @param destPath：       加密后的密文文件保存路径
     */
    public static void encryptFile(String symmetricAlg, boolean forEncryption, byte[] key, byte[] iv, String sourcePath, String destPath) {
        //读取待加密文件
        byte[] sourceData = FileUtil.read(sourcePath);
        //用对称算法对源数据加密
        byte[] encryptBase64Data = encryptMessage(symmetricAlg, forEncryption, key, iv, sourceData);
        //base64解码
        byte[] encryptData = Base64Util.decode(encryptBase64Data);
        //写入文件
        FileUtil.write(destPath, encryptData);
    }
    

}
