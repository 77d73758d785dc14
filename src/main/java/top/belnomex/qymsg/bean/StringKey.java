package top.belnomex.qymsg.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 对服务端键值存储的一次操作: add、get 或 rm
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StringKey {
    private String operation;
    private String key;
    private String value;

    public static StringKey add(String key, String value) {
        return new StringKey("add", key, value);
    }

    public static StringKey get(String key) {
        return new StringKey("get", key, null);
    }

    public static StringKey rm(String key) {
        return new StringKey("rm", key, null);
    }
}
