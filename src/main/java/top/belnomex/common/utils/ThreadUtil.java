package top.belnomex.common.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {
    private ThreadUtil() {
    }

    public static ThreadPoolExecutor createQyFixedThreadPool(int size, String poolName, String threadName) {
        return createQyFixedThreadPool(size, size, 0L, poolName, threadName);
    }

    /**
     * 守护线程, 命名为 poolName-threadName-序号 (threadName 为 null 时省略)
     *
     * @param keepAliveTime 空闲线程存活秒数
     */
    public static ThreadPoolExecutor createQyFixedThreadPool(int coreSize, int maxSize, long keepAliveTime, String poolName, String threadName) {
        String prefix = threadName == null ? poolName : poolName + "-" + threadName;
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(coreSize, maxSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
