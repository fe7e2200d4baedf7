/*
 * Loads XML SQL definitions found under a "sql" directory, reading either jar entries or files on
 * disk, and turns each definition into a SqlRepository of ConfigType File. loadSqlRepository first
 * reads the locations registered with the factory, where a duplicate namespace and name is
 * reported as error SQL_MGMT_001. It then reads this class's own location, where a duplicate is
 * logged and the new definition takes the slot. Each namespace comes from the XML file's path
 * below sql, with slashes turned into dots and ".xml" removed. The jarFile and sqlRootPath fields
 * are set per location before recursion starts, because the inner operation classes read them
 * while visiting files.
 */
package com.ai.ipu.sql.mgmt.repo;

import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.file.jar.IJarOperation;
import com.ai.ipu.basic.file.jar.JarRecursion;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.sql.mgmt.SqlManager;
import com.ai.ipu.sql.mgmt.repo.config.SqlRepositoryConfig;
import com.ai.ipu.sql.mgmt.util.JavaBeanUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

/**
 * <p>
 *
 * Description: SQL查找类，配置文件查找实现
 * </p>
 * 
 */
public class SqlRepositoryWithFileFinder implements ISqlRepositoryFinder
{
    /**
     * Map key names; KEY_NAMESPACE is the key under which the derived namespace is added to each
     * parsed definition.
     */
    private static final ILogger logger = IpuLoggerFactory.createLogger(SqlRepositoryWithFileFinder.class);
    public static final String KEY_SQL = "sql_content";
    public static final String KEY_NAMESPACE = "namespace";

    private String sqlRootPath;
    private JarFile jarFile;
    private Map<String, SqlRepository> sqlRepositoryMap;

    /**
	 * 查找SQL配置
	 * 
	 * @param namespace 命名空间
	 * @param name 名称
	 * @return SqlRepository 配置信息
	 * @throws Exception 查找过程中发生的异常
	 */
    @Override
    public SqlRepository findSqlRepository(String namespace, String name) throws Exception
    {
        // The "#" separator matches ConfigType.File. The lookup reads SqlManager's cache, not
        // sqlRepositoryMap, so it only sees what was put into that cache.
        String key = namespace.concat("#").concat(name);
        return SqlManager.getSqlRepositoryCache().get(key);
    }

    /**
	 * 加载配置文件
	 *
	 * @return List<SqlRepository> SQL的list集合
	 */
    @Override
    @SuppressWarnings("resource")
    public List<SqlRepository> loadSqlRepository() throws Exception
    {
        // A fresh map on every call, so repeated loads start from nothing rather than reporting
        // the previous load's entries as duplicates.
        sqlRepositoryMap = new HashMap<>();
        // 先记录工程下其他的XML文件
        Set<URL> sqlFileJars = SqlRepositoryFinderFactory.takeSqlFileJars();
        if (sqlFileJars != null)
        {
        	for (URL jarPath : sqlFileJars)
        		loadSqlRepositoryList(jarPath, false);
        }
        // 再记录本工程下的XML文件
        String url = this.getClass().getResource("/sql").toExternalForm();
        // Strips the trailing "sql" to reach the root that holds it. For example,
        // "file:/app/classes/sql" becomes "file:/app/classes/", and "jar:file:/a.jar!/sql" becomes
        // "jar:file:/a.jar!/", which then takes the "!/" branch.
        url = url.replaceAll("sql$", "");
        URL jarPath = new URL(url);
        loadSqlRepositoryList(jarPath, true);
        // Map对象转换为SqlRepository的list
        return new ArrayList<>(sqlRepositoryMap.values());
    }

    /**
     * 加载指定路径下的配置文件
     * 
     * @param jarPath 包含配置信息的jar包或者路径
     * @param isOverwrite 是否覆盖
     * @throws Exception 转换异常
     */
    private void loadSqlRepositoryList(URL jarPath, boolean isOverwrite) throws Exception
    {    	
    	String jarName = jarPath.toExternalForm();
    	// A registered code source such as "file:/lib/a.jar" is wrapped as "jar:file:/lib/a.jar!/"
    	// so a JarURLConnection can open it.
    	if(jarName.endsWith(".jar")){
    		URL url = new URL("jar:" + jarName + "!/");  		
    		JarURLConnection jarCon = (JarURLConnection) url  
                    .openConnection();  
    		jarFile = jarCon.getJarFile();
    		JarRecursion jarRecursion = new JarRecursion(new SqlRepositoryJarOperation(isOverwrite));
        	jarRecursion.recursion(jarFile);
    	}else if(jarName.endsWith("!/")){  		  		
    		// 说明是Jar包
    		JarURLConnection jarCon = (JarURLConnection) jarPath  
                    .openConnection();  
    		// Sets the shared field that SqlRepositoryJarOperation.fileDo reads entries from. It
    		// must be assigned before recursion starts.
    		jarFile = jarCon.getJarFile();
    		JarRecursion jarRecursion = new JarRecursion(new SqlRepositoryJarOperation(isOverwrite));
    		jarRecursion.recursion(jarFile);
    		// 说明是target或WEB-INF/classes
    	}else{
    		// Expects a directory URL ending in "/", so appending "sql" gives, for example,
    		// "/app/classes/sql". toURI().getPath() decodes percent escapes such as %20 in the
    		// path.
    		sqlRootPath = jarPath.toURI().getPath() + "sql";
    		FileRecursion fileRecursion = new FileRecursion(new SqlRepositoryFileOperation(isOverwrite));
    		fileRecursion.recursion(sqlRootPath);
    	}
    	
    }

