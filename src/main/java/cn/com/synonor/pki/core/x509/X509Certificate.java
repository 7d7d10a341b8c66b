/*
 * Wraps one parsed X.509 certificate structure that can be built from bytes, a stream or a file
 * path. All three sources end in the byte-based generateCert, which strips PEM markers and parses
 * the DER sequence into the final cert field. generateCert throws rather than return null, so
 * every accessor can read the field without a check. The accessors expose names rendered in an
 * X500NameStyle (RFC4519 by default), the serial, validity dates, the to-be-signed part, the
 * signature and extensions. They also build a JCA PublicKey through the "SYNONOR" provider;
 * equality and hashing depend only on the parsed structure.
 */
package cn.com.synonor.pki.core.x509;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Object;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500NameStyle;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.style.RFC4519Style;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extension;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extensions;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.synonor.pki.core.bouncycastle.operator.AlgorithmNameFinder;
import cn.com.synonor.pki.core.bouncycastle.operator.DefaultAlgorithmNameFinder;
import cn.com.synonor.pki.core.bouncycastle.util.Strings;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.BasePKICore;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

/**
 * <p><b>标题：</b>公钥证书</p>
 *
 */
public class X509Certificate extends BasePKICore {

    /**
     * 证书内容(BC的结构)
     */
    private final Certificate cert;

    /**
     * 构造
     *
     * @param certData 证书内容(文件字节码)
     */
    public X509Certificate(byte[] certData) {
        // Each constructor assigns the final field exactly once through an overload of
        // generateCert.
        cert = generateCert(certData);
    }

    /**
     * 构造
     *
     * @param certInputStream 证书内容的输入流
     */
    public X509Certificate(InputStream certInputStream) {
        cert = generateCert(certInputStream);
    }

    /**
     * 构造
     *
     * @param certFilePath 证书文件的绝对路径
     */
    public X509Certificate(String certFilePath) {
        cert = generateCert(certFilePath);
    }

    /**
     * 从流中生成证书对象
     *
     * @param certInputStream 证书流
     * @return cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate
     * @throws SYNONORException
     */
    private Certificate generateCert(InputStream certInputStream) {
        // A null stream is rejected; otherwise the stream is read fully and parsed like a byte
        // array.
        if (certInputStream == null) {
            throw new SYNONORException("[certInputStream]为空");
        }
        byte[] certData = FileUtil.read(certInputStream);
        return generateCert(certData);
    }

    /**
     * 从文件中生成证书对象
     *
     * @param certFilePath 证书文件的绝对路径
     * @return cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate
     * @throws SYNONORException
     */
    private Certificate generateCert(String certFilePath) {
        // A null path is rejected; the file contents are then parsed like a byte array.
        if (certFilePath == null) {
            throw new SYNONORException("[certFilePath]为空");
        }
        byte[] certData = FileUtil.read(certFilePath);
        return generateCert(certData);
    }

    /**
     * 从字节码中构造Certificate对象
     *
     * @param certData 证书字节码
     * @return Certificate(bc对象)
     */
    private Certificate generateCert(byte[] certData) {
        // Only SYNONORException is caught and re-wrapped with context; other runtime exceptions
        // from parsing propagate unchanged.
        Certificate cert = null;
        try {
            // 删除头尾
            byte[] certBytes = deleteHeadAndEnd(certData);
            // 根据字节码生成ASN1Sequence
            ASN1Sequence seq = ASN1Util.getDERSequence(certBytes);
            // 根据ASN1Sequence生成cert对象
            cert = Certificate.getInstance(seq);
        } catch (SYNONORException ex) {
            throw new SYNONORException("构建证书对象发生异常", ex);
        }
        // This guard keeps the field non-null even if getInstance yields null.
        if (cert == null) {
            throw new SYNONORException("证书对象为空");
        }
        return cert;
    }

