/*
 * Declares the SQL management DAO operations: each call names a statement by namespace and name
 * and passes a parameter map. Selects return a whole list, a RowBounds slice or one page, each
 * optionally typed by a result class. Inserts, updates and deletes return what the matching
 * MyBatis call returns.
 */
package com.ai.ipu.sql.mgmt;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;

public interface ISqlMgmtDao {

    List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param) throws Exception;

    <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, Class<Type> resultType) throws Exception;

    List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param, RowBounds rowBounds) throws Exception;

    <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, RowBounds rowBounds, Class<Type> resultType) throws Exception;

    /**
     * In BasicSqlMgmtDao pageNo is 1-based: page 1 starts at row offset 0.
     */
    List<Map<String, Object>> executeSelect(String namespace, String name, Map<String, Object> param, int pageNo, int pageSize) throws Exception;

    <Type> List<Type> executeSelect(String namespace, String name, Map<String, Object> param, int pageNo, int pageSize, Class<Type> resultType) throws Exception;

    Map<String, Object> executeSelectOne(String namespace, String name, Map<String, Object> param) throws Exception;

    <Type> Type executeSelectOne(String namespace, String name, Map<String, Object> param, Class<Type> resultType) throws Exception;

    int executeInsert(String namespace, String name, Map<String, Object> param) throws Exception;

    int executeUpdate(String namespace, String name, Map<String, Object> param) throws Exception;

    int executeDelete(String namespace, String name, Map<String, Object> param) throws Exception;

}