    /**
     * 判断本对象已存在
     * 
     * @param sqlRepository SqlRepository
     * @return 判断是否存在
     */
    private boolean containSqlRepository(SqlRepository sqlRepository)
    {
        // containsValue scans every entry and compares with SqlRepository.equals, so a match means
        // the same namespace and name already exist.
        if (sqlRepositoryMap.containsValue(sqlRepository))
        {
            return true;
        }

        return false;
    }

    /**
     * 解析配置文件流并记录其中的SQL配置，处理完成后关闭流
     * 
     * @param namespace 命名空间
     * @param inputStream 配置文件流
     * @param isOverwrite 是否覆盖
     * @throws Exception 解析异常
     */
    private void inputStreamDo(String namespace, InputStream inputStream, boolean isOverwrite) throws Exception
    {
        try
        {
            Map<String, Map<String, String>> sqlReposMap = new SqlRepositoryConfig(inputStream).getSqlRepositories();
            Iterator<String> keys = sqlReposMap.keySet().iterator();
            while (keys.hasNext())
            {
                String name = keys.next();
                Map<String, String> sqlRepoMap = sqlReposMap.get(name);
                // Puts the namespace taken from the file path into the attribute map, so populate
                // sets it on the bean alongside the other attributes.
                sqlRepoMap.put(KEY_NAMESPACE, namespace);
                SqlRepository sqlRepository = new SqlRepository();
                JavaBeanUtil.populate(sqlRepository, sqlRepoMap);
                sqlRepository.setConfigType(SqlRepository.ConfigType.File);
                // Checks for a duplicate before the put below, so the check sees only definitions
                // added earlier.
                boolean overwriteFlag = containSqlRepository(sqlRepository);
                if (overwriteFlag)
                {
                    if (!isOverwrite)
                    {
                        // Registered locations are loaded with isOverwrite false, so a duplicate
                        // among them is reported with its namespace and name.
                        IpuUtility.errorCode("SQL_MGMT_001",
                                new String[]{sqlRepository.getNamespace(), sqlRepository.getName()});
                    }
                    else
                    {
                        logger.info("配置文件冲突，使用应用工程的["
                                + sqlRepository.getNamespace() + "，" + sqlRepository.getName()
                                + "]配置。");
                    }
                }
                // Keyed by statement id, so a later definition with the same namespace and name
                // replaces the earlier one.
                sqlRepositoryMap.put(sqlRepository.getStatementId(), sqlRepository);
            }
        }
        finally
        {
            // This method owns the stream once it is called and closes it even when parsing or
            // populating fails.
            inputStream.close();
        }
    }

    /**
     * <p>
     * Title: jar包内SqlRepositoryFileOperation
     * </p>
     * <p>
     * Description:定义
     * </p>
     * 
     */
    class SqlRepositoryJarOperation implements IJarOperation
    {
        private boolean isOverwrite;

        public SqlRepositoryJarOperation(boolean isOverwrite)
        {
            this.isOverwrite = isOverwrite;
        }

        @Override
        public void fileDo(String path) throws Exception
        {
            // For example, "sql/order/query.xml" becomes "order/query.xml", then
            // "order.query.xml", then "order.query".
            String namespace = path.replaceFirst("^sql/", "");
            namespace = namespace.replace("/", ".");
            if (namespace.endsWith(".xml"))
            {
                namespace = namespace.replace(".xml", "");
            }
            logger.debug(path);
            // Reads from the jarFile set by loadSqlRepositoryList for the location being loaded.
            InputStream inputStream = jarFile.getInputStream(jarFile.getJarEntry(path));
            inputStreamDo(namespace, inputStream, isOverwrite);
        }

        @Override
        public boolean fileFliter(String fileName)
        {
            return true;
        }

        @Override
        public boolean dirFliter(String dirName)
        {
            // Only jar entry names under "sql/" pass this filter; fileFliter accepts every name.
            if (dirName.startsWith("sql/"))
                return true;
            else
                return false;
        }

    }

    /**
     * <p>
     * Title: SqlRepositoryFileOperation
     * </p>
     * <p>
     * Description: 文件递归处理
     * </p>
     * 
     */
    class SqlRepositoryFileOperation extends BasicFileOperation
    {
        private boolean isOverwrite;

        /**
		 *  构造方法
		 * 
		 * @param isOverwrite 是否覆盖
		 */
        public SqlRepositoryFileOperation(boolean isOverwrite)
        {
            this.isOverwrite = isOverwrite;
        }

        /**
		 * 实现文件读取方法
		 * 
		 * @param file 文件对象
		 * @throws Exception 读取过程中发生的异常
		 */
        public void fileDo(File file) throws Exception
        {
            // The absolute path is stripped of its leading "/" and of sqlRootPath without its
            // first character, to leave the path relative to the root. On Windows a URI path looks
            // like "/C:/app/classes/sql", and dropping the first character makes it match
            // "C:/app/classes/sql/order/query.xml", which leaves "order/query.xml" and then
            // "order.query".
            String filePath = file.getAbsolutePath().replace(File.separator, "/");
            if (filePath.startsWith("/"))
            {
                filePath = filePath.substring(1);
            }
            filePath = filePath.replace(sqlRootPath.substring(1), "");
            if (filePath.startsWith("/"))
            {
                filePath = filePath.substring(1);
            }
            String namespace = filePath.replace("/", ".");
            if (namespace.endsWith(".xml"))
            {
                namespace = namespace.replace(".xml", "");
            }
            logger.debug(file.toString());
            FileInputStream fis = new FileInputStream(file);
            inputStreamDo(namespace, fis, isOverwrite);
        }

        /**
		 * 文件列表过滤器
		 * 
		 * @param dir 目录
		 * @param name 过滤名称
		 * @return 过滤结果 true：返回 ; flase：不返回
		 */
        public boolean fileFliter(File dir, String name)
        {
            // Only names ending in ".xml" are handed to fileDo.
            if (name.endsWith(".xml"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

}
