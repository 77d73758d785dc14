package top.belnomex.trans$client.main;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.common.utils.ThreadUtil;
import top.belnomex.qymsg.DataType;
import top.belnomex.qymsg.MsgTransfer;
import top.belnomex.qymsg.MsgType;
import top.belnomex.qymsg.QyMsg;

public class ClientInteractionThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ClientInteractionThread.class);
    private static final QyMsg NORM_MSG = new QyMsg(MsgType.NORM_MSG, DataType.JSON);
    private static final QyMsg HEART_BEAT = new QyMsg(MsgType.HEART_BEAT, DataType.JSON);
    private static final ThreadPoolExecutor POOL = ThreadUtil.createQyFixedThreadPool(2, "C-s", null);

    private final TransClient client;

    private MsgTransfer transfer;

    private ClientInteractionThread(TransClient client) {
        this.client = client;
    }

    public static void init(TransClient client) {
        ClientInteractionThread th = new ClientInteractionThread(client);
        NORM_MSG.setFrom(client.clientConf.CLIENT_USER_ID);
        HEART_BEAT.setFrom(client.clientConf.CLIENT_USER_ID);
        th.transfer = MsgTransfer.init(32, client.clientConf.BODY_LENGTH_MAX);
        Thread thread = new Thread(th);
        thread.setName("C2S");
        thread.setDaemon(true);
        thread.start();
    }

    @SneakyThrows
    @Override
    public void run() {
        Socket socket = new Socket(client.clientConf.HOST, client.clientConf.PORT2);
        QyMsg acHeader = HEART_BEAT.clone();
        acHeader.putMsg(client.clientConf.HEART_BEAT);
        transfer.writeQyMsg(socket, acHeader);
        while (client.running.get()) {
            try {
                QyMsg readMsg = transfer.readQyMsg(socket, client.running);
                POOL.execute(new top.belnomex.trans$client.sc.thread.DealMsgThread(readMsg, client, socket, transfer));
                continue;
            } catch (IOException e) {
                // 连接异常时关闭旧连接, 重新建立连接并重发握手消息
                socket.close();
                socket = new Socket(client.clientConf.HOST, client.clientConf.PORT2);
                transfer.writeQyMsg(socket, acHeader);
            } catch (Exception e) {
                log.error("异常", e);
            }
            // 出错后短暂睡眠
            Thread.sleep(client.clientConf.HEART_BEAT_TIME);
        }
        socket.close();
    }
}
