/*
 * Generates an SM2 key pair, signs a UTF-8 message with SM3WITHSM2, verifies it with the same
 * pair's public key, and prints the signature as ASCII text along with the result.
 */
import cn.com.synonor.pki.core.util.KeyUtil;
import cn.com.synonor.pki.core.util.SignatureUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

/**
 * 示例：生成SM2密钥对，用SM3WITHSM2对消息做P1签名并验证。
 */
public class SM2SignExample {

    public static void main(String[] args) {
        KeyPair keyPair = KeyUtil.generateKeyPair(KeyUtil.SM2, 0);
        // Explicit UTF-8 keeps the signed bytes independent of the platform charset, since the
        // message holds non-ASCII characters.
        byte[] message = "Hello, 国密 SM2".getBytes(StandardCharsets.UTF_8);

        byte[] signature = SignatureUtil.P1MessageSign("SM3WITHSM2", message, keyPair.getPrivate());
        boolean verified = SignatureUtil.P1MessageVerify("SM3WITHSM2", message, signature, keyPair.getPublic());

        System.out.println("signature (Base64): " + new String(signature, StandardCharsets.US_ASCII));
        System.out.println("verified: " + verified);
    }
}
