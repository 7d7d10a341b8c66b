/*
 * Round-trips private keys and certificates through the SM2 P12 container, PFX and JKS with
 * P12Util, KeyUtil and CertUtil, reading each from a path, a stream and bytes where those are
 * offered. A fixed SM2 key D with its public point XY backs the P12 cases; rejected inputs are
 * expected to raise SYNONORException or to give a null result.
 */
package cn.com.synonor.pki.core;

import cn.com.synonor.pki.core.bouncycastle.jce.ECNamedCurveTable;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.sm2.SM2KeyFactory;
import cn.com.synonor.pki.core.sm2.asn1.P12_SM2;
import cn.com.synonor.pki.core.util.CertUtil;
import cn.com.synonor.pki.core.util.KeyUtil;
import cn.com.synonor.pki.core.util.P12Util;
import cn.com.synonor.pki.core.x509.X509Certificate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * SM2 P12, PFX and JKS.
 */
public class ContainerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // A fixed private key, so that the wrong password below always fails the padding check.
    private static final BigInteger D = new BigInteger("3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8", 16);
    /**
     * G times D gives the public point; its uncompressed encoding starts with one marker byte, so
     * substring(2) drops those two hex digits and leaves X followed by Y, 128 hex digits.
     */
    private static final String XY = Hex.toHexString(ECNamedCurveTable.getParameterSpec("sm2p256v1").getG().multiply(D)
            .getEncoded(false)).substring(2);

    /**
     * D's top byte is 0x39, below 0x80, so toByteArray gives 32 bytes with no extra sign byte.
     */
    private static final PrivateKey KEY = SM2KeyFactory.getPrivateKey(D.toByteArray());

    private static X509Certificate cert() throws Exception {
        // Issues a certificate for the fixed key, signed by the SM2 CA fixture.
        return Pki.cert("CN=P12,C=CN", SM2KeyFactory.getPublicKey(XY), "CN=SM2 CA,C=CN", Pki.SM2_CA, 700, 365);
    }

    private File file(String name, byte[] data) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void sm2P12ReadsBackAsTheSameKeyAndCertificate() throws Exception {
        X509Certificate cert = cert();
        byte[] fromObjects = P12Util.generateSM2P12Data(KEY, cert, Pki.PASSWORD);
        byte[] fromPkcs8 = P12Util.generateSM2P12Data(Pki.base64(KEY.getEncoded()), Pki.base64(cert.getEncoded()), Pki.PASSWORD);
        // Equal bytes from key objects and from Base64 strings show that the container is built
        // deterministically from the same inputs.
        assertArrayEquals(fromObjects, fromPkcs8);
        File file = file("user.sm2", fromObjects);

        // The path, stream and byte array readers must each recover the same scalar D.
        PrivateKey[] keys = {KeyUtil.getPrivateKeyBySM2(file.getPath(), Pki.PASSWORD),
                KeyUtil.getPrivateKeyBySM2(new FileInputStream(file), Pki.PASSWORD), KeyUtil.getPrivateKeyBySM2(fromObjects, Pki.PASSWORD)};
        for (PrivateKey key : keys) {
            assertEquals(D, ((ECPrivateKey) key).getS());
        }
        assertEquals(cert, CertUtil.getX509CertificateBySM2(file.getPath()));
        assertEquals(cert, CertUtil.getX509CertificateBySM2(new FileInputStream(file)));
        assertEquals(cert, CertUtil.getX509CertificateBySM2(fromObjects));
        // Parsing the container directly checks the stored certificate and the public key hex
        // against XY.
        P12_SM2 p12 = P12_SM2.getInstance(fromObjects);
        assertEquals(Pki.base64(cert.getEncoded()), p12.getCertBase64());
        assertEquals(XY, p12.getPublicKeyHex());
    }

    @Test
    public void sm2P12ReadsFromAStreamThatArrivesInParts() throws Exception {
        X509Certificate cert = cert();
        byte[] data = P12Util.generateSM2P12Data(KEY, cert, Pki.PASSWORD);
        // Both readers must cope with a stream that delivers the container in two pieces.
        assertEquals(D, ((ECPrivateKey) KeyUtil.getPrivateKeyBySM2(inParts(data), Pki.PASSWORD)).getS());
        assertEquals(cert, CertUtil.getX509CertificateBySM2(inParts(data)));
    }

    private static InputStream inParts(byte[] data) {
        // A 1001-byte container splits into 500 and 501 bytes, so a single read call cannot return
        // all of it.
        int half = data.length / 2;
        return new SequenceInputStream(new ByteArrayInputStream(data, 0, half), new ByteArrayInputStream(data, half, data.length - half));
    }

    @Test(expected = SYNONORException.class)
    public void sm2P12RefusesWrongPassword() throws Exception {
        KeyUtil.getPrivateKeyBySM2(P12Util.generateSM2P12Data(KEY, cert(), Pki.PASSWORD), "654321");
    }

    @Test(expected = SYNONORException.class)
    public void sm2P12RefusesKeyOfAnotherPair() {
        // The private key of another pair does not match the certificate's public key, so building
        // must fail.
        P12Util.generateSM2P12Data(Pki.SM2_OTHER.getPrivate(), Pki.SM2_USER_CERT, Pki.PASSWORD);
    }

    @Test
    public void pfxReadsBackAsItsKeyAndCertificate() throws Exception {
        byte[] rsa = P12Util.generatePfx(Pki.base64(Pki.RSA_USER.getPrivate().getEncoded()), Pki.base64(Pki.RSA_USER_CERT.getEncoded()), Pki.PASSWORD);
        File file = file("user.pfx", rsa);
        // The key read back must have the same PKCS#8 encoding, and the certificate must match.
        assertArrayEquals(Pki.RSA_USER.getPrivate().getEncoded(), KeyUtil.getPrivateKeyByPFX(file.getPath(), Pki.PASSWORD).getEncoded());
        assertEquals(Pki.RSA_USER_CERT, CertUtil.getX509CertificateByPFX(file.getPath(), Pki.PASSWORD));
        // The object overload also takes the public key and a JCA certificate.
        byte[] fromObjects = P12Util.generatePfx(Pki.RSA_USER.getPrivate(), Pki.RSA_USER.getPublic(), Pki.jca(Pki.RSA_USER_CERT), Pki.PASSWORD);
        assertEquals(Pki.RSA_USER_CERT, CertUtil.getX509CertificateByPFX(fromObjects, Pki.PASSWORD));

        byte[] sm2 = P12Util.generatePfx(Pki.base64(Pki.SM2_USER.getPrivate().getEncoded()), Pki.base64(Pki.SM2_USER_CERT.getEncoded()), Pki.PASSWORD);
        // The SM2 PFX is checked with a standard PKCS12 KeyStore from the SYNONOR provider, taking
        // its first alias.
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SYNONOR");
        keyStore.load(new ByteArrayInputStream(sm2), Pki.PASSWORD.toCharArray());
        String alias = keyStore.aliases().nextElement();
        Key key = keyStore.getKey(alias, Pki.PASSWORD.toCharArray());
        // Comparing the scalar S avoids depending on how the provider encodes the EC key.
        assertEquals(((ECPrivateKey) Pki.SM2_USER.getPrivate()).getS(), ((ECPrivateKey) key).getS());
        assertArrayEquals(Pki.SM2_USER_CERT.getEncoded(), keyStore.getCertificate(alias).getEncoded());
    }

    @Test
    public void pfxOfKeyNotMatchingTheSignatureAlgorithmIsNull() {
        // An SM2 key with an RSA certificate gives null, not an exception.
        assertNull(P12Util.generatePfx(Pki.base64(Pki.SM2_USER.getPrivate().getEncoded()), Pki.base64(Pki.RSA_USER_CERT.getEncoded()), Pki.PASSWORD));
    }

    @Test
    public void jksGivesKeyAndCertificateOfAlias() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // load(null, null) initialises an empty store, which is required before entries can be
        // set.
        keyStore.load(null, null);
        keyStore.setKeyEntry("alice", Pki.RSA_USER.getPrivate(), Pki.PASSWORD.toCharArray(), new Certificate[] {Pki.jca(Pki.RSA_USER_CERT)});
        File file = folder.newFile("user.jks");
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, Pki.PASSWORD.toCharArray());
        }
        assertArrayEquals(Pki.RSA_USER.getPrivate().getEncoded(), KeyUtil.getPrivateKeyByJKS(file.getPath(), Pki.PASSWORD, "alice").getEncoded());
        assertEquals(Pki.RSA_USER_CERT, CertUtil.getX509CertificateByJKS(file.getPath(), Pki.PASSWORD, "alice"));
    }

    @Test(expected = SYNONORException.class)
    public void jksRefusesNullAlias() {
        // Only the exception type is asserted, so the test holds whichever check rejects the call
        // first.
        CertUtil.getX509CertificateByJKS("user.jks", Pki.PASSWORD, null);
    }
}
