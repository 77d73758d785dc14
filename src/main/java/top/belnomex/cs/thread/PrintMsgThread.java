/*
 * A daemon thread blocks on RSP_MSG_QUEUE and prints each message's text with no trailing newline.
 * When running reads false, it ends the process with System.exit(0).
 */
package top.belnomex.cs.thread;

import top.belnomex.common.qymsg.MsgHelper;
import top.belnomex.common.qymsg.QyMsg;
import top.belnomex.main.TransClient;

public class PrintMsgThread implements Runnable{
    public static void init(){
        Thread th = new Thread(new PrintMsgThread());
        th.setDaemon(true);
        th.start();
    }

    @Override
    public void run() {
        while(TransClient.running.get()){
            try {
                // take blocks, so the running flag is rechecked only after another message
                // arrives.
                QyMsg msg = TransClient.RSP_MSG_QUEUE.take();
                System.out.print(MsgHelper.gainMsg(msg));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.exit(0);
    }
}
