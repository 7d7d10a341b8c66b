/*
 * Wraps ASN.1 parsing and DER encoding so that any failure surfaces as SYNONORException with the
 * cause kept, and adds a filter that drops CR and LF bytes. getDERSequence accepts either raw DER
 * or its Base64 text.
 */
package cn.com.synonor.pki.core.common;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encodable;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encoding;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Primitive;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.util.Base64Util;

import java.io.ByteArrayOutputStream;

/**
 * ASN1编解码工具类
 */
public class ASN1Util {

    /**
     * DER编码SEQUENCE的首字节
     */
    private static final byte SEQUENCE_TAG = 0x30;

    /**
     * 由DER编码或其Base64编码生成ASN1Sequence
     *
     * @param encoding DER编码或Base64编码
     * @return ASN1Sequence
     */
    public static ASN1Sequence getDERSequence(byte[] encoding) {
        // Null or empty input is rejected first, so encoding[0] below cannot fail.
        if (null == encoding || encoding.length == 0) {
            throw new SYNONORException("ASN1编码数据为空");
        }
        try {
            // A leading 0x30, the SEQUENCE tag, is taken as DER and parsed as is; any other first
            // byte sends the whole array through Base64 decoding first.
            byte[] der = encoding[0] == SEQUENCE_TAG ? encoding : Base64Util.decode(encoding);
            return ASN1Sequence.getInstance(der);
        } catch (Exception e) {
            throw new SYNONORException("ASN1编码数据解析为SEQUENCE发生异常", e);
        }
    }

    /**
     * DER或BER编码转ASN1对象
     *
     * @param data 编码数据
     * @return ASN1对象
     */
    public static ASN1Primitive bytesToDERObj(byte[] data) {
        try {
            return ASN1Primitive.fromByteArray(data);
        } catch (Exception e) {
            throw new SYNONORException("ASN1编码数据解析发生异常", e);
        }
    }

    /**
     * ASN1对象转DER编码
     *
     * @param obj ASN1对象
     * @return DER编码
     */
    public static byte[] DERObjToBytes(ASN1Encodable obj) {
        try {
            // Going through toASN1Primitive lets any encodable be DER encoded, not only
            // primitives.
            return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new SYNONORException("ASN1对象DER编码发生异常", e);
        }
    }

    /**
     * 删除回车换行
     *
     * @param data 数据
     * @return 不含回车换行的数据
     */
    public static byte[] deleteEnter(byte[] data) {
        // The input length is an upper bound for the output, since bytes are only removed; for
        // example "AB\r\nCD" yields the four bytes "ABCD".
        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length);
        for (byte b : data) {
            if (b != '\r' && b != '\n') {
                output.write(b);
            }
        }
        return output.toByteArray();
    }
}
