/*
 * Tests EncryptUtil's symmetric encryption, chosen by algorithm name, and EnvelopeUtil's digital
 * envelopes for several recipients, on both messages and files. Output from encryptMessage and
 * envelopeMessage is Base64 decoded before use; SM4 envelopes go to SM2 certificates and the other
 * algorithms to RSA ones.
 */
package cn.com.synonor.pki.core;

import cn.com.synonor.pki.core.bouncycastle.asn1.cms.ContentInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.EnvelopedData;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.RecipientInfo;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.SM2Engine;
import cn.com.synonor.pki.core.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.Base64Util;
import cn.com.synonor.pki.core.util.EncryptUtil;
import cn.com.synonor.pki.core.util.EnvelopeUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Symmetric encryption and digital envelopes.
 */
public class CryptoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] MESSAGE = "对称加密与数字信封 test message".getBytes();
    /**
     * A 24-byte key and a 16-byte IV, cut down per case with Arrays.copyOf.
     */
    private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes();
    private static final byte[] IV = "fedcba9876543210".getBytes();

    @Test
    public void symmetricRoundTrips() throws Exception {
        // Each case gives the algorithm, key length and IV length; RC4 gets a zero-length IV, an
        // empty array.
        String[][] cases = {{"SM4/CBC", "16", "16"}, {"DESede/CBC", "24", "8"}, {"RC4", "16", "0"}};
        for (String[] c : cases) {
            byte[] key = Arrays.copyOf(KEY, Integer.parseInt(c[1]));
            byte[] iv = Arrays.copyOf(IV, Integer.parseInt(c[2]));
            // The encryption output is Base64 decoded, must differ from the message, and must
            // decrypt back to the Base64 of the message.
            byte[] cipher = Base64Util.decode(EncryptUtil.encryptMessage(c[0], true, key, iv, MESSAGE));
            assertFalse(Arrays.equals(MESSAGE, cipher));
            assertArrayEquals(c[0], MESSAGE, Base64Util.decode(EncryptUtil.encryptMessage(c[0], false, key, iv, cipher)));
        }
        File source = folder.newFile("plain.txt");
        Files.write(source.toPath(), MESSAGE);
        String encrypted = new File(folder.getRoot(), "plain.enc").getPath();
        String decrypted = new File(folder.getRoot(), "plain.dec").getPath();
        byte[] key = Arrays.copyOf(KEY, 16);
        // The file route uses a 16-byte key with the full 16-byte IV.
        EncryptUtil.encryptFile("SM4/CBC", true, key, IV, source.getPath(), encrypted);
        EncryptUtil.encryptFile("SM4/CBC", false, key, IV, encrypted, decrypted);
        assertArrayEquals(MESSAGE, Files.readAllBytes(new File(decrypted).toPath()));
    }

    @Test(expected = SYNONORException.class)
    public void encryptionRefusesUnknownAlgorithm() {
        // AES is not among the accepted names and must raise SYNONORException.
        EncryptUtil.encryptMessage("AES", true, KEY, IV, MESSAGE);
    }

    @Test
    public void envelopeOpensForEachRecipient() throws Exception {
        X509Certificate[] sm2 = {Pki.SM2_USER_CERT, Pki.SM2_OTHER_CERT};
        X509Certificate[] rsa = {Pki.RSA_USER_CERT, Pki.RSA_OTHER_CERT};
        KeyPair[] sm2Keys = {Pki.SM2_USER, Pki.SM2_OTHER};
        KeyPair[] rsaKeys = {Pki.RSA_USER, Pki.RSA_OTHER};
        String[] algorithms = {"SM4/CBC", "SM4/CBC/OLD", "DESede/CBC", "RC4"};
        for (String algorithm : algorithms) {
            // Algorithm names starting with SM4 go to the SM2 recipients, the rest to the RSA
            // ones.
            boolean isSm2 = algorithm.startsWith("SM4");
            X509Certificate[] certs = isSm2 ? sm2 : rsa;
            KeyPair[] keys = isSm2 ? sm2Keys : rsaKeys;
            byte[] envelope = EnvelopeUtil.envelopeMessage(MESSAGE, algorithm, certs);
            for (int i = 0; i < certs.length; i++) {
                // Each recipient must open the same envelope using only its own key and
                // certificate.
                assertArrayEquals(algorithm, MESSAGE, EnvelopeUtil.parseEnvelopedMessage(envelope, keys[i].getPrivate(), certs[i]));
            }
        }
        File source = folder.newFile("plain.txt");
        Files.write(source.toPath(), MESSAGE);
        String enveloped = new File(folder.getRoot(), "plain.env").getPath();
        String opened = new File(folder.getRoot(), "plain.out").getPath();
        EnvelopeUtil.envelopeFile(source.getPath(), enveloped, "SM4/CBC", sm2);
        // The second recipient opens the file envelope, so the test does not depend on which
        // recipient comes first.
        EnvelopeUtil.parseEnvelopedFile(enveloped, opened, Pki.SM2_OTHER.getPrivate(), Pki.SM2_OTHER_CERT);
        assertArrayEquals(MESSAGE, Files.readAllBytes(new File(opened).toPath()));
    }

    @Test
    public void sm2EnvelopesCarryTheKeyInTheNewOrTheOldOrder() throws Exception {
        // The test expects the /OLD suffix to store the SM2-encrypted content key in C1C2C3 order
        // and the plain name to store it in C1C3C2 order.
        String[][] cases = {{"SM4/CBC", "C1C3C2"}, {"SM4/CBC/OLD", "C1C2C3"}};
        for (String[] c : cases) {
            byte[] envelope = Base64Util.decode(EnvelopeUtil.envelopeMessage(MESSAGE, c[0], new X509Certificate[] {Pki.SM2_USER_CERT}));
            EnvelopedData data = EnvelopedData.getInstance(ContentInfo.getInstance(envelope).getContent());
            RecipientInfo recipient = RecipientInfo.getInstance(data.getRecipientInfos().getObjectAt(0));
            // Extracts the first recipient's encrypted content key from the CMS structure.
            byte[] encryptedKey = KeyTransRecipientInfo.getInstance(recipient.getInfo()).getEncryptedKey().getOctets();
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.valueOf(c[1]));
            engine.init(false, ECUtil.generatePrivateKeyParameter(Pki.SM2_USER.getPrivate()));
            // Decrypting in the expected order must yield 16 bytes, an SM4 key; the wrong order
            // would fail its hash check and throw.
            assertEquals(c[0], 16, engine.processBlock(encryptedKey, 0, encryptedKey.length).length);
        }
    }

    @Test(expected = SYNONORException.class)
    public void envelopeRefusesNoCertificates() {
        // An envelope with no recipients must raise SYNONORException.
        EnvelopeUtil.envelopeMessage(MESSAGE, "SM4/CBC", new X509Certificate[0]);
    }
}
