/*
 * Wraps one logged-in socket and its shared ConnectionConfig, giving callers request-response
 * exchange through the config's MsgTransfer. get takes the lock, sends, then reads the reply, so
 * two threads sharing a pooled connection never interleave their pairs; heartbeats take the same
 * lock. Any send or read failure marks the connection closed through isClose, which ConnectionPool
 * reads to drop and replace it.
 */
package top.belnomex.trans$client.api;

import java.io.IOException;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.concurrent.locks.ReentrantLock;

import top.belnomex.qymsg.QyMsg;

public class Connection {
    public volatile Socket socket;
    public volatile ConnectionConfig config;
    public volatile boolean isClose;
    public volatile LocalDateTime activeTime;
    public ReentrantLock lock = new ReentrantLock();

    /**
     * Opening the socket runs the full login in GetSocket, so this blocks up to LOGIN_TIMEOUT ms
     * and needs a config from Builder.build(), which is what sets msgTransfer.
     */
    public static Connection getInstance(ConnectionConfig config) throws Exception {
        Connection c = new Connection();
        c.socket = GetSocket.get(config);
        c.config = config;
        return c;
    }

    public QyMsg get(QyMsg msg) throws Exception {
        try {
            lock.lock();
            send(msg);
            return receive();
        } finally {
            // Stamped in finally, so a failed exchange still counts as activity.
            activeTime = LocalDateTime.now();
            lock.unlock();
        }
    }

    public QyMsg get(QyMsg msg, int timeout) throws Exception {
        try {
            lock.lock();
            send(msg);
            return receive(timeout);
        } finally {
            lock.unlock();
        }
    }

    public void send(QyMsg msg) throws Exception {
        try {
            config.msgTransfer.writeQyMsg(socket, msg);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    public QyMsg receive(int timeout) throws Exception {
        try {
            return config.msgTransfer.readMsg(socket, timeout);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    public QyMsg receive() throws Exception {
        try {
            return config.msgTransfer.readQyMsg(socket, config.RUNNING);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    public void sendHeartPacket() throws Exception {
        lock.lock();
        try {
            send(config.HEART_BEAT_MSG);
        } finally {
            lock.unlock();
        }
    }

    public boolean testSocket() {
        try {
            // Any IOException from sending this single urgent byte makes the test return false.
            socket.sendUrgentData(0xFF);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public void close() {
        isClose = true;
    }
}
