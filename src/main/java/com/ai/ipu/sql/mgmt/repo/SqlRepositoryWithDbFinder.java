/*
 * Reads SQL configurations from the sql_repository table, using the current thread's SqlSession on
 * connection "sqlmgmt". Both lookups go through query. query binds the string parameters and
 * copies each row into a map keyed by column label. It then fills a SqlRepository from that map
 * with JavaBeanUtil.populate and marks the result as coming from the database.
 */
package com.ai.ipu.sql.mgmt.repo;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.sql.mgmt.util.JavaBeanUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 *
 * Description: SQL查找类，数据库表sql_repository查找实现
 * </p>
 * 
 */
public class SqlRepositoryWithDbFinder implements ISqlRepositoryFinder
{
    /** 读取sql_repository表所用的连接名 */
    public static final String CONN_NAME = "sqlmgmt";
    /**
     * findSqlRepository appends a where clause to this text, so it must not carry a where or order
     * by of its own. Labels such as cache_type reach properties like cacheType because populate
     * ignores case and underscores.
     */
    private static final String SELECT_SQL = "select id, namespace, name, type, tag, cache_type, sql_content, done_date from sql_repository";

    /**
	 * 查找SQL配置
	 * 
	 * @param namespace 命名空间
	 * @param name 名称
	 * @return SqlRepository 配置信息，不存在时为null
	 * @throws Exception 查找过程中发生的异常
	 */
    @Override
    public SqlRepository findSqlRepository(String namespace, String name) throws Exception
    {
        List<SqlRepository> sqlRepositoryList = query(SELECT_SQL + " where namespace = ? and name = ?", namespace, name);
        // If several rows share a namespace and name, the first row returned wins; with no order
        // by, which row that is depends on the database.
        return sqlRepositoryList.isEmpty() ? null : sqlRepositoryList.get(0);
    }

    /**
	 * 加载表中全部SQL配置
	 *
	 * @return List<SqlRepository> SQL的list集合
	 */
    @Override
    public List<SqlRepository> loadSqlRepository() throws Exception
    {
        return query(SELECT_SQL);
    }

    private List<SqlRepository> query(String sql, String... params) throws Exception
    {
        List<SqlRepository> sqlRepositoryList = new ArrayList<>();
        // Only the statement and result set are closed by try-with-resources. The connection
        // belongs to the thread's SqlSession and stays open for later calls.
        try (PreparedStatement statement = SqlSessionManager.takeSqlSession(CONN_NAME).getConnection().prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                // JDBC parameter indexes start at 1, so params[0] binds the first ?.
                statement.setString(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery())
            {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next())
                {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++)
                    {
                        // The label rather than the column name is used, so a column alias would
                        // be matched as written.
                        row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                    }
                    SqlRepository sqlRepository = new SqlRepository();
                    JavaBeanUtil.populate(sqlRepository, row);
                    // Set after populate, so the source is Db whatever the row holds.
                    sqlRepository.setConfigType(SqlRepository.ConfigType.Db);
                    sqlRepositoryList.add(sqlRepository);
                }
            }
        }
        // The list is empty when no row matches; findSqlRepository turns that into null.
        return sqlRepositoryList;
    }
}
