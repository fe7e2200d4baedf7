// 替身：代替 ipu-basic 的 IpuUtility，只含本工程调用的成员。
package com.ai.ipu.basic.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * 工具类：登记错误编码并按编码抛出异常
 */
public class IpuUtility {

    private static final Properties codes = new Properties();

    /**
     * 登记错误编码，从类路径加载 path + ".properties"（UTF-8）
     *
     * @param path 资源路径，不含扩展名
     */
    public static void registerCode(String path) {
        try (InputStream in = IpuUtility.class.getClassLoader().getResourceAsStream(path + ".properties")) {
            codes.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 按错误编码抛出异常，消息为编码及其登记的消息，{0}、{1}…依次由参数填充
     *
     * @param code 错误编码
     * @param params 消息参数
     */
    public static void errorCode(String code, String... params) {
        String message = codes.getProperty(code);
        throw new RuntimeException(message == null ? code : code + ": " + MessageFormat.format(message, (Object[]) params));
    }
}
