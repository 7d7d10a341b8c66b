/*
 * Builds the shared PKI fixtures once, when the class is first loaded: SM2 and RSA key pairs,
 * self-signed CA certificates, and end-entity certificates issued by those CAs. It also provides
 * helpers for Base64 and PEM text, JCA certificate conversion, a CRL signed by the SM2 CA and a
 * certificates-only P7B. Static fields are initialised in source order, so every certificate field
 * must stay below the key pairs and CA certificate it uses.
 */
package cn.com.synonor.pki.core;

import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extension;
import cn.com.synonor.pki.core.bouncycastle.cert.X509CertificateHolder;
import cn.com.synonor.pki.core.bouncycastle.cert.X509v2CRLBuilder;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSAbsentContent;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSSignedDataGenerator;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaCertStore;
import cn.com.synonor.pki.core.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.util.KeyUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;

/**
 * Test data made at run time: SM2 and RSA issuers, end-entity certificates with a subject key
 * identifier, an expired certificate, a CRL and a certificates-only P7B.
 */
public final class Pki {

    public static final String PASSWORD = "123456";

    /**
     * Fresh keys are generated on each JVM run, so signatures and certificates differ from run to
     * run. Tests can compare results only with each other, never with fixed bytes.
     */
    public static final KeyPair SM2_CA = KeyUtil.generateKeyPair("SM2", 0);
    public static final KeyPair SM2_USER = KeyUtil.generateKeyPair("SM2", 0);
    public static final KeyPair SM2_OTHER = KeyUtil.generateKeyPair("SM2", 0);
    public static final KeyPair RSA_CA = KeyUtil.generateKeyPair("RSA", 2048);
    public static final KeyPair RSA_USER = KeyUtil.generateKeyPair("RSA", 2048);
    public static final KeyPair RSA_OTHER = KeyUtil.generateKeyPair("RSA", 2048);

    /**
     * A CA certificate has its own name as both subject and issuer and is signed with its own
     * pair, which makes it self-signed. Serials are distinct within each issuer, and these serial
     * values are what crl() takes.
     */
    public static final X509Certificate SM2_CA_CERT = cert("CN=SM2 CA,C=CN", SM2_CA.getPublic(), "CN=SM2 CA,C=CN", SM2_CA, 1, 365);
    public static final X509Certificate SM2_USER_CERT = cert("CN=张三,C=CN", SM2_USER.getPublic(), "CN=SM2 CA,C=CN", SM2_CA, 500, 365);
    public static final X509Certificate SM2_OTHER_CERT = cert("CN=李四,C=CN", SM2_OTHER.getPublic(), "CN=SM2 CA,C=CN", SM2_CA, 501, 365);
    /**
     * This certificate reuses SM2_USER's public key, so SM2_USER's private key matches it. days =
     * -1 puts notAfter one day in the past, while notBefore is two days back, so the range stays
     * ordered but already expired.
     */
    public static final X509Certificate SM2_EXPIRED_CERT = cert("CN=过期,C=CN", SM2_USER.getPublic(), "CN=SM2 CA,C=CN", SM2_CA, 502, -1);
    public static final X509Certificate RSA_CA_CERT = cert("CN=RSA CA,C=CN", RSA_CA.getPublic(), "CN=RSA CA,C=CN", RSA_CA, 2, 365);
    public static final X509Certificate RSA_USER_CERT = cert("CN=Alice,O=Test,C=CN", RSA_USER.getPublic(), "CN=RSA CA,C=CN", RSA_CA, 600, 365);
    public static final X509Certificate RSA_OTHER_CERT = cert("CN=Bob,C=CN", RSA_OTHER.getPublic(), "CN=RSA CA,C=CN", RSA_CA, 601, 365);

    private Pki() {
    }

    /**
     * A certificate valid from two days ago for the given days from now (negative: expired).
     */
    public static X509Certificate cert(String subject, PublicKey publicKey, String issuer, KeyPair issuerPair, long serial, int days) {
        // Any checked failure is wrapped in IllegalStateException. Because the static certificate
        // fields call this method, such a failure makes the class fail to load.
        try {
            long now = System.currentTimeMillis();
            JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
            // days * 86400000L is computed in long arithmetic. For 365 days that is 31,536,000,000
            // ms, beyond the int range. The two-day back-dating of notBefore keeps a freshly made
            // certificate already valid.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                    new Date(now - 2 * 86400000L), new Date(now + days * 86400000L), new X500Name(subject), publicKey);
            builder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(publicKey));
            // The authority key identifier comes from the issuer's public key, and the subject key
            // identifier from the certified key. A self-signed CA therefore gets the same value in
            // both.
            builder.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(issuerPair.getPublic()));
            PrivateKey issuerKey = issuerPair.getPrivate();
            X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder(signatureAlgorithm(issuerKey)).build(issuerKey));
            return new X509Certificate(holder.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String signatureAlgorithm(PrivateKey key) {
        // Only keys reporting "RSA" get SHA256WITHRSA. Every other key, including SM2 keys, which
        // report "EC", gets SM3WITHSM2.
        return "RSA".equals(key.getAlgorithm()) ? "SHA256WITHRSA" : "SM3WITHSM2";
    }

    public static String base64(byte[] data) {
        return new String(Base64.encode(data));
    }

    public static String pem(String label, byte[] der) {
        String base64 = base64(der);
        StringBuilder pem = new StringBuilder("-----BEGIN " + label + "-----\r\n");
        for (int i = 0; i < base64.length(); i += 64) {
            // The Base64 text is cut into 64-character lines, each ending in CRLF. For example,
            // 100 characters give one line of 64 and one of 36; Math.min stops the last slice at
            // the end of the string.
            pem.append(base64, i, Math.min(base64.length(), i + 64)).append("\r\n");
        }
        return pem.append("-----END ").append(label).append("-----\r\n").toString();
    }

    public static java.security.cert.X509Certificate jca(X509Certificate cert) throws Exception {
        // The converter looks up the JCA provider by the name "SYNONOR", which is the name
        // BouncyCastleProvider registers under. It must be installed for this lookup to succeed.
        return new JcaX509CertificateConverter().setProvider("SYNONOR").getCertificate(new X509CertificateHolder(cert.getEncoded()));
    }

    /**
     * DER CRL of the SM2 CA revoking the given serials.
     */
    public static byte[] crl(long... revoked) throws Exception {
        Date now = new Date();
        // The CRL issuer is taken from the SM2 CA certificate's subject, so it matches the issuer
        // of the SM2 end-entity certificates.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(SM2_CA_CERT.getSubjectX500Name(), now);
        for (long serial : revoked) {
            // Each serial is revoked as of now with reason code 1. With no serials, the CRL has no
            // entries but is still signed.
            builder.addCRLEntry(BigInteger.valueOf(serial), now, 1);
        }
        return builder.build(new JcaContentSignerBuilder("SM3WITHSM2").build(SM2_CA.getPrivate())).getEncoded();
    }

    /**
     * DER of a P7B holding only the given certificates.
     */
    public static byte[] p7b(X509Certificate... certs) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        X509CertificateHolder[] holders = new X509CertificateHolder[certs.length];
        for (int i = 0; i < certs.length; i++) {
            holders[i] = new X509CertificateHolder(certs[i].getEncoded());
        }
        gen.addCertificates(new JcaCertStore(Arrays.asList(holders)));
        // CMSAbsentContent with no signers added yields a SignedData that only carries
        // certificates. With no arguments, it carries none.
        return gen.generate(new CMSAbsentContent()).getEncoded();
    }
}
