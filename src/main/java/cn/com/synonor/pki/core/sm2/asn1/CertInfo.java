/*
 * Holds one certificate entry as an ASN.1 SEQUENCE of a data-type OID and an OCTET STRING. It is
 * built either from raw bytes or by parsing an encoded sequence through getInstance. P12_SM2
 * stores DER-encoded X.509 certificate bytes here and reads them back through getPublicKey.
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
 * 公钥证书
 */
public class CertInfo extends ASN1Object {

	private ASN1ObjectIdentifier dataTypeOid;// 数据类型
	private byte[] publicKey;// 公钥证书信息

	/**
	 * New entries always carry the sm2_data OID, and the given array is stored without copying.
	 */
	public CertInfo(byte[] publicKey) {
		this.dataTypeOid = GMObjectIdentifiers.sm2_data;
		this.publicKey = publicKey;
	}

	/**
	 * An existing CertInfo is returned as it is, null gives null, and anything else must convert
	 * to a sequence.
	 */
	public static CertInfo getInstance(Object obj) {
		if (obj instanceof CertInfo) {
			return (CertInfo) obj;
		}
		return obj != null ? new CertInfo(ASN1Sequence.getInstance(obj)) : null;
	}

	/**
	 * Element 0 must be an OID and element 1 an OCTET STRING, otherwise getInstance or the cast
	 * throws; any further elements are ignored.
	 */
	private CertInfo(ASN1Sequence seq) {
		// 类型ID
		this.dataTypeOid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
		// 公钥证书信息
		ASN1OctetString temp = (ASN1OctetString) seq.getObjectAt(1);
		this.publicKey = temp.getOctets();
	}

	public ASN1ObjectIdentifier getDataTypeOid() {
		return dataTypeOid;
	}

	/**
	 * Returns the stored array itself, so a caller who changes it changes this object.
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	/**
	 * Writes the constant sm2_data OID rather than the dataTypeOid field, so a parsed entry with
	 * another OID is re-encoded as sm2_data.
	 */
	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(GMObjectIdentifiers.sm2_data);
		v.add(new DEROctetString(this.publicKey));
		return new DERSequence(v);
	}
}
