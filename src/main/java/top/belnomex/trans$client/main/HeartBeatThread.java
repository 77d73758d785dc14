package top.belnomex.trans$client.main;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳线程
 */
public class HeartBeatThread implements Runnable {
    static final Logger logger = LoggerFactory.getLogger(HeartBeatThread.class);
    private ScheduledExecutorService service;
    private final TransClient client;

    private HeartBeatThread(TransClient client) {
        this.client = client;
    }

    public static void init(TransClient client) {
        HeartBeatThread th = new HeartBeatThread(client);
        th.service = Executors.newSingleThreadScheduledExecutor();
        th.service.scheduleAtFixedRate(th, 5, client.clientConf.HEART_BEAT_TIME, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        service.shutdown();
    }

    @Override
    public void run() {
        if (client.running.get()) {
            client.REQ_MSG_QUEUE.add(client.clientConf.HEART_BEAT_MSG);
        } else {
            service.shutdown();
            logger.warn("shutdown");
        }
    }
}
