package top.belnomex.common.qydata;

import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

/**
 * 配置与消息体背后的 Map; 嵌套的 Map 以 DataMap 读取
 */
public class DataMap extends JSONObject {

    public DataMap() {
    }

    public DataMap(Map<String, Object> map) {
        super(map);
    }

    @SuppressWarnings("unchecked")
    public DataMap getData(String key) {
        Object value = get(key);
        if (value == null || value instanceof DataMap) return (DataMap) value;
        DataMap data = new DataMap((Map<String, Object>) value);
        put(key, data);
        return data;
    }

    public DataMap getDataMap(String key) {
        return getData(key);
    }
}
