/*
 * Exercises SignatureUtil across SM2 and RSA using the Pki fixtures. The tests cover raw P1
 * signatures over bytes and files, the simple doSign/verify API with sorted JSON and hex public
 * keys, and P7 attached and detached signatures over bytes and files. They also check how an
 * expired certificate is handled with and without the date check, and the mapping between digest
 * OIDs and signature algorithm names. Files are written to a temporary folder that JUnit creates
 * and deletes around each test.
 */
package cn.com.synonor.pki.core;

import cn.com.synonor.pki.core.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.jce.interfaces.ECPublicKey;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.CertUtil;
import cn.com.synonor.pki.core.util.SignatureUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * P1 signatures, the simple sign API, P7 attached, detached and file signatures, algorithm names.
 */
public class SignatureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * getBytes() uses the platform charset. Signing, verifying and the String comparison in
     * p7AttachedVerifiesAndGivesContentAndSigner all use that same conversion, so they agree
     * within a run.
     */
    private static final byte[] MESSAGE = "签名原文 signed content".getBytes();
    /**
     * Each row is {signature algorithm, key pair, certificate}, and the loops cast by index. The
     * algorithm must match the key type in the row.
     */
    private static final Object[][] SIGNERS = {{"SM3WITHSM2", Pki.SM2_USER, Pki.SM2_USER_CERT},
            {"SHA256WITHRSA", Pki.RSA_USER, Pki.RSA_USER_CERT}};

    private File file(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void p1SignaturesVerifyAndAChangedMessageDoesNot() throws Exception {
        // Two files with different content let one file signature be checked against both the
        // original and a changed file.
        String original = file("original.txt", MESSAGE).getPath();
        String changed = file("changed.txt", "changed".getBytes()).getPath();
        for (Object[] signer : SIGNERS) {
            String algorithm = (String) signer[0];
            KeyPair pair = (KeyPair) signer[1];
            byte[] sign = SignatureUtil.P1MessageSign(algorithm, MESSAGE, pair.getPrivate());
            assertTrue(SignatureUtil.P1MessageVerify(algorithm, MESSAGE, sign, pair.getPublic()));
            assertFalse(SignatureUtil.P1MessageVerify(algorithm, "changed".getBytes(), sign, pair.getPublic()));
            byte[] fileSign = SignatureUtil.P1FileSign(algorithm, original, pair.getPrivate());
            assertTrue(SignatureUtil.P1FileVerify(algorithm, original, fileSign, pair.getPublic()));
            assertFalse(SignatureUtil.P1FileVerify(algorithm, changed, fileSign, pair.getPublic()));
        }
    }

    @Test
    public void simpleSignOfSortedJsonVerifiesWithHexPublicKey() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("zeta", 1);
        map.put("alpha", "中文");
        map.put("mid", true);
        // The HashMap gives no key order, so this checks that getSortJsonStr sorts the keys, here
        // alpha, mid, zeta. It also checks that the output is compact JSON with the Chinese text
        // and the boolean and number values written as-is.
        assertEquals("{\"alpha\":\"中文\",\"mid\":true,\"zeta\":1}", SignatureUtil.getSortJsonStr(map));

        String pkcs8 = Pki.base64(Pki.SM2_USER.getPrivate().getEncoded());
        // Same hex X||Y form as in KeyTest: the uncompressed point without its leading "04".
        String publicKey = Hex.toHexString(((ECPublicKey) Pki.SM2_USER.getPublic()).getQ().getEncoded(false)).substring(2);
        // The cast to Object selects the overload that serialises the map. The "text" call below
        // uses the String overload.
        String sign = SignatureUtil.doSign(pkcs8, (Object) map);
        // Verifying against a separate copy shows that the check depends on the map's content, not
        // on its identity.
        Map<String, Object> received = new HashMap<String, Object>(map);
        assertTrue(SignatureUtil.verifySignByPublicKey(publicKey, (Object) received, sign));
        assertTrue(SignatureUtil.verifySignByPublicKey(publicKey, "text", SignatureUtil.doSign(pkcs8, "text")));
        received.put("zeta", 2);
        assertFalse(SignatureUtil.verifySignByPublicKey(publicKey, (Object) received, sign));
    }

    @Test
    public void p7AttachedVerifiesAndGivesContentAndSigner() {
        for (Object[] signer : SIGNERS) {
            X509Certificate cert = (X509Certificate) signer[2];
            byte[] p7 = SignatureUtil.P7MessageSignAttach((String) signer[0], MESSAGE, ((KeyPair) signer[1]).getPrivate(), cert);
            assertTrue(SignatureUtil.P7MessageVerifyAttach(p7));
            // The P7 bytes are passed as a String, so the content and signer extractors read the
            // signature as text. The certificate check relies on X509Certificate equality.
            assertEquals(new String(MESSAGE), SignatureUtil.getContentByP7SignedData(new String(p7)));
            assertEquals(cert, CertUtil.getX509CertificateByP7SignedData(new String(p7)));
        }
    }

    @Test
    public void p7OfExpiredCertificateDependsOnCheckCertDate() {
        try {
            // By default signing checks the certificate's validity dates and throws
            // SYNONORException for an expired certificate. It does not return a result.
            SignatureUtil.P7MessageSignAttach("SM3WITHSM2", MESSAGE, Pki.SM2_USER.getPrivate(), Pki.SM2_EXPIRED_CERT);
            fail("an expired certificate signed");
        } catch (SYNONORException expected) {
        }
        byte[] p7 = SignatureUtil.P7MessageSignAttach("SM3WITHSM2", MESSAGE, Pki.SM2_USER.getPrivate(), Pki.SM2_EXPIRED_CERT, false);
        // Passing false skips the date check on both signing and verifying. Passing true makes
        // verification throw for the same P7, instead of returning false.
        assertTrue(SignatureUtil.P7MessageVerifyAttach(p7, false));
        try {
            SignatureUtil.P7MessageVerifyAttach(p7, true);
            fail("an expired certificate verified");
        } catch (SYNONORException expected) {
        }
    }

    @Test
    public void p7DetachedAndFilesVerifyWithTheOriginal() throws Exception {
        String original = file("original.txt", MESSAGE).getPath();
        for (Object[] signer : SIGNERS) {
            String algorithm = (String) signer[0];
            PrivateKey key = ((KeyPair) signer[1]).getPrivate();
            X509Certificate cert = (X509Certificate) signer[2];
            // Each detached or file signature is verified with the same original it was made from.
            // Attached file signatures carry their content and need only the P7.
            assertTrue(SignatureUtil.P7MessageVerifyDetach(MESSAGE, SignatureUtil.P7MessageSignDetach(algorithm, MESSAGE, key, cert)));
            assertTrue(SignatureUtil.P7FileVerifyAttach(SignatureUtil.P7FileSignAttach(algorithm, original, key, cert)));
            assertTrue(SignatureUtil.P7FileVerifyDetach(original, SignatureUtil.P7FileSignDetach(algorithm, original, key, cert)));
        }
    }

    @Test(expected = SYNONORException.class)
    public void p7DetachedRefusesAnotherOriginal() {
        byte[] p7 = SignatureUtil.P7MessageSignDetach("SM3WITHSM2", MESSAGE, Pki.SM2_USER.getPrivate(), Pki.SM2_USER_CERT);
        // A detached signature checked against different content throws SYNONORException rather
        // than returning false, which is why the test expects the exception.
        SignatureUtil.P7MessageVerifyDetach("another".getBytes(), p7);
    }

    @Test
    public void digestAlgorithmAndSignatureAlgorithmMapToEachOther() {
        // The two lookups are inverses for SHA-256: the algorithm name gives the NIST SHA-256 OID,
        // and that OID gives back SHA256WITHRSA.
        assertEquals(NISTObjectIdentifiers.id_sha256, SignatureUtil.getDigestAlgID("SHA256WITHRSA").getAlgorithm());
        assertEquals("SHA256WITHRSA", SignatureUtil.getAlgorithm(NISTObjectIdentifiers.id_sha256));
    }
}
