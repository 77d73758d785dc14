/*
 * Download command. On the calling thread it turns the command text into a "download" request
 * carrying the wanted file name and sends it. It then hands a task to a shared pool. That task
 * opens a transfer channel of type "download" and reads a serialized map of file metadata. For
 * each file it reads a file-id frame, resolves the local path, and copies exactly the announced
 * number of bytes from the channel into the file, reporting progress along the way.
 */
package top.belnomex.trans$client.cs.command.impl;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.common.function.Progress;
import top.belnomex.common.qydata.DataMap;
import top.belnomex.common.utils.FileUtil;
import top.belnomex.common.utils.IoUtil;
import top.belnomex.common.utils.StringUtil;
import top.belnomex.common.utils.ThreadUtil;
import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.qymsg.bean.TransObj;
import top.belnomex.trans$client.api.Connection;
import top.belnomex.trans$client.common.TransChannel;
import top.belnomex.trans$client.cs.command.Command;
import top.belnomex.trans$client.main.TransClient;

public class DownLoad extends Command {

    private static final Logger log = LoggerFactory.getLogger(DownLoad.class);
    /**
     * One pool of 10 threads, named DOWNLOAD, is shared by every download this class starts.
     */
    private static final ThreadPoolExecutor executor = ThreadUtil.createQyFixedThreadPool(10, 10, 1800L, "DOWNLOAD", "t");
    private static final String commandRegx = "^(([d]|[D])ownload).*$";
    private static final String fileSeparator = System.getProperty("file.separator");

    @Override
    public void dealCommand(TransClient client, Connection connection, QyMsg msg) throws Exception {
        // Processes before sending, so the server receives the rewritten "download" text with its
        // TransObj, not the raw command line.
        super.dealWrite(client, connection, msg);
    }

    @Override
    public void deal(QyMsg msg, TransClient client) throws Exception {
        String msgStr = MsgHelper.gainMsg(msg);
        TransObj transObj = new TransObj();
        msg.putMsg("download");

        // Expects "download <name> [target]" separated by single spaces. For example, "download
        // a.txt /tmp" gives split [download, a.txt, /tmp]. A missing name throws
        // ArrayIndexOutOfBoundsException before anything is sent.
        String[] split = msgStr.split(" ");
        transObj.setFileName(split[1]);
        msg.putMsgData("download", transObj);

        // An existing regular file as target is rejected up front. A directory or a path that does
        // not exist yet is accepted.
        if (split.length > 2) {
            File file = new File(split[2]);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    throw new IllegalArgumentException(StringUtil.fillBrace("文件已存在{}", split[2]));
                }
            }
        }
        // The default directory is created even when a target is given, because each file's
        // default path is resolved inside it first.
        File defPath = new File(client.clientConf.DEFAULT_DOWNLOAD_PATH);
        if (!defPath.exists()) {
            defPath.mkdirs();
        }
        DataMap dataMap = msg.getDataMap();
        // The progress callback is removed from the data map before dealWrite sends the message,
        // so it stays on the client.
        Progress progress = (Progress) dataMap.remove("downloadProgress");

        executor.execute(getThread(client, split, progress));

    }

    /**
     * Joins dir and name, normalises both to absolute paths, and rejects any name that leaves the
     * directory or resolves to the directory itself. For example, dir "/d" with name "../x" gives
     * "/x", which is not under "/d", so it throws. The name "." equals the base and also throws.
     */
    private static File resolveInDir(String dir, String fileName) {
        File file = new File(dir + fileSeparator + fileName);
        Path base = new File(dir + fileSeparator).toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException(StringUtil.fillBrace("非法文件名{}", fileName));
        }
        return file;
    }

    Thread getThread(final TransClient client, String[] splitPath, Progress progress) {
        return new Thread(() -> {

                try {
                    // Waits 1.5 s before opening the transfer channel. An interrupt only shortens
                    // the wait.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
                // 需要下载

                SocketChannel transChannel = null;
                FileChannel fileChannel = null;
                try {
                    //读取消息
                    transChannel = TransChannel.getTransChannel(client, client.clientConf.HOST, client.clientConf.PORT3, "download");

                    // The first frame is a serialized map from file id to TransObj, and its size
                    // sets how many files are read.
                    byte[] bytes = client.clientConf.msgTransfer.readQyBytes(transChannel);
                    ConcurrentHashMap<String, TransObj> dataMap = IoUtil.deserializationObj(bytes, ConcurrentHashMap.class);

                    String fileId;
                    // Each pass reads a file-id frame and looks up the metadata by that id rather
                    // than by the loop key, so files are taken in the order the server sends them.
                    for (String key : dataMap.keySet()) {
                        //读取消息 文件id
                        fileId = new String(client.clientConf.msgTransfer.readQyBytes(transChannel), StandardCharsets.UTF_8);
                        //当前文件
                        TransObj transObj = dataMap.get(fileId);
                        long size = transObj.getSize();
                        String fileName = transObj.getFileName();
                        //获取路径信息
                        File file = resolveInDir(client.clientConf.DEFAULT_DOWNLOAD_PATH, fileName);
                        // With a target, a directory receives the file under its sent name, while
                        // any other path is used as the exact destination.
                        if (splitPath.length > 2) {
                            File tempFile = new File(splitPath[2]);
                            if (tempFile.isDirectory()) {
                                file = resolveInDir(splitPath[2], fileName);
                            } else {
                                file = tempFile;
                            }
                        }
                        FileUtil.createSizeFile2(file, size);
                        fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);

                        long position = 0L;
                        long residue = size;
                        int read = 0;
                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1024 * 8);
                        do {
                            byteBuffer.clear();
                            // Caps each read at min(8192, residue) so bytes belonging to the next
                            // file stay on the channel. For example, residue 10000 reads up to
                            // 8192, then up to 1808.
                            byteBuffer.limit((int) Math.min(byteBuffer.capacity(), residue));

                            fileChannel.position(position);
                            read = transChannel.read(byteBuffer);
                            if (read < 0) {
                                throw new EOFException(StringUtil.fillBrace("{} 缺少 {} 字节", fileName, residue));
                            }

                            byteBuffer.flip();

                            int limit = byteBuffer.limit();
                            // Writes at an explicit position until the buffer is drained,
                            // advancing position by each write's count.
                            do {
                                position += fileChannel.write(byteBuffer, position);
                            } while (limit != byteBuffer.position());

                            if (progress != null) {
                                progress.callback(fileName, size, position);
                            }
                            // A zero-size file makes one pass with a zero-length buffer and then
                            // stops, since residue is already 0.
                            residue -= read;
                        } while (residue != 0L);

                        fileChannel.close();

                    }
                    transChannel.close();
                } catch (Exception e) {

                    // On any failure both channels are closed and their close errors logged, then
                    // the cause is logged. Nothing is rethrown, and bytes already written stay on
                    // disk.
                    if (fileChannel != null) {
                        try {
                            fileChannel.close();
                        } catch (IOException ex) {
                            log.error("", ex);
                        }
                    }
                    if (transChannel != null) {
                        try {
                            transChannel.close();
                        } catch (IOException ex) {
                            log.error("", ex);
                        }
                    }
                    log.error("", e);
                }




        });
    }
}
