package top.belnomex.qymsg;

import lombok.Data;
import lombok.NoArgsConstructor;

import top.belnomex.common.qydata.DataMap;
import top.belnomex.common.utils.UUIDUtil;

/**
 * 消息: 类型、数据类型、发送者、消息id 与 DataMap 消息体; 文本存放在消息体的 MSG 项
 */
@Data
@NoArgsConstructor
public class QyMsg implements Cloneable {
    private MsgType msgType;
    private DataType dataType;
    private String from;
    private String msgId;
    private DataMap dataMap = new DataMap();

    public QyMsg(MsgType msgType, DataType dataType) {
        this.msgType = msgType;
        this.dataType = dataType;
    }

    public QyMsg putMsg(Object msg) {
        return putMsgData(MsgHelper.MSG, msg);
    }

    public QyMsg putMsgData(String key, Object value) {
        dataMap.put(key, value);
        return this;
    }

    public String genMsgId() {
        msgId = UUIDUtil.randomUUID().toString2();
        return msgId;
    }

    public String gainMsgId() {
        return msgId;
    }

    /**
     * 消息体被复制, 克隆上的修改不会改变原消息
     */
    @Override
    public QyMsg clone() {
        try {
            QyMsg clone = (QyMsg) super.clone();
            clone.dataMap = new DataMap(dataMap);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
