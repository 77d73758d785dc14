/*
 * The main channel's reader loops while running is true. Each pass takes readMsgLock, reads one
 * message from socket[0], drops HEART_BEAT and AC messages and queues the rest on RSP_MSG_QUEUE
 * for PrintMsgThread. A malformed frame makes it discard the bytes already buffered on the socket.
 * Other failures make it pause one second.
 */
package top.belnomex.cs.thread;

import com.alibaba.fastjson2.JSONException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.common.qymsg.MsgTransfer;
import top.belnomex.common.qymsg.MsgType;
import top.belnomex.common.qymsg.QyMsg;
import top.belnomex.main.TransClient;

public class ReadMsgThread implements Runnable{
    private static final Logger log= LoggerFactory.getLogger(ReadMsgThread.class);
    public static void init(){
        Thread th = new Thread(new ReadMsgThread());
        th.setDaemon(true);
        th.setName("ReadMsgThread");
        th.start();
    }
    @Override
    public void run() {
        while(TransClient.running.get()){
            TransClient.readMsgLock.lock();
            try{
                QyMsg s = MsgTransfer.readQyMsg(TransClient.socket[0],TransClient.Main_PartitionMsgQueue,TransClient.HEADER_BODY_INTERVAL);
                if(null!=s){
                    MsgType msgType = s.getMsgType();
                    // continue still runs the finally block, so the lock is released for skipped
                    // messages too.
                    if(msgType==MsgType.HEART_BEAT || msgType==MsgType.AC)
                        continue;
                    TransClient.RSP_MSG_QUEUE.add(s);
                }
            }catch (NumberFormatException | EOFException | JSONException e){
                System.out.println("package lost! fixing...");
                log.error("",e);
                e.printStackTrace();
                try {
                    // The lock is released before draining. The finally block then tries a second
                    // unlock, which throws IllegalMonitorStateException and is swallowed there.
                    TransClient.readMsgLock.unlock();
                    fixSteamPipe();
                }catch (IOException e2){
                    log.error("",e2);
                }
            }catch (Exception e){
                TransClient.readMsgLock.unlock();
                log.error("",e);
                try {
                    // The lock is already released here, so during this one-second pause
                    // LoginThread can take it and replace the socket.
                    Thread.sleep(1000);
                }catch (InterruptedException e2){
                    log.error("",e2);
                }
            }finally {

                try{
                    TransClient.readMsgLock.unlock();
                }catch (Exception ignored){}
            }

        }
        System.exit(0);
    }

    /**
     * A helper thread reads and discards the bytes already available, bounded to one second. Its
     * loop stops when available() reaches 0 or read returns -1. The same message is printed
     * whether the drain finished or timed out.
     */
    private void fixSteamPipe() throws IOException {
        FutureTask<Integer> f = new FutureTask<>(()->{
            InputStream inputStream = TransClient.socket[0].getInputStream();
            while(inputStream.available()>0 && inputStream.read()!=-1);
            return 1;
        });
        new Thread(f).start();
        try {
            f.get(1, TimeUnit.SECONDS);
            System.out.println("package lost! fixed..");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            System.out.println("package lost! fixed..");
        }
    }
}
