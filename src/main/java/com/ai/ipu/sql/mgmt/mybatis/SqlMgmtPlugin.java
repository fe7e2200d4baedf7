/*
 * Intercepts MyBatis Executor query and update calls. For statements whose id contains "#" or "@",
 * it swaps the incoming MappedStatement for one built from SQL text held in a SqlRepository. Plain
 * SQL is wrapped in a select, insert, update or delete element and XML-escaped, so comparison
 * operators survive parsing while dynamic tags stay usable. Built statements are cached in
 * SqlManager's map, keyed by id, by the result type recorded through MybatisUtil and by the
 * parameter class, because the SqlSource and result maps depend on these. The recorded result type
 * is cleared once it has been used.
 */
package com.ai.ipu.sql.mgmt.mybatis;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.sql.mgmt.SqlManager;
import com.ai.ipu.sql.mgmt.repo.SqlRepository;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryFinderFactory;
import com.ai.ipu.sql.mgmt.util.MybatisUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * Only the four-argument query overload and update are matched; in both, args[0] is the statement
 * and args[1] the parameter.
 */
@Intercepts({
        @Signature(type = Executor.class, method = "query",
                args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class, method = "update",
                args = {MappedStatement.class, Object.class})})
public class SqlMgmtPlugin implements Interceptor {

