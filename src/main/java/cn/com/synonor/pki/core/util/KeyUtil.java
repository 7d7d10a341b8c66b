/*
 * Creates key pairs and loads private keys for RSA and SM2. generateKeyPair runs a JCA
 * KeyPairGenerator from the provider named "SYNONOR", either as RSA with a chosen modulus size or
 * as EC on the sm2p256v1 curve. The getPrivateKeyBySM2 path and stream overloads read bytes and
 * hand them to the byte-array form, which parses an SM2 PKCS#12 structure through P12_SM2 and
 * SM2KeyFactory. getPrivateKeyByPFX routes a path to its byte-array form in the same way for
 * standard PKCS#12 stores, and getPrivateKeyByJKS reads a JKS file by alias.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.jce.provider.BouncyCastleProvider;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.sm2.SM2KeyFactory;
import cn.com.synonor.pki.core.sm2.asn1.P12_SM2;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Enumeration;

/**
 * 密钥相关工具类
 *
 */
public class KeyUtil extends BasePKICore {

    /**
     * RSA
     */
    public static final String RSA = "RSA";
    /**
     * SM2
     */
    public static final String SM2 = "SM2";
    /**
     * SM2椭圆曲线名称
     */
    private static final String CURVE_NAME = "sm2p256v1";

    static {
        // Runs once when the class is loaded; Security.addProvider returns -1 and changes nothing
        // if a provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 生成密钥对
     *
     * @param keyType   密钥类型 RSA或SM2
     * @param keyLength 当type为RSA时才有用，rsa密钥长度
     * @return 密钥对
     */
    public static KeyPair generateKeyPair(String keyType, int keyLength) {
        KeyPairGenerator keyPair = null;

        // The type check ignores case, so "rsa" and "Sm2" pass; after it exactly one of the two
        // branches below sets keyPair, so the final generateKeyPair call never sees null.
        if (!KeyUtil.RSA.equalsIgnoreCase(keyType) && !KeyUtil.SM2.equalsIgnoreCase(keyType)) {
            throw new SYNONORException("密钥类型只能是[" + KeyUtil.SM2 + "]或者[" + KeyUtil.RSA + "]");
        }

        if (KeyUtil.RSA.equalsIgnoreCase(keyType)) {
            try {
                keyPair = KeyPairGenerator.getInstance("RSA", "SYNONOR");
                // keyLength is the RSA modulus size in bits, used with public exponent F4 (65537);
                // an unsupported size fails here and is wrapped with its cause.
                keyPair.initialize(new RSAKeyGenParameterSpec(keyLength, RSAKeyGenParameterSpec.F4), new SecureRandom());
            } catch (Exception e) {
                throw new SYNONORException("RSA密钥对生成发生异常", e);
            }
        }

        if (KeyUtil.SM2.equalsIgnoreCase(keyType)) {
            try {
                keyPair = KeyPairGenerator.getInstance("EC", "SYNONOR");
                // SM2 keys are EC keys on the named sm2p256v1 curve, so keyLength plays no part
                // for this type.
                keyPair.initialize(new ECGenParameterSpec(CURVE_NAME));
            } catch (Exception e) {
                throw new SYNONORException("SM2密钥对生成发生异常", e);
            }
        }

        return keyPair.generateKeyPair();
    }

    /**
     * 获取sm2私钥
     *
     * @param filePath SM2私钥证书文件路径
     * @param password p12密码
     * @return 私钥
     */
    public static PrivateKey getPrivateKeyBySM2(String filePath, String password) {
        if (null == filePath)
            throw new SYNONORException("SM2私钥证书文件路径为空");
        // Only the path and stream overloads check their arguments; the byte-array overload goes
        // straight to parsing.
        if (null == password)
            throw new SYNONORException("密码为空");

        byte[] encoding = FileUtil.read(filePath);
        return getPrivateKeyBySM2(encoding, password);
    }

    /**
     * 获取sm2私钥
     *
     * @param inputStream sm2私钥输入流
     * @param password    密码
     * @return 私钥PrivateKey
     */
    public static PrivateKey getPrivateKeyBySM2(InputStream inputStream, String password) {

        if (null == inputStream)
            throw new SYNONORException("sm2私钥输入流对象[inputStream]为空");
        if (null == password)
            throw new SYNONORException("密码为空");

        byte[] encoding;
        try {
            encoding = FileUtil.read(inputStream);
        } catch (Exception e) {
            throw new SYNONORException("sm2私钥输入流读取异常", e);
        }

        return getPrivateKeyBySM2(encoding, password);
    }


    /**
     * 获取sm2私钥
     *
     * @param fileData p12证书字节流数据
     * @param password p12密码
     * @return PrivateKey私钥
     */
    public static PrivateKey getPrivateKeyBySM2(byte[] fileData, String password) {
        // The structure is parsed without the password; the password is used only to extract the
        // encoded private key, which SM2KeyFactory then turns into a PrivateKey.
        P12_SM2 p12_sm2 = P12_SM2.getInstance(fileData);

        //私钥编码串
        byte[] privateKeyBytes = p12_sm2.getPrivateKeyBytes(password);

        //私钥
        PrivateKey privateKey = SM2KeyFactory.getPrivateKey(privateKeyBytes);

        return privateKey;
    }

    /**
     * 获取PFX或P12证书中的私钥
     *
     * @param filePath pfx,p12证书文件名称
     * @param password 密码
     * @return 私钥PrivateKey
     */
    public static PrivateKey getPrivateKeyByPFX(String filePath, String password) {

        if (null == filePath)
            throw new SYNONORException("PFX文件路径为空");
        if (null == password)
            throw new SYNONORException("密码为空");

        //获取文件字节流数据
        byte[] encoding = FileUtil.read(filePath);

        return getPrivateKeyByPFX(encoding, password);
    }

    /**
     * 获取PFX证书中第一个别名对应的私钥
     *
     * @param fileData pfx证书字节流数据
     * @param password pfx密码
     * @return 私钥PrivateKey
     */
    public static PrivateKey getPrivateKeyByPFX(byte[] fileData, String password) {

        PrivateKey privateKey = null;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream is = new ByteArrayInputStream(fileData);
            // The same password unlocks the store and, in getKey below, the key entry, so a store
            // whose key password differs from its store password fails at getKey.
            ks.load(is, password.toCharArray());
            is.close();

            Enumeration<String> aliases = ks.aliases();
            String keyAlias = null;
            // Only the first alias from the enumeration is used; for an empty store keyAlias stays
            // null and is still passed to getKey.
            if (aliases.hasMoreElements()) {
                keyAlias = aliases.nextElement();
            }
            // Any failure, including a ClassCastException when the entry is not a private key, is
            // wrapped with its cause.
            privateKey = (PrivateKey) ks.getKey(keyAlias, password.toCharArray());

        } catch (Exception e) {
            throw new SYNONORException("PFX解析异常", e);
        }

        return privateKey;
    }


