/*
 * Holds one result class per thread, so code later on the same thread can read it without taking
 * it as a parameter. A recorded value stays visible to all later work on that thread until
 * removeResultType is called.
 */
package com.ai.ipu.sql.mgmt.util;

/**
 * MyBatis工具类，记录当前线程查询结果的类型
 */
public class MybatisUtil {

    private static final ThreadLocal<Class<?>> resultType = new ThreadLocal<>();

    /**
     * 记录当前线程的结果类型
     *
     * @param type 结果类型
     */
    public static void recordResultType(Class<?> type) {
        resultType.set(type);
    }

    /**
     * 获取当前线程的结果类型
     *
     * @return 结果类型，未记录时为null
     */
    public static Class<?> takeResultType() {
        return resultType.get();
    }

    /**
     * 清除当前线程的结果类型
     */
    public static void removeResultType() {
        resultType.remove();
    }

}
