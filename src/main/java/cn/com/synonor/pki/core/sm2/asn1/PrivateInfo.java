/*
 * Holds an encrypted private key as an ASN.1 SEQUENCE of a data-type OID, an algorithm OID and an
 * OCTET STRING. It is built from ciphertext or parsed through getInstance. P12_SM2 stores the
 * SM4-CBC ciphertext of the SM2 scalar D here and reads it back with getEncryPrivateKey to decrypt
 * it.
 */
package cn.com.synonor.pki.core.sm2.asn1;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Object;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1OctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Primitive;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.DEROctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.gm.GMObjectIdentifiers;

/**
 * 私钥信息数据结构
 */
public class PrivateInfo extends ASN1Object {

	private ASN1ObjectIdentifier dataTypeOid;// 数据类型
	private ASN1ObjectIdentifier alg;// 秘钥算法
	private byte[] encryPrivateKey;// 经过SM4加密后的私钥信息

	/**
	 * New instances always carry the sm2_data and sms4_cbc OIDs, and the ciphertext array is
	 * stored without copying.
	 */
	public PrivateInfo(byte[] encryPrivateKey) {
		this.dataTypeOid = GMObjectIdentifiers.sm2_data;
		this.alg = GMObjectIdentifiers.sms4_cbc;
		this.encryPrivateKey = encryPrivateKey;
	}

	/**
	 * Returns an existing PrivateInfo unchanged, returns null for null, and otherwise parses the
	 * object as a sequence.
	 */
	public static PrivateInfo getInstance(Object obj) {
		if (obj instanceof PrivateInfo) {
			return (PrivateInfo) obj;
		}
		return obj != null ? new PrivateInfo(ASN1Sequence.getInstance(obj)) : null;
	}

	/**
	 * Needs at least three elements: two OIDs and then an OCTET STRING, otherwise the getInstance
	 * calls throw. The parsed OIDs are stored but not checked.
	 */
	private PrivateInfo(ASN1Sequence seq) {
		this.dataTypeOid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
		this.alg = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(1));
		this.encryPrivateKey = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
	}

	public ASN1ObjectIdentifier getDataTypeOid() {
		return dataTypeOid;
	}

	public ASN1ObjectIdentifier getAlg() {
		return alg;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getEncryPrivateKey() {
		return encryPrivateKey;
	}

	/**
	 * Writes the two constant OIDs rather than the fields, so a parsed structure with other OIDs
	 * is re-encoded with sm2_data and sms4_cbc.
	 */
	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(GMObjectIdentifiers.sm2_data);
		v.add(GMObjectIdentifiers.sms4_cbc);
		v.add(new DEROctetString(this.encryPrivateKey));
		return new DERSequence(v);
	}
}
