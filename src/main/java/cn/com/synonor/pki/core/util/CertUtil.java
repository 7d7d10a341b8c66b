/*
 * Turns certificate and CRL data from several containers into certificate objects: P12_SM2
 * structures, PKCS#12 and JKS key stores, PKCS#7 SignedData, P7b bundles and raw, Base64 or PEM
 * encodings. The path and stream overloads for SM2 and PFX read the data into a byte array and
 * hand it to the byte overload, so each format is parsed in one place. Except for
 * getX509Certificate, the certificate getters return the project's X509Certificate type.
 * getX509Certificate and generateCRL return JCA objects from a CertificateFactory looked up under
 * the SYNONOR name that BasePKICore checks. Where errors are caught they are rethrown as
 * SYNONORException, except in generateCRL, which throws CRLException.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encodable;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Set;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.ContentInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.SignedData;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.SignerInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extensions;
import cn.com.synonor.pki.core.bouncycastle.cert.X509CertificateHolder;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSSignedData;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformation;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformationStore;
import cn.com.synonor.pki.core.bouncycastle.openssl.PEMParser;
import cn.com.synonor.pki.core.bouncycastle.util.Store;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.bouncycastle.util.io.pem.PemObject;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.sm2.asn1.P12_SM2;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * 
 * <pre>
 * 证书工具类
 * </pre>
 *
 */
public class CertUtil extends BasePKICore {

	/**
	 * 获取证书指定扩展的数据
	 * 
	 * @param x509Certificate
	 *            证书对象
	 * @param oid
	 *            指定扩展的OID
	 * @return 扩展数据
	 */
	public static byte[] getExtensionData(X509Certificate x509Certificate,
			String oid) {
		// The OID is checked before the certificate, so when both are null the message names the
		// OID.
		if (null == oid) {
			throw new SYNONORException("[oid]为空");
		}
		if (null == x509Certificate) {
			throw new SYNONORException("[x509Certificate]为空");
		}

		byte[] ext = null;
		try {
			// An invalid OID string fails while building the identifier and is rethrown as
			// SYNONORException.
			ext = x509Certificate
					.getExtensionData(new ASN1ObjectIdentifier(oid));
		} catch (Exception e) {
			throw new SYNONORException("获取扩展数据发生异常", e);
		}
		return ext;
	}

	/**
	 * 获取证书所有扩展对象
	 * 
	 * @param x509Certificate
	 * @return 扩展对象
	 */
	public static Extensions getExtensions(X509Certificate x509Certificate) {
		if (null == x509Certificate) {
			throw new SYNONORException("[x509Certificate]为空");
		}
		return x509Certificate.getExtensions();
	}

	/**
	 * 
	 * @param filePath
	 *            证书文件路径，不同的操作系统路径格式不同，使用简写表达式比较方便
	 * @return
	 */
	public static X509Certificate getX509CertificateBySM2(String filePath) {
		if (null == filePath) {
			throw new SYNONORException("filePath为空");
		}
		// The whole file is read into memory before it is parsed.
		byte[] encording = FileUtil.read(filePath);
		return getX509CertificateBySM2(encording);
	}

	/**
	 * 
	 * @param inputStream
	 *            输入流
	 * @return
	 */
	public static X509Certificate getX509CertificateBySM2(InputStream inputStream) {
		byte[] encording = null;
		try {
			// Only read failures are wrapped here; exceptions from the byte overload are not
			// caught.
			encording = FileUtil.read(inputStream);
		} catch (Exception e) {
			throw new SYNONORException("从输入流获取证书编码数据异常",e);
		}
		return getX509CertificateBySM2(encording);

	}
	

	/**
	 * 
	 * @param encording
	 *            证书编码
	 * @return
	 */
	public static X509Certificate getX509CertificateBySM2(byte[] encording) {
		// The input is parsed as a P12_SM2 structure, and the certificate is built from the value
		// of getCertInfo().getPublicKey(), not from the input bytes themselves; exceptions are not
		// wrapped.
		P12_SM2 p12_sm2 = P12_SM2.getInstance(encording);
		X509Certificate x509Certificate = new X509Certificate(p12_sm2
				.getCertInfo().getPublicKey());
		return x509Certificate;
	}