    /**
     * 删除证书字节码头尾, 比如这种头尾: <br>
     * -----BEGIN CERTIFICATE-----<br>
     * -----END CERTIFICATE-----
     *
     * @param certData 证书字节码
     * @return 无头无尾的字节码
     */
    private byte[] deleteHeadAndEnd(byte[] certData) {
        // 变量定义
        byte[] beginData = Strings.toByteArray("-----BEGIN CERTIFICATE-----");
        // The header marker is 27 bytes and the footer marker 25; input shorter than the header
        // makes the first arraycopy throw IndexOutOfBoundsException.
        byte[] endData = Strings.toByteArray("-----END CERTIFICATE-----");
        byte[] certHead = new byte[beginData.length];
        byte[] certEnd = new byte[endData.length];
        // 处理证书头
        System.arraycopy(certData, 0, certHead, 0, beginData.length);
        boolean hasHead = Arrays.equals(certHead, beginData);
        if (hasHead) {
            // With a header present, the data passes through ASN1Util.deleteEnter before the
            // footer test, so that test and every offset below use this processed array.
            certData = ASN1Util.deleteEnter(certData);
        }
        // 处理证书尾
        System.arraycopy(certData, certData.length - endData.length, certEnd, 0, endData.length);
        boolean hasEnd = Arrays.equals(certEnd, endData);

        int beginLength = 0; // 起始下标
        int len = 0;
        byte[] certBytes = null;
        // 1.既有头又有尾
        if (hasHead && hasEnd) {
            beginLength = beginData.length;
            len = certData.length - beginData.length - endData.length;
            // 2.无头有尾
        } else if (!hasHead && hasEnd) {
            beginLength = 0;
            len = certData.length - endData.length;
            // 3.有头无尾
        } else if (hasHead && !hasEnd) {
            beginLength = beginData.length;
            len = certData.length - beginData.length;
            // 4.无头无尾
        } else {
            // With neither marker, the input is passed on unchanged and no copy is made.
            certBytes = certData;
        }
        // 处理结果
        if (certBytes == null) {
            certBytes = new byte[len];
            System.arraycopy(certData, beginLength, certBytes, 0, certBytes.length);
        }
        return certBytes;
    }

    /**
     * 获取证书的结构化对象(Certificate)
     *
     * @return cert
     */
    public final Certificate getCertStructure() {
        // Returns the held structure object itself, so callers share it with this wrapper.
        return cert;
    }

    /**
     * 提取DER编码
     *
     * @return DER编码
     */
    public final byte[] getEncoded() {
        try {
            return cert.getEncoded("DER");
        } catch (Exception e) {
            throw new SYNONORException("获取证书DER编码异常", e);
        }
    }

    /**
     * 获取版本号
     *
     * @return 证书版本
     */
    public final BigInteger getVersion() {
        // This is the raw encoded version value, so a v3 certificate returns 2.
        return cert.getVersion().getValue();
    }

    /**
     * 获取签发者可读名称
     *
     * @return 签发者名称
     */
    public String getIssuer() {
        return getIssuer(RFC4519Style.INSTANCE);
    }

    /**
     * 根据对象样式获取签发者可读名称
     *
     * @param style 对象样式
     * @return 签发者名称
     */
    public String getIssuer(X500NameStyle style) {
        X500Name x500IssuerName = cert.getIssuer();
        // X500Name.getInstance with a style builds a name bound to that style, so toString uses
        // the style's attribute labels.
        X500Name issuer = X500Name.getInstance(style, x500IssuerName);
        return issuer.toString();
    }

    /**
     * 获取签发者对象
     *
     * @return 证书签发者(X500Name)
     */
    public X500Name getIssuerX500Name() {
        return cert.getIssuer();
    }

    /**
     * 获取证书主题可读名称
     *
     * @return 证书主题
     */
    public String getSubject() {
        return getSubject(RFC4519Style.INSTANCE);
    }

    /**
     * 根据样式获取证书主题
     *
     * @param style 对象样式
     * @return 证书主题
     */
    public String getSubject(X500NameStyle style) {
        X500Name x500SubjectName = cert.getSubject();
        // Same rendering as getIssuer(style), applied to the subject name.
        X500Name subject = X500Name.getInstance(style, x500SubjectName);
        return subject.toString();
    }

