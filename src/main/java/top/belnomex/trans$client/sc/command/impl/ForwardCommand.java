package top.belnomex.trans$client.sc.command.impl;

import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.common.utils.IoUtil;
import top.belnomex.common.utils.ThreadUtil;
import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.common.TransSocket;
import top.belnomex.trans$client.cs.command.Command;
import top.belnomex.trans$client.main.TransClient;

public class ForwardCommand extends Command{
    private static final Logger log = LoggerFactory.getLogger(ForwardCommand.class);

    private static final String commandRegx = "^(forward).*$";
    private static final ThreadPoolExecutor IO_POOL = ThreadUtil.createQyFixedThreadPool(20, "trans", null);
    /**
     * 建立一个与服务端代理端口的socket
     * 并将代理工作交给工作线程完成
     */
    @Override
    public void deal(QyMsg msg, TransClient client) throws Exception {
        String port = MsgHelper.gainMsgValue(msg, "port");
        Socket transSocket = TransSocket.getTransSocket(client, client.clientConf.HOST, client.clientConf.PORT3);

        if(transSocket == null || !transSocket.isConnected()) {
            return;
        }
        Socket proxy = null;
        try {
            proxy = new Socket("127.0.0.1", Integer.parseInt(port));
            IoUtil.transSocket(transSocket,proxy,IO_POOL,1024);
        }catch (Exception e) {
            if (proxy != null) {
                proxy.close();
            }
            transSocket.close();
            log.error("forward 异常",e);
        }

    }

}
