// 替身：代替 ipu-basic 的目录递归工具，只含本工程调用的成员。
package com.ai.ipu.basic.file;

import com.ai.ipu.basic.file.impl.BasicFileOperation;

import java.io.File;

/**
 * 递归目录及其子目录，对过滤器接受的每个文件调用 fileDo
 */
public class FileRecursion {

    private final BasicFileOperation operation;

    public FileRecursion(BasicFileOperation operation) {
        this.operation = operation;
    }

    /**
     * 递归处理目录
     *
     * @param folder 目录路径，不存在时不做处理
     * @throws Exception 处理过程中发生的异常
     */
    public void recursion(String folder) throws Exception {
        recursion(new File(folder));
    }

    private void recursion(File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                recursion(file);
            } else if (operation.fileFliter(dir, file.getName())) {
                operation.fileDo(file);
            }
        }
    }
}
