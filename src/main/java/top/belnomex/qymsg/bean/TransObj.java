package top.belnomex.qymsg.bean;

import com.alibaba.fastjson2.annotation.JSONField;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import top.belnomex.common.function.Progress;

/**
 * 一个待传输的文件; 进度回调只留在本地, 不参与 JSON 与 Java 序列化
 */
@Data
@NoArgsConstructor
public class TransObj implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fileId;
    private String nextId;
    private String fileName;
    private String sendPath;
    private long size;
    private boolean upload;
    @JSONField(serialize = false, deserialize = false)
    private transient Progress progress;

    public TransObj(String fileId) {
        this.fileId = fileId;
    }
}
