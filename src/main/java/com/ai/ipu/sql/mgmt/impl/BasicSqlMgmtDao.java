/*
 * Implements every ISqlMgmtDao operation on a MyBatis SqlSession obtained from SqlSessionManager
 * for the stored connection name. Each call builds the statement id by joining namespace, the
 * subclass's separator and name, then delegates to selectList, selectOne, insert, update or
 * delete. Typed variants first record the requested result class through MybatisUtil. Page-based
 * variants convert page number and size to RowBounds and reuse the RowBounds overloads. Write
 * operations call SqlSessionManager.saveNeedCommit for the connection before executing.
 */
package com.ai.ipu.sql.mgmt.impl;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.sql.mgmt.ISqlMgmtDao;
import com.ai.ipu.sql.mgmt.util.MybatisUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;

/**
 * sql管理器DAO实现
 *
 */
public abstract class BasicSqlMgmtDao implements ISqlMgmtDao {

    /**
     * Key passed to SqlSessionManager.takeSqlSession and saveNeedCommit on every call; protected,
     * so subclasses can read it.
     */
    protected final String connName;
    /**
     * Placed between namespace and name in every statement id; DbSqlMgmtDao uses "@" and
     * FileSqlMgmtDao "#", the markers SqlMgmtPlugin looks for when deciding whether to replace a
     * statement.
     */
    private final String separatorSqlId;

    /**
     * 构建sql管理器DAO
     *
     * @param connName 连接名
     * @param separatorSqlId namespace与name之间的分隔符
     * @throws IOException 异常
     */
    public BasicSqlMgmtDao(String connName, String separatorSqlId) throws IOException {
        this.connName = connName;
        this.separatorSqlId = separatorSqlId;
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeSelect(java.lang.String, java.lang.String, java.util.Map)
     */
    @Override
    public List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param)
            throws Exception {
        // A session is requested from SqlSessionManager on each call; the DAO keeps no session
        // field of its own.
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        // For example namespace "order", separator "@" and name "listAll" give the id
        // "order@listAll"; namespace and name must be non-null, since String.concat throws on
        // null.
        String statement = namespace.concat(separatorSqlId).concat(name);
        return sqlSession.selectList(statement, param);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeSelect(java.lang.String, java.lang.String, java.util.Map, java.lang.Class)
     */
    @Override
    public <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param,
                                           Class<Type> resultType) throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        // The class is recorded before the query runs. SqlMgmtPlugin reads
        // MybatisUtil.takeResultType() while intercepting and builds an inline result map of that
        // class from it, which is how rows can come back as Type instead of maps.
        MybatisUtil.recordResultType(resultType);
        return sqlSession.selectList(statement, param);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeSelect(java.lang.String, java.lang.String, java.util.Map, org.apache.ibatis.session.RowBounds)
     */
    @Override
    public List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param,
                                                   RowBounds rowBounds) throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        // RowBounds skips the first offset rows and caps the result at limit rows.
        return sqlSession.selectList(statement, param, rowBounds);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeSelect(java.lang.String, java.lang.String, java.util.Map, org.apache.ibatis.session.RowBounds, java.lang.Class)
     */
    @Override
    public <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param,
                                           RowBounds rowBounds, Class<Type> resultType) throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        MybatisUtil.recordResultType(resultType);
        return sqlSession.selectList(statement, param, rowBounds);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeSelect(java.lang.String, java.lang.String, java.util.Map, int, int)
     */
    @Override
    public List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param, int pageNo,
                                                   int pageSize) throws Exception {
        // The offset is pageSize * (pageNo - 1): pageNo 3 with pageSize 20 gives RowBounds(40,
        // 20), that is rows 41 to 60.
        RowBounds rowBounds = new RowBounds(pageSize * (pageNo - 1), pageSize);
        return executeSelect(namespace, name, param, rowBounds);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeSelect(java.lang.String, java.lang.String, java.util.Map, int, int, java.lang.Class)
     */
    @Override
    public <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, int pageNo,
                                           int pageSize, Class<Type> resultType) throws Exception {
        RowBounds rowBounds = new RowBounds(pageSize * (pageNo - 1), pageSize);
        return executeSelect(namespace, name, param, rowBounds, resultType);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeSelectOne(java.lang.String, java.lang.String, java.util.Map)
     */
    @Override
    public Map<String, Object> executeSelectOne(String namespace, String name, Map<String, Object> param)
            throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        // selectOne returns null when no row matches, and MyBatis throws TooManyResultsException
        // when more than one does.
        return sqlSession.selectOne(statement, param);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeSelectOne(java.lang.String, java.lang.String, java.util.Map, java.lang.Class)
     */
    @Override
    public <Type> Type executeSelectOne(String namespace, String name, Map<String, Object> param, Class<Type> resultType)
            throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        // Same result-type hand-off as the typed executeSelect, applied to a single row.
        MybatisUtil.recordResultType(resultType);
        return sqlSession.selectOne(statement, param);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeInsert(java.lang.String, java.lang.String, java.util.Map)
     */
    @Override
    public int executeInsert(String namespace, String name, Map<String, Object> param) throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        // The commit flag is saved for the connection before the insert runs, so it is already
        // registered even if the statement then throws.
        SqlSessionManager.saveNeedCommit(connName);
        return sqlSession.insert(statement, param);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeUpdate(java.lang.String, java.lang.String, java.util.Map)
     */
    @Override
    public int executeUpdate(String namespace, String name, Map<String, Object> param) throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        SqlSessionManager.saveNeedCommit(connName);
        return sqlSession.update(statement, param);
    }

    /* (non-Javadoc)
     * @see com.ai.ipu.sql.mgmt.ISqlMgmtDao#executeDelete(java.lang.String, java.lang.String, java.util.Map)
     */
    @Override
    public int executeDelete(String namespace, String name, Map<String, Object> param) throws Exception {
        SqlSession sqlSession = SqlSessionManager.takeSqlSession(connName);
        String statement = namespace.concat(separatorSqlId).concat(name);
        SqlSessionManager.saveNeedCommit(connName);
        return sqlSession.delete(statement, param);
    }

}