    /**
     * 获取证书主题对象
     *
     * @return 证书主题
     */
    public X500Name getSubjectX500Name() {
        return cert.getSubject();
    }

    /**
     * 获取证书有效起始时间
     *
     * @return 起始时间
     */
    public final Date getNotBefore() {
        return cert.getStartDate().getDate();
    }

    /**
     * 获取证书有效终止时间
     *
     * @return 终止时间
     */
    public final Date getNotAfter() {
        return cert.getEndDate().getDate();
    }

    /**
     * 获取序列号
     *
     * @return 序列号
     */
    public final BigInteger getSerialNumber() {
        // getPositiveValue reads the serial as unsigned, unlike the hex form below.
        return cert.getSerialNumber().getPositiveValue();
    }

    /**
     * 获取十六进制序列号字符串
     *
     * @return 序列号字符串
     */
    public final String getHexSerialNumber() {
        // Uses two's-complement bytes, upper-cased: serial 255 gives "00FF", whereas toString
        // prints "FF".
        return Hex.toHexString(cert.getSerialNumber().getValue().toByteArray()).toUpperCase();
    }

    /**
     * 获取签名算法可读名称
     *
     * @return 签名算法名称
     */
    public final String getSignatureAlgorithmName() {
        // 创建算法名称解析对象
        AlgorithmNameFinder nameFinder = new DefaultAlgorithmNameFinder();
        // A new name finder is created on each call and resolves the outer signature
        // AlgorithmIdentifier.
        return nameFinder.getAlgorithmName(cert.getSignatureAlgorithm());
    }

    /**
     * 获取证书公钥字节码
     *
     * @return 公钥字节码
     */
    public final byte[] getSubjectPublicKeyData() {
        // Returns only the bit-string contents of SubjectPublicKeyInfo, without the algorithm
        // identifier.
        return cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    }

    /**
     * 获取证书到签名数据部分的内容
     *
     * @return 待签名字节码
     */
    public final byte[] getTBSCertificate() {
        try {
            // The DER-encoded to-be-signed part; getSignature returns the value computed over
            // these bytes.
            return cert.getTBSCertificate().getEncoded("DER");
        } catch (Exception ex) {
            throw new SYNONORException("获取TBSCertificate异常", ex);
        }
    }

    /**
     * 获取签名值字节码
     *
     * @return 签名值字节码
     */
    public final byte[] getSignature() {
        return cert.getSignature().getBytes();
    }

    /**
     * 获取证书主题密钥标识对象
     * <p>用于在相关证书中识别包含指定公钥的证书</p>
     *
     * @return 证书主题密钥标识对象
     */
    public final SubjectKeyIdentifier getSubjectKeyIdentifier() {
        SubjectKeyIdentifier subjectKeyIdentifier = null;
        try {
            // 根据给定扩展集合获取subjectKeyIdentifier
            subjectKeyIdentifier = SubjectKeyIdentifier.fromExtensions(cert.getTBSCertificate().getExtensions());
        } catch (Exception e) {
            throw new SYNONORException("获取证书主题密钥标识对象发生异常", e);
        }
        return subjectKeyIdentifier;
    }

