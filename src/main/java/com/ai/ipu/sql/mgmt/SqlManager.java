/*
 * Keeps two process-wide caches: SQL configurations keyed by statement id, and the
 * MappedStatements built from them. refreshSqlCache reloads the configurations from files through
 * the finder factory and merges them into the first cache in place. It then empties the second
 * cache, so each statement is rebuilt from the new SQL the next time it is used. Both getters hand
 * out the live ConcurrentHashMaps, so callers read and write the same instances the refresh
 * updates.
 */
package com.ai.ipu.sql.mgmt;

import com.ai.ipu.sql.mgmt.repo.SqlRepository;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryFinderFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.MappedStatement;

/**
 * sql管理器，缓存SQL配置及由其构建的MappedStatement
 */
public class SqlManager {

    private static final Map<String, SqlRepository> sqlRepositoryCache = new ConcurrentHashMap<>();
    private static final Map<String, MappedStatement> mappedStatementCache = new ConcurrentHashMap<>();

    /**
     * 获取SQL配置缓存
     *
     * @return statementId(namespace#name) 到SQL配置的映射
     */
    public static Map<String, SqlRepository> getSqlRepositoryCache() {
        return sqlRepositoryCache;
    }

    /**
     * 获取MappedStatement缓存
     *
     * @return statementId、结果类型及参数类型 到MappedStatement的映射
     */
    public static Map<String, MappedStatement> getMappedStatementCache() {
        return mappedStatementCache;
    }

    /**
     * 重新加载SQL配置文件，并清空MappedStatement缓存，使变更的SQL重新构建
     *
     * @throws Exception 加载异常
     */
    public static synchronized void refreshSqlCache() throws Exception {
        // The new set is collected in a separate map first, so an exception while loading leaves
        // both caches as they were.
        Map<String, SqlRepository> sqlRepositories = new ConcurrentHashMap<>();
        for (SqlRepository sqlRepository : SqlRepositoryFinderFactory
                .createSqlRepositoryFinder(SqlRepository.ConfigType.File).loadSqlRepository()) {
            sqlRepositories.put(sqlRepository.getStatementId(), sqlRepository);
        }
        // Drops every id that the file load did not return, whatever its source, and then adds or
        // overwrites the rest. The map is not cleared, so ids present before and after the refresh
        // stay readable throughout.
        sqlRepositoryCache.keySet().retainAll(sqlRepositories.keySet());
        sqlRepositoryCache.putAll(sqlRepositories);
        // Cleared only after the new SQL is in place, so a statement rebuilt from here on takes
        // the new text.
        mappedStatementCache.clear();
    }

}
