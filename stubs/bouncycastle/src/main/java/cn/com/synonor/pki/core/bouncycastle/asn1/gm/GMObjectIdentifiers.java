/*
 * Stand-in: the maker's repackaged GMObjectIdentifiers. The served BouncyCastle one, which this
 * extends, lacks the GM/T 0010 content types that the library writes and reads.
 */
package cn.com.synonor.pki.core.bouncycastle.asn1.gm;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface GMObjectIdentifiers extends org.bouncycastle.asn1.gm.GMObjectIdentifiers
{
    /** GM/T 0010 数据类型 */
    ASN1ObjectIdentifier sm2_data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    /** GM/T 0010 签名数据类型 */
    ASN1ObjectIdentifier sm2_signedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    /** GM/T 0010 数字信封数据类型 */
    ASN1ObjectIdentifier sm2_envelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
}
