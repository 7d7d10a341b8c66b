/*
 * Builds and opens CMS/PKCS#7 enveloped data. envelopeMessage and envelopeFile both call
 * packEnvelopedData, which takes the OIDs and the key and IV sizes from the algorithm string,
 * draws a fresh random content key and IV, wraps that key for each recipient certificate with
 * encryptSymmetricKey, and encrypts the content through EncryptUtil.encryptMessage. Opening runs
 * in reverse: parseEnvelopedMessage finds the RecipientInfo whose subject key identifier matches
 * the given certificate, unwraps the key with decryptSymmetricKey, and decryptContent maps the
 * content OID back to an algorithm string and decrypts. The message methods exchange Base64 bytes,
 * the file methods read and write raw DER, and no state is kept between calls.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encodable;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1OctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Set;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERNull;
import cn.com.synonor.pki.core.bouncycastle.asn1.DEROctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSet;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.ContentInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.EncryptedContentInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.EnvelopedData;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.RecipientIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.RecipientInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.crypto.asymmetric.RSACipherUtil;
import cn.com.synonor.pki.core.crypto.asymmetric.SM2CipherUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Enumeration;

/**
 * 数字信封工具类
 *
 */
public class EnvelopeUtil {

    /**
     * 数字信封封装
     *
     * @param source          待加密数据
     * @param symmetricAlg    对称算法
     * @param receiveCerts    接收者证书
     * @return 信封字节流数据base64格式
     */
    public static byte[] envelopeMessage(byte[] source, String symmetricAlg, X509Certificate[] receiveCerts) {

        // symmetricAlg must be checked up front because packEnvelopedData calls toUpperCase on it;
        // an empty certificate array is rejected because the result would hold no RecipientInfo,
        // and parseEnvelopedMessage would then throw for every certificate.
        if (null == symmetricAlg) {
            throw new SYNONORException("对称算法为空");
        }

        if (null == receiveCerts || receiveCerts.length < 1) {
            throw new SYNONORException("证书为空");
        }

        // packEnvelopedData returns raw DER; only this message variant Base64-encodes it, while
        // envelopeFile writes the DER bytes unchanged.
        byte[] envelopedData = packEnvelopedData(source, symmetricAlg, receiveCerts);

        return Base64Util.encode(envelopedData);

    }

    /**
     * 信封文件封装
     *
     * @param sourcePath   待加密文件路径
     * @param outPath      数字信封输出路径
     * @param symmetricAlg 对称算法
     * @param receiveCerts 接收者证书(公钥用于加密会话密钥)
     */
    public static void envelopeFile(String sourcePath, String outPath, String symmetricAlg, X509Certificate[] receiveCerts) {

        if (null == sourcePath)
            throw new SYNONORException("待加密文件路径为空");

        if (null == outPath)
            throw new SYNONORException("输出路径为空");

        if (null == receiveCerts || receiveCerts.length < 1)
            throw new SYNONORException("证书为空");

        //读取待加密文件
        byte[] source = FileUtil.read(sourcePath);
        // 加密信封数据
        byte[] envelopedData = packEnvelopedData(source, symmetricAlg, receiveCerts);

        //写入文件
        FileUtil.write(outPath, envelopedData);

    }

