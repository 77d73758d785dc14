package top.belnomex.qymsg;

public enum DataType {
    JSON
}
