/*
 * Exercises the X509Certificate wrapper and the CertUtil, CertRequestUtil, CertVerifyUtil and
 * SignatureUtil helpers on fixtures from Pki: field access, parsing from DER, PEM and Base64, P10
 * requests, issuer checks, CRL lookup and P7B parsing. Most rejected inputs are expected to raise
 * SYNONORException; some are expected to return null or false.
 */
package cn.com.synonor.pki.core;

import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extension;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.Base64Util;
import cn.com.synonor.pki.core.util.CertRequestUtil;
import cn.com.synonor.pki.core.util.CertUtil;
import cn.com.synonor.pki.core.util.CertVerifyUtil;
import cn.com.synonor.pki.core.util.SignatureUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Certificate object, JCA certificate, P10, issuer check, CRL and P7B.
 */
public class CertificateTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final X509Certificate CERT = Pki.SM2_USER_CERT;
    /**
     * DER encoding of the SM2 user certificate, the reference bytes that most tests compare
     * against.
     */
    private static final byte[] DER = CERT.getEncoded();

    private static String base64(X509Certificate cert) {
        return Pki.base64(cert.getEncoded());
    }

    @Test
    public void certificateObjectGivesTheFieldsOfTheCertificate() throws Exception {
        File file = folder.newFile("user.pem");
        Files.write(file.toPath(), Pki.pem("CERTIFICATE", DER).getBytes());
        // Reading from a path covers the PEM file route.
        X509Certificate cert = new X509Certificate(file.getPath());

        assertEquals("c=CN,cn=张三", cert.getSubject());
        assertEquals("c=CN,cn=SM2 CA", cert.getIssuer());
        assertEquals(BigInteger.valueOf(500), cert.getSerialNumber());
        // Serial 500 is 0x1F4, shown as "01F4", padded to an even number of digits.
        assertEquals("01F4", cert.getHexSerialNumber());
        assertTrue(cert.getNotBefore().before(new Date()) && cert.getNotAfter().after(new Date()));
        assertEquals("SHA256WITHRSA", Pki.RSA_USER_CERT.getSignatureAlgorithmName());
        assertEquals(Pki.SM2_USER.getPublic(), cert.getPublickey());
        assertFalse(cert.isRSACert());
        assertTrue(Pki.RSA_USER_CERT.isRSACert());
        byte[] ski = cert.getSubjectKeyIdentifier().getKeyIdentifier();
        // The user certificate's authority key identifier must equal the CA's subject key
        // identifier.
        assertArrayEquals(Pki.SM2_CA_CERT.getSubjectKeyIdentifier().getKeyIdentifier(), cert.getAuthorityKeyIdentifier().getKeyIdentifier());
        byte[] extension = CertUtil.getExtensionData(cert, Extension.subjectKeyIdentifier.getId());
        assertArrayEquals(ski, SubjectKeyIdentifier.getInstance(extension).getKeyIdentifier());
        // The fixture carries exactly two extensions, and keyUsage is not among them, so its data
        // is null.
        assertEquals(2, CertUtil.getExtensions(cert).getExtensionOIDs().length);
        assertNull(cert.getExtensionData(Extension.keyUsage));
    }

    @Test
    public void certificateObjectReadsDerPemAndBase64() {
        // DER, PEM read through a stream, and Base64 bytes must each give a certificate equal to
        // the fixture.
        assertEquals(CERT, new X509Certificate(DER));
        assertEquals(CERT, new X509Certificate(new ByteArrayInputStream(Pki.pem("CERTIFICATE", DER).getBytes())));
        assertEquals(CERT, new X509Certificate(base64(CERT).getBytes()));
    }

    @Test(expected = SYNONORException.class)
    public void certificateObjectRefusesData() {
        // Text that is neither DER, PEM nor Base64 must raise SYNONORException rather than return
        // an object.
        new X509Certificate("not a certificate at all, but long enough to strip".getBytes());
    }

    @Test(expected = SYNONORException.class)
    public void extensionDataRefusesNullOid() {
        CertUtil.getExtensionData(CERT, null);
    }

    @Test
    public void jcaCertificateFromBase64PemAndDer() throws Exception {
        for (byte[] data : new byte[][] {base64(CERT).getBytes(), Pki.pem("CERTIFICATE", DER).getBytes(), DER}) {
            java.security.cert.X509Certificate cert = CertUtil.getX509Certificate(new ByteArrayInputStream(data));
            assertArrayEquals(DER, cert.getEncoded());
        }
        // A PEM block with a label other than CERTIFICATE yields null instead of an exception.
        assertNull(CertUtil.getX509Certificate(new ByteArrayInputStream(Pki.pem("PUBLIC KEY", DER).getBytes())));
    }

    @Test
    public void requestsOfBothAlgorithmsVerify() {
        byte[] sm2 = CertRequestUtil.generateP10("SM3WITHSM2", "CN=张三,C=CN", Pki.SM2_USER);
        byte[] rsa = CertRequestUtil.generateP10("SHA256WITHRSA", "CN=Alice,C=CN", Pki.RSA_USER);
        // The generated request bytes are passed back as a String, for both the SM2 and the RSA
        // key.
        assertTrue(CertRequestUtil.verifyP10(new String(sm2)));
        assertTrue(CertRequestUtil.verifyP10(new String(rsa)));
    }

    @Test(expected = SYNONORException.class)
    public void requestVerificationRefusesEmptyString() {
        CertRequestUtil.verifyP10("");
    }

    @Test
    public void issuerCheck() {
        assertTrue(CertVerifyUtil.verifyByIssueCert(base64(Pki.SM2_CA_CERT), base64(CERT)));
        assertTrue(CertVerifyUtil.verifyByIssueCert(new ByteArrayInputStream(Pki.RSA_CA_CERT.getEncoded()),
                new ByteArrayInputStream(Pki.RSA_USER_CERT.getEncoded())));
        // This CA has the same name as the SM2 CA but a different key, so the signature check, not
        // the name, must reject it.
        X509Certificate otherCa = Pki.cert("CN=SM2 CA,C=CN", Pki.SM2_OTHER.getPublic(), "CN=SM2 CA,C=CN", Pki.SM2_OTHER, 3, 365);
        assertFalse(CertVerifyUtil.verifyByIssueCert(base64(otherCa), base64(CERT)));
        // An RSA CA cannot verify the SM2 certificate, and the expired certificate fails even
        // against its real issuer.
        assertFalse(CertVerifyUtil.verifyByIssueCert(base64(Pki.RSA_CA_CERT), base64(CERT)));
        assertFalse(CertVerifyUtil.verifyByIssueCert(base64(Pki.SM2_CA_CERT), base64(Pki.SM2_EXPIRED_CERT)));
    }

    @Test(expected = SYNONORException.class)
    public void issuerCheckRefusesEmptyString() {
        // An empty certificate string must raise an exception rather than return false.
        CertVerifyUtil.verifyByIssueCert(base64(Pki.SM2_CA_CERT), "");
    }

    @Test
    public void crlFromDerAndPemTellsRevokedCertificates() throws Exception {
        // The CRL lists serial 500, the user certificate's; verifyCertByCRL returns false for a
        // listed certificate and true for an unlisted one, whether given the hex serial or a JCA
        // certificate.
        byte[] der = Pki.crl(500);
        X509CRL fromDer = CertUtil.generateCRL(new ByteArrayInputStream(der));
        X509CRL fromPem = CertUtil.generateCRL(new ByteArrayInputStream(Pki.pem("X509 CRL", der).getBytes()));
        // The PEM route must yield exactly the DER bytes.
        assertArrayEquals(der, fromPem.getEncoded());
        assertFalse(CertVerifyUtil.verifyCertByCRL(fromDer, CERT.getHexSerialNumber()));
        assertTrue(CertVerifyUtil.verifyCertByCRL(fromDer, Pki.SM2_OTHER_CERT.getHexSerialNumber()));
        assertFalse(CertVerifyUtil.verifyCertByCRL(fromPem, Pki.jca(CERT)));
        assertTrue(CertVerifyUtil.verifyCertByCRL(fromPem, Pki.jca(Pki.SM2_OTHER_CERT)));
    }

    @Test
    public void crlTellsRevokedSerialWhoseHexHasNoLeadingZero() throws Exception {
        X509CRL crl = CertUtil.generateCRL(new ByteArrayInputStream(Pki.crl(200)));
        // 200 is 0xC8, whose hex starts with a non-zero digit, unlike "01F4"; the lookup must
        // still find it.
        assertFalse(CertVerifyUtil.verifyCertByCRL(crl, "C8"));
    }

    @Test
    public void p7bGivesItsCertificatesOrTheSigner() throws Exception {
        X509Certificate[] certs = CertUtil.parseP7B(Base64Util.encode(
                Pki.p7b(Pki.SM2_CA_CERT, CERT)));
        assertEquals(2, certs.length);
        // Only membership is asserted, not order.
        assertTrue(Arrays.asList(certs).containsAll(Arrays.asList(Pki.SM2_CA_CERT, CERT)));

        // An attached P7 signature holds only the signer's certificate, which parseP7B must return
        // on its own.
        byte[] p7 = SignatureUtil.P7MessageSignAttach("SHA256WITHRSA", "p7b".getBytes(), Pki.RSA_USER.getPrivate(), Pki.RSA_USER_CERT);
        assertArrayEquals(new X509Certificate[] {Pki.RSA_USER_CERT}, CertUtil.parseP7B(p7));
    }
}
