package top.belnomex.trans$client.main;

import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import top.belnomex.common.utils.ThreadUtil;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.qymsg.bean.StringKey;
import top.belnomex.trans$client.api.Connection;
import top.belnomex.trans$client.api.ConnectionConfig;
import top.belnomex.trans$client.exception.CreateTransClientUnsuccessful;

/**
 * 与服务交互接口
 */
public class ClientAPI {
    private final TransClient client;
    private boolean isSync = false;
    private final ThreadPoolExecutor executor = ThreadUtil.createQyFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() / 2), "Message", "th");

    private ClientAPI(ConnectionConfig config) throws Exception {
        this.client = new TransClient(config);
    }

    /**
     * 获得一个同步执行api
     *
     * @param config 连接池配置
     * @return api
     */
    public static ClientAPI initSync(ConnectionConfig config) throws Exception {
        try {
            ClientAPI api = new ClientAPI(config);
            System.setProperty(api.client.clientConf.CLIENT_USER_ID, "API");
            api.isSync = true;
            HeartBeatThread.init(api.client);
            SendMsgThread.init(api.client);
            return api;
        } catch (Exception e) {
            throw new CreateTransClientUnsuccessful("客户端创建失败", e);
        }
    }

    /**
     * 获得一个异步执行api
     *
     * @param config 连接池配置
     * @return api
     */
    public static ClientAPI initAsync(ConnectionConfig config) throws Exception {
        try {
            ClientAPI api = new ClientAPI(config);
            System.setProperty(api.client.clientConf.CLIENT_USER_ID, "API");
            HeartBeatThread.init(api.client);
            SendMsgThread.init(api.client);
            ReadMsgThread.init(api.client);
            RcvQueueToContainer.init(api.client);
            return api;
        } catch (Exception e) {
            throw new CreateTransClientUnsuccessful("客户端创建失败", e);
        }
    }

    /**
     * 获得一个原始客户端
     * 需要自行处理所有细节
     *
     * @param config 连接池配置
     * @return 客户端
     * @throws Exception 创建失败异常
     */
    public static TransClient initClient(ConnectionConfig config) throws Exception {
        return new TransClient(config);
    }

    /**
     * 关闭客户端
     * 停止运行，发送退出请求，并关闭线程池
     */
    public void shutdown() throws InterruptedException, CloneNotSupportedException {
        client.running.set(false);
        QyMsg clone = client.clientConf.NORMAL_MSG.clone();
        clone.putMsg("quit");
        client.REQ_MSG_QUEUE.put(clone);
        executor.shutdown();
    }

    public TransClient getClient() {
        return client;
    }

    /**
     * 通用的发送数据方法，通过QyMsg进行发送
     *
     * @param msg 发送的数据
     * @return 服务端传回的数据
     * @throws Exception 发送异常
     */
    public QyMsg send(QyMsg msg) throws Exception {
        if (isSync) {
            Connection connection = client.getConnection();
            try {
                connection.lock.lock();
                DealMsgThread dealMsgThread = new DealMsgThread(msg, connection, client);
                dealMsgThread.run();
                return connection.receive();
            } finally {
                connection.lock.unlock();
            }
        } else {
            String msgId = msg.genMsgId();
            client.REQ_MSG_QUEUE.put(msg);
            AtomicBoolean polling = new AtomicBoolean(true);
            FutureTask<QyMsg> task = new FutureTask<>(() -> {
                while (polling.get()) {
                    QyMsg found = client.RCV_MSG_CONTAINER.remove(msgId);
                    if (found != null) {
                        return found;
                    }
                }
                return null;
            });
            Thread th = new Thread(task);
            th.setName(Thread.currentThread().getName());
            executor.execute(th);
            QyMsg qyMsg;
            try {
                qyMsg = task.get(3000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                qyMsg = null;
            }
            polling.set(false);
            return qyMsg;
        }
    }

    public QyMsg makeStrKey(StringKey strKey) {
        final QyMsg qyMsg = client.clientConf.NORMAL_MSG.clone().putMsgData("key", strKey);
        qyMsg.putMsg("key");
        return qyMsg;
    }
}
