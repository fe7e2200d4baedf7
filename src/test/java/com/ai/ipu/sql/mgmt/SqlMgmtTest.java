/*
 * Exercises the DAOs against the demo tables. setUp creates them through SqlMgmtExample and
 * inserts four users, which most tests read back. The tests cover map and bean results, paging,
 * single rows, writes, SQL read from the table, and a statement added to a plain MyBatis
 * Configuration. They also cover SQL files found in a folder and a jar, reload after a file
 * change, and the SQL_MGMT_001 error. The dao field and SqlManager's static caches are shared by
 * every test. Tests that add data or files therefore remove them again, so the others still see
 * the four seeded rows.
 */
package com.ai.ipu.sql.mgmt;

import static com.ai.ipu.sql.mgmt.example.SqlMgmtExample.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.sql.mgmt.example.DemoUser;
import com.ai.ipu.sql.mgmt.example.SqlMgmtExample;
import com.ai.ipu.sql.mgmt.mybatis.MappedStatementHelper;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryFinderFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class SqlMgmtTest {

    private static ISqlMgmtDao dao;

    @BeforeClass
    public static void setUp() throws Exception {
        SqlMgmtExample.prepareDatabase();
        dao = SqlMgmtDaoFactory.createFileSqlMgmtDao(SqlMgmtExample.CONN_NAME);
        String[] names = {"Tom", "Ann", "Bob", "Eve"};
        for (int i = 0; i < names.length; i++) {
            // Ages are 20 + 10 * i: Tom 1/20, Ann 2/30, Bob 3/40, Eve 4/50.
            dao.executeInsert("demo.user", "insert", param("id", i + 1, "name", names[i], "age", 20 + 10 * i));
        }
    }

    /**
     * Keys such as NAME and ID are upper case because H2 reports unquoted column labels in upper
     * case.
     */
    private static List<Object> column(List<Map<String, Object>> rows, String column) {
        return rows.stream().map(row -> row.get(column)).collect(Collectors.toList());
    }

    @Test
    public void selectsRowsAsMapsWithParameters() throws Exception {
        // Of the seeded ages, only Ann (30), Bob (40) and Eve (50) lie above 25.
        assertEquals(Arrays.asList("Ann", "Bob", "Eve"), column(dao.executeSelect("demo.user", "older", param("age", 25)), "NAME"));
    }

    @Test
    public void selectsRowsAsBeans() throws Exception {
        // Below 35 leaves Tom (20) and Ann (30); the assertions expect Tom first, so Ann is at
        // index 1.
        List<DemoUser> users = dao.executeSelect("demo.user", "younger", param("age", 35), DemoUser.class);
        assertEquals(2, users.size());
        assertEquals("Ann", users.get(1).getName());
        assertEquals(30, users.get(1).getAge());
        // Below 25 leaves Tom alone, id 1.
        assertEquals(1, dao.executeSelectOne("demo.user", "younger", param("age", 25), DemoUser.class).getId());
        // The limit 36 still leaves Tom and Ann, but no bean class is passed here, so the rows
        // come back as maps.
        assertEquals(Arrays.asList("Tom", "Ann"), column(dao.executeSelect("demo.user", "younger", param("age", 36)), "NAME"));
        // 结果类型只作用于所记录的那次调用：之后新构建的语句仍返回Map
        SqlManager.refreshSqlCache();
        // The IDs compare equal to Integer values because H2 returns int columns as Integer.
        assertEquals(Arrays.asList(1, 2, 3, 4), column(dao.executeSelect("demo.user", "all", param()), "ID"));
    }

    @Test
    public void selectsOnePage() throws Exception {
        // With four rows, the arguments 2 and 2 pick the second pair of rows, ids 3 and 4.
        assertEquals(Arrays.asList(3, 4), column(dao.executeSelect("demo.user", "all", param(), 2, 2), "ID"));
    }

    @Test
    public void selectsOneRow() throws Exception {
        assertEquals("Bob", dao.executeSelectOne("demo.user", "one", param("id", 3)).get("NAME"));
    }

    @Test
    public void writesAreSeenByLaterSelects() throws Exception {
        // Each write returns its affected row count. Id 9 and age 60 lie outside the seeded data,
        // so "older than 55" matches this row alone.
        assertEquals(1, dao.executeInsert("demo.user", "insert", param("id", 9, "name", "Kim", "age", 60)));
        assertEquals(1, dao.executeUpdate("demo.user", "update", param("id", 9, "age", 61)));
        assertEquals(Arrays.asList(61), column(dao.executeSelect("demo.user", "older", param("age", 55)), "AGE"));
        // Deleting id 9 restores the four seeded rows for the other tests, and the final select
        // confirms that nothing older than 55 is left.
        assertEquals(1, dao.executeDelete("demo.user", "delete", param("id", 9)));
        assertTrue(dao.executeSelect("demo.user", "older", param("age", 55)).isEmpty());
    }

    @Test
    public void runsSqlFromTable() throws Exception {
        ISqlMgmtDao dbDao = SqlMgmtDaoFactory.createDbSqlMgmtDao(SqlMgmtExample.CONN_NAME);
        // The one row that prepareDatabase puts in sql_repository counts users aged 30 or more:
        // Ann, Bob and Eve give 3. H2 returns COUNT(*) as a Long, hence 3L.
        assertEquals(3L, dbDao.executeSelectOne("demo.db", "count", param("age", 30)).get("CNT"));
    }

    @Test
    public void addsStatementToPlainConfiguration() throws Exception {
        // This Configuration is built by hand rather than from the XML config file. Because the
        // test expects Eve, it relies on this URL reaching the same in-memory database that setUp
        // filled.
        Configuration configuration = new Configuration(new Environment("plain", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:demo", "sa", "")));
        // Registers demo.user#one on this Configuration, so the plain session can call it by id
        // without any plugin or custom configuration.
        new MappedStatementHelper(configuration).addMappedStatement("demo.user#one");
        try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession()) {
            Map<String, Object> row = session.selectOne("demo.user#one", param("id", 4));
            assertEquals("Eve", row.get("NAME"));
        }
    }

    @Test
    public void loadsRecordedJarAndFolder() throws Exception {
        // 目录名带空格；jar 不在类路径上，其 sql 子目录名以 sql 结尾
        File root = new File("target", "recorded sql");
        // The class file is copied so that a loader limited to the folder or the jar can define
        // DemoUser from that location.
        String bean = "com/ai/ipu/sql/mgmt/example/DemoUser.class";
        byte[] beanClass = SqlMgmtTest.class.getResourceAsStream("/" + bean).readAllBytes();
        File folder = new File(root, "classes");
        Files.createDirectories(new File(folder, bean).getParentFile().toPath());
        Files.write(new File(folder, bean).toPath(), beanClass);
        Files.createDirectories(new File(folder, "sql/folder").toPath());
        Files.writeString(new File(folder, "sql/folder/user.xml").toPath(), "<sqls><sql name=\"value\">select 'folder' v</sql></sqls>");
        File jar = new File(root, "sql.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(bean));
            out.write(beanClass);
            out.putNextEntry(new JarEntry("sql/mysql/user.xml"));
            out.write("<sqls><sql name=\"value\">select 'jar' v</sql></sqls>".getBytes());
        }
        for (File location : new File[]{folder, jar}) {
            // The null parent leaves the loader only the bootstrap classes plus this location.
            // Class.forName therefore defines DemoUser from the folder or jar rather than
            // returning the test-classpath copy, and false skips its static initialization.
            URLClassLoader loader = new URLClassLoader(new URL[]{location.toURI().toURL()}, null);
            SqlRepositoryFinderFactory.recordSqlFileJar(Class.forName(DemoUser.class.getName(), false, loader));
        }
        // A class from the JUnit jar and the test's own class are recorded as well; the first
        // assertion checks that the usual demo.user SQL still loads alongside the new locations.
        SqlRepositoryFinderFactory.recordSqlFileJar(Test.class);
        SqlRepositoryFinderFactory.recordSqlFileJar(SqlMgmtTest.class);
        SqlManager.refreshSqlCache();
        assertEquals("Tom", dao.executeSelectOne("demo.user", "one", param("id", 1)).get("NAME"));
        // The namespace follows the path under the sql directory: sql/folder/user.xml gives
        // folder.user and sql/mysql/user.xml gives mysql.user. Each file's value statement returns
        // its own literal.
        assertEquals("folder", dao.executeSelectOne("folder.user", "value", param()).get("V"));
        assertEquals("jar", dao.executeSelectOne("mysql.user", "value", param()).get("V"));
    }

    @Test
    public void refreshTakesChangedFile() throws Exception {
        // The file goes into the test classes' sql/demo directory, so it loads as namespace
        // demo.changing. Turning the resource URI into a File needs that directory to exist on
        // disk.
        File file = new File(new File(SqlMgmtTest.class.getResource("/sql/demo").toURI()), "changing.xml");
        try {
            for (String value : new String[]{"first", "second"}) {
                // The same name is rewritten with new text and refreshed each round, so the second
                // round checks that the statement built from 'first' was replaced.
                Files.writeString(file.toPath(), "<sqls><sql name=\"value\">select '" + value + "' v</sql></sqls>");
                SqlManager.refreshSqlCache();
                assertEquals(value, dao.executeSelectOne("demo.changing", "value", param()).get("V"));
            }
        } finally {
            // Deleting the file and refreshing removes demo.changing from the caches again for the
            // other tests.
            Files.delete(file.toPath());
            SqlManager.refreshSqlCache();
        }
    }

    @Test
    public void plainSqlIsWrappedAndTagsKept() throws Exception {
        // Adding name Bob narrows "older than 25" from ids 2, 3 and 4 to id 3. byIds with the list
        // [1, 3] returns exactly those ids.
        assertEquals(Arrays.asList(3), column(dao.executeSelect("demo.user", "older", param("age", 25, "name", "Bob")), "ID"));
        assertEquals(Arrays.asList(1, 3), column(dao.executeSelect("demo.user", "byIds", param("ids", Arrays.asList(1, 3))), "ID"));
    }

    @Test
    public void unknownNameFailsWithSqlMgmt001() throws Exception {
        // Both the file-backed and the table-backed DAO must report the same code with the missing
        // name in the message.
        for (ISqlMgmtDao anyDao : new ISqlMgmtDao[]{dao, SqlMgmtDaoFactory.createDbSqlMgmtDao(SqlMgmtExample.CONN_NAME)}) {
            try {
                anyDao.executeSelect("demo.user", "missing", param());
                fail("no SQL is named missing");
            } catch (Exception e) {
                // The message doubles as the assertion text, so a failure shows what was actually
                // thrown.
                assertTrue(e.getMessage(), e.getMessage().contains("SQL_MGMT_001") && e.getMessage().contains("missing"));
            }
        }
    }
}
