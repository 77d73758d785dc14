/*
 * Opens an extra connection to HOST on PORT3 to serve as a dedicated transfer channel.
 * getTransSocket returns null while the socket held in value reports keep-alive. Otherwise it runs
 * call on a new thread and waits at most three seconds. call authenticates with a copy of AC_MSG
 * carrying AC_STR, announces "trans ready" in a copy of NORMAL_MSG, and returns the socket only if
 * the server answers "ok".
 */
package top.belnomex.common;

import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import top.belnomex.common.qymsg.MsgHelper;
import top.belnomex.common.qymsg.MsgTransfer;
import top.belnomex.common.qymsg.QyMsg;
import top.belnomex.main.TransClient;

public class TransSocket implements Callable<Socket> {
    private static final AtomicReference<Socket> value=new AtomicReference<>();

    /**
     * 获取一个定向传输通道，每次请求都会申请新的socket，请及时回收！
     * @return null,不需要新的socket就可用
     * @throws ExecutionException
     * @throws InterruptedException
     * @throws TimeoutException
     * @throws SocketException
     */
    public static Socket getTransSocket() throws ExecutionException, InterruptedException, TimeoutException, SocketException{
        if(value.get()!=null&&value.get().getKeepAlive())
            return null;
        // Exceptions thrown inside call reach the caller wrapped in ExecutionException, and a
        // handshake longer than three seconds raises TimeoutException instead.
        FutureTask<Socket> socketFutureTask =new FutureTask<>(new TransSocket());
        new Thread(socketFutureTask).start();
        return socketFutureTask.get(3, TimeUnit.SECONDS);
    }

    @Override
    public Socket call() throws Exception {
        Socket socket=new Socket(TransClient.HOST, TransClient.PORT3);
        // Each payload goes into a clone, so the shared templates in TransClient are not filled
        // with this call's text.
        QyMsg clone = TransClient.AC_MSG.clone();
        clone.putMsg(TransClient.AC_STR);
        MsgTransfer.writeMessage(socket,clone);
        clone=TransClient.NORMAL_MSG.clone();
        clone.putMsg("trans ready");
        MsgTransfer.writeMessage(socket,clone);
        QyMsg msg = MsgTransfer.readMsg(socket,TransClient.MSG_TIMEOUT);
        String s= MsgHelper.gainMsg(msg);
        if("ok".equals(s))
            return socket;
        // Any reply other than "ok", including a null text, closes the new socket and yields null.
        socket.close();
        return null;
    }
}