    /**
     * 打包信封数据
     * @param source
     * @param symmetricAlg
     * @param receiveCerts
     * @return
     */
    private static byte[] packEnvelopedData(byte[] source, String symmetricAlg, X509Certificate[] receiveCerts) {

        // 默认密钥加密算法为RSA
        ASN1ObjectIdentifier keyEncryptionAlgorithmOID = PKCSObjectIdentifiers.rsaEncryption;
        // These PKCS#7 defaults (data and envelopedData content types, RSA key transport) hold for
        // DESede and RC4; only the SM4 branch swaps all four identifiers for their GM
        // counterparts, so an SM4 envelope is always marked for SM2 key wrapping.
        ASN1ObjectIdentifier pkcs7DataContentType = PKCSObjectIdentifiers.data;
        ASN1ObjectIdentifier pkcs7envelopedDataContentType = PKCSObjectIdentifiers.envelopedData;

        //对称算法OID
        ASN1ObjectIdentifier contentEncryptionAlgorithmOID = null;
        //默认iv长度为0
        int ivLength = 0;
        // Both lengths are in bytes and are set by the branch below, e.g. "desede/cbc" upper-cased
        // to "DESEDE/CBC" gives a 24-byte key and an 8-byte IV, "SM4/CBC" gives 16 and 16, and
        // "RC4" gives a 16-byte key with no IV.
        int keyLength = 0;
        //算法符大写
        symmetricAlg = symmetricAlg.toUpperCase();
        // SM4/CBC加密  
        if (symmetricAlg.contains("SM4") && symmetricAlg.contains("CBC")) {
            // Matching uses contains on the upper-cased string, so extra markers such as "OLD" in
            // "SM4/CBC/OLD" still land here and are later seen by encryptSymmetricKey.
            ivLength = 16;
            keyLength = 16;
            keyEncryptionAlgorithmOID = GMObjectIdentifiers.sm2encrypt;
            pkcs7DataContentType = GMObjectIdentifiers.sm2_data;
            contentEncryptionAlgorithmOID = GMObjectIdentifiers.sms4_cbc;
            pkcs7envelopedDataContentType = GMObjectIdentifiers.sm2_envelopedData;
        }
        // 3DES/CBC加密
        else if (symmetricAlg.contains("DESEDE") && symmetricAlg.contains("CBC")) {
            ivLength = 8;
            keyLength = 24;
            contentEncryptionAlgorithmOID = PKCSObjectIdentifiers.des_EDE3_CBC;
        }
        // RC4加密
        else if (symmetricAlg.contains("RC4")) {
            keyLength = 16;
            contentEncryptionAlgorithmOID = PKCSObjectIdentifiers.rc4;
        }
        //其它
        else {
            // An unknown algorithm is rejected before any random bytes are drawn or any recipient
            // key is used.
            throw new SYNONORException("不支持的算法标识->" + symmetricAlg);
        }

        // 产生随机的密钥
        SecureRandom secureRandom = new SecureRandom();
        byte[] key = new byte[keyLength];
        // One key and one IV serve every recipient: each RecipientInfo wraps this same key, so the
        // private key of any listed certificate can recover the content.
        secureRandom.nextBytes(key);

        // 产生随机IV
        byte[] iv = new byte[ivLength];
        // For RC4 the IV array has length zero, so nextBytes fills nothing; it is still passed to
        // encryptMessage, and NULL replaces it as the algorithm parameters below.
        secureRandom.nextBytes(iv);

        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();

        //把随机密码用接收者的公钥加密
        for (int i = 0; i < receiveCerts.length; i++) {

            X509Certificate receiveCert = receiveCerts[i];

            // 使用subjectKeyId来获取接收方识别信息
            SubjectKeyIdentifier subjectKeyIdentifier = receiveCert.getSubjectKeyIdentifier();
            // Recipients are identified by subject key identifier; parseEnvelopedMessage rebuilds
            // a RecipientIdentifier the same way from its certificate and compares it with equals,
            // so both sides must keep this form.
            byte[] keyIdentifier = subjectKeyIdentifier.getKeyIdentifier();
            RecipientIdentifier recipientIdentifier = new RecipientIdentifier(new DEROctetString(keyIdentifier));

            PublicKey publickey = receiveCert.getPublickey();
            // The upper-cased symmetricAlg also selects SM2 or RSA wrapping here, so the scheme
            // stays consistent with keyEncryptionAlgorithmOID chosen above.
            byte[] encryptKeyBytes = encryptSymmetricKey(key, symmetricAlg, publickey);

            ASN1OctetString encryptedKey = new DEROctetString(encryptKeyBytes);
            // The key-encryption AlgorithmIdentifier carries NULL parameters; decryptSymmetricKey
            // reads only its OID.
            AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(keyEncryptionAlgorithmOID, DERNull.INSTANCE);
            KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(recipientIdentifier, keyEncryptionAlgorithm, encryptedKey);
            RecipientInfo recipientInfo = new RecipientInfo(keyTransRecipientInfo);
            recipientInfos.add(recipientInfo);
        }

        //对明文用对称算法加密
        byte[] encryptBase64Data = EncryptUtil.encryptMessage(symmetricAlg, true, key, iv, source);
        // encryptMessage returns Base64, so the result is decoded back to raw ciphertext before
        // being stored as the OCTET STRING.
        ASN1OctetString encryptedContent = new DEROctetString(Base64Util.decode(encryptBase64Data));
        // The IV travels as OCTET STRING parameters of the content-encryption algorithm;
        // decryptContent reads it back whenever the parameters are not NULL.
        AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier(contentEncryptionAlgorithmOID, new DEROctetString(iv));

        //无IV(RC4)时参数为NULL
        if (ivLength == 0) {
            contentEncryptionAlgorithm = new AlgorithmIdentifier(contentEncryptionAlgorithmOID, DERNull.INSTANCE);
        }
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(pkcs7DataContentType, contentEncryptionAlgorithm, encryptedContent);
        // Originator info is left null, and the recipient infos go into a DER SET, whose encoding
        // orders its elements.
        EnvelopedData envelopedData = new EnvelopedData(null, new DERSet(recipientInfos), encryptedContentInfo, ASN1Set.getInstance(null));

        //CMS格式
        ContentInfo contentInfo = new ContentInfo(pkcs7envelopedDataContentType, envelopedData);
        return ASN1Util.DERObjToBytes(contentInfo);
    }

