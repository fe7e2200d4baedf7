package com.ai.ipu.sql.mgmt.impl;

import java.io.IOException;

public class FileSqlMgmtDao extends BasicSqlMgmtDao {

	/**
	 * 构建文件sql管理器DAO
	 *
	 * @param connName 连接名
	 * @throws IOException 异常
	 */
	public FileSqlMgmtDao(String connName) throws IOException {
		// '#' makes the plugin load this DAO's SQL from the File repository.
		super(connName, "#");
	}

}
