// 替身：代替 ipu-database 的 SqlSession 管理器，只含本工程调用的成员。
package com.ai.ipu.database.conn;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * 按连接名管理 SqlSession：每个连接名一个由类路径上 ipu-mybatis-config.xml
 * 中同名 environment 构建的 SqlSessionFactory，每个线程每个连接一个自动提交的 SqlSession
 */
public class SqlSessionManager {

    public static final String CONFIG_FILE = "ipu-mybatis-config.xml";

    private static final Map<String, SqlSessionFactory> factories = new ConcurrentHashMap<>();
    private static final ThreadLocal<Map<String, SqlSession>> sessions = ThreadLocal.withInitial(HashMap::new);

    /**
     * 取当前线程在该连接上的 SqlSession
     *
     * @param connName 连接名，即 environment 的 id
     * @return SqlSession
     */
    public static SqlSession takeSqlSession(String connName) {
        return sessions.get().computeIfAbsent(connName,
                name -> factories.computeIfAbsent(name, SqlSessionManager::buildFactory).openSession(true));
    }

    /**
     * 记录该连接需要提交。SqlSession 为自动提交，每条语句执行后即已提交，无需再做处理。
     *
     * @param connName 连接名
     */
    public static void saveNeedCommit(String connName) {
    }

    private static SqlSessionFactory buildFactory(String connName) {
        try (InputStream in = Resources.getResourceAsStream(CONFIG_FILE)) {
            return new SqlSessionFactoryBuilder().build(
                    new XMLConfigBuilder(SqlMgmtConfiguration.class, in, connName, null).parse());
        } catch (Exception e) {
            throw new IllegalStateException("连接[" + connName + "]的 SqlSessionFactory 构建失败", e);
        }
    }

    /**
     * 对含 # 或 @ 的语句 id，在没有该语句时先登记一个空语句，
     * 使调用能到达执行器，由 SqlMgmtPlugin 换成按 SQL 构建的语句
     */
    public static class SqlMgmtConfiguration extends Configuration {

        @Override
        public synchronized MappedStatement getMappedStatement(String id, boolean validateIncompleteStatements) {
            if ((id.contains("#") || id.contains("@")) && !hasStatement(id, false)) {
                addMappedStatement(new MappedStatement.Builder(this, id,
                        new StaticSqlSource(this, ""), SqlCommandType.UNKNOWN).build());
            }
            return super.getMappedStatement(id, validateIncompleteStatements);
        }
    }
}
