/*
 * Every HEART_BEAT_TIME milliseconds, starting 5 ms after init, the scheduler queues a heartbeat
 * on REQ_MSG_QUEUE, and it shuts itself down at the first tick that finds TransClient.running
 * false.
 */
package top.belnomex.cs.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import top.belnomex.common.qymsg.DataType;
import top.belnomex.common.qymsg.MsgType;
import top.belnomex.common.qymsg.QyMsg;
import top.belnomex.main.TransClient;

public class HeartBeatThread implements Runnable{
    private static ScheduledExecutorService service;
    final static QyMsg header=new QyMsg(MsgType.HEART_BEAT, DataType.STRING);
    public static void init(){
        service= Executors.newSingleThreadScheduledExecutor();
        service.scheduleAtFixedRate(new HeartBeatThread(),5, TransClient.HEART_BEAT_TIME,TimeUnit.MILLISECONDS);
        // header is one shared instance, so every tick enqueues this same object with the sender
        // id and HEART_BEAT text set here.
        header.setFrom(TransClient.CLIENT_USER_ID);
        header.putMsg(TransClient.HEART_BEAT);
    }


    @Override
    public void run() {
        if(TransClient.running.get())
            TransClient.REQ_MSG_QUEUE.add(header);
        else
            service.shutdown();
    }
}
