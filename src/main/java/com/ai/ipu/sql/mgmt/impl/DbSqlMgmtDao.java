/*
 * Database-backed SQL DAO whose statement ids join namespace and name with "@".
 */
package com.ai.ipu.sql.mgmt.impl;

import java.io.IOException;

public class DbSqlMgmtDao extends BasicSqlMgmtDao {
	
	public DbSqlMgmtDao(String connName) throws IOException {
		super(connName, "@");
	}

}