	/**
	 * 
	 * 读取X509证书，支持二进制格式和PEM编码的二进制格式
	 * 
	 * @param inputStream
	 *            输入的字节流
	 * @return java平台的X509Certificate证书对象
	 */
	public static java.security.cert.X509Certificate getX509Certificate(
			InputStream inputStream) {
		InputStreamReader inputStreamReader = null;
		PEMParser pemParser = null;

		// 从输入流中获取证书原始数据
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			// The factory comes from the SYNONOR provider, so BasePKICore's registration must
			// already have run; formats are then tried in the order Base64 text, PEM, raw DER.
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance("X.509", "SYNONOR");
			// 处理二进制证书
			byte[] buffer = new byte[1024];
			int n = 0;
			// The whole stream is copied into memory first, because the same bytes may be parsed
			// up to three ways.
			while (-1 != (n = inputStream.read(buffer))) {
				output.write(buffer, 0, n);
			}
			byte[] bytes = output.toByteArray();
			// The bytes are turned into text with the platform default charset, only to test them
			// for Base64.
			String base64Str = new String(bytes);
			// 是否是Base64
			boolean bl = Base64Util.isBase64(base64Str);
			// Text that passes the Base64 test is decoded and parsed as DER; a parse failure here
			// is thrown, and PEM is not tried.
			if (bl) {
				return (java.security.cert.X509Certificate) certificateFactory
						.generateCertificate(new ByteArrayInputStream(Base64
								.decode(bytes)));
			}

			// 处理pem编码后的二进制流
			inputStreamReader = new InputStreamReader(
					new ByteArrayInputStream(bytes));
			pemParser = new PEMParser(inputStreamReader);
			// readPemObject returns null when no PEM begin line is found, which sends plain binary
			// data to the DER branch below.
			PemObject pemObject = pemParser.readPemObject();

			// 不是pem格式、也不是base64格式编码的话直接处理二进制
			if (pemObject == null) {
				return (java.security.cert.X509Certificate) certificateFactory
						.generateCertificate(new ByteArrayInputStream(bytes));
			}

			// 处理pem格式数据
			String type = pemObject.getType();
			// Only these two labels are accepted; any other label, such as one for a key, falls
			// through and the method returns null.
			if ("CERTIFICATE".equals(type) || "X509 CERTIFICATE".equals(type)) {
				return (java.security.cert.X509Certificate) certificateFactory
						.generateCertificate(new ByteArrayInputStream(
								pemObject.getContent()));
			}

		} catch (CertificateException e) {
			e.printStackTrace();
			throw new SYNONORException("解析证书时报错",e);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new SYNONORException("解析证书时报错",e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SYNONORException("解析证书时报错",e);
		} finally {
			// The caller's input stream is closed too, so it cannot be reused after this call;
			// close failures are only printed.
			if (pemParser != null) {
				try {
					pemParser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only for an unaccepted PEM label.
		return null;
	}

	public static X509Certificate getX509CertificateByPFX(String filePath,
			String password) {

		if (null == filePath) {
			throw new SYNONORException("pfx文件路径为空");
		}
		if (null == password) {
			throw new SYNONORException("pfx文件密码为空");
		}

		// The file is loaded fully and handed to the byte overload.
		byte[] encording = FileUtil.read(filePath);

		return getX509CertificateByPFX(encording, password);
	}

	/**
	 * 
	 * @param fileData
	 *            PFX容器文件二进制数据
	 * @param password
	 *            PFX容器文件密码
	 * @return X509证书
	 */
	public static X509Certificate getX509CertificateByPFX(byte[] fileData,
			String password) {
		Certificate certificate = null;
		byte[] certData = null;
		try {
			// The PKCS12 key store comes from the highest-priority installed provider that
			// supports the type, not from a named provider.
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream is = new ByteArrayInputStream(fileData);
			ks.load(is, password.toCharArray());
			is.close();
			Enumeration<String> aliases = ks.aliases();
			String keyAlias = null;
			// Only the first alias the key store enumerates is used, and with several entries the
			// key store decides which comes first. With no alias, the lookup or getEncoded fails
			// and is reported as a PFX error.
			if (aliases.hasMoreElements())
				keyAlias = aliases.nextElement();
			certificate = ks.getCertificate(keyAlias);

			certData = certificate.getEncoded();
		} catch (Exception e) {
			throw new SYNONORException("PFX解析异常",e);
		}
		// The project certificate is built from the DER bytes outside the try, so its own errors
		// are not wrapped.
		X509Certificate x509Cert = new X509Certificate(certData);
		return x509Cert;
	}

	public static X509Certificate getX509CertificateByJKS(String filePath,
			String password, String alias) {
		if (null == filePath) {
			throw new SYNONORException("filePath为空");
		}
		if (null == password) {
			throw new SYNONORException("password为空");
		}
		if (null == alias) {
			throw new SYNONORException("alias为空");
		}
		KeyStore keyStore = null;
		Certificate certificate = null;
		byte[] certEncording;
		try {
			// The JKS store is loaded straight from the path, and try-with-resources closes the
			// file even when loading fails.
			keyStore = KeyStore.getInstance("JKS");
			try (InputStream inputStream = new FileInputStream(filePath)) {
				keyStore.load(inputStream, password.toCharArray());
			}
			certificate = keyStore.getCertificate(alias);
		} catch (KeyStoreException e) {
			// Each failure keeps only its message in the new SYNONORException.
			throw new SYNONORException(e.getMessage());
		} catch (FileNotFoundException e) {
			throw new SYNONORException(e.getMessage());
		} catch (IOException e) {
			throw new SYNONORException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new SYNONORException(e.getMessage());
		} catch (CertificateException e) {
			throw new SYNONORException(e.getMessage());
		}
		// KeyStore.getCertificate returns null for an unknown alias, and that case is reported
		// here as a missing certificate.
		if (null == certificate) {
			throw new SYNONORException("alias对应的证书不存在");
		}
		try {
			certEncording = certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new SYNONORException(e.getMessage());
		}
		return new X509Certificate(certEncording);
	}

	/**
	 * 获取Base64编码的P7SignedData签名中的签名人证书，不提供验证<br>
	 * 
	 * @param p7SignedBase64Data
	 *            Base64编码的P7SignedData数据
	 * @return 签名人证书
	 */
	public static X509Certificate getX509CertificateByP7SignedData(
			String p7SignedBase64Data) {

		// The decoded Base64 must be a DER SEQUENCE holding a ContentInfo; any other top-level
		// type fails the cast.
		ASN1Sequence p7signedDataSeq = (ASN1Sequence) ASN1Util
				.bytesToDERObj(Base64Util.decode(p7SignedBase64Data));
		ContentInfo contentInfo = ContentInfo.getInstance(p7signedDataSeq);

		SignedData signedData = SignedData.getInstance(contentInfo.getContent());

		// 获取签名人信息
		ASN1Set signerInfos = signedData.getSignerInfos();
		// Only the first SignerInfo is used, even when several signers are present.
		ASN1Encodable signerInfoEncodable = signerInfos.getObjectAt(0);
		SignerInfo signerInfo = SignerInfo.getInstance(signerInfoEncodable);

		IssuerAndSerialNumber issuerAndSerialNumber = signerInfo
				.getIssuerAndSerialNumber();

		// 获取P7SignedData签名中的证书数据
		ASN1Set certificateSet = signedData.getCertificates();

		cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate certificate = null;
		// The signer's issuer name and serial number form the key that picks its certificate out
		// of the certificates set.
		BigInteger iSerialNumber = issuerAndSerialNumber
				.getCertificateSerialNumber().getValue();
		X500Name iname = issuerAndSerialNumber.getName();

		Enumeration<?> certificateSetObjects = certificateSet.getObjects();
		while (certificateSetObjects.hasMoreElements()) {
			cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate temp = cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate
					.getInstance(certificateSetObjects.nextElement());

			BigInteger serialNumber = temp.getSerialNumber().getValue();
			X500Name issuerName = temp.getIssuer();

			// Issuer names are compared by their string form and serials by value. The loop does
			// not stop at a match, so the last matching certificate wins.
			if (iname.toString().equals(issuerName.toString())
					&& iSerialNumber.compareTo(serialNumber) == 0) {
				certificate = temp;

			}
		}

		// No signature or chain check is done at any point; a missing match is reported as an
		// error.
		if (null == certificate) {
			throw new SYNONORException("签名人证书序列号对应的签名证书不存在");
		}
		byte[] certBytes = null;
		try {
			certBytes = certificate.getEncoded();

		} catch (Exception e) {
			throw new SYNONORException("构建X509Certificate对象发生异常",e);
		}
		X509Certificate x509Cert = new X509Certificate(certBytes);
		return x509Cert;
	}

	/**
	 * 读取CRL数据
	 * 
	 * @param inStream
	 *            CRL输入流
	 */
	public static X509CRL generateCRL(InputStream inStream)
			throws CRLException {
		// The buffered wrapper supplies mark and reset, so the first byte can be peeked and then
		// pushed back.
		if (!inStream.markSupported()) {
			inStream = new BufferedInputStream(inStream);
		}

		try {
			inStream.mark(10);

			// 0x30 is the DER SEQUENCE tag that starts a binary CRL; any other first byte, for
			// example '-' from '-----BEGIN X509 CRL-----', is read as PEM text.
			if (inStream.read() != 0x30) { // assume ascii PEM encoded.
				inStream.reset();

				// A PEM stream with no body lines returns null here rather than throwing.
				return readPEMCRL(inStream);
			} else {
				inStream.reset();

				return readDERCRL(inStream);
			}
		} catch (Exception e) {
			// Checked and runtime failures alike become a CRLException that carries only the text
			// of the original.
			throw new CRLException(e.toString());
		}
	}

	/**
	 * 读取DER格式CRL流数据
	 * 
	 * @param inStream
	 *            输入流
	 * @return DER格式CRL对象
	 */
	private static X509CRL readDERCRL(InputStream inStream) throws IOException,
			CRLException, CertificateException, NoSuchProviderException {

		X509CRL cRL = (X509CRL) CertificateFactory.getInstance("X.509",
				"SYNONOR").generateCRL(inStream);

		// The stream is closed after parsing, which on the DER path also closes the caller's
		// stream.
		inStream.close();

		return cRL;
	}

	/**
	 * 读取PEM（有一个Base64编码）格式CRL流数据
	 * 
	 * @param inStream
	 *            输入流
	 * @return PEM格式CRL对象
	 */
	private static X509CRL readPEMCRL(InputStream inStream) throws IOException,
			CRLException, CertificateException, NoSuchProviderException {
		StringBuffer pemBuf = new StringBuffer();

		String line;
		// Every line except the four exact marker lines is appended, so blank lines and any header
		// lines end up in the Base64 text.
		while ((line = readLine(inStream)) != null) {
			// 跳过PEM首尾标记行
			if (!line.equals("-----BEGIN CRL-----")
					&& !line.equals("-----BEGIN X509 CRL-----")
					&& !line.equals("-----END CRL-----")
					&& !line.equals("-----END X509 CRL-----")) {
				pemBuf.append(line);
			}
		}

		// A stream with only marker lines, or with no lines at all, leaves the buffer empty and
		// gives a null result.
		if (pemBuf.length() != 0) {
			ByteArrayInputStream bIn = new ByteArrayInputStream(
					Base64.decode(pemBuf.toString()));

			return readDERCRL(bIn);
		}

		return null;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuffer l = new StringBuffer();
		int c;
		// Bytes are read one at a time up to '\n' or end of stream. '\r' is dropped, so "AB\r\n"
		// gives "AB", and each byte is cast straight to a char.
		while (((c = in.read()) != '\n') && (c >= 0)) {
			if (c == '\r') {
				continue;
			}
			l.append((char) c);
		}
		// null means only that the stream ended with nothing read; a blank line gives "", and a
		// last line without '\n' is still returned.
		if ((l.length() == 0) && (c < 0)) {
			return null;
		}
		return l.toString();
	}

	/**
	 * 解析P7b容器对象
	 * 
	 * @param p7bData
	 *            P7b对象
	 * @return X509证书对象
	 */
	public static X509Certificate[] parseP7B(byte[] p7bData) {

		X509Certificate[] x509Certificates = null;
		try {

			// The input goes through Base64Util.decode before it is parsed as CMS SignedData.
			CMSSignedData s = new CMSSignedData(Base64Util.decode(p7bData));
			Store certStore = s.getCertificates();
			Collection certCollection = certStore.getMatches(null);
			SignerInformationStore signers = s.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = null;
			int certSize = 0;
			int certsOnly = 0;
			// 处理无签名者信息、只含证书的P7b
			if (c.isEmpty() && !certCollection.isEmpty()) {
				// A certs-only P7b, with no signers, gets one slot per certificate in store order;
				// otherwise there is one slot per signer.
				x509Certificates = new X509Certificate[certCollection.size()];
				it = certCollection.iterator();
				certsOnly = 1;
			} else {
				x509Certificates = new X509Certificate[c.size()];
				it = c.iterator();
			}
			while (it.hasNext()) {
				Iterator certIt = null;
				if (certsOnly == 1) {
					// In certs-only mode the outer iterator is used directly, so each next() below
					// consumes one certificate from it.
					certIt = it;
				} else {
					SignerInformation signer = (SignerInformation) it.next();
					// For a signer, only the first certificate that matches its signer ID is
					// taken; if none matches, next() throws NoSuchElementException and the whole
					// call fails.
					certCollection = certStore.getMatches(signer.getSID());
					certIt = certCollection.iterator();
				}

				X509CertificateHolder cert = (X509CertificateHolder) certIt
						.next();
				X509Certificate pkiCert = new X509Certificate(cert.getEncoded());
				x509Certificates[certSize] = pkiCert;
				certSize++;
			}
		} catch (Exception e) {
			throw new SYNONORException("解析P7b对象发生异常",e);
		}

		// Example: no signers and no certificates give an array of length 0, while two signers
		// with five certificates give an array of two.
		return x509Certificates;
	}

}
