// 替身：代替 ipu-database 的 DAO 管理器，只含本工程调用的成员。
package com.ai.ipu.database.dao;

/**
 * DAO 管理器
 */
public class IpuDaoManager {

    /**
     * 通过 DAO 类的 (String connName) 构造方法创建 DAO
     *
     * @param clazz DAO 类
     * @param connName 连接名
     * @return DAO 对象
     * @throws Exception 创建异常
     */
    public static <T> T takeDao(Class<T> clazz, String connName) throws Exception {
        return clazz.getConstructor(String.class).newInstance(connName);
    }
}
