package top.belnomex.qymsg;

public enum MsgType {
    AC, NORM_MSG, HEART_BEAT
}
