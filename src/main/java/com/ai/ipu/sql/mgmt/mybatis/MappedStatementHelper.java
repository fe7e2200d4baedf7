/*
 * Builds a MyBatis MappedStatement from SQL text held in a SqlRepository and registers it in a
 * Configuration. addMappedStatement splits the id into namespace and name and asks the repository
 * finder for that pair. Under a per-id lock it then either returns an already registered statement
 * or builds and adds a new one. build parses the repository's XML fragment and derives command
 * type, cache, key generation and result maps from the element and its attributes.
 */
package com.ai.ipu.sql.mgmt.mybatis;

import com.ai.ipu.sql.mgmt.repo.SqlRepository;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryFinderFactory;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.session.Configuration;

public class MappedStatementHelper {

	/**
	 * Weak interner mapping equal id strings to one shared instance, giving one lock object per id
	 * that can be collected once nothing references it.
	 */
	private static final Interner<String> pool = Interners.newWeakInterner();

	private Configuration configuration;
	private LanguageDriver languageDriver;

	public MappedStatementHelper(Configuration configuration) {
		this.configuration = configuration;
		this.languageDriver = configuration.getDefaultScriptingLanguageInstance();
	}

	/**
	 * 添加mappedStatement
	 *
	 * @param id namespace#name 或 namespace@name
	 */
	public MappedStatement addMappedStatement(String id){
		String[] names;
        SqlRepository.ConfigType configType;
        // An "@" selects the database repository, otherwise "#" the file one; "order@list" gives
        // namespace "order" and name "list". The id must contain one of them, or names[1] throws
        // before the try is reached.
        if(id.contains("@")){
            names = id.split("@");
            configType = SqlRepository.ConfigType.Db;
        }else{
            names = id.split("#");
            configType = SqlRepository.ConfigType.File;
        }
		String namespace = names[0];
		String name = names[1];
		try{
    		SqlRepository sqlRepository = SqlRepositoryFinderFactory.createSqlRepositoryFinder(configType).findSqlRepository(namespace, name);
    		if(null==sqlRepository){
    			return null;
    		}
    		sqlRepository.setConfigType(configType);
    		// Callers with equal ids lock the same interned string, so the hasStatement check and
    		// the add happen one caller at a time instead of racing.
    		synchronized (pool.intern(id)) {
    			if (configuration.hasStatement(id)) {
    				return configuration.getMappedStatement(id);
    			}
    			MappedStatement result = build(sqlRepository);
    			configuration.addMappedStatement(result);
    			return result;
    		}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private MappedStatement build(SqlRepository sqlRepository) throws Exception {
		InputStream inputStream = null;
		XNode xNode;
		try {
		    inputStream = new ByteArrayInputStream(sqlRepository.getSqlContent().getBytes());
		    XPathParser xPathParser = new XPathParser(inputStream);
		    xNode = xPathParser.evalNode("select|delete|update|insert");
		} finally {
		    if (inputStream != null)
		        inputStream.close();
		}
		SqlSource sqlSource = languageDriver.createSqlSource(configuration, xNode, null);
		// The element name picks the command type, e.g. "update" becomes SqlCommandType.UPDATE;
		// every element other than select also requires a cache flush.
		SqlCommandType sqlCommandType = SqlCommandType.valueOf(xNode.getNode().getNodeName().toUpperCase());
		String resultMap = xNode.getStringAttribute("resultMap");
		String cacheRef = xNode.getStringAttribute("cache-ref");
		Boolean useGeneratedKeys = xNode.getBooleanAttribute("useGeneratedKeys");
		String keyProperty = xNode.getStringAttribute("keyProperty");
		String strResultType = xNode.getStringAttribute("resultType");
		Class<?> resultType = null==strResultType ? null : configuration.getTypeAliasRegistry().resolveAlias(strResultType);
		return new MappedStatement.Builder(
				configuration, sqlRepository.getStatementId(), sqlSource, sqlCommandType)
		        .cache(getCache(cacheRef, sqlRepository.getNamespace()))
		        .keyGenerator(null != useGeneratedKeys && useGeneratedKeys ? Jdbc3KeyGenerator.INSTANCE : NoKeyGenerator.INSTANCE)
		        .keyProperty(keyProperty)
				.resultMaps(getStatementResultMaps(resultMap, resultType, sqlRepository))
		        .flushCacheRequired(!"select".equals(xNode.getNode().getNodeName()))
				.build();
	}
	
    private Cache getCache(String cacheRef, String namespace) {
        // A cache-ref naming a registered cache wins; otherwise the namespace's own cache is used,
        // and null leaves the statement without a second-level cache.
        if (null!=cacheRef && configuration.hasCache(cacheRef)) {
            return configuration.getCache(cacheRef);
        }
        if (configuration.hasCache(namespace)) {
            return configuration.getCache(namespace);
        }
        return null;
    }

	private List<ResultMap> getStatementResultMaps(String resultMap, Class<?> resultType, SqlRepository sqlRepository) {
		if (null != resultMap) {
			// A resultMap attribute is qualified by the namespace: "baseMap" in namespace "order"
			// looks up "order.baseMap". Otherwise a resultType yields an inline map with no
			// mappings and the id "<statementId>-Inline".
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

}
