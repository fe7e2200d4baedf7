/*
 * Chooses a finder implementation for a ConfigType and keeps a static set of code locations whose
 * XML SQL files should also be loaded. Callers register locations with recordSqlFileJar before
 * loading starts, and the file finder reads the set back through takeSqlFileJars.
 */
package com.ai.ipu.sql.mgmt.repo;

import com.ai.ipu.basic.util.IpuUtility;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
	* <p>
	* Title: SqlRepositoryFinderFactory
	* </p>
	* <p>
	* Description: SqlRepositoryFinder生成工厂
	* </p>
	* 
	*/
public class SqlRepositoryFinderFactory
{
  /**
   * Runs once, when the class is first loaded, so the message resource is registered before any
   * finder is created.
   */
  static
  {
    IpuUtility.registerCode("com/ai/ipu/sql/mgmt/exception_messages");
  }
  /**
   * A HashSet, so registering the same location twice keeps a single entry.
   */
  private static Set<URL> sqlFileJars = new HashSet<URL>();

  public static ISqlRepositoryFinder createSqlRepositoryFinder(SqlRepository.ConfigType configType)
      throws IOException
  {
    switch (configType)
    {
      case File:
        return new SqlRepositoryWithFileFinder();
      case Db:
        return new SqlRepositoryWithDbFinder();
      default:
        return new SqlRepositoryWithFileFinder();
    }
  }

  /**
   * 记录xml文件所用的jar包
   * 
   * @param point 插入点
   */
  public static void recordSqlFileJar(Class<?> point)
  {
    // The jar file or classes directory the given class was loaded from, for example
    // file:/lib/a.jar.
    URL jarPath = point.getProtectionDomain().getCodeSource().getLocation();
    sqlFileJars.add(jarPath);
  }

  /**
   * 获取记录xml文件所用的jar包
   * 
   * @return xml的jar包路径
   */
  public static Set<URL> takeSqlFileJars()
  {
    // Returns the live set rather than a copy, so it reflects every location recorded before the
    // call.
    return sqlFileJars;
  }
}
