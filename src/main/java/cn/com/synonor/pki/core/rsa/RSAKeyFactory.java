/*
 * Turns Base64 PKCS#8 private keys and Base64 certificates into JCA objects through the provider
 * named SYNONOR, wrapping every failure in SYNONORException. The private key's algorithm is read
 * from the PKCS#8 structure before the key factory is chosen.
 */
package cn.com.synonor.pki.core.rsa;

import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.Base64Util;
import cn.com.synonor.pki.core.util.BasePKICore;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 私钥与证书对象转换
 */
public class RSAKeyFactory extends BasePKICore {

    /**
     * pkcs8转私钥对象，RSA私钥为RSA算法，SM2私钥为EC算法
     *
     * @param pkcs8 base64编码的pkcs8私钥
     * @return 私钥
     */
    public static PrivateKey convertPKCS8ToPrivateKey(String pkcs8) {
        try {
            byte[] encoded = Base64Util.decode(pkcs8);
            PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(encoded);
            // rsaEncryption selects RSA; any other algorithm OID, SM2 included, selects EC.
            String algorithm = PKCSObjectIdentifiers.rsaEncryption.equals(privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm()) ? "RSA" : "EC";
            // The PrivateKeyInfo parse only picks the algorithm; the factory gets the full
            // original encoding.
            return KeyFactory.getInstance(algorithm, "SYNONOR").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new SYNONORException("pkcs8转私钥对象发生异常", e);
        }
    }

    /**
     * base64编码证书转JCA证书对象
     *
     * @param certBase64 base64编码的证书
     * @return JCA证书对象
     */
    public static X509Certificate buildJcaX509Certificate(String certBase64) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "SYNONOR");
            // generateCertificate returns a general Certificate; the cast to X509Certificate sits
            // inside the try, so a failed cast is wrapped as well.
            return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64Util.decode(certBase64)));
        } catch (Exception e) {
            throw new SYNONORException("证书数据转证书对象发生异常", e);
        }
    }
}
