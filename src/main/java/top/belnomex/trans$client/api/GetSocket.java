/*
 * Opens a TCP connection to HOST:PORT and performs the login handshake on a separate daemon
 * thread, bounded by LOGIN_TIMEOUT. call() sends an AC message carrying AC_STR, the local LAN
 * address and the login data, then reads one reply and returns the socket only if that reply is an
 * AC message whose text matches the expected string.
 */
package top.belnomex.trans$client.api;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import top.belnomex.common.qydata.DataMap;
import top.belnomex.qymsg.DataType;
import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.MsgType;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.exception.LoginFailureException;

public class GetSocket implements Callable<Socket> {
    private ConnectionConfig config;
    private DataMap loginData;

    GetSocket(ConnectionConfig config, DataMap loginData) {
        this.config = config;
        this.loginData = loginData;
    }

    public GetSocket() {
    }

    public static Socket get(ConnectionConfig config) throws Exception {
        return get(config, config.loginData);
    }

    public static Socket get(ConnectionConfig config, DataMap data) throws Exception {
        final GetSocket th = new GetSocket(config, data);

        final FutureTask<Socket> futureTask = new FutureTask<>(th);

        // Daemon, so a login still blocked after the timeout does not keep the JVM alive.
        final Thread thread = new Thread(futureTask);
        thread.setDaemon(true);
        thread.start();

        try {
            return futureTask.get(config.LOGIN_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new LoginFailureException("登陆失败", e);
        }
    }

    @Override
    public Socket call() throws Exception {
        final Socket socket = new Socket();
        socket.setKeepAlive(true);
        socket.connect(new InetSocketAddress(config.HOST, config.PORT));

        final QyMsg acMsg = new QyMsg(MsgType.AC, DataType.JSON);
        acMsg.setFrom(config.CLIENT_USER_ID);
        acMsg.putMsgData("AC_STR", config.AC_STR).putMsgData("LAN_Address", socket.getLocalAddress().getHostAddress()).putMsgData("LOGIN_DATA", loginData);

        config.msgTransfer.writeQyMsg(socket, acMsg);

        // A fresh true flag, so this read is not tied to the config's RUNNING flag.
        QyMsg qyMsg = config.msgTransfer.readQyMsg(socket, new AtomicBoolean(true));
        if (qyMsg.getMsgType().equals(MsgType.AC)) {
            // The expected text is loginData's AC_STR entry, falling back to config.AC_STR; with
            // no entry and the default okkkko, the reply must read okkkko.
            if (loginData.getString("AC_STR", config.AC_STR).equals(MsgHelper.gainMsg(qyMsg))) {
                return socket;
            }
            socket.close();
            throw new LoginFailureException("check your ac str");
        }
        socket.close();
        throw new LoginFailureException("not a stander connect msg " + qyMsg);
    }
}
