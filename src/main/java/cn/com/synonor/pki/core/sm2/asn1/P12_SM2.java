/*
 * Reads and writes an SM2 key container: a DER SEQUENCE of a version, a PrivateInfo holding the
 * SM4-CBC-encrypted private scalar D, and a CertInfo holding the DER X.509 certificate.
 * generatP12Data first checks that the key and the certificate match by signing and verifying a
 * fixed message. It then encrypts the 32-byte D with an IV and key that KDF derives from the
 * password, and returns the Base64 DER encoding. Reading runs the other way: getInstance(byte[])
 * parses the bytes, and getPrivateKeyBytes derives the same IV and key from the password to
 * decrypt D, so both sides must split the KDF output the same way.
 */
package cn.com.synonor.pki.core.sm2.asn1;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Integer;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Object;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Primitive;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.X509CertificateStructure;
import cn.com.synonor.pki.core.bouncycastle.crypto.digests.SM3Digest;
import cn.com.synonor.pki.core.bouncycastle.util.BigIntegers;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.crypto.symmetric.BlockCipherUtil;
import cn.com.synonor.pki.core.util.Base64Util;
import cn.com.synonor.pki.core.util.SignatureUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;

/**
 * P12数据结构
 * 
 */
public class P12_SM2 extends ASN1Object {

	/**
	 * Set to 1 when the object is built from parts, or to the parsed value when it is read;
	 * toASN1Primitive writes 1 in both cases.
	 */
	private ASN1Integer version;// 版本号
	private PrivateInfo privateInfo;// 私钥信息
	private CertInfo certInfo;// 公钥证书信息

	public P12_SM2(PrivateInfo privateInfo, CertInfo certInfo) {
		this.version = new ASN1Integer(1);
		this.privateInfo = privateInfo;
		this.certInfo = certInfo;
	}

	/**
	 * The sequence must have exactly three elements, in the order version, private info,
	 * certificate info; any other count is rejected before parsing starts.
	 */
	private P12_SM2(ASN1Sequence seq) {
		if (null == seq || seq.size() != 3) {
			throw new SYNONORException("sm2私钥文件格式不正确");
		}
		this.version = ASN1Integer.getInstance(seq.getObjectAt(0));
		this.privateInfo = PrivateInfo.getInstance(seq.getObjectAt(1));
		this.certInfo = CertInfo.getInstance(seq.getObjectAt(2));
	}

	public static P12_SM2 getInstance(Object obj) {
		if (obj instanceof P12_SM2) {
			return (P12_SM2) obj;
		}
		if (null != obj) {
			return new P12_SM2(ASN1Sequence.getInstance(obj));
		}
		return null;
	}

	/**
	 * 从文件字节数组生成
	 * 
	 * @param encoding
	 * @return
	 */
	public static P12_SM2 getInstance(byte[] encoding) {
		// ASN1Util turns the raw file bytes into a sequence, which then goes through the Object
		// overload and its three-element check.
		ASN1Sequence derSequence = ASN1Util.getDERSequence(encoding);
		return getInstance(derSequence);
	}

	/**
	 * 获取文件中X.509证书的Base64编码
	 * 
	 * @return
	 */
	public String getCertBase64() {
		String cert = "";
		// Without certificate info the result is an empty string, not null.
		if (null != certInfo) {
			cert = new String(Base64.encode(certInfo.getPublicKey()));
		}
		return cert;
	}

	/**
	 * 从文件中的X.509证书中获取公钥
	 * 
	 * @return
	 */
	public String getPublicKeyHex() {
		if (null == certInfo) {
			return "";
		}
		// 解析X.509
		SubjectPublicKeyInfo publicKeyData = X509CertificateStructure.getInstance(certInfo.getPublicKey())
				.getSubjectPublicKeyInfo();
		byte[] src = publicKeyData.getPublicKeyData().getBytes();
		byte[] dest = new byte[64];
		// If the key is longer than 64 bytes, for example 65 bytes with a leading format byte,
		// bytes 1 to 64 are taken as X and Y. Otherwise the key bytes are returned whole. This
		// gives the 128 hex characters that SM2KeyFactory.getPublicKey reads.
		if (src.length > 64){
			System.arraycopy(src, 1, dest, 0, dest.length);
			return Hex.toHexString(dest);
		}
		return Hex.toHexString(src);
	}

	/**
	 * SM4秘钥加密base64格式数据
	 * 
	 * @return
	 */
	public String getEncryPrivateKey() {
		String privateKeyBase64 = "";
		if (null != privateInfo) {
			privateKeyBase64 = new String(Base64.encode(privateInfo.getEncryPrivateKey()));
		}
		return privateKeyBase64;
	}

