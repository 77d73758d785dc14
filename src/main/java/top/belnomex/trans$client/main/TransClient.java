package top.belnomex.trans$client.main;

import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.api.Connection;
import top.belnomex.trans$client.api.ConnectionConfig;
import top.belnomex.trans$client.api.ConnectionFactory;

/**
 * 总的客户端
 */
public class TransClient {
    private static final Logger log = LoggerFactory.getLogger(TransClient.class);
    public ConnectionConfig clientConf;
    public ConnectionFactory factory;

    TransClient(ConnectionConfig config) throws Exception {
        this.clientConf = config;
        this.factory = new ConnectionFactory(config);
    }

    /**
     * 请求队列
     */
    public final LinkedBlockingQueue<QyMsg> REQ_MSG_QUEUE = new LinkedBlockingQueue<>();

    /**
     * 返回消息存放队列
     */
    public final LinkedBlockingQueue<QyMsg> RSP_MSG_QUEUE = new LinkedBlockingQueue<>();

    /**
     * 返回值存放容器 ConcurrentHashMap<MsgId, QyMsg> 用于返回接口
     */
    public final ConcurrentHashMap<String, QyMsg> RCV_MSG_CONTAINER = new ConcurrentHashMap<>();

    /**
     * 运行状态
     */
    public final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * 控制连接读
     */
    public final ReentrantLock readMsgLock = new ReentrantLock();

    /**
     * 客户端启动测试
     */
    public static void main(String[] args) throws Exception {
        ConnectionConfig config = new ConnectionConfig
                .Builder(ConnectionConfig.Type.FILE)
                .Pool_max(1)
                .Pool_min(1)
                .build();
        TransClient client = new TransClient(config);
        HeartBeatThread.init(client);
        SendMsgThread.init(client);
        ReadMsgThread.init(client);
        PrintMsgThread.init(client);
        ClientInteractionThread.init(client);
        Scanner scanner = new Scanner(System.in);
        while (client.running.get()) {
            try {
                System.out.print("$>");
                String msg = scanner.nextLine();
                QyMsg clone = client.clientConf.NORMAL_MSG.clone();
                clone.putMsg(msg);
                client.REQ_MSG_QUEUE.add(clone);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * 获取 Connection
     */
    public Connection getConnection() throws Exception {
        return factory.getConnection();
    }
}
