package top.belnomex.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtil {
    private FileUtil() {
    }

    /**
     * 创建文件 (及其目录) 并设为 size 字节
     */
    public static void createSizeFile2(File file, long size) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
    }
}