	/**
	 * 获取私钥原始分量
	 * 
	 * @param password
	 * @return
	 */
	public byte[] getPrivateKeyBytes(String password) {
		// privateInfo must be set, because it is read before the try block.
		byte[] encryPrivateKey = privateInfo.getEncryPrivateKey();
		try {
			// Derives the same IV and key as generatP12Data; any exception from derivation or
			// decryption, including one caused by a null password, is reported as a wrong
			// password.
			byte[] hash = KDF(password.getBytes());
			byte[] iv = new byte[16];
			System.arraycopy(hash, 0, iv, 0, 16);
			byte[] key = new byte[16];
			System.arraycopy(hash, 16, key, 0, 16);
			// 解密密钥
			byte[] plainText = BlockCipherUtil.sm4_cbc(false, iv, key, encryPrivateKey);
			return plainText;
		} catch (Exception e) {
			throw new SYNONORException("SM2私钥文件密码错误");
		}
	}

	// 由口令经SM3派生32字节，前16字节作IV，后16字节作SM4密钥
	private static byte[] KDF(byte[] data) {
		// These four bytes are appended after the password before hashing; one 32-byte SM3 output
		// covers both the IV and the key, so only one round is run.
		byte[] ctx = new byte[] { 0, 0, 0, 1 };
		SM3Digest sm3 = new SM3Digest();
		sm3.update(data, 0, data.length);
		sm3.update(ctx, 0, ctx.length);
		byte[] value = new byte[32];
		sm3.doFinal(value, 0);
		return value;
	}

	/**
	 * 生成P12
	 *
	 * @param privateKey
	 * @param x509Cert
	 * @param password
	 * @return
	 */
	public static byte[] generatP12Data(PrivateKey privateKey, X509Certificate x509Cert, String password) {
		// 验证签名
		PublicKey publicKey = x509Cert.getPublickey();
		// 对消息首先签名，验证公钥证书私钥匹配
		byte[] source = "synonor".getBytes();
		String alg = "SM3WITHSM2";
		// A fixed message is signed with the private key and verified with the certificate's
		// public key; if the check fails, the two are not a pair and nothing is encrypted.
		byte[] signBase64Data = SignatureUtil.P1MessageSign(alg, source, privateKey);
		System.out.println("签名值: " + new String(signBase64Data));
		boolean verify = SignatureUtil.P1MessageVerify(alg, source, signBase64Data, publicKey);
		if (!verify) {
			throw new SYNONORException("公钥证书和私钥不匹配");
		}
		byte[] cipherText = null;
		byte[] p12Base64Data = null;
		try {
			// The key must be a java.security ECPrivateKey; any other type fails the cast and is
			// reported as an encryption error.
			ECPrivateKey ecPrivateKey = (ECPrivateKey) privateKey;
			// D is padded on the left with zeros to exactly 32 bytes, so the plaintext always has
			// the same length; for example, a D with 31 significant bytes gets one leading zero
			// byte.
			byte[] Dbytes = BigIntegers.asUnsignedByteArray(32, ecPrivateKey.getS());
			// 对私钥加密，生成 SM4 密钥
			byte[] hash = KDF(password.getBytes());
			byte[] iv = new byte[16];
			System.arraycopy(hash, 0, iv, 0, 16);
			byte[] key = new byte[16];
			System.arraycopy(hash, 16, key, 0, 16);
			cipherText = BlockCipherUtil.sm4_cbc(true, iv, key, Dbytes);
		} catch (Exception e) {
			throw new SYNONORException("私钥SM4加密发生异常", e);
		}
		try {
			PrivateInfo privateInfo = new PrivateInfo(cipherText);
			// 公钥证书
			CertInfo certInfo = new CertInfo(x509Cert.getCertStructure().getEncoded());
			// 返回数据包
			P12_SM2 p12_sm2 = new P12_SM2(privateInfo, certInfo);
			// The result is the Base64 text of the DER encoding, returned as bytes, not the raw
			// DER.
			p12Base64Data = Base64Util.encode(p12_sm2.getEncoded());
		} catch (Exception e) {
			throw new SYNONORException("生成SM2私钥证书数据发生异常");
		}
		return p12Base64Data;
	}

	public ASN1Integer getVersion() {
		return version;
	}

	public PrivateInfo getPrivateInfo() {
		return privateInfo;
	}

	public CertInfo getCertInfo() {
		return certInfo;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The version is written as the constant 1, not taken from the version field.
		v.add(new ASN1Integer(1));
		v.add(this.privateInfo);
		v.add(this.certInfo);
		return new DERSequence(v);
	}
}