    /**
     * 获取证书颁发者密钥标识对象
     * <p>用于识别签发本证书的颁发者公钥</p>
     *
     * @return 证书颁发者密钥标识对象
     */
    public final AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        AuthorityKeyIdentifier authorityKeyIdentifier = null;
        try {
            // 根据给定扩展集合获取authorityKeyIdentifier
            authorityKeyIdentifier = AuthorityKeyIdentifier.fromExtensions(cert.getTBSCertificate().getExtensions());
        } catch (Exception e) {
            throw new SYNONORException("获取证书颁发者密钥标识对象发生异常", e);
        }
        return authorityKeyIdentifier;
    }

    /**
     * 获取指定的证书扩展项ASN1对象
     *
     * @param oid 证书扩展项OID
     * @return 扩展项ASN1对象, 无该扩展项时为null
     * @throws SYNONORException
     */
    public final ASN1Object getExtensionASN1Obj(ASN1ObjectIdentifier oid) {
        // The bytes are the extnValue octets, i.e. the extension's inner DER, which are parsed
        // into an ASN.1 object.
        byte[] extensionData = getExtensionData(oid);
        if (extensionData == null) {
            return null;
        }
        return ASN1Util.bytesToDERObj(extensionData);
    }

    /**
     * 获取指定的证书扩展项数据
     *
     * @param oid 扩展项标识
     * @return 扩展项数据
     */
    public final byte[] getExtensionData(ASN1ObjectIdentifier oid) {
        // Null when the certificate has no extensions block, for example v1, or when it lacks the
        // OID.
        Extensions exts = cert.getTBSCertificate().getExtensions();
        byte[] extensionData = null;
        if (exts != null) {
            Extension extension = exts.getExtension(oid);
            if (extension != null) {
                extensionData = extension.getExtnValue().getOctets();
            }
        }
        return extensionData;
    }

    /**
     * 获取证书扩展项集合
     *
     * @return 扩展项集合
     */
    public final Extensions getExtensions() {
        // May return null for certificates that carry no extensions block.
        return cert.getTBSCertificate().getExtensions();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Depends only on cert, matching equals.
        result = prime * result + ((cert == null) ? 0 : cert.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        X509Certificate x509 = (X509Certificate) obj;
        if (cert == null) {
            if (x509.cert != null) {
                return false;
            }
        } else if (!cert.equals(x509.cert)) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Any failure while formatting is replaced by fixed text instead of being thrown.
        StringBuffer stringBuffer = new StringBuffer();
        if (cert != null) {
            try {
                stringBuffer.append("证书序列号: ");
                // The serial is printed with toString(16), so leading zero bytes are dropped,
                // unlike getHexSerialNumber.
                stringBuffer.append(cert.getSerialNumber().getValue().toString(16).toUpperCase());
                stringBuffer.append("\n证书base64编码: ");
                stringBuffer.append(new String(Base64.encode(cert.getEncoded())));
            } catch (Exception e) {
                stringBuffer.append("toString异常");
            }
        } else {
            stringBuffer.append("证书内容为空");
        }
        return stringBuffer.toString();
    }


    /**
     * 获取证书包含的公钥.
     *
     * @return 公钥对象.
     */
    public PublicKey getPublickey() {

        // Defaults to "EC"; only the rsaEncryption OID switches to RSA, so any other key algorithm
        // is handed to the EC factory.
        String algorithm = "EC";
        PublicKey publicKey = null;
        KeyFactory kf = null;
        SubjectPublicKeyInfo subjectPublicKeyInfo = cert.getSubjectPublicKeyInfo();

        AlgorithmIdentifier algorithmId = subjectPublicKeyInfo.getAlgorithm();
        String algId = algorithmId.getAlgorithm().getId();
        if (algId.equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
            algorithm = "RSA";
        }

        try {
            // Needs the "SYNONOR" provider registered; a missing provider or a rejected key is
            // wrapped in SYNONORException.
            kf = KeyFactory.getInstance(algorithm, "SYNONOR");
            // The full DER SubjectPublicKeyInfo is exactly the X.509 encoding this key spec
            // expects.
            X509EncodedKeySpec eks = new X509EncodedKeySpec(subjectPublicKeyInfo.getEncoded());
            publicKey = kf.generatePublic(eks);
        } catch (Exception e) {
            throw new SYNONORException("从公钥证书中获取公钥对象发生异常", e);
        }

        return publicKey;
    }

    /**
     * 判断是否为RSA证书 true:RSA false不为RSA证书
     *
     * @return 证书的公钥为RSA算法则返回true, 否则返回false
     */
    @Deprecated
    public boolean isRSACert() {
        // Uses the same rsaEncryption OID test as getPublickey, so the two agree on which keys
        // count as RSA.
        SubjectPublicKeyInfo subjectPublicKeyInfo = cert.getSubjectPublicKeyInfo();
        AlgorithmIdentifier algorithmId = subjectPublicKeyInfo.getAlgorithm();
        String algId = algorithmId.getAlgorithm().getId();
        if (algId.equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
            return true;
        } else {
            return false;
        }
    }
}
