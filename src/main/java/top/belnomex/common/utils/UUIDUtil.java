package top.belnomex.common.utils;

import java.util.UUID;

public class UUIDUtil {
    private final UUID uuid;

    private UUIDUtil(UUID uuid) {
        this.uuid = uuid;
    }

    public static UUIDUtil randomUUID() {
        return new UUIDUtil(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    /**
     * 不带连字符的紧凑形式
     */
    public String toString2() {
        return uuid.toString().replace("-", "");
    }
}
