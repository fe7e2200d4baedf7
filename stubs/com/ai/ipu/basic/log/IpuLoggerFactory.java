// 替身：代替 ipu-basic 的日志工厂，基于 java.util.logging。
package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志工厂
 */
public class IpuLoggerFactory {

    /**
     * 创建类对应的日志对象
     *
     * @param clazz 使用日志的类
     * @return 日志对象
     */
    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new ILogger() {
            @Override
            public void debug(String message) {
                logger.log(Level.FINE, message);
            }

            @Override
            public void info(String message) {
                logger.log(Level.INFO, message);
            }
        };
    }
}
