/*
 * Builds PKCS#12 (PFX) data from a private key, a certificate and a password. The SM2 overloads
 * check their inputs and hand the work to P12_SM2. The String-based generatePfx parses a PKCS#8
 * key and a certificate, and goes on only for an SM2-with-SM3/EC or SHA256withRSA/RSA pairing. It
 * then calls the key-object overload, which builds the bags: the key goes in plain data content,
 * shrouded with triple-DES PBE, and the certificate goes in RC2-encrypted content. The result is
 * sealed with a password MAC and DER-encoded.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.DERBMPString;
import cn.com.synonor.pki.core.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.DESedeEngine;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.RC2Engine;
import cn.com.synonor.pki.core.bouncycastle.crypto.modes.CBCBlockCipher;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS12PfxPdu;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS12SafeBag;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCSException;
import cn.com.synonor.pki.core.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.rsa.RSAKeyFactory;
import cn.com.synonor.pki.core.sm2.SM2KeyFactory;
import cn.com.synonor.pki.core.sm2.asn1.P12_SM2;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class P12Util extends BasePKICore {

    /**
     * Rejects a null key, a null certificate and a null or empty password before delegating; the
     * String overload ends up here too, so both paths get these checks.
     */
    public static byte[] generateSM2P12Data(PrivateKey privateKey, X509Certificate x509Cert, String password) {
        if (null == privateKey) {
            throw new SYNONORException("私钥对象为空");
        }
        if (null == x509Cert) {
            throw new SYNONORException("公钥证书对象为空");
        }
        if (null == password || password.length() == 0) {
            throw new SYNONORException("密码为空");
        }
        return P12_SM2.generatP12Data(privateKey, x509Cert, password);
    }

    /**
     * 生成SM2算法的p12数据
     *
     * @param pkcs8    pkcs8格式的私钥
     * @param certData 证书经过base64编码后的数据
     * @param password p12的加密密码
     * @return p12数据
     */
    public static byte[] generateSM2P12Data(String pkcs8, String certData, String password) {
        // The certificate is parsed before the key is converted, so a bad certificate fails first;
        // key conversion errors are wrapped in SYNONORException.
        X509Certificate x509Certificate = new X509Certificate(Base64Util.decode(certData));
        byte[] p12Data = null;
        PrivateKey privateKey = null;
        try {
            privateKey = SM2KeyFactory.convertPKCS8ToPrivateKey(pkcs8);
        } catch (Exception e) {
            throw new SYNONORException("pkcs8转私钥对象发生异常", e);
        }
        p12Data = generateSM2P12Data(privateKey, x509Certificate, password);
        return p12Data;
    }

    /**
     * 得到PFX数据
     *
     * @param pkcs8    P8数据
     * @param certData 公钥证书数据
     * @param password 密码
     * @return PFX数据, 签名算法与私钥算法不匹配时为null
     */
    public static byte[] generatePfx(String pkcs8, String certData, String password) {
        // Only null is rejected here, so an empty password passes, unlike the SM2 path.
        if (null == pkcs8) {
            throw new SYNONORException("P8数据为空");
        }
        if (null == certData) {
            throw new SYNONORException("证书数据为空");
        }
        if (null == password) {
            throw new SYNONORException("密码为空");
        }

        PrivateKey privateKey = RSAKeyFactory.convertPKCS8ToPrivateKey(pkcs8);
        // The key's algorithm name is matched against "EC" or "RSA" below together with the
        // certificate's signature OID.
        String alg = privateKey.getAlgorithm();


        java.security.cert.X509Certificate x509Cert = RSAKeyFactory.buildJcaX509Certificate(certData);

        String oid = x509Cert.getSigAlgOID();

        byte[] pfxData = null;
        // && binds tighter than ||, so exactly two pairings produce output; anything else, e.g. an
        // RSA key with a SHA1withRSA certificate, skips the block and returns null.
        if (GMObjectIdentifiers.sm2sign_with_sm3.getId().equals(oid) && "EC".equals(alg)
                || PKCSObjectIdentifiers.sha256WithRSAEncryption.getId().equals(oid) && "RSA".equals(alg)) {
            try {
                // The public key comes from the certificate, so both bags' localKeyId is derived
                // from the certificate's key.
                pfxData = generatePfx(privateKey, x509Cert.getPublicKey(), x509Cert, password);
            } catch (Exception e) {
                throw new SYNONORException("生成pfx数据发生异常", e);
            }
        }
        return pfxData;
    }

    /**
     * 得到PFX数据
     *
     * @param privKey 私钥
     * @param pubKey  公钥
     * @param cert    证书
     * @param passwd  密码
     * @return PFX数据(DER编码)
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws PKCSException
     */
    public static byte[] generatePfx(final PrivateKey privKey, final PublicKey pubKey, final java.security.cert.X509Certificate cert, String passwd) throws NoSuchAlgorithmException, IOException, PKCSException {// 序列号HEX


        BigInteger serialNumber = cert.getSerialNumber();
        // The friendly name is the hex of the serial's two's-complement bytes: serial 255 gives
        // {0x00,0xFF}, so "00ff".
        String certSn = Hex.toHexString(serialNumber.toByteArray());
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
        // 证书
        PKCS12SafeBagBuilder eeCertBagBuilder = new JcaPKCS12SafeBagBuilder(cert);
        eeCertBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(certSn));
        // The key bag below gets the same identifier, which is what pairs the key with this
        // certificate inside the PFX.
        eeCertBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, extUtils.createSubjectKeyIdentifier(pubKey));
        char[] passwdChars = passwd.toCharArray();
        // PRIVATE-KEY
        PKCS12SafeBagBuilder keyBagBuilder = new JcaPKCS12SafeBagBuilder(privKey, (new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new CBCBlockCipher(new DESedeEngine()))).build(passwdChars));
        keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(certSn));
        keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, extUtils.createSubjectKeyIdentifier(pubKey));

        PKCS12PfxPduBuilder pfxPduBuilder = new PKCS12PfxPduBuilder();
        PKCS12SafeBag[] certs = new PKCS12SafeBag[1];
        certs[0] = eeCertBagBuilder.build();
        // The key bag goes into unencrypted data content because the key inside it is already
        // encrypted.
        pfxPduBuilder.addData(keyBagBuilder.build());
        // The certificate bag sits in encrypted content using 40-bit RC2 CBC under the same
        // password.
        pfxPduBuilder.addEncryptedData((new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC, new CBCBlockCipher(new RC2Engine()))).build(passwdChars), certs);
        // A MAC over the whole PFX is computed with the same password and the MAC builder's
        // defaults.
        PKCS12PfxPdu pfx = pfxPduBuilder.build(new BcPKCS12MacCalculatorBuilder(), passwdChars);

        return pfx.getEncoded("DER");

    }

}