    /**
     * 解析信封文件
     *
     * @param envelopedPath  信封路径
     * @param outPath        数据输出路径
     * @param privateKey     私钥
     * @param x509Cert       接收者证书
     */
    public static void parseEnvelopedFile(String envelopedPath, String outPath, PrivateKey privateKey, X509Certificate x509Cert) {

        if (null == envelopedPath)
            throw new SYNONORException("信封输入路径为空");

        if (null == outPath)
            throw new SYNONORException("解密文件输出路径为空");

        //读取信封文件
        byte[] envelopedData = FileUtil.read(envelopedPath);
        // The file holds raw DER, so it is Base64-encoded here only because parseEnvelopedMessage
        // expects Base64 input and decodes it immediately.
        byte[] source = parseEnvelopedMessage(Base64Util.encode(envelopedData), privateKey, x509Cert);
        FileUtil.write(outPath, source);

    }

    /**
     * 数字信封解析
     *
     * @param envelopedBase64Data    base64格式的信封数据
     * @param privateKey             交换密钥对私钥
     * @param x509Cert               证书
     * @return 解密后的数据
     */
    public static byte[] parseEnvelopedMessage(byte[] envelopedBase64Data, PrivateKey privateKey, X509Certificate x509Cert) {

        if (null == envelopedBase64Data)
            throw new SYNONORException("信封base64编码数据为空");

        byte[] decodeData = Base64Util.decode(envelopedBase64Data);

        //解析CMS
        ContentInfo contentInfo = ContentInfo.getInstance(decodeData);
        // The outer content type is not consulted, so content marked with the PKCS#7
        // enveloped-data type and content marked with the SM2 enveloped-data type are read the
        // same way.
        EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo.getContent());

        // 使用subjectKeyId来获取接收方识别信息
        SubjectKeyIdentifier subjectKeyIdentifier = x509Cert.getSubjectKeyIdentifier();
        byte[] keyIdentifier = subjectKeyIdentifier.getKeyIdentifier();
        // Built exactly as in packEnvelopedData so that equals can match it against the
        // identifiers stored in the envelope.
        RecipientIdentifier recipientIdentifier = new RecipientIdentifier(new DEROctetString(keyIdentifier));

        AlgorithmIdentifier keyEncryptionAlgorithm = null;
        byte[] encryptedKeyBytes = null;

        ASN1Set recipientInfos = envelopedData.getRecipientInfos();
        Enumeration recipientInfosObjects = recipientInfos.getObjects();
        // Linear scan that stops at the first matching recipient; each entry is cast to
        // KeyTransRecipientInfo, the only recipient kind packEnvelopedData produces.
        while (recipientInfosObjects.hasMoreElements()) {

            RecipientInfo recipientInfo = RecipientInfo.getInstance(recipientInfosObjects.nextElement());
            KeyTransRecipientInfo keyTransRecipientInfo = (KeyTransRecipientInfo) recipientInfo.getInfo();

            RecipientIdentifier tempRecipientIdentifier = keyTransRecipientInfo.getRecipientIdentifier();
            if (recipientIdentifier.equals(tempRecipientIdentifier)) {
                keyEncryptionAlgorithm = keyTransRecipientInfo.getKeyEncryptionAlgorithm();
                encryptedKeyBytes = keyTransRecipientInfo.getEncryptedKey().getOctets();
                break;
            }
        }
        // Null here means no entry matched this certificate's subject key identifier, which
        // includes an empty recipient set.
        if (null == encryptedKeyBytes)
            throw new SYNONORException("数字信封中没有该证书的接收者信息");
        //用接收者私钥解密出随机密钥
        byte[] key = decryptSymmetricKey(encryptedKeyBytes, keyEncryptionAlgorithm, privateKey);

        //用解密出来的随机密钥解密加密数据
        EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();
        AlgorithmIdentifier contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
        byte[] contentEncryptData = encryptedContentInfo.getEncryptedContent().getOctets();

