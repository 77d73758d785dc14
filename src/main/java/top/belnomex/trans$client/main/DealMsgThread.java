package top.belnomex.trans$client.main;

import com.alibaba.fastjson2.JSON;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.common.utils.ClazzUtil;
import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.MsgType;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.trans$client.api.Connection;
import top.belnomex.trans$client.cs.command.Command;

public record DealMsgThread(QyMsg msgHeader, Connection conn, TransClient client) implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(DealMsgThread.class);
    private static final HashMap<String, Command> Reg_Class = new HashMap<>();

    @Override
    public void run() {
        logger.debug("DEAL> {}", JSON.toJSONString(msgHeader));
        AtomicReference<Command> command = new AtomicReference<>();
        try {
            if (Reg_Class.isEmpty()) {
                try {
                    List<Class<?>> classList = ClazzUtil.getClassList("top.belnomex.trans$client.cs.command.impl", false);
                    for (Class<?> clazz : classList) {
                        Field field = clazz.getDeclaredField("commandRegx");
                        field.setAccessible(true);
                        String commandRegx = (String) field.get(null);
                        Reg_Class.put(commandRegx, (Command) clazz.getDeclaredConstructor().newInstance());
                    }
                } catch (IllegalAccessException | NoSuchFieldException e) {
                    logger.error("", e);
                }
            }
            Reg_Class.forEach((regx, registered) -> {
                if (MsgHelper.gainMsg(msgHeader).matches(regx)) {
                    command.set(registered);
                }
            });
        } catch (Exception e) {
            logger.error("命令处理异常", e);
        }
        try {
            if (command.get() != null && msgHeader.getMsgType() != MsgType.HEART_BEAT) {
                Command cmd = command.get();
                cmd.dealCommand(client, conn, msgHeader);
                logger.info("调用类: {}", cmd.getClass().getSimpleName());
            } else {
                conn.send(msgHeader);
            }
        } catch (Exception e) {
            logger.error("命令处理异常", e);
            throw new RuntimeException(e);
        }
    }
}
