/*
 * Blocking-socket counterpart of the channel handshake, run on its own thread with a three-second
 * limit. The handshake sends the authentication message with the access string, then a normal
 * message announcing "trans ready". It reads one reply, waiting up to MSG_TIMEOUT. The socket is
 * returned only when the reply text is "ok"; otherwise it is closed.
 */
package top.belnomex.trans$client.common;

import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.main.TransClient;

public class TransSocket implements Callable<Socket> {

    private final String host;
    private final int port;
    private final TransClient client;

    private TransSocket(String host, int port, TransClient client) {
        this.host = host;
        this.port = port;
        this.client = client;
    }

    /**
     * @param client 客户端
     * @param host   主机地址
     * @param port   端口
     * @return socket
     */
    public static Socket getTransSocket(TransClient client, String host, int port) throws ExecutionException, InterruptedException, TimeoutException, SocketException {
        FutureTask<Socket> socketFutureTask = new FutureTask<>(new TransSocket(host, port, client));
        new Thread(socketFutureTask).start();
        // The 3-second get bounds the whole connect, send and reply sequence. A slow reply
        // surfaces as TimeoutException, and a failure inside call surfaces as ExecutionException.
        return socketFutureTask.get(3, TimeUnit.SECONDS);
    }

    @Override
    public Socket call() throws Exception {
        Socket socket = new Socket(host, port);
        QyMsg clone = client.clientConf.AC_MSG.clone();
        clone.putMsg(client.clientConf.AC_STR);
        client.clientConf.msgTransfer.writeMessage(socket, clone);
        //通告想要进行一次传输
        clone = client.clientConf.NORMAL_MSG.clone();
        clone.putMsg("trans ready");
        client.clientConf.msgTransfer.writeMessage(socket, clone);

        QyMsg msg = client.clientConf.msgTransfer.readMsg(socket, client.clientConf.MSG_TIMEOUT);
        String s = MsgHelper.gainMsg(msg);

        // Only an exact "ok" keeps the socket open. Any other answer closes it and returns null.
        if ("ok".equals(s)) {
            return socket;
        }
        socket.close();
        return null;
    }

}