        // The algorithm and IV come from the EncryptedContentInfo rather than from the caller, so
        // this one call opens SM4, DESede and RC4 envelopes alike.
        return decryptContent(contentEncryptionAlgorithm, key, contentEncryptData);

    }


    /**
     * 用公钥对对称密钥加密
     *
     * @param key             密钥
     * @param symmetricAlg    算法标识
     * @param publicKey       加密公钥
     * @return 加密后的数据
     */
    private static byte[] encryptSymmetricKey(byte[] key, String symmetricAlg, PublicKey publicKey) {
        // The scheme is chosen with the same contains tests as packEnvelopedData: SM4 means SM2,
        // and DESEDE or RC4 means RSA. Callers pass the upper-cased string, so "OLD" matches
        // regardless of the case the caller used.
        byte[] encryptKeyBytes;

        // 用SM2加密
        if (symmetricAlg.contains("SM4")) {

            // 旧格式
            if (symmetricAlg.contains("OLD")) {
                // Both SM2 formats are recorded under the same sm2encrypt OID, and
                // decryptSymmetricKey calls SM2CipherUtil.decrypt for either one.
                encryptKeyBytes = SM2CipherUtil.encryptWithOld(key, publicKey);
            }
            // 新格式
            else {
                encryptKeyBytes = SM2CipherUtil.encrypt(key, publicKey);
            }
        }
        // 用RSA加密
        else if (symmetricAlg.contains("DESEDE")) {
            encryptKeyBytes = RSACipherUtil.encrypt(key, publicKey);
        }
        // 用RSA加密
        else if (symmetricAlg.contains("RC4")) {
            encryptKeyBytes = RSACipherUtil.encrypt(key, publicKey);
        }
        //其它
        else {
            throw new SYNONORException("不支持的算法标识");
        }

        return encryptKeyBytes;

    }


    /**
     * 用私钥对密钥解密
     *
     * @param cipherData              密钥
     * @param algorithmIdentifier     算法标识
     * @param privateKey              私钥
     * @return 解密后的数据
     */
    private static byte[] decryptSymmetricKey(byte[] cipherData, AlgorithmIdentifier algorithmIdentifier, PrivateKey privateKey) {

        // Dispatch is on the key-encryption OID stored in the envelope, which packEnvelopedData
        // sets to rsaEncryption or sm2encrypt; any other OID is rejected with its dotted form in
        // the message.
        ASN1ObjectIdentifier algorithm = algorithmIdentifier.getAlgorithm();
        byte[] key;

        //rsa解密
        if (algorithm.equals(PKCSObjectIdentifiers.rsaEncryption)) {
            key = RSACipherUtil.decrypt(cipherData, privateKey);
        }
        //sm2解密
        else if (algorithm.equals(GMObjectIdentifiers.sm2encrypt)) {
            key = SM2CipherUtil.decrypt(cipherData, privateKey);
        }
        //其它
        else {
            throw new SYNONORException("不能识别的算法标识符->" + algorithm.getId());
        }

        return key;

    }


    /**
     * 用对称算法对密文解密
     *
     * @param algorithmIdentifier     算法标识
     * @param key           密钥
     * @param cipherData    待解密数据
     * @return 解密后的明文数据
     */
    private static byte[] decryptContent(AlgorithmIdentifier algorithmIdentifier, byte[] key, byte[] cipherData) {
        byte[] iv = null;
        String symmetricAlg = null;

        ASN1Encodable parameters = algorithmIdentifier.getParameters();

        // NULL parameters mean no IV, as packEnvelopedData writes for RC4, and iv then stays null;
        // any other parameters are taken as the OCTET STRING holding the IV.
        if (!DERNull.INSTANCE.equals(parameters)) {
            ASN1OctetString asn1OctetString = (DEROctetString) parameters;
            iv = asn1OctetString.getOctets();
        }

        //用解密出来的随机密钥解密加密数据
        ASN1ObjectIdentifier algorithm = algorithmIdentifier.getAlgorithm();
        //SM4
        if (algorithm.equals(GMObjectIdentifiers.sms4_cbc)) {
            symmetricAlg = "SM4/CBC";
        }
        //SM4(另一OID)
        else if (algorithm.getId().equals("1.2.156.10197.1.104")) {
            symmetricAlg = "SM4/CBC";
        }
        //3DES
        else if (algorithm.equals(PKCSObjectIdentifiers.des_EDE3_CBC)) {
            // These names only have to pass encryptMessage's contains tests, e.g. "DESede/CBC"
            // upper-cases to "DESEDE/CBC".
            symmetricAlg = "DESede/CBC";
        }
        //RC4
        else if (algorithm.equals(PKCSObjectIdentifiers.rc4)) {
            symmetricAlg = "RC4";
        }
        //其他
        else {
            throw new SYNONORException("不能识别的算法标识符->" + algorithm.getId());
        }

        //解密
        byte[] plainBase64Data = EncryptUtil.encryptMessage(symmetricAlg, false, key, iv, cipherData);

        // encryptMessage with forEncryption false returns the plaintext Base64-encoded, so it is
        // decoded before being returned.
        return Base64Util.decode(plainBase64Data);

    }


}
