package top.belnomex.trans$client.main;

import com.alibaba.fastjson2.JSONException;

import java.io.EOFException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.qymsg.MsgType;
import top.belnomex.qymsg.QyMsg;

public class ReadMsgThread implements Runnable {
    private final TransClient client;
    private static final Logger logger = LoggerFactory.getLogger(ReadMsgThread.class);

    private ReadMsgThread(TransClient client) {
        this.client = client;
    }

    public static void init(TransClient client) {
        Thread th = new Thread(new ReadMsgThread(client));
        th.setDaemon(true);
        th.setName("ReadMsgThread");
        th.start();
    }

    @Override
    public void run() {
        while (client.running.get()) {
            try {
                client.readMsgLock.lock();
                QyMsg msg = client.getConnection().receive();
                if (null != msg) {
                    MsgType msgType = msg.getMsgType();
                    if (msgType != MsgType.HEART_BEAT && msgType != MsgType.AC) {
                        client.RSP_MSG_QUEUE.add(msg);
                    }
                }
            } catch (NumberFormatException | EOFException | JSONException e) {
                System.out.println("package lost! fixing...");
                logger.error("", e);
            } catch (Exception e) {
                client.running.set(false);
                logger.error("", e);
            } finally {
                try {
                    client.readMsgLock.unlock();
                } catch (Exception ignored) {
                }
            }
        }
        logger.warn("shutdown");
    }


}
