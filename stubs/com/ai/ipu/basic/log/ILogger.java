// 替身：代替 ipu-basic 的日志接口，只含本工程调用的成员。
package com.ai.ipu.basic.log;

/**
 * 日志接口
 */
public interface ILogger {

    void debug(String message);

    void info(String message);
}
