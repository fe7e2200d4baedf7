package com.ai.ipu.sql.mgmt.repo;

import java.util.List;

/**
 * <p>
 *
 * Description: SQL查找接口
 * </p>
 * 
 */
public interface ISqlRepositoryFinder
{
    /**
	 * 查找SQL配置
	 * 
	 * @param namespace 命名空间
	 * @param name 名称
	 * @return SqlRepository 配置信息，不存在时为null
	 * @throws Exception 查找过程中发生的异常
	 */
    SqlRepository findSqlRepository(String namespace, String name) throws Exception;

    /**
	 * 加载全部SQL配置
	 *
	 * @return List<SqlRepository> SQL的list集合
	 * @throws Exception 加载过程中发生的异常
	 */
    List<SqlRepository> loadSqlRepository() throws Exception;
}
