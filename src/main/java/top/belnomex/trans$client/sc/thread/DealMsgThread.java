package top.belnomex.trans$client.sc.thread;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.common.utils.ClazzUtil;
import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.MsgTransfer;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.cs.command.Command;
import top.belnomex.trans$client.main.TransClient;

/**
 * 处理服务端推送的消息: 交给 commandRegx 匹配的 sc 命令, 无匹配时原样写回
 */
public record DealMsgThread(QyMsg msg, TransClient client, Socket socket, MsgTransfer transfer) implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(DealMsgThread.class);
    private static final Map<String, Command> Reg_Class = new HashMap<>();

    @Override
    public void run() {
        if (msg == null) return;
        try {
            String text = MsgHelper.gainMsg(msg);
            for (Map.Entry<String, Command> entry : commands().entrySet()) {
                if (text != null && text.matches(entry.getKey())) {
                    entry.getValue().deal(msg, client);
                    return;
                }
            }
            transfer.writeQyMsg(socket, msg);
        } catch (Exception e) {
            logger.error("命令处理异常", e);
        }
    }

    private static synchronized Map<String, Command> commands() throws Exception {
        if (Reg_Class.isEmpty()) {
            for (Class<?> clazz : ClazzUtil.getClassList("top.belnomex.trans$client.sc.command.impl", false)) {
                Field field = clazz.getDeclaredField("commandRegx");
                field.setAccessible(true);
                Reg_Class.put((String) field.get(null), (Command) clazz.getDeclaredConstructor().newInstance());
            }
        }
        return Reg_Class;
    }
}
