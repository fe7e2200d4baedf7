// 替身：代替 ipu-basic 的文件处理基类，只含本工程调用的成员。
package com.ai.ipu.basic.file.impl;

import java.io.File;

/**
 * 文件递归时对每个文件的处理
 */
public abstract class BasicFileOperation {

    /**
     * 处理一个文件
     *
     * @param file 文件对象
     * @throws Exception 处理过程中发生的异常
     */
    public abstract void fileDo(File file) throws Exception;

    /**
     * 文件过滤器
     *
     * @param dir 目录
     * @param name 文件名
     * @return true：处理该文件
     */
    public abstract boolean fileFliter(File dir, String name);
}
