/*
 * Produces and checks digital signatures through the JCA provider registered as "SYNONOR". There
 * are two kinds: raw (P1) signatures over strings, byte arrays or streamed files, and PKCS#7/CMS
 * SignedData that carries the signer certificate, with or without the signed content embedded.
 * Every signature leaves as Base64 bytes, and every verifier Base64-decodes its signature before
 * checking. Non-string inputs to the string helpers are first turned into key-sorted JSON so that
 * both ends hash identical text. CMS verification rebuilds the structure, pairs each signer with
 * its certificate by signer id, and returns true once any signer verifies.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encodable;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Integer;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1OctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Set;
import cn.com.synonor.pki.core.bouncycastle.asn1.BERSet;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERNull;
import cn.com.synonor.pki.core.bouncycastle.asn1.DEROctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSet;
import cn.com.synonor.pki.core.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.ContentInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.SignedData;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.SignerInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.cert.X509CertificateHolder;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaCertStore;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSProcessableByteArray;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSSignedData;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSSignedDataGenerator;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSTypedData;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformation;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformationStore;
import cn.com.synonor.pki.core.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import cn.com.synonor.pki.core.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import cn.com.synonor.pki.core.bouncycastle.operator.ContentSigner;
import cn.com.synonor.pki.core.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cn.com.synonor.pki.core.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import cn.com.synonor.pki.core.bouncycastle.util.Store;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.sm2.SM2KeyFactory;
import cn.com.synonor.pki.core.x509.X509Certificate;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class SignatureUtil extends BasePKICore {

	/**
	 * Provider name passed to every Signature.getInstance call and every JCA builder here. If no
	 * provider with this name is registered, the JCA lookups throw, and each method wraps that in
	 * SYNONORException.
	 */
	public static final String BC = "SYNONOR";

	/**
	 * 如果非签名源数据，是集合类如Map，List等，为保证发送端和接收端加解签时数据的一致性，这里提供按字段排序后转换成json格式字段
	 * 
	 * @param obj
	 * @return
	 */
	public static String getSortJsonStr(Object obj) {
		// A String is returned untouched, so signing a String through the Object overload gives
		// the same bytes as the String overload.
		if (obj instanceof String) {
			return (String) obj;
		}
		// MapSortField makes fastjson emit map keys in sorted order. For example, a map built as
		// b=1 then a=2 serializes as {"a":2,"b":1}, so the sender and the receiver produce the
		// same text whatever their map iteration order.
		return JSONObject.toJSONString(obj, SerializerFeature.MapSortField);
	}

	/**
	 * 
	 * @param privateKey 密钥的base64格式（pkcs8格式）
	 * @param sourceData 待签名原文
	 * @return
	 */
	public static String doSign(String privateKey, Object sourceData) {
		// data is statically a String, so this call binds to the String overload rather than
		// recursing into this one.
		String data = getSortJsonStr(sourceData);
		return doSign(privateKey, data);
	}

	/**
	 * 用私钥对信息生成数字签名
	 * 
	 * @param privateKey 密钥的base64格式（pkcs8格式）
	 * @param sourceData 待签名原文
	 * @return
	 */
	public static String doSign(String privateKey, String sourceData) {
		PrivateKey privkey;
		try {
			// The key is Base64 PKCS#8 text. Any decoding failure is rethrown as SYNONORException
			// with the original as cause.
			privkey = SM2KeyFactory.convertPKCS8ToPrivateKey(privateKey);
		} catch (Exception e) {
			throw new SYNONORException("p8字符串解码成私钥对象发生异常",e);
		}
		// UTF-8 is fixed here so that the verifier, which also uses UTF-8, hashes the same bytes
		// regardless of the platform default charset.
		byte[] signData = P1MessageSign("SM3WITHSM2", sourceData.getBytes(Charset.forName("UTF-8")), privkey);
		// P1MessageSign already returns Base64 bytes, so this String is Base64 text rather than
		// the raw signature.
		return new String(signData);
	}

	/**
	 * 用公钥检验数字签名的合法性
	 * 
	 * @param publicKey 公钥base64格式（x.509）
	 * @param sourceData 签名的原始数据
	 * @param signValue 即数字签名
	 * @return
	 * @throws Exception
	 */
	public static boolean verifySignByPublicKey(String publicKey, Object sourceData, String signValue)
			throws Exception {
		return verifySignByPublicKey(publicKey, getSortJsonStr(sourceData), signValue);
	}

	/**
	 * 用公钥检验数字签名的合法性
	 * 
	 * @param publicKey 公钥base64格式（x.509）
	 * @param sourceData 签名的原始数据
	 * @param signValue 即数字签名
	 * @return
	 * @throws Exception
	 */
	public static boolean verifySignByPublicKey(String publicKey, String sourceData, String signValue)
			throws Exception {
		// The public key argument is Base64 X.509 (SubjectPublicKeyInfo) text. The signature
		// string is passed as bytes because P1MessageVerify decodes the Base64 itself.
		PublicKey pubKey = SM2KeyFactory.getPublicKey(publicKey);
		return P1MessageVerify("SM3WITHSM2", sourceData.getBytes(Charset.forName("UTF-8")), signValue.getBytes(), pubKey);
	}

	/**
	 * ************************ P1消息签名
	 * 
	 * @param algorithm
	 * @param source
	 * @param privateKey
	 * @return
	 */
	public static byte[] P1MessageSign(String algorithm, byte[] source, PrivateKey privateKey) {
		byte[] signData = null;

		try {
			// A new Signature instance is made on each call, so no signing state is shared between
			// threads or calls.
			Signature signature = Signature.getInstance(algorithm, BC);
			signature.initSign(privateKey);
			signature.update(source);
			// Every failure (unknown algorithm, missing provider, wrong key type) becomes
			// SYNONORException. The raw signature is then Base64-encoded before it is returned.
			signData = signature.sign();
		} catch (Exception e) {
			throw new SYNONORException("P1消息签名发生异常",e);
		}
		// 签名结果进行base64编码
		return  Base64Util.encode(signData);
	}

	/**
	 * 
	 * @param algorithm
	 * @param source
	 * @param signData  已经进行base64编码的签名结果
	 * @param publicKey
	 * @return
	 */
	public static boolean P1MessageVerify(String algorithm, byte[] source, byte[] signData, PublicKey publicKey) {
		boolean flag = false;

		try {
			Signature signature = Signature.getInstance(algorithm, BC);
			signature.initVerify(publicKey);
			signature.update(source);
			// signData must be Base64. It is decoded here, and a signature that decodes but does
			// not match yields false. Exceptions from decoding or from the provider are rethrown
			// instead of returning false.
			flag = signature.verify(Base64.decode(signData));
		} catch (Exception e) {
			throw new SYNONORException("P1消息签名验证发生异常",e);
		}

		return flag;
	}

	/**
	 * ************************ P1文件签名
	 * 
	 * @param algorithm
	 * @param filePath
	 * @param privateKey
	 * @return
	 */
	public static byte[] P1FileSign(String algorithm, String filePath, PrivateKey privateKey) {
		byte[] signData = null;
		InputStream inputStream = null;

		try {
			// The stream is opened inside the try block, so a missing file is reported as a
			// signing failure and the finally block still runs.
			inputStream = new FileInputStream(filePath);
			Signature signature = Signature.getInstance(algorithm, BC);
			signature.initSign(privateKey);
			// The file is hashed in 64 KiB chunks, so its size is not bounded by memory. For
			// example, a 150,000-byte file feeds updates of 65536, 65536 and 18928 bytes.
			byte[] buffer = new byte[65536];
			int len = 0;
			// Only len bytes are passed, so stale bytes from an earlier, fuller read are never
			// hashed.
			while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
				signature.update(buffer, 0, len);
			}
			signData = signature.sign();
		} catch (Exception e) {
			throw new SYNONORException("P1文件签名发生异常",e);
		} finally {
			// A failure while closing is only printed and does not replace the method's result or
			// exception.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// 签名结果进行base64编码
		return Base64Util.encode(signData);
	}

	/**
	 * 
	 * @param algorithm
	 * @param filePath
	 * @param signData
	 * @param publicKey
	 * @return
	 */
	public static boolean P1FileVerify(String algorithm, String filePath, byte[] signData, PublicKey publicKey) {
		boolean flag = false;
		InputStream inputStream = null;

		try {
			inputStream = new FileInputStream(filePath);
			Signature signature = Signature.getInstance(algorithm, BC);
			signature.initVerify(publicKey);
			byte[] buffer = new byte[65536];
			int len = 0;
			while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
				signature.update(buffer, 0, len);
			}
			// As with P1MessageVerify, the Base64 signature is decoded at this point, and a
			// mismatch returns false rather than throwing.
			flag = signature.verify(Base64.decode(signData));
		} catch (Exception e) {
			throw new SYNONORException("P1文件签名验证发生异常",e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return flag;
	}

	/**
	 * ************************ P7消息签名，自带原文
	 * 
	 * @param algorithm
	 * @param source
	 * @param privateKey
	 * @param x509Cert
	 * @return
	 */
	public static byte[] P7MessageSignAttach(String algorithm, byte[] source, PrivateKey privateKey,
			X509Certificate x509Cert) {
		return P7MessageSignAttach(algorithm, source, privateKey, x509Cert, true);
	}

	/**
	 * ************************ P7消息签名，自带原文
	 * 
	 * @param algorithm
	 * @param source
	 * @param privateKey
	 * @param x509Cert
	 * @param checkCertDate
	 *            检查证书有效期
	 * @return
	 */
	public static byte[] P7MessageSignAttach(String algorithm, byte[] source, PrivateKey privateKey,
			X509Certificate x509Cert, boolean checkCertDate) {
		return getP7SignedByteData(algorithm, source, privateKey, x509Cert, true, checkCertDate);
	}

	/**
	 * 签名
	 * 
	 * @param algorithm
	 */
	private static byte[] getP7SignedByteData(String algorithm, byte[] source, PrivateKey privateKey,
			X509Certificate x509Cert, boolean encapsulate, boolean checkCertDate) {
		byte[] p7SignedData = null;

		// The algorithm is checked before the key and the certificate, so with several bad
		// arguments the algorithm error is the one reported.
		if (algorithm == null || "".equals(algorithm)) {
			throw new SYNONORException("签名算法[algorithm]为空");
		}

		// 检查证书对象产生签名的私钥对象
		if (null == privateKey) {
			throw new SYNONORException("签名私钥对象[privateKey]为空");
		}
		if (null == x509Cert) {
			throw new SYNONORException("证书对象[x509Certificate]为空");
		}
		try {
			List certList = new ArrayList();
			CMSTypedData msg = null;
			// For SM3WITHSM2 (matched case-insensitively), the content is typed with the GM
			// sm2_data OID. Any other algorithm uses the default PKCS#7 data type. verifyPKCS7 and
			// getContentByP7SignedData rely on these two types.
			if ("SM3WITHSM2".equalsIgnoreCase(algorithm)) {
				msg = new CMSProcessableByteArray(GMObjectIdentifiers.sm2_data, source);
			} else {
				msg = new CMSProcessableByteArray(source);
			}
			// The certificate is re-parsed from its encoding so that the CMS builders receive
			// their own holder type.
			X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(x509Cert.getEncoded());

			// The validity check throws inside the try block, so an expired certificate reaches
			// the caller as "PKCS7签名异常" with the expiry exception as its cause.
			if(checkCertDate && !x509CertificateHolder.isValidOn(new Date())) {
				throw new SYNONORException("证书对象[x509Certificate]已经过期");
			}
			
			certList.add(x509CertificateHolder);
			Store certs = new JcaCertStore(certList);
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

			// The content signer and the digest calculator provider both come from the same named
			// provider, so the SM2/SM3 algorithms are resolved consistently.
			ContentSigner contentSigner = new JcaContentSignerBuilder(algorithm).setProvider(BC).build(privateKey);

			// Only one signer is added, identified by the same certificate holder, so the output
			// contains exactly one SignerInfo and one certificate.
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()).build(contentSigner,
							x509CertificateHolder));

			// encapsulate 为true时带原文
			gen.addCertificates(certs);
			// When encapsulate is true the content is embedded (attached). When it is false the
			// output omits it, and the verifier must be given the same bytes separately.
			CMSSignedData sigData = gen.generate(msg, encapsulate);
			p7SignedData = sigData.getEncoded();
		} catch (Exception e) {
			throw new SYNONORException("PKCS7签名异常",e);
		}

		// base64
		if (p7SignedData != null) {
			// The DER output is returned as Base64 bytes, which the P7 verify methods expect as
			// input.
			p7SignedData = Base64.encode(p7SignedData);
		}

		return p7SignedData;
	}

	/**
	 * Extracts the embedded content of a Base64 attached P7 signature without verifying anything.
	 * It throws if the content is absent (detached) or typed other than sm2_data or PKCS#7 data.
	 */
	public static String getContentByP7SignedData(String p7Base64SignedData) {
		// The outer ContentInfo is unwrapped to the SignedData, whose own ContentInfo holds the
		// signed content.
		ASN1Sequence p7signedDataSeq = (ASN1Sequence) ASN1Util.bytesToDERObj(Base64Util.decode(p7Base64SignedData));
		ContentInfo contentInfo = ContentInfo.getInstance(p7signedDataSeq);
		SignedData signedData = SignedData.getInstance(contentInfo.getContent());

		byte[] source = null;
		ContentInfo sourceContentInfo = signedData.getContentInfo();
		ASN1ObjectIdentifier sourceContentType = sourceContentInfo.getContentType();
		ASN1Encodable sourceContent = sourceContentInfo.getContent();
		if ((GMObjectIdentifiers.sm2_data.equals(sourceContentType))
				|| (PKCSObjectIdentifiers.data.equals(sourceContentType))) {
			// A detached signature has no content here, which is reported as an empty original
			// text.
			if (null == sourceContent) {
				throw new SYNONORException("签名原文为空");
			} else {
				source = ((ASN1OctetString) sourceContent).getOctets();
			}
		} else {
			throw new SYNONORException("不能识别的原文类型->" + sourceContentType.getId());
		}
		// The bytes become a String with the platform default charset, not UTF-8.
		return new String(source);
	}

	/**
	 * ************************ P7消息验签，自带原文
	 * 
	 * @param p7Base64SignedData
	 *            base64格式
	 * @return true验签成功，false验签失败。
	 */
	public static boolean P7MessageVerifyAttach(byte[] p7Base64SignedData) {
		return P7MessageVerifyAttach(p7Base64SignedData, true);
	}

	/**
	 * ************************ P7消息验签，自带原文
	 * 
	 * @param p7Base64SignedData
	 *            base64格式
	 * @param checkCertDate
	 *            true 则验证证书有效期
	 * @return true验签成功，false验签失败。
	 */
	public static boolean P7MessageVerifyAttach(byte[] p7Base64SignedData, boolean checkCertDate) {
		// The null check sits before the try block, so this message is not wrapped as a
		// verification failure.
		if (p7Base64SignedData == null) {
			throw new SYNONORException("请传base64签名结果");
		}
		// 解签
		try {
			// The parameter is reused to hold the decoded DER. A null source tells verifyPKCS7
			// that the content is embedded.
			p7Base64SignedData = Base64Util.decode(p7Base64SignedData);
			return verifyPKCS7(null, p7Base64SignedData, checkCertDate);
		} catch (Exception e) {
			throw new SYNONORException("P7签名验证失败",e);
		}
	}

	/**
	 * ************************ P7消息签名，不带原文
	 * 
	 * @param algorithm
	 * @param source
	 * @param privateKey
	 * @param x509Cert
	 * @return
	 */
	public static byte[] P7MessageSignDetach(String algorithm, byte[] source, PrivateKey privateKey,
			X509Certificate x509Cert) {
		return P7MessageSignDetach(algorithm, source, privateKey, x509Cert, true);
	}

	/**
	 * ************************ P7消息签名，不带原文
	 * 
	 * @param algorithm
	 * @param source
	 * @param privateKey
	 * @param x509Cert
	 * @param checkCertDate
	 *            检查证书有效期
	 * @return
	 */
	public static byte[] P7MessageSignDetach(String algorithm, byte[] source, PrivateKey privateKey,
			X509Certificate x509Cert, boolean checkCertDate) {
		return getP7SignedByteData(algorithm, source, privateKey, x509Cert, false, checkCertDate);
	}

	/**
	 * ************************ P7消息验签，不带原文
	 * 
	 * @param source
	 *            原文
	 * @param p7Base64SignedData
	 *            base64格式
	 * @return true验签成功，false验签失败。
	 */
	public static boolean P7MessageVerifyDetach(byte[] source, byte[] p7Base64SignedData) {
		return P7MessageVerifyDetach(source, p7Base64SignedData, true);
	}

	/**
	 * ************************ P7消息验签，不带原文
	 * 
	 * @param source
	 *            原文
	 * @param p7Base64SignedData
	 *            base64格式
	 * @param checkCertDate
	 *            true 则验证证书有效期
	 * @return
	 */
	public static boolean P7MessageVerifyDetach(byte[] source, byte[] p7Base64SignedData, boolean checkCertDate) {
		if (p7Base64SignedData == null) {
			throw new SYNONORException("请传base64签名结果");
		}
		// This check is required because verifyPKCS7 treats a null source as attached mode and
		// would ignore the detached content entirely.
		if (source == null) {
			throw new SYNONORException("请传原文");
		}
		// 解签
		try {
			byte[] p7SignedData = Base64Util.decode(p7Base64SignedData);
			return verifyPKCS7(source, p7SignedData, checkCertDate);
		} catch (Exception e) {
			throw new SYNONORException("P7签名验证失败",e);
		}
	}

	/**
	 * Shared CMS verifier. source == null means the content is embedded. Otherwise source is
	 * supplied as the detached content. It returns true if at least one signer verifies, and false
	 * if there are no signers or none verify.
	 */
	private static boolean verifyPKCS7(byte[] source, byte[] p7SignedData, boolean checkCertDate) {
		CMSSignedData s = null;
		int verified = 0;
		try {
			if (source == null) {
				// 自带原文
				s = new CMSSignedData(p7SignedData);
			} else {
				// 不带原文
				ASN1Sequence p7signedDataSeq = (ASN1Sequence) ASN1Util.bytesToDERObj(p7SignedData);
				CMSTypedData msg = null;
				ContentInfo contentInfo = ContentInfo.getInstance(p7signedDataSeq);
				// The outer content type decides how the supplied content is typed. GM
				// sm2_signedData selects sm2_data, and anything else selects plain data. A type
				// that differs from what was signed can make verification fail.
				if (GMObjectIdentifiers.sm2_signedData.equals(contentInfo.getContentType())) {
					msg = new CMSProcessableByteArray(GMObjectIdentifiers.sm2_data, source);
				} else {
					msg = new CMSProcessableByteArray(source);
				}
				// The supplied bytes are attached to the parsed structure so that the signer
				// digests can be recomputed over them.
				s = new CMSSignedData(msg, p7SignedData);
			}
			Store certStore = s.getCertificates();
			SignerInformationStore signers = s.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				// The certificate is found by matching the signer id (issuer and serial, or key
				// id) against the embedded certificates.
				Collection certCollection = certStore.getMatches(signer.getSID());
				Iterator certIt = certCollection.iterator();
				// Only the first matching certificate is used. If none matches, next() throws
				// NoSuchElementException, which surfaces as "验证异常".
				X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
				// Building the verifier from the certificate holder lets it take the certificate
				// into account. The public-key path, used when checkCertDate is false, checks the
				// signature alone.
				JcaSimpleSignerInfoVerifierBuilder verifierBuilder = new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC);
				// checkCertDate为false时只用公钥验签，不检查证书有效期
				if (signer.verify(checkCertDate ? verifierBuilder.build(cert) : verifierBuilder
						.build(new JcaX509CertificateConverter().setProvider(BC).getCertificate(cert).getPublicKey()))) {
					verified++;
				}
			}
		} catch (Exception e) {
			throw new SYNONORException("验证异常",e);
		}
		// A single valid signer is enough for true. Signers that fail do not make the result
		// false.
		if (verified == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * ************************ P7文件签名
	 * 
	 * @param algorithm
	 * @param filePath
	 * @param privateKey
	 * @param x509Cert
	 * @return
	 */
	public static byte[] P7FileSignAttach(String algorithm, String filePath, PrivateKey privateKey, X509Certificate x509Cert) {
		return P7FileSignAttach(algorithm, filePath, privateKey, x509Cert, true);
	}

	/**
	 * ************************ P7文件签名
	 * 
	 * @param algorithm
	 * @param filePath
	 * @param privateKey
	 * @param x509Cert
	 * @param checkCertDate
	 *            checkCertDate 检查证书有效期
	 * @return
	 */
	public static byte[] P7FileSignAttach(String algorithm, String filePath, PrivateKey privateKey,
			X509Certificate x509Cert, boolean checkCertDate) {
		// 检查证书对象产生签名的私钥对象
		if (null == privateKey) {
			// The key and the certificate are checked before the file is read, so a null argument
			// fails without any I/O. The algorithm is checked later, inside getP7SignedByteData.
			throw new SYNONORException("签名私钥对象[privateKey]为空");
		}
		if (null == x509Cert) {
			throw new SYNONORException("证书对象[x509Certificate]为空");
		}

		// 读取文件字节数组
		byte[] source = FileUtil.read(filePath);

		// Unlike P1FileSign, the whole file is loaded into memory and embedded in the output.
		byte[] p7SignedData = getP7SignedByteData(algorithm, source, privateKey, x509Cert, true, checkCertDate);

		return p7SignedData;
	}

	public static boolean P7FileVerifyAttach(byte[] p7Base64SignedData) {
		// Delegates with certificate-date checking switched on, since an attached file signature
		// is verified exactly like an attached message signature.
		return P7MessageVerifyAttach(p7Base64SignedData);
	}

	// ****************** 不带原文文件签名
	/**
	 * ************************ P7文件签名
	 * 
	 * @param algorithm
	 * @param filePath
	 * @param privateKey
	 * @param x509Cert
	 * @return
	 */

	public static byte[] P7FileSignDetach(String algorithm, String filePath, PrivateKey privateKey, X509Certificate x509Cert) {
		return P7FileSignDetach(algorithm, filePath, privateKey, x509Cert, true);
	}

	/**
	 * ************************ P7文件签名
	 * 
	 * @param algorithm
	 * @param filePath
	 * @param privateKey
	 * @param x509Cert
	 * @param checkCertDate
	 *            checkCertDate 检查证书有效期
	 * @return
	 */

	public static byte[] P7FileSignDetach(String algorithm, String filePath, PrivateKey privateKey,
			X509Certificate x509Cert, boolean checkCertDate) {
		// 检查证书对象产生签名的私钥对象
		if (null == privateKey) {
			throw new SYNONORException("签名私钥对象[privateKey]为空");
		}
		if (null == x509Cert) {
			throw new SYNONORException("证书对象[x509Certificate]为空");
		}
		// The file is read fully, but with encapsulate false its bytes are hashed and not
		// embedded.
		byte[] source = FileUtil.read(filePath);
		return getP7SignedByteData(algorithm, source, privateKey, x509Cert, false, checkCertDate);
	}

	public static boolean P7FileVerifyDetach(String filePath, byte[] p7Base64SignedData) {
		return P7FileVerifyDetach(filePath, p7Base64SignedData, true);
	}

	/**
	 * @param filePath
	 *            原文文件路径
	 * @param p7Base64SignedData
	 *            签名base64结果
	 * @param checkCertDate
	 *            checkCertDate 检查证书有效期
	 * @return
	 */
	public static boolean P7FileVerifyDetach(String filePath, byte[] p7Base64SignedData, boolean checkCertDate) {
		// The file is read before the signature is decoded, so a read failure is raised outside
		// the "P7签名验证失败" wrapper.
		if (null == filePath) {
			throw new SYNONORException("文件路径为空");
		}
		// 读取文件字节数组
		byte[] source = FileUtil.read(filePath);
		// 解签
		try {
			// The decoded DER replaces the Base64 input in the parameter, and the file bytes are
			// passed as the detached content.
			p7Base64SignedData = Base64Util.decode(p7Base64SignedData);
			return verifyPKCS7(source, p7Base64SignedData, checkCertDate);
		} catch (Exception e) {
			throw new SYNONORException("P7签名验证失败",e);
		}
	}

	/**
	 * Verifies a SignedData by hand. It takes only the first SignerInfo, finds its certificate,
	 * and checks the stored signature value directly over source with P1MessageVerify. It
	 * therefore ignores any signed attributes and any further signers.
	 */
	private static boolean P7SignVerify(byte[] source, SignedData signedData) {

		ASN1Set signerInfos = signedData.getSignerInfos();
		// getObjectAt(0) fails if the signer set is empty.
		ASN1Encodable signerInfoEncodable = signerInfos.getObjectAt(0);
		SignerInfo signerInfo = SignerInfo.getInstance(signerInfoEncodable);
		IssuerAndSerialNumber issuerAndSerialNumber = signerInfo.getIssuerAndSerialNumber();

		ASN1Set certificateSet = signedData.getCertificates();

		Certificate certificate = null;
		// The signer is identified by issuer name plus serial number, and candidate certificates
		// are compared on both.
		BigInteger iSerialNumber = issuerAndSerialNumber.getCertificateSerialNumber().getValue();
		X500Name iname = issuerAndSerialNumber.getName();
		Enumeration certificateSetObjects = certificateSet.getObjects();
		while (certificateSetObjects.hasMoreElements()) {
			Certificate temp = Certificate.getInstance(certificateSetObjects.nextElement());

			BigInteger serialNumber = temp.getSerialNumber().getValue();
			X500Name issuerName = temp.getIssuer();

			// Issuer names are compared through their string forms. If several certificates match,
			// the last one wins because the loop does not break.
			if (iname.toString().equals(issuerName.toString()) && iSerialNumber.compareTo(serialNumber) == 0) {
				certificate = temp;
			}
		}

		if (null == certificate) {
			throw new SYNONORException("签名人证书序列号对应的签名证书不存在");
		}
		String algorithm = "";
		// 兼容rsa以及sm2证书
		byte[] certBytes = null;
		try {
			certBytes = certificate.getEncoded();
		} catch (Exception e) {
			throw new SYNONORException("构建X509Certificate对象发生异常",e);
		}
		X509Certificate x509Cert = new X509Certificate(certBytes);
		// For RSA certificates the JCA name is derived from the signer's digest OID, for example
		// SHA-256 gives "SHA256WITHRSA". Every other certificate is assumed to be SM2 with SM3. An
		// unmapped digest OID leaves the algorithm null.
		if (x509Cert.isRSACert()) {

			ASN1ObjectIdentifier digestAlgOID = signerInfo.getDigestAlgorithm().getAlgorithm();
			algorithm = getAlgorithm(digestAlgOID);
		} else {
			algorithm = "SM3WITHSM2";
		}

		PublicKey publickey = x509Cert.getPublickey();

		ASN1OctetString encryptedDigest = signerInfo.getEncryptedDigest();
		// The raw signature is Base64-encoded here only because P1MessageVerify expects Base64
		// input and decodes it again.
		byte[] signData = encryptedDigest.getOctets();

		// 签名值进行base64编码
		byte[] signBase64Data = Base64Util.encode(signData);
		boolean verify = P1MessageVerify(algorithm, source, signBase64Data, publickey);
		return verify;
	}

	/**
	 * 构造P7的签名结果
	 * 
	 * @param isAttach 是否带有原文
	 * @param algorithm
	 * @param source
	 * @param signBase64Data
	 * @param x509Cert
	 * @return
	 */
	private static byte[] buildP7SignedData(boolean isAttach, String algorithm, byte[] source, byte[] signBase64Data,
			X509Certificate x509Cert) {
		// base64
		byte[] signData = Base64Util.decode(signBase64Data);

		// Assembles a PKCS#7 SignedData from an existing raw signature. It chooses GM or PKCS OIDs
		// from the certificate key type, and produces one SignerInfo without attributes, one
		// certificate, and optionally the content.
		AlgorithmIdentifier digestAlgID = null;
		AlgorithmIdentifier signAlgID = null;
		ASN1ObjectIdentifier dataContentType = null;
		ASN1ObjectIdentifier signDataContentType = null;
		ASN1OctetString encryptedDigest = null;
		// Any certificate that is not RSA is treated as SM2, with SM3 and sm2sign identifiers and
		// the GM content types.
		if (!x509Cert.isRSACert()) {
			// 国密签名
			digestAlgID = new AlgorithmIdentifier(GMObjectIdentifiers.sm3, DERNull.INSTANCE);// 摘要算法
			signAlgID = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign, DERNull.INSTANCE);// 签名算法
			dataContentType = GMObjectIdentifiers.sm2_data;
			signDataContentType = GMObjectIdentifiers.sm2_signedData;
			// The SM2 signature bytes must be valid DER for a sequence, since they are parsed and
			// then re-encoded inside the octet string.
			ASN1Sequence signDataSeq = (ASN1Sequence) ASN1Util.bytesToDERObj(signData);
			try {
				encryptedDigest = new DEROctetString(signDataSeq);
			} catch (Exception e) {
				throw new SYNONORException("SM2签名值字节数据解析到ASN1OctetString发生异常", e);
			}
		} else {
			// 使用rsa签名
			digestAlgID = getDigestAlgID(algorithm);
			signAlgID = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
			dataContentType = PKCSObjectIdentifiers.data;
			signDataContentType = PKCSObjectIdentifiers.signedData;
			// RSA signature bytes are stored as they are, and the digest identifier comes from the
			// algorithm name. That identifier is null if getDigestAlgID recognises no digest.
			encryptedDigest = new DEROctetString(signData);

		}
		// Version 1 corresponds to the issuer-and-serial-number signer identifier that is built
		// below.
		ASN1Integer signerInfoVersion = new ASN1Integer(1L); // 签名者的版本号

		X509Certificate[] x509Certs = new X509Certificate[] { x509Cert };

		BigInteger serialNumber = x509Certs[0].getSerialNumber();
		X500Name issuer = x509Certs[0].getIssuerX500Name();

		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(issuer, serialNumber);
		AlgorithmIdentifier digestAlgorithm = digestAlgID;
		ASN1Set authenticatedAttributes = null;
		AlgorithmIdentifier digestEncryptionAlgorithm = signAlgID;
		ASN1Set unauthenticatedAttributes = null;

		SignerInfo signerInfo = new SignerInfo(signerInfoVersion, issuerAndSerialNumber, digestAlgorithm,
				authenticatedAttributes, digestEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);

		ContentInfo contentInfo = null;
		// Attached mode embeds the source as an octet string. Detached mode keeps the content type
		// with empty content, so the verifier must supply the bytes.
		if (isAttach) {
			DEROctetString content = new DEROctetString(source);
			contentInfo = new ContentInfo(dataContentType, content);
		} else {
			contentInfo = new ContentInfo(dataContentType, null);
		}

		// 包含证书
		ASN1EncodableVector digestAlgVector = new ASN1EncodableVector();
		digestAlgVector.add(digestAlgorithm);
		// Each set holds exactly one element: one digest algorithm, one signer and one
		// certificate.
		ASN1Set digestAlgorithms = new DERSet(digestAlgVector);

		ASN1EncodableVector signerInfoVector = new ASN1EncodableVector();
		signerInfoVector.add(signerInfo);
		ASN1Set signerInfos = new DERSet(signerInfoVector);

		ASN1EncodableVector certVector = new ASN1EncodableVector();
		for (int i = 0; i < x509Certs.length; i++) {
			certVector.add(ASN1Util.bytesToDERObj(x509Certs[i].getEncoded()));
		}
		// The certificates go into a BERSet while the other sets are DER. The CRL field stays
		// null.
		ASN1Set certificates = new BERSet(certVector);

		// 构造SignedData对象
		SignedData signedData = new SignedData(new ASN1Integer(1L), digestAlgorithms, contentInfo, certificates, null,
				signerInfos);
		// 构造ContentInfo对象
		ContentInfo p7ContentInfo = new ContentInfo(signDataContentType, signedData);

		// 获取签名结果
		byte[] p7signedData = ASN1Util.DERObjToBytes(p7ContentInfo);

		// The outer ContentInfo (signedData or sm2_signedData) is DER-encoded and then returned as
		// Base64.
		return Base64Util.encode(p7signedData);
	}

	public static AlgorithmIdentifier getDigestAlgID(String algorithm) {
		AlgorithmIdentifier digestAlgID = null;
		// Names are matched case-insensitively by substring, and the first match in this order
		// wins. For example, "sha256WithRSA" becomes "SHA256WITHRSA", fails the SHA1 test and
		// returns id_sha256.
		String upperCaseAlg = algorithm.toUpperCase();
		if (upperCaseAlg.contains("SHA1")) {
			digestAlgID = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1);
		} else if (upperCaseAlg.contains("SHA256")) {
			digestAlgID = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		}

		else if (upperCaseAlg.contains("SHA384")) {
			digestAlgID = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384);
		}

		else if (upperCaseAlg.contains("SHA512")) {
			digestAlgID = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512);
		}

		else if (upperCaseAlg.contains("MD5")) {
			digestAlgID = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5);

		}
		// null is returned when no listed digest appears in the name, for example for
		// "SM3WITHSM2".
		return digestAlgID;
	}

	/**
	 * Inverse of getDigestAlgID for RSA only: it maps a digest OID to a JCA "...WITHRSA" signature
	 * name.
	 */
	public static String getAlgorithm(ASN1ObjectIdentifier digestAlgOID) {
		String algorithm = null;
		if (X509ObjectIdentifiers.id_SHA1.equals(digestAlgOID)) {
			algorithm = "SHA1WITHRSA";
		} else if (NISTObjectIdentifiers.id_sha256.equals(digestAlgOID)) {
			algorithm = "SHA256WITHRSA";
		} else if (NISTObjectIdentifiers.id_sha384.equals(digestAlgOID)) {
			algorithm = "SHA384WITHRSA";
		} else if (NISTObjectIdentifiers.id_sha512.equals(digestAlgOID)) {
			algorithm = "SHA512WITHRSA";
		} else if (PKCSObjectIdentifiers.md5.equals(digestAlgOID)) {
			algorithm = "MD5WITHRSA";

		}

		// Any other OID, including SM3, yields null. A caller that passes null on to
		// Signature.getInstance gets a failure there.
		return algorithm;
	}

}
