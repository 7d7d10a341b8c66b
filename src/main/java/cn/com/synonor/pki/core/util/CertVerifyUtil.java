/*
 * Checks certificates against an issuer certificate and against CRLs. The public verifyByIssueCert
 * overloads turn Base64 strings or streams into JCA certificates through
 * CertUtil.getX509Certificate and pass both to the private overload. That overload returns true
 * only if the key algorithms match, the issuer's key verifies the signature and the certificate is
 * inside its validity period. The verifyCertByCRL methods return true unless the CRL lists the
 * certificate, which is given either as a hex serial or as a certificate.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;

/**
 * 证书验证
 */
public class CertVerifyUtil extends BasePKICore{

	/**
	 * 证书Base64链验证<br>
	 * RootCert验证是否是IssueCert的签发证书<br>
	 * 
	 * @param rootCertBase64
	 *            签发者证书
	 * @param issueCertBase64
	 *            待验证证书
	 * @return
	 */
	public static boolean verifyByIssueCert(String rootCertBase64,
			String issueCertBase64) {

		if (rootCertBase64==null||"".equals(rootCertBase64)) {
			throw new SYNONORException("根证书base64编码数据为空");
		}
		if (issueCertBase64==null||"".equals(issueCertBase64)) {			
			throw new SYNONORException("签发证书base64编码数据为空");
		}
		// Base64Util.decode yields raw bytes, which getX509Certificate then parses; an unaccepted
		// PEM label gives null, and the private overload then returns false.
		X509Certificate rootCert = CertUtil.getX509Certificate(new ByteArrayInputStream(Base64Util.decode(rootCertBase64)));
		X509Certificate issueCert = CertUtil.getX509Certificate(new ByteArrayInputStream(Base64Util.decode(issueCertBase64)));

		return verifyByIssueCert(rootCert, issueCert);
	}

	/**
	 * 证书无链验证<br>
	 * RootCert验证是否是IssueCert的签发证书<br>
	 * 
	 * @param rootCertInputStream
	 *            签发者证书
	 * @param issueCertInputStream
	 *            待验证证书
	 * @return
	 */
	public static boolean verifyByIssueCert(InputStream rootCertInputStream, InputStream issueCertInputStream) {
		if (rootCertInputStream==null) {
			throw new SYNONORException("终端实体证书base64编码数据为空");
		}
		if (issueCertInputStream==null) {			
			throw new SYNONORException("签发证书base64编码数据为空");
		}
		try {
			X509Certificate rootCert = CertUtil.getX509Certificate(rootCertInputStream);
			X509Certificate issueCert = CertUtil.getX509Certificate(issueCertInputStream);
			if (rootCert==null||issueCert==null) {
				throw new SYNONORException("解析证书失败");
			}
			return verifyByIssueCert(rootCert, issueCert);
		}
		finally{
			// getX509Certificate already closes each stream it reads; closing again here covers
			// the case where the first parse throws before the second stream is read.
			try {
				rootCertInputStream.close();
				issueCertInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 证书无链验证<br>
	 * RootCert验证是否是IssueCert的签发证书<br>
	 * 
	 * @param rootCert
	 *            签发者证书
	 * @param issueCert
	 *            待验证证书
	 * @return
	 */
	private static boolean verifyByIssueCert(X509Certificate rootCert,
			X509Certificate issueCert) {

		try {

			// Example: an RSA issuer key and an EC subject key give different algorithm names, so
			// the result is false before any signature check.
			String rootCertAlgorithm = rootCert.getPublicKey().getAlgorithm();
			String issueCertAlgorithm = issueCert.getPublicKey().getAlgorithm();
			// 根证书与签发证书算法必须一致
			if (!issueCertAlgorithm.equals(rootCertAlgorithm)) {
				return false;
			}

			// 证书的签发验证
			issueCert.verify(rootCert.getPublicKey(), "SYNONOR");

			// 验证证书是否过期或无效
			issueCert.checkValidity();

		} catch (Exception e) {

			// The signature check with the SYNONOR provider and checkValidity against the current
			// time both report failure by throwing, so every exception, including an expired
			// certificate, ends here as false.
			return false;
		}
		return true;
	}

	/**
	 * 根据CRL查询证书是否被吊销,true有效，false吊销
	 * 
	 * @param x509Crl
	 *            CRL对象
	 * @param certSN
	 *            证书序列号Hex字符串
	 * @return
	 */
	public static boolean verifyCertByCRL(X509CRL x509Crl, String certSN) {

		if (certSN == null || "".equals(certSN) || x509Crl == null) {
			throw new SYNONORException("证书序列号或CRL对象不能为空");
		}
		// Hex bytes are read as an unsigned big-endian number, so "01F4" and "1F4" give serial 500.
		X509CRLEntry x509CRLEntry = x509Crl.getRevokedCertificate(new BigInteger(1, Hex.decode(certSN)));

		if (x509CRLEntry != null) {
			return false;
		}
		return true;
	}

	public static boolean verifyCertByCRL(X509CRL x509Crl,
			X509Certificate cert) {
		if (cert == null || x509Crl == null) {
			throw new SYNONORException("证书或CRL对象不能为空");
		}
		// Revocation is decided by the CRL's own isRevoked lookup; a certificate the CRL does not
		// list counts as valid.
		if (x509Crl.isRevoked(cert)) {
			return false;
		}
		return true;
	}

}
