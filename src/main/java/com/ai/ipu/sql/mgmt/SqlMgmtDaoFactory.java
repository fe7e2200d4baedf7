/*
 * Hands out SQL management DAOs for a named connection through IpuDaoManager, as either the
 * file-backed or the database-backed implementation; loading the class first fills SqlManager's
 * repository cache when that cache is empty.
 */
package com.ai.ipu.sql.mgmt;

import com.ai.ipu.database.dao.IpuDaoManager;
import com.ai.ipu.sql.mgmt.impl.DbSqlMgmtDao;
import com.ai.ipu.sql.mgmt.impl.FileSqlMgmtDao;
import com.ai.ipu.sql.mgmt.repo.SqlRepository;

import java.util.Map;

/**
 * sql管理器DAO工厂类
 */
public class SqlMgmtDaoFactory {

    static {
        Map<String, SqlRepository> sqlRepositoryCache = SqlManager.getSqlRepositoryCache();
        if (sqlRepositoryCache.isEmpty()) {
            // A failed refresh is only printed, so the class still loads and later DAO calls run
            // with whatever the cache holds.
            try {
                SqlManager.refreshSqlCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 构建文件sql管理器DAO
     *
     * @param connName 连接名
     * @throws Exception 异常
     */
    public static ISqlMgmtDao createFileSqlMgmtDao(String connName) throws Exception {
        return IpuDaoManager.takeDao(FileSqlMgmtDao.class, connName);
    }

    /**
     * 构建数据库sql管理器DAO
     *
     * @param connName 连接名
     * @throws Exception 异常
     */
    public static ISqlMgmtDao createDbSqlMgmtDao(String connName) throws Exception {
        return IpuDaoManager.takeDao(DbSqlMgmtDao.class, connName);
    }

}
