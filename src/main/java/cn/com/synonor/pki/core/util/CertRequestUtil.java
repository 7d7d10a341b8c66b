/*
 * Builds and checks PKCS#10 certification requests. generateP10 puts the DN as subject and the key
 * pair's public key into a request, signs it with the private key using the given signature
 * algorithm, and returns the DER encoding as Base64 bytes. verifyP10 undoes the Base64 step and
 * checks that signature with the public key carried inside the request, using the SYNONOR
 * provider. Both methods throw SYNONORException on failure, and extending BasePKICore makes its
 * provider registration run before either method.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaX509ContentVerifierProviderBuilder;
import cn.com.synonor.pki.core.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS10CertificationRequest;
import cn.com.synonor.pki.core.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.security.KeyPair;

/**
 * 
 * <pre>
 * 请求申请证书
 * </pre>
 *
 */
public class CertRequestUtil extends BasePKICore{

	/**
	 * 生成待签发数据P10<br>
	 * 
	 * @param algorithm
	 *            签名算法， 1.2.156.10197.1.501(sm2算法), 1.2.840.113549.1.1.11（rsa算法）
	 * @param DN
	 *            证书主体DN ，例如CN=张三,C=CN
	 * @param keyPair
	 *            密钥对，公钥用于证书申请，私钥用于P10签名
	 * @return base64编码的P10数据
	 */
	public static byte[] generateP10(String algorithm, String DN, KeyPair keyPair) {
		try {
			//主题
			X500Name subject = new X500Name(DN);

			JcaPKCS10CertificationRequestBuilder pkcs10 = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
			// The signer is built from the private key, so the request only verifies later if that
			// private key matches the public key placed in it.
			PKCS10CertificationRequest p10 = pkcs10.build(new JcaContentSignerBuilder(algorithm).build(keyPair.getPrivate()));
			
			//生成base64码的P10
			byte[] base64P10Data = Base64Util.encode(p10.getEncoded());
			return base64P10Data;			
		} catch (Exception e) {
			throw new SYNONORException("产生P10申请数据发生异常",e);
		}
	}
	
	/**
	 * 验证P10数据
	 * 
	 * @param base64String
	 *            base64编码P10
	 */
	public static boolean verifyP10(String base64String) {
		if (null == base64String || "".equals(base64String)) {
			throw new SYNONORException("PKCS10数据为空");
		}
		try {
			PKCS10CertificationRequest pkcs10CertificationRequest = new PKCS10CertificationRequest(
					Base64.decode(base64String));

			// A true result shows only that the request was signed by the key it carries; it
			// proves nothing about the subject DN.
			return pkcs10CertificationRequest.isSignatureValid(
					new JcaX509ContentVerifierProviderBuilder().setProvider("SYNONOR")
							.build(pkcs10CertificationRequest.getSubjectPublicKeyInfo()));
		} catch (Exception e) {
			// Any decoding or parsing failure is thrown, so a false result means only that the
			// signature did not match.
			throw new SYNONORException("PKCS10数据验证失败", e);
		}
	
	}
}
