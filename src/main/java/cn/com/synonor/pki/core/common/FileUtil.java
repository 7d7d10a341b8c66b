/*
 * Reads whole files or streams into byte arrays and writes byte arrays to files, turning each
 * IOException into a SYNONORException; the file-path read opens a stream and delegates to the
 * stream read.
 */
package cn.com.synonor.pki.core.common;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写工具类
 */
public class FileUtil {

    /**
     * 读取文件全部内容
     *
     * @param filePath 文件路径
     * @return 文件内容
     */
    public static byte[] read(String filePath) {
        // try-with-resources closes the file; read(InputStream) itself never closes the stream it
        // is given.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            return read(inputStream);
        } catch (IOException e) {
            throw new SYNONORException("读取文件发生异常->" + filePath, e);
        }
    }

    /**
     * 读取输入流全部内容
     *
     * @param inputStream 输入流
     * @return 流内容
     */
    public static byte[] read(InputStream inputStream) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            // read may return fewer bytes than the buffer holds, so only n bytes are copied each
            // time, and the loop stops at -1.
            while (-1 != (n = inputStream.read(buffer))) {
                output.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new SYNONORException("读取输入流发生异常", e);
        }
        return output.toByteArray();
    }

    /**
     * 写文件，文件已存在时覆盖
     *
     * @param filePath 文件路径
     * @param data     写入的数据
     */
    public static void write(String filePath, byte[] data) {
        // FileOutputStream truncates an existing file before writing.
        try (OutputStream outputStream = new FileOutputStream(filePath)) {
            outputStream.write(data);
        } catch (IOException e) {
            throw new SYNONORException("写入文件发生异常->" + filePath, e);
        }
    }
}