    /* (non-Javadoc)
     * @see org.apache.ibatis.plugin.Interceptor#intercept(org.apache.ibatis.plugin.Invocation)
     */
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object[] args = invocation.getArgs();
        MappedStatement mappedStatement = (MappedStatement) args[0];
        Object params = args[1];
        String id = mappedStatement.getId();
        // Statements without either separator are ordinary MyBatis statements and pass through
        // unchanged.
        if (null == mappedStatement || (!id.contains("#") && !id.contains("@"))) {
            return invocation.proceed();
        }
        Map<String, MappedStatement> msCache = SqlManager.getMappedStatementCache();
        // Example key: "order@list|null|class java.util.HashMap" when no result type was recorded.
        // Different parameter classes need separate entries because createSqlSource compiles the
        // SQL against the parameter class.
        String cacheKey = id + "|" + MybatisUtil.takeResultType() + "|" + (null == params ? null : params.getClass());
        if (msCache.containsKey(cacheKey)) {
            args[0] = msCache.get(cacheKey);
            // A cache hit skips getStatementResultMaps, so the recorded result type is cleared
            // here to keep it from leaking into a later call.
            MybatisUtil.removeResultType();
            return invocation.proceed();
        }
        Configuration configuration = mappedStatement.getConfiguration();
        // On a miss the repository SQL is looked up and compiled into a new statement, which
        // replaces args[0] and is cached for the next call with the same key.
        SqlRepository sqlRepository = this.findSqlRepository(configuration, mappedStatement);
        MappedStatement newMappedStatement = this.createMappedStatement(configuration, mappedStatement, params, sqlRepository);
        args[0] = newMappedStatement;
        msCache.put(cacheKey, newMappedStatement);
        return invocation.proceed();
    }

    /* (non-Javadoc)
     * @see org.apache.ibatis.plugin.Interceptor#plugin(java.lang.Object)
     */
    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    /* (non-Javadoc)
     * @see org.apache.ibatis.plugin.Interceptor#setProperties(java.util.Properties)
     */
    @Override
    public void setProperties(Properties properties) {
    }

    // Builds the replacement statement under the repository's statement id, in the same way as
    // MappedStatementHelper.build, but from wrapped and escaped text and with the parameter class
    // passed to the SqlSource.
    private MappedStatement createMappedStatement(Configuration configuration, MappedStatement mappedStatement, Object params, SqlRepository sqlRepository) throws Exception {
        String sqlContent = this.preSqlContent(sqlRepository.getSqlContent());
        XNode xNode = this.createXNode(sqlContent);
        SqlSource sqlSource = this.createSqlSource(configuration, xNode, params);

        SqlCommandType sqlCommandType = SqlCommandType.valueOf(xNode.getNode().getNodeName().toUpperCase());
        String resultMap = xNode.getStringAttribute("resultMap");
        String cacheRef = xNode.getStringAttribute("cache-ref");
        Boolean useGeneratedKeys = xNode.getBooleanAttribute("useGeneratedKeys");
        String keyProperty = xNode.getStringAttribute("keyProperty");
        String strResultType = xNode.getStringAttribute("resultType");

        Class<?> resultType = null == strResultType ? null : configuration.getTypeAliasRegistry().resolveAlias(strResultType);
        List<ResultMap> resultMaps = this.getStatementResultMaps(configuration, resultMap, resultType, sqlRepository);
        Cache cache = this.getCache(configuration, cacheRef, sqlRepository.getNamespace());

        MappedStatement.Builder builder = new MappedStatement.Builder(
                mappedStatement.getConfiguration(), sqlRepository.getStatementId(), sqlSource, sqlCommandType);

        builder.resultMaps(resultMaps)
                .cache(cache)
                .keyGenerator(null != useGeneratedKeys && useGeneratedKeys ? Jdbc3KeyGenerator.INSTANCE : NoKeyGenerator.INSTANCE)
                .keyProperty(keyProperty)
                .flushCacheRequired(!"select".equals(xNode.getNode().getNodeName()));
        return builder.build();
    }

    private SqlRepository findSqlRepository(Configuration configuration, MappedStatement mappedStatement) throws Exception {
        String id = mappedStatement.getId();
        // namespace and name split at the last separator, so "a.b@c@list" gives namespace "a.b@c"
        // and name "list".
        String namespace = this.namespace(id);
        String name = this.name(id);
        SqlRepository.ConfigType configType;
        if (id.contains("@")) {
            configType = SqlRepository.ConfigType.Db;
        } else {
            configType = SqlRepository.ConfigType.File;
        }
        SqlRepository sqlRepository = SqlRepositoryFinderFactory.createSqlRepositoryFinder(configType).
                findSqlRepository(namespace, name);
        if (sqlRepository == null) {
            // A missing repository is reported through error code SQL_MGMT_001, with namespace and
            // name as its arguments.
            IpuUtility.errorCode("SQL_MGMT_001", new String[]{namespace, name});
        } else {
            sqlRepository.setConfigType(configType);
        }
        return sqlRepository;
    }

    public SqlSource createSqlSource(Configuration configuration, XNode xNode, Object param) throws Exception {
        LanguageDriver languageDriver = configuration.getDefaultScriptingLanguageInstance();
        // The parameter's runtime class is passed as the parameter type, or null when there is no
        // parameter.
        return languageDriver.createSqlSource(configuration, xNode, param == null ? null : param.getClass());
    }

    // Text counts as plain SQL when, after trimming and lower-casing, it does not start with "<".
    // It is then wrapped according to its leading keyword: "SELECT * FROM t" becomes "<select
    // resultType=\"java.util.Map\">SELECT * FROM t</select>", so rows come back as maps unless a
    // recorded result type takes precedence. Text with any other leading word is left unwrapped.
    // Both paths then go through charReplace.
    private String preSqlContent(String script) {
        String lowerCaseScript = script.trim().toLowerCase();
        if (!lowerCaseScript.startsWith("<")) {
            if (lowerCaseScript.startsWith("select")) {
                script = "<select resultType=\"java.util.Map\">".concat(script).concat("</select>");
            } else if (lowerCaseScript.startsWith("update")) {
                script = "<update>".concat(script).concat("</update>");
            } else if (lowerCaseScript.startsWith("insert")) {
                script = "<insert>".concat(script).concat("</insert>");
            } else if (lowerCaseScript.startsWith("delete")) {
                script = "<delete>".concat(script).concat("</delete>");
            }
        }
        return this.charReplace(script);
    }

    // Turns SQL operators into valid XML text while keeping MyBatis tags: after escaping, only
    // spans that look like markup are restored. For example "a < 5 <if test=\"b > 1\">" becomes "a
    // &lt; 5 <if test=\"b > 1\">". The fragment "x < 1 or y > 2" stays escaped because the span
    // between its brackets contains " or ", which the last pattern refuses to treat as a tag.
    private String charReplace(String script) {
        // && 替换成 &amp;&amp;
        script = script.replaceAll("&&", "&amp;&amp;");
        // < 替换成 &lt;
        script = script.replaceAll("<", "&lt;");
        // > 替换成 &gt;
        script = script.replaceAll(">", "&gt;");
        // 属性值中的 &lt; &gt; 还原为 < >
        script = script.replaceAll("=\\s*\"([^\"]*)(&lt;)([^\"]*)\"", "=\"$1<$3\"");
        script = script.replaceAll("=\\s*\"([^\"]*)(&gt;)([^\"]*)\"", "=\"$1>$3\"");
        // 还原 if test="..." 标签
        script = script.replaceAll("&lt;(if\\s+test\\s*=\\s*\"[^\"]*\"\\s*)&gt;", "<$1>");
        // 还原带 separator 属性的 foreach 标签
        script = script.replaceAll("&lt;(foreach\\s+(((?! [aA][nN][dD] | [oO][rR] |&lt;|&gt;|,).)+\\s+)*separator\\s*=\\s*\"[^\"]*\"(\\s+(?! [aA][nN][dD] | [oO][rR] |&lt;|&gt;|,).)*\\s*)&gt;", "<$1>");
        // 还原其余标签：引号中的属性值之外不含 and、or、<、>、,
        script = script.replaceAll("&lt;(((?! [aA][nN][dD] | [oO][rR] |&lt;|&gt;|,)[^\"]|\"[^\"]*\")+)&gt;", "<$1>");
        return script;
    }

    // Only the first select, delete, update or insert element is used, and the stream is closed
    // even when parsing fails.
    private XNode createXNode(String script) throws IOException {
        InputStream inputStream = null;
        XNode xNode = null;
        try {
            inputStream = new ByteArrayInputStream(script.getBytes());
            XPathParser xPathParser = new XPathParser(inputStream);
            xNode = xPathParser.evalNode("select|delete|update|insert");
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
        return xNode;
    }

    private Cache getCache(Configuration configuration, String cacheRef, String namespace) {
        if (null != cacheRef && configuration.hasCache(cacheRef)) {
            return configuration.getCache(cacheRef);
        }
        if (configuration.hasCache(namespace)) {
            return configuration.getCache(namespace);
        }
        return null;
    }

    private List<ResultMap> getStatementResultMaps(Configuration configuration, String resultMap, Class<?> resultType, SqlRepository sqlRepository) {
        // A result type recorded through MybatisUtil takes precedence over both the resultMap and
        // resultType attributes and becomes an inline map with no mappings; it is removed here
        // once used. Otherwise the same order applies as in MappedStatementHelper: first
        // resultMap, then resultType.
        if (null != MybatisUtil.takeResultType()) {
            ResultMap map = new ResultMap.Builder(configuration,
                    sqlRepository.getStatementId() + "-Inline",
                    MybatisUtil.takeResultType(), new ArrayList<>(), null).build();
            MybatisUtil.removeResultType();
            return Collections.singletonList(map);
        } else if (null != resultMap) {
            ResultMap map = configuration.getResultMap(String.join(".", sqlRepository.getNamespace(), resultMap));
            return Collections.singletonList(map);
        } else if (null != resultType) {
            ResultMap map = new ResultMap.Builder(configuration,
                    sqlRepository.getStatementId() + "-Inline",
                    resultType, new ArrayList<>(), null).build();
            return Collections.singletonList(map);
        } else {
            return Collections.emptyList();
        }
    }

    private String namespace(String id) {
        if (id.contains("@")) {
            return id.substring(0, id.lastIndexOf("@"));
        }
        return id.substring(0, id.lastIndexOf("#"));
    }

    private String name(String id) {
        if (id.contains("@")) {
            return id.substring(id.lastIndexOf("@") + 1);
        }
        return id.substring(id.lastIndexOf("#") + 1);
    }

}
