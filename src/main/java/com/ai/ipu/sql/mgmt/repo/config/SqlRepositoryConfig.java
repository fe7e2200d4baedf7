/*
 * Parses one SQL configuration XML file with the JDK DOM parser, all inside the constructor. The
 * result is an insertion-ordered map from each sql element's name attribute to a flat map of that
 * element's attributes, plus its text under SqlRepositoryWithFileFinder.KEY_SQL. The getter
 * returns that map itself, not a copy.
 */
package com.ai.ipu.sql.mgmt.repo.config;

import com.ai.ipu.sql.mgmt.repo.SqlRepositoryWithFileFinder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * <p>
 *
 * Description: SQL配置文件解析，一个文件中的每个&lt;sql&gt;为一条配置
 * </p>
 * 
 */
public class SqlRepositoryConfig
{
    private Map<String, Map<String, String>> sqlRepositories = new LinkedHashMap<>();

    /**
	 * 解析SQL配置文件
	 * 
	 * @param inputStream 配置文件流
	 * @throws Exception 解析异常
	 */
    public SqlRepositoryConfig(InputStream inputStream) throws Exception
    {
        // getElementsByTagName matches sql elements at any depth below the root, in document
        // order, not just direct children.
        NodeList sqls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream)
                .getDocumentElement().getElementsByTagName("sql");
        for (int i = 0; i < sqls.getLength(); i++)
        {
            Element sql = (Element) sqls.item(i);
            Map<String, String> sqlRepository = new HashMap<>();
            NamedNodeMap attributes = sql.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++)
            {
                // Every attribute is copied verbatim, name included, so callers can read any extra
                // attribute by its XML name.
                sqlRepository.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
            // getTextContent gives the concatenated text of the element and all its descendants,
            // CDATA sections included.
            sqlRepository.put(SqlRepositoryWithFileFinder.KEY_SQL, sql.getTextContent());
            // A second sql element with the same name replaces the first one's values but keeps
            // the first one's position in the LinkedHashMap.
            sqlRepositories.put(sql.getAttribute("name"), sqlRepository);
        }
    }

    /**
	 * 获取文件中的SQL配置
	 * 
	 * @return 名称到该条配置（属性及SQL内容）的映射
	 */
    public Map<String, Map<String, String>> getSqlRepositories()
    {
        return sqlRepositories;
    }
}
