package top.belnomex.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import top.belnomex.common.qydata.DataMap;

/**
 * 读取一个目录下的 yml 文件
 */
public class YamlUtil {
    private final String folder;

    public enum LoadType {
        /**
         * 工作目录下有该文件时读取它, 否则从 classpath 读取
         */
        BOTH
    }

    private YamlUtil(String folder) {
        this.folder = folder;
    }

    public static YamlUtil loadYaml(String folder, LoadType type) {
        return new YamlUtil(folder);
    }

    public DataMap getDataMap(String fileName) {
        Path path = Path.of(folder, fileName);
        String resource = folder + "/" + fileName;
        try (InputStream in = Files.isRegularFile(path) ? new FileInputStream(path.toFile())
                : YamlUtil.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalArgumentException("not found: " + resource);
            Map<String, Object> map = new Yaml().load(in);
            return new DataMap(map);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
