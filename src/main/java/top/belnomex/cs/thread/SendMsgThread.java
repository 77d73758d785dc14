/*
 * A scheduler polls REQ_MSG_QUEUE every MSG_DEAL_TIME milliseconds, after a 300 ms start delay.
 * Each tick hands at most one message, together with the current socket[0], to a DealMsgThread run
 * on MSG_POOL. Once running is false it shuts down.
 */
package top.belnomex.cs.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import top.belnomex.common.qymsg.QyMsg;
import top.belnomex.common.utils.ThreadUtil;
import top.belnomex.main.TransClient;

public class SendMsgThread implements Runnable {
    private static ScheduledExecutorService service;
    public final static ThreadPoolExecutor MSG_POOL= ThreadUtil.createQyFixedThreadPool(2,"SendMsg",null);
    public static void init(){
        service= Executors.newSingleThreadScheduledExecutor();
        service.scheduleAtFixedRate(new SendMsgThread(),300, TransClient.MSG_DEAL_TIME,TimeUnit.MILLISECONDS);
    }


    @Override
    public void run() {
        if(TransClient.running.get())
            try {
                // One poll per tick caps dispatch: with MSG_DEAL_TIME at 100 that is at most ten
                // messages per second, however long the queue grows.
                QyMsg msgHeader = TransClient.REQ_MSG_QUEUE.poll();
                if(msgHeader!=null)
                    MSG_POOL.execute(new DealMsgThread(msgHeader, TransClient.socket[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            service.shutdown();
    }
}
