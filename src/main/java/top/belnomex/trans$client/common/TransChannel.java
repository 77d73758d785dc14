/*
 * Opens a NIO socket channel to the transfer port and runs a handshake on a separate thread,
 * giving the caller at most three seconds. The handshake sends an authentication message that
 * carries the configured access string. It then sends a normal message that names the transfer
 * type and reads one reply. The channel is handed back only when the reply text is "ok". Message
 * templates from the client configuration are cloned before putMsg fills them.
 */
package top.belnomex.trans$client.common;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.main.TransClient;

public class TransChannel implements Callable<SocketChannel> {

    private final String host;
    private final int port;
    private String transType;
    private final TransClient client;

    private TransChannel(String host, int port, String transType, TransClient client) {
        this.host = host;
        this.port = port;
        this.transType = transType;
        this.client = client;
    }

    /**
     * Runs call() through a FutureTask on a new thread. get waits up to 3 seconds, throws
     * TimeoutException when the connect plus handshake takes longer, and wraps any exception from
     * call in ExecutionException.
     */
    public static SocketChannel getTransChannel(TransClient client, String host, int port, String transType) throws ExecutionException, InterruptedException, TimeoutException, SocketException {
        FutureTask<SocketChannel> socketFutureTask = new FutureTask<>(new TransChannel(host, port, transType,client));
        new Thread(socketFutureTask).start();
        return socketFutureTask.get(3, TimeUnit.SECONDS);
    }

    @Override
    public SocketChannel call() throws Exception {
        SocketChannel channel = SocketChannel.open(new InetSocketAddress(host, port));
        QyMsg clone = client.clientConf.AC_MSG.clone();
        clone.putMsg(client.clientConf.AC_STR);
        client.clientConf.msgTransfer.writeQyMsg(channel, clone);

        clone = client.clientConf.NORMAL_MSG.clone();
        clone.putMsg(transType);
        client.clientConf.msgTransfer.writeQyMsg(channel, clone);

        QyMsg msg = client.clientConf.msgTransfer.readQyMsg(channel, 0L);
        String s = MsgHelper.gainMsg(msg);
        // Any reply other than exactly "ok", including a null text, closes the channel and yields
        // null, so callers get null rather than an exception.
        if ("ok".equals(s)) {
            return channel;
        }
        channel.close();
        return null;
    }

}