    /**
     * 通过jks获取私钥
     *
     * @param filePath 证书路径
     * @param password JKS密码
     * @param alias    读取证书的别名，同keytool生成密钥时输入的值
     * @return 私钥
     */
    public static PrivateKey getPrivateKeyByJKS(String filePath, String password, String alias) {

        if (null == filePath)
            throw new SYNONORException("filePath为空");

        if (null == password)
            throw new SYNONORException("password为空");

        if (null == alias)
            throw new SYNONORException("alias为空");

        KeyStore keyStore = null;
        PrivateKey privateKey = null;
        try {

            keyStore = KeyStore.getInstance("JKS");
            // try-with-resources closes the file stream even when load throws on a wrong password
            // or a bad format.
            try (InputStream inputStream = new FileInputStream(filePath)) {
                keyStore.load(inputStream, password.toCharArray());
            }

            // KeyStore.getKey returns null when the alias does not exist or names no key entry, so
            // this method can return null without throwing.
            privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());

        } catch (KeyStoreException e) {
            // Each checked exception is rewrapped carrying only its message; the original
            // exception is not attached as the cause.
            throw new SYNONORException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new SYNONORException(e.getMessage());
        } catch (IOException e) {
            throw new SYNONORException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new SYNONORException(e.getMessage());
        } catch (CertificateException e) {
            throw new SYNONORException(e.getMessage());
        } catch (UnrecoverableKeyException e) {
            throw new SYNONORException(e.getMessage());
        }

        return privateKey;
    }

}
