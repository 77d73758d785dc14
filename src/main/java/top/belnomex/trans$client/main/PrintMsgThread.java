package top.belnomex.trans$client.main;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.QyMsg;

public class PrintMsgThread implements Runnable {
    private final TransClient client;
    private static final Logger logger = LoggerFactory.getLogger(PrintMsgThread.class);

    private PrintMsgThread(TransClient client) {
        this.client = client;
    }

    public static void init(TransClient client) {
        Thread th = new Thread(new PrintMsgThread(client));
        th.setDaemon(true);
        th.setName("PrintMsg");
        th.start();
    }

    @Override
    public void run() {
        while (client.running.get()) {
            try {
                QyMsg msg = client.RSP_MSG_QUEUE.take();
                System.out.print(MsgHelper.gainMsg(msg));
            } catch (Exception e) {
                logger.error("", e);
                client.running.set(false);
            }
        }
    }
}
