/*
 * Reconnects and authenticates the main channel. login runs call on a fresh thread and waits
 * LOGIN_TIMEOUT milliseconds for the server's answer, so a slow server surfaces as a
 * TimeoutException from login.
 */
package top.belnomex.cs.thread;

import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import top.belnomex.common.qymsg.DataType;
import top.belnomex.common.qymsg.MsgTransfer;
import top.belnomex.common.qymsg.MsgType;
import top.belnomex.common.qymsg.QyMsg;
import top.belnomex.main.TransClient;

public class LoginThread implements Callable<QyMsg> {
    public static QyMsg login() throws Exception {
        FutureTask<QyMsg> futureTask=new FutureTask<>(new LoginThread());
        new Thread(futureTask).start();
        return futureTask.get(TransClient.LOGIN_TIMEOUT, TimeUnit.MILLISECONDS);
    }
    @Override
    public QyMsg call() throws Exception {
        try{
            // Holding readMsgLock keeps ReadMsgThread off socket[0] while the old socket is closed
            // and replaced, so the reply to this AC message is read here and not by the reader.
            TransClient.readMsgLock.lock();
            if(TransClient.socket[0]!=null)
                TransClient.socket[0].close();
            TransClient.socket[0] =new Socket(TransClient.HOST,TransClient.PORT);
            QyMsg header=new QyMsg(MsgType.AC,DataType.JSON);
            header.setFrom(TransClient.CLIENT_USER_ID);
            // The AC message carries AC_STR plus the local address the new socket is bound to.
            header.putMsgData("AC_STR",TransClient.AC_STR)
                    .putMsgData("LAN_Address",TransClient.socket[0].getLocalAddress().getHostAddress());
            MsgTransfer.writeQyMsg(TransClient.socket[0],header);
            return MsgTransfer.readQyMsg(TransClient.socket[0],TransClient.Main_PartitionMsgQueue,0);
        }finally {
            TransClient.readMsgLock.unlock();
        }
    }
}
