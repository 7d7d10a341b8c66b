/*
 * Turns SM2 key material in several encodings into JCA key objects on the sm2p256v1 curve: Base64
 * PKCS#8 private keys, hex X and Y public coordinates, X.509 public key bytes and raw private
 * scalars D. The static block registers a BouncyCastleProvider once, when the class loads and
 * before any method runs. Three methods then ask for the EC key factory from the provider named
 * "SYNONOR", while getPrivateKey names no provider. The methods are static and independent of each
 * other, and they share no state besides the registered provider.
 */
package cn.com.synonor.pki.core.sm2;

import cn.com.synonor.pki.core.bouncycastle.crypto.params.ECDomainParameters;
import cn.com.synonor.pki.core.bouncycastle.jce.ECNamedCurveTable;
import cn.com.synonor.pki.core.bouncycastle.jce.provider.BouncyCastleProvider;
import cn.com.synonor.pki.core.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import cn.com.synonor.pki.core.bouncycastle.jce.spec.ECNamedCurveSpec;
import cn.com.synonor.pki.core.bouncycastle.jce.spec.ECParameterSpec;
import cn.com.synonor.pki.core.bouncycastle.jce.spec.ECPublicKeySpec;
import cn.com.synonor.pki.core.bouncycastle.math.ec.ECCurve;
import cn.com.synonor.pki.core.bouncycastle.math.ec.ECPoint;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.Base64Util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * SM2 秘钥处理
 *
 */
public class SM2KeyFactory {

    /**
     * Algorithm name passed to every KeyFactory lookup here, so SM2 keys are handled as ordinary
     * EC keys over the SM2 curve.
     */
    private static final String EC = "EC";

    /**
     * Named curve looked up in ECNamedCurveTable by getPublicKey and getPrivateKey to build the
     * domain parameters.
     */
    private static final String CURVE_NAME = "sm2p256v1";

    static {
        // Runs once at class load, so the provider is registered before any KeyFactory lookup;
        // addProvider changes nothing if a provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 获取私钥，强制转换
     *
     * @param pkcs8Key
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     */
    public static PrivateKey convertPKCS8ToPrivateKey(String pkcs8Key) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException {
        // The input must be the Base64 text of a DER PKCS#8 structure; key bytes the factory
        // cannot read make generatePrivate throw InvalidKeySpecException.
        byte[] decodePriv = Base64Util.decode(pkcs8Key);
        PKCS8EncodedKeySpec peks = new PKCS8EncodedKeySpec(decodePriv);
        // Needs a provider registered under the name "SYNONOR"; without one, getInstance throws
        // NoSuchProviderException.
        KeyFactory kf = KeyFactory.getInstance(EC, "SYNONOR");
        return kf.generatePrivate(peks);
    }

    /**
     * 获取公钥对象
     *
     * @param publicKey
     * @return
     * @throws Exception
     */
    public static PublicKey getPublicKey(String publicKey) throws Exception {
        // Expects at least 128 hex characters: the first 64 are X and the next 64 are Y, each a
        // 32-byte coordinate. Anything after 128 characters is ignored, and shorter input makes
        // substring throw.
        BigInteger X = new BigInteger(publicKey.substring(0, 64), 16);
        BigInteger Y = new BigInteger(publicKey.substring(64, 128), 16);
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(CURVE_NAME);//获取曲线参数
        ECDomainParameters ecDomainParameters = new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN());
        KeyFactory keyFactory = KeyFactory.getInstance(EC, "SYNONOR");  //创建秘钥工厂
        ECCurve ecurve = ecDomainParameters.getCurve(); //获取曲线
        //根据input信息创建了公钥的点坐标q
        ECPoint q = ecurve.createPoint(X, Y);
        // The curve, G and N are wrapped in a parameter spec so the provider can tie the point to
        // its curve; the cofactor is not passed.
        ECParameterSpec ecps = new ECParameterSpec(ecurve, ecDomainParameters.getG(), ecDomainParameters.getN());
        //创建公钥规格ECPublicKeySpec 公钥规格，ecps，利用公钥类型规格参数（椭圆曲线参数等） 和刚刚的点坐标生成公钥规格
        ECPublicKeySpec keySpec = new ECPublicKeySpec(q, ecps);
        //利用秘钥工厂 和 上面的公钥规格生成公钥对象
        PublicKey pk = keyFactory.generatePublic(keySpec);
        return pk;
    }

    /**
     * 生成X.509 公钥
     *
     * @param x509Bytes
     * @return
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    static public PublicKey convertPublicKeyEncodingToPublicKey(byte[] x509Bytes) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec eks = new X509EncodedKeySpec(x509Bytes);
        KeyFactory kf = KeyFactory.getInstance(EC, "SYNONOR");
        return kf.generatePublic(eks);
    }

    /**
     * 根据原始字节数组获取 JAVA 私钥对象（请确保您传入的是SM2的D分量）
     *
     * @param privateKeyBytes
     * @return
     */
    public static PrivateKey getPrivateKey(byte[] privateKeyBytes) {
        try {
            // 获取椭圆曲线参数
            ECNamedCurveParameterSpec sp = ECNamedCurveTable.getParameterSpec(CURVE_NAME);
            // ECNamedCurveSpec turns the curve into the java.security.spec form that the standard
            // ECPrivateKeySpec needs, and it keeps the curve name.
            java.security.spec.ECParameterSpec params = new ECNamedCurveSpec(sp.getName(), sp.getCurve(), sp.getG(),
                    sp.getN(), sp.getH());
            // Signum 1 reads the bytes as an unsigned big-endian number, so a D whose first byte
            // is 0x80 or above stays positive.
            ECPrivateKeySpec pkSpec = new ECPrivateKeySpec(new BigInteger(1, privateKeyBytes), params);
            // With no provider named, JCA uses the first registered provider that offers EC, which
            // may not be the provider the other methods here ask for.
            KeyFactory kf = KeyFactory.getInstance("EC");
            PrivateKey privateKey = kf.generatePrivate(pkSpec);

            return privateKey;
        } catch (Exception e) {
            // Any failure, such as a missing algorithm or a bad spec, is wrapped in
            // SYNONORException, so this method declares no checked exceptions.
            throw new SYNONORException("SM2私钥D分量转JCA PrivateKey对象异常", e);
        }
    }
}
