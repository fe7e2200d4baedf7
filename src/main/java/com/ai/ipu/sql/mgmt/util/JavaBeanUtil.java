/*
 * Copies map values onto a bean's writable properties, found through java.beans introspection.
 * Keys and property names are matched after both have underscores removed and are lowercased. Only
 * int and Integer properties get any conversion. Any other value goes to the setter as it is, so a
 * type mismatch surfaces as an exception from Method.invoke.
 */
package com.ai.ipu.sql.mgmt.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * JavaBean工具类
 */
public class JavaBeanUtil {

    /**
     * 用Map中的值设置JavaBean的属性，键与属性名比较时忽略大小写和下划线，如 sql_content、SQL_CONTENT 对应 sqlContent
     *
     * @param bean JavaBean
     * @param values 属性值
     * @throws Exception 设置异常
     */
    public static void populate(Object bean, Map<String, ?> values) throws Exception {
        // If two keys normalize alike, such as SQL_CONTENT and sqlContent, the one iterated later
        // overwrites the other.
        Map<String, Object> normalized = new HashMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            normalized.put(normalize(entry.getKey()), entry.getValue());
        }
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
            Method setter = descriptor.getWriteMethod();
            String key = normalize(descriptor.getName());
            // The read-only class property from Object has no setter and is skipped here. Keys
            // with no matching property are ignored, and properties with no key keep their current
            // value.
            if (null == setter || !normalized.containsKey(key)) {
                continue;
            }
            Object value = normalized.get(key);
            Class<?> type = descriptor.getPropertyType();
            // For example, an int column that arrives as Integer 30 or Long 30 becomes 30, and the
            // String "42" becomes 42. A non-numeric string throws NumberFormatException.
            if (type == int.class || type == Integer.class) {
                if (value instanceof Number) {
                    value = ((Number) value).intValue();
                } else if (value instanceof String) {
                    value = Integer.valueOf((String) value);
                } else if (null == value && type == int.class) {
                    continue;
                }
            }
            setter.invoke(bean, value);
        }
    }

    private static String normalize(String name) {
        // For example, CACHE_TYPE and cacheType both become cachetype.
        return name.replace("_", "").toLowerCase();
    }

}
