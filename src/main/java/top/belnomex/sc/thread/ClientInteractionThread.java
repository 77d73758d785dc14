package top.belnomex.sc.thread;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.Lombok;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.common.qymsg.DataType;
import top.belnomex.common.qymsg.MsgTransfer;
import top.belnomex.common.qymsg.MsgType;
import top.belnomex.common.qymsg.QyMsg;
import top.belnomex.common.utils.ThreadUtil;
import top.belnomex.main.TransClient;

/**
 * 连接服务器,并且将心跳包发送的客户端
 */
public class ClientInteractionThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ClientInteractionThread.class);
    private static final QyMsg NORM_MSG = new QyMsg(MsgType.NORM_MSG, DataType.JSON);
    private static final QyMsg HEART_BEAT = new QyMsg(MsgType.HEART_BEAT, DataType.JSON);
    private static final ThreadPoolExecutor POOL = ThreadUtil.createQyFixedThreadPool(2, "C-s", null);

    public static void init() {
        //配置正常包的发送者id
        NORM_MSG.setFrom(TransClient.CLIENT_USER_ID);
        //配置心跳包的发送者id
        HEART_BEAT.setFrom(TransClient.CLIENT_USER_ID);
        //启动线程连接服务器的端口2
        new Thread(new ClientInteractionThread()).start();
    }

    @Override
    public void run() {
        Socket socket = null;
        try {
            //连接服务器
            socket = new Socket(TransClient.HOST, TransClient.PORT2);
            QyMsg ackHeader = HEART_BEAT.clone();
            ackHeader.putMsg(TransClient.HEART_BEAT);
            //写入心跳包
            MsgTransfer.writeQyMsg(socket, ackHeader);
            //循环读取消息并交给线程池处理
            while (TransClient.running.get()) {
                try {
                    QyMsg readMsg = MsgTransfer.readQyMsg(socket, TransClient.CI_PartitionMsgQueue, TransClient.HEADER_BODY_INTERVAL);
                    POOL.execute(new DealMsgThread(readMsg, socket));
                    continue;
                } catch (IOException e) {
                    //读取失败时关闭旧连接, 重新连接并重发心跳包
                    socket.close();
                    socket = new Socket(TransClient.HOST, TransClient.PORT2);
                    MsgTransfer.writeQyMsg(socket, ackHeader);
                } catch (Exception e) {
                    log.error("异常", e);
                }
                //出错后短暂睡眠
                Thread.sleep(TransClient.HEART_BEAT_TIME);
            }
            socket.close();
        } catch (Throwable throwable) {
            throw Lombok.sneakyThrow(throwable);
        }
    }
}
