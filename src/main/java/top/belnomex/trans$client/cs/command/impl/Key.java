/*
 * Key command. deal parses "key <op> key:<name> [val:<value>]" into a StringKey request, replaces
 * the message text with "key", and attaches the request. dealCommand runs this before the message
 * is sent.
 */
package top.belnomex.trans$client.cs.command.impl;

import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.qymsg.bean.StringKey;
import top.belnomex.trans$client.api.Connection;
import top.belnomex.trans$client.cs.command.Command;
import top.belnomex.trans$client.main.TransClient;

public class Key extends Command {

    private static final String commandRegx = "key (get|add|rm) key:.*( val:.*)?";

    @Override
    public void deal(QyMsg msg, TransClient client) throws Exception {
        String s = MsgHelper.gainMsg(msg);

        msg.putMsg("key");


        // Fields are split on single spaces, and each value is the part after the first colon. For
        // example, "key add key:a val:b" gives add("a", "b"). Text after a second colon is
        // dropped. An unknown op attaches null.
        String[] split = s.split(" ");
        String dealType = split[1];

        StringKey key = null;
        switch (dealType) {
            case "add":
                key = StringKey.add(split[2].split(":")[1], split[3].split(":")[1]);
                break;
            case "get":
                key = StringKey.get(split[2].split(":")[1]);
                break;
            case "rm":
                key = StringKey.rm(split[2].split(":")[1]);
                break;
            default:
                break;
        }

        msg.putMsgData("key", key);


    }

    @Override
    public void dealCommand(TransClient client, Connection conn, QyMsg msg) throws Exception {
        super.dealWrite(client, conn, msg);
    }

}
