// 替身：代替 ipu-basic 的 jar 包递归工具，只含本工程调用的成员。
package com.ai.ipu.basic.file.jar;

import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 遍历 jar 包的文件条目，目录与文件名都通过过滤器的交给 fileDo
 */
public class JarRecursion {

    private final IJarOperation operation;

    public JarRecursion(IJarOperation operation) {
        this.operation = operation;
    }

    /**
     * 遍历 jar 包
     *
     * @param jarFile jar 包
     * @throws Exception 处理过程中发生的异常
     */
    public void recursion(JarFile jarFile) throws Exception {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String path = entry.getName();
            int index = path.lastIndexOf('/') + 1;
            if (operation.dirFliter(path.substring(0, index)) && operation.fileFliter(path.substring(index))) {
                operation.fileDo(path);
            }
        }
    }
}
