package top.belnomex.common.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ThreadPoolExecutor;

import top.belnomex.common.function.Progress;

public class IoUtil {
    private static final int CHUNK = 64 * 1024;

    private IoUtil() {
    }

    /**
     * 将文件内容写入 channel, progress 不为 null 时随写入回报进度
     */
    public static void writeFile(File file, SocketChannel channel, Progress progress) throws IOException {
        try (FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            long size = fileChannel.size();
            long position = 0L;
            while (position < size) {
                position += fileChannel.transferTo(position, Math.min(CHUNK, size - position), channel);
                if (progress != null) progress.callback(file.getName(), size, position);
            }
        }
    }

    public static <T> T deserializationObj(byte[] bytes, Class<T> clazz) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return clazz.cast(in.readObject());
        }
    }

    /**
     * 在线程池中双向复制两个 socket 的字节, 任一方向结束后关闭两者
     */
    public static void transSocket(Socket a, Socket b, ThreadPoolExecutor pool, int bufferSize) {
        pool.execute(() -> copy(a, b, bufferSize));
        pool.execute(() -> copy(b, a, bufferSize));
    }

    private static void copy(Socket from, Socket to, int bufferSize) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
            // 对端关闭
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
