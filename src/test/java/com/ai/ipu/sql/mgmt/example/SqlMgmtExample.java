/*
 * Prepares and demonstrates the demo. prepareDatabase creates the sql_repository table on the
 * sqlmgmt connection from the bundled DDL, registers one SQL there (demo.db, count), and creates
 * demo_user on the demo connection. param builds parameter maps from alternating keys and values.
 * main runs inserts, selects, paging, update and delete through the file-backed DAO, then a count
 * through the table-backed one.
 */
package com.ai.ipu.sql.mgmt.example;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.sql.mgmt.ISqlMgmtDao;
import com.ai.ipu.sql.mgmt.SqlMgmtDaoFactory;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryWithDbFinder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例：用 sql/demo/user.xml 和 sql_repository 表中的SQL操作 demo_user 表
 */
public class SqlMgmtExample {

    /**
     * The connection for demo_user, separate from SqlRepositoryWithDbFinder.CONN_NAME, which holds
     * sql_repository.
     */
    public static final String CONN_NAME = "demo";

    /**
     * 用随包的DDL建 sql_repository 表并登记 demo.db@count，再建 demo_user 表
     *
     * @throws Exception 异常
     */
    public static void prepareDatabase() throws Exception {
        // If the resource is absent, in is null and readAllBytes throws a NullPointerException.
        // The whole DDL text is passed to execute as one string.
        try (InputStream in = SqlRepositoryWithDbFinder.class.getResourceAsStream("/com/ai/ipu/sql/mgmt/sql_repository.sql")) {
            execute(SqlRepositoryWithDbFinder.CONN_NAME, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Columns not listed here are left to the table's defaults. #{age} is stored as plain text
        // and only bound when MyBatis runs the statement.
        execute(SqlRepositoryWithDbFinder.CONN_NAME, "insert into sql_repository (id, namespace, name, sql_content, done_date) values "
                + "(1, 'demo.db', 'count', 'select count(*) cnt from demo_user where age >= #{age}', current_timestamp)");
        // Without "if not exists", a second call against the same database fails here if demo_user
        // already exists.
        execute(CONN_NAME, "create table demo_user (id int primary key, name varchar(50), age int)");
    }

    private static void execute(String connName, String sql) throws Exception {
        // Only the Statement is closed; the connection belongs to the thread's SqlSession and
        // stays open.
        try (Statement statement = SqlSessionManager.takeSqlSession(connName).getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * For example, param("id", 9, "age", 61) gives {id=9, age=61}, and param() gives an empty map.
     * An odd number of arguments throws ArrayIndexOutOfBoundsException, and a non-String key
     * throws ClassCastException.
     */
    public static Map<String, Object> param(Object... keyValues) {
        Map<String, Object> param = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            param.put((String) keyValues[i], keyValues[i + 1]);
        }
        return param;
    }

    public static void main(String[] args) throws Exception {
        prepareDatabase();
        ISqlMgmtDao dao = SqlMgmtDaoFactory.createFileSqlMgmtDao(CONN_NAME);
        String[] names = {"Tom", "Ann", "Bob", "Eve"};
        for (int i = 0; i < names.length; i++) {
            // Each insert prints its affected row count, 1 per user; the ages are 20, 30, 40 and
            // 50 as in the test.
            System.out.println("insert " + names[i] + ": " + dao.executeInsert("demo.user", "insert", param("id", i + 1, "name", names[i], "age", 20 + 10 * i)));
        }
        System.out.println("older than 25: " + dao.executeSelect("demo.user", "older", param("age", 25)));
        // With four rows, page 2 of size 2 prints ids 3 and 4.
        System.out.println("page 2 of 2: " + dao.executeSelect("demo.user", "all", param(), 2, 2));
        System.out.println("younger than 35 as beans: " + dao.executeSelect("demo.user", "younger", param("age", 35), DemoUser.class));
        System.out.println("id 2: " + dao.executeSelectOne("demo.user", "one", param("id", 2)));
        System.out.println("update Ann to 31: " + dao.executeUpdate("demo.user", "update", param("id", 2, "age", 31)));
        System.out.println("delete Eve: " + dao.executeDelete("demo.user", "delete", param("id", 4)));
        // After the update and the delete, ids 1 to 3 remain, with Ann now 31.
        System.out.println("all: " + dao.executeSelect("demo.user", "all", param()));
        ISqlMgmtDao dbDao = SqlMgmtDaoFactory.createDbSqlMgmtDao(CONN_NAME);
        // This counts ages 30 or more after the update and delete: Ann (31) and Bob (40) give 2.
        System.out.println("count of age >= 30 (SQL from sql_repository): " + dbDao.executeSelectOne("demo.db", "count", param("age", 30)));
    }
}
