package top.belnomex.trans$client.sc.command.impl;

import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.cs.command.Command;
import top.belnomex.trans$client.main.TransClient;

public class LinkCommand extends Command{

    private static final String commandRegx = "^(link).*$";

    @Override
    public void deal(QyMsg msg, TransClient client) throws Exception {
        QyMsg clone = client.clientConf.NORMAL_MSG.clone();
        clone.putMsgData("MSG","linked");
        client.REQ_MSG_QUEUE.add(clone);
    }

}
