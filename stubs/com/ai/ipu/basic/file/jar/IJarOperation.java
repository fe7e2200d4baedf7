// 替身：代替 ipu-basic 的 jar 包条目处理接口，只含本工程调用的成员。
package com.ai.ipu.basic.file.jar;

/**
 * jar 包递归时对每个文件条目的处理
 */
public interface IJarOperation {

    /**
     * 处理一个文件条目
     *
     * @param path 条目名，如 sql/demo/user.xml
     * @throws Exception 处理过程中发生的异常
     */
    void fileDo(String path) throws Exception;

    boolean fileFliter(String fileName);

    boolean dirFliter(String dirName);
}
