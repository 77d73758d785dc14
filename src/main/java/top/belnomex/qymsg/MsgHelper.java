package top.belnomex.qymsg;

public class MsgHelper {
    /**
     * 消息体中文本所在的键
     */
    public static final String MSG = "MSG";

    private MsgHelper() {
    }

    public static String gainMsg(QyMsg msg) {
        return gainMsgValue(msg, MSG);
    }

    public static String gainMsgValue(QyMsg msg, String key) {
        return msg.getDataMap().getString(key);
    }
}
