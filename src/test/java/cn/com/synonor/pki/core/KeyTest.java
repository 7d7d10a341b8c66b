/*
 * Checks key-pair generation and SM2 key conversions. It generates SM2 and RSA pairs and confirms
 * that any other key type is refused. It then rebuilds the shared SM2_USER pair from PKCS#8
 * Base64, from the raw private scalar, from the public key encoding and from hex X||Y coordinates.
 * Each rebuilt half is tested by signing or verifying with the untouched other half.
 */
package cn.com.synonor.pki.core;

import cn.com.synonor.pki.core.bouncycastle.jce.spec.ECNamedCurveSpec;
import cn.com.synonor.pki.core.bouncycastle.util.BigIntegers;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.sm2.SM2KeyFactory;
import cn.com.synonor.pki.core.util.KeyUtil;
import cn.com.synonor.pki.core.util.SignatureUtil;
import org.junit.Test;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Key pairs and SM2 key conversions.
 */
public class KeyTest {

    private static final byte[] MESSAGE = "key test".getBytes();

    @Test
    public void generatesSm2AndRsaKeyPairs() {
        // SM2 is passed a size of 0. The test expects the curve to come out as sm2p256v1 anyway,
        // with the JCA algorithm name "EC".
        KeyPair sm2 = KeyUtil.generateKeyPair("SM2", 0);
        assertEquals("EC", sm2.getPublic().getAlgorithm());
        assertEquals("sm2p256v1", ((ECNamedCurveSpec) ((ECPublicKey) sm2.getPublic()).getParams()).getName());
        // The lowercase "rsa" is accepted here, so the type name is matched without regard to
        // case.
        KeyPair rsa = KeyUtil.generateKeyPair("rsa", 2048);
        assertEquals(2048, ((RSAPublicKey) rsa.getPublic()).getModulus().bitLength());
    }

    @Test(expected = SYNONORException.class)
    public void refusesOtherKeyTypes() {
        KeyUtil.generateKeyPair("DSA", 1024);
    }

    @Test
    public void convertedSm2KeysSignAndVerifyWithTheOtherHalf() throws Exception {
        KeyPair pair = Pki.SM2_USER;
        PrivateKey fromPkcs8 = SM2KeyFactory.convertPKCS8ToPrivateKey(Pki.base64(pair.getPrivate().getEncoded()));
        // asUnsignedByteArray(32, d) left-pads the scalar to exactly 32 bytes. A private value
        // with leading zero bytes still gives a full 32-byte input instead of a shorter array.
        PrivateKey fromD = SM2KeyFactory.getPrivateKey(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) pair.getPrivate()).getS()));
        PublicKey fromEncoding = SM2KeyFactory.convertPublicKeyEncodingToPublicKey(pair.getPublic().getEncoded());
        byte[] point = ((cn.com.synonor.pki.core.bouncycastle.jce.interfaces.ECPublicKey) pair.getPublic()).getQ().getEncoded(false);
        // An uncompressed point is 0x04 followed by 32-byte X and 32-byte Y, which is 65 bytes or
        // 130 hex characters. Dropping the first two characters ("04") leaves 128 characters, the
        // X||Y form that getPublicKey(String) takes.
        String xy = Hex.toHexString(point).substring(2);
        assertEquals(128, xy.length());
        PublicKey fromHex = SM2KeyFactory.getPublicKey(xy);

        // Each converted private key signs and the original public key verifies. Below, the
        // original private key signs and each converted public key verifies. A bad conversion on
        // either side therefore fails against a known-good counterpart.
        for (PrivateKey privateKey : new PrivateKey[] {fromPkcs8, fromD}) {
            byte[] sign = SignatureUtil.P1MessageSign("SM3WITHSM2", MESSAGE, privateKey);
            assertTrue(SignatureUtil.P1MessageVerify("SM3WITHSM2", MESSAGE, sign, pair.getPublic()));
        }
        byte[] sign = SignatureUtil.P1MessageSign("SM3WITHSM2", MESSAGE, pair.getPrivate());
        for (PublicKey publicKey : new PublicKey[] {fromEncoding, fromHex}) {
            assertTrue(SignatureUtil.P1MessageVerify("SM3WITHSM2", MESSAGE, sign, publicKey));
        }
    }
}
