/*
 * Holds one SQL definition: namespace, name, SQL text, type, tag, cache type, id, date, and the
 * ConfigType that says where it was loaded from. getStatementId builds its lookup key from
 * namespace, ConfigType separator and name. equals treats two definitions as the same when
 * namespace and name match, whatever their other fields hold.
 */
package com.ai.ipu.sql.mgmt.repo;

import java.util.Date;

/**
	* <p>
	* Title: SqlRepository
	* </p>
	* <p>
	* Description: SQL配置信息model
	* </p>
	* 
	*/
public class SqlRepository
{
  private int id;
  private String namespace;
  private String name;
  private String type;
  private String tag;
  private String cacheType;
  private String sqlContent;
  private Date doneDate;
  private ConfigType configType;

  /**
	* <p>
	* Title: ConfigType
	* </p>
	* <p>
	* Description: 配置类型
	* </p>
	* 
	*/
  public enum ConfigType
  {
    /**
     * Each constant carries the separator put between namespace and name in a statement id. The
     * file finder builds its lookup keys with "#", so only ids built with File line up with those
     * keys.
     */
    Db("@"),
    File("#");

    private String separator;

    private ConfigType(String separator)
    {
      this.separator = separator;
    }

    public String getSeparator()
    {
      return separator;
    }
  }

  /**
   * 返回statmentId，用namespace和name拼装
   * 
   * @return statmentId
   */
  public String getStatementId()
  {
    // Namespace, configType and name must be set first, or concat or getSeparator throws
    // NullPointerException. For example, namespace "order.query" and name "byId" give
    // "order.query#byId" with File and "order.query@byId" with Db.
    return namespace.concat(configType.getSeparator()).concat(name);
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public String getNamespace()
  {
    return namespace;
  }

  public void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getSqlContent()
  {
    return sqlContent;
  }

  public void setSqlContent(String sqlContent)
  {
    this.sqlContent = sqlContent;
  }

  public String getTag()
  {
    return tag;
  }

  public void setTag(String tag)
  {
    this.tag = tag;
  }

  public String getCacheType()
  {
    return cacheType;
  }

  public void setCacheType(String cacheType)
  {
    this.cacheType = cacheType;
  }

  public Date getDoneDate()
  {
    return doneDate;
  }

  public void setDoneDate(Date doneDate)
  {
    this.doneDate = doneDate;
  }

  public ConfigType getConfigType()
  {
    return configType;
  }

  public void setConfigType(ConfigType configType)
  {
    this.configType = configType;
  }

  @Override
  public boolean equals(Object other)
  {
    SqlRepository sqlRepository = (SqlRepository)other;
    // Only namespace and name are compared, so the same pair loaded from two files counts as equal
    // even if the SQL text differs. The file finder relies on this through containsValue to detect
    // duplicate definitions.
    if ((this.getNamespace().equals(sqlRepository.getNamespace()) && this.getName()
        .equals(sqlRepository.getName())))
    {
      return true;
    }
    return false;
  }

  @Override
  public String toString()
  {
    StringBuilder buff = new StringBuilder();
    buff.append("{");
    buff.append("id=").append(id).append(",");
    buff.append("namespace=").append(namespace).append(",");
    buff.append("name=").append(name).append(",");
    buff.append("type=").append(type).append(",");
    buff.append("tag=").append(tag).append(",");
    buff.append("cacheType=").append(cacheType).append(",");
    buff.append("sqlContent=").append(sqlContent).append(",");
    buff.append("doneDate=").append(doneDate).append(",");
    buff.append("configType=").append(configType).append(",");
    // hashCode is not overridden here, so this prints the value inherited from Object.
    buff.append("hashCode=").append(this.hashCode());
    buff.append("}");
    return buff.toString();
  }

}
