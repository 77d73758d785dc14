package top.belnomex.common.function;

/**
 * 传输进度回调
 */
@FunctionalInterface
public interface Progress {
    void callback(String fileName, long size, long position);
}
