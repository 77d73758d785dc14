/*
 * Upload command. deal builds one TransObj per local file and attaches the list to an "upload"
 * message, which is sent after deal returns. When the list is not empty, a pooled task opens an
 * "upload" transfer channel. For each object it writes the file id and then the file's bytes. In
 * API mode the files and progress callbacks come from the message's data map. Otherwise a single
 * path is read from the command text.
 */
package top.belnomex.trans$client.cs.command.impl;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import top.belnomex.common.function.Progress;
import top.belnomex.common.qydata.DataMap;
import top.belnomex.common.utils.IoUtil;
import top.belnomex.common.utils.ThreadUtil;
import top.belnomex.common.utils.UUIDUtil;
import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.qymsg.bean.TransObj;
import top.belnomex.trans$client.api.Connection;
import top.belnomex.trans$client.common.TransChannel;
import top.belnomex.trans$client.cs.command.Command;
import top.belnomex.trans$client.main.TransClient;

public class Upload extends Command {

    private static final String commandRegx = "[Uu]pload.*";
    private static final ThreadPoolExecutor executor = ThreadUtil.createQyFixedThreadPool(10, 10, 1800L, "UPLOAD", "t");

    @Override
    public void dealCommand(TransClient client, Connection conn, QyMsg msg) throws Exception {
        // Processes first, so the sent message already carries the TransObj list.
        dealWrite(client, conn, msg);
    }

    @Override
    public void deal(QyMsg msg, TransClient client) throws Exception {
        DataMap dataMap = msg.getDataMap();
        ArrayList<TransObj> transObjs = new ArrayList<>();
        if ("API".equals(System.getProperty(client.clientConf.CLIENT_USER_ID))) {
            msg.putMsg("upload");
            // 文件路径
            List<File> list = dataMap.getList("upload", File.class);
            // 进度对象
            List<Progress> uploadProgress = dataMap.getList("uploadProgress", Progress.class);
            // Progress callbacks are removed before sending so they stay on the client.
            // uploadProgress must hold at least as many entries as the file list.
            dataMap.remove("uploadProgress");
            // Ids form a chain in which each object's nextId is the next object's id. For example,
            // two files get ids A and B, with A pointing to B and B pointing to a fresh id C that
            // no object uses.
            String fileId = UUIDUtil.randomUUID().toString();
            for (int i = 0; i < list.size(); i++) {
                File file = list.get(i);
                Progress progress = uploadProgress.get(i);
                TransObj transObj = new TransObj(fileId);
                transObjs.add(transObj);
                transObj.setFileName(file.getName());
                transObj.setSendPath(file.getAbsolutePath());
                transObj.setUpload(true);
                fileId = UUIDUtil.randomUUID().toString();
                transObj.setNextId(fileId);
                transObj.setSize(file.length());
                transObj.setProgress(progress);
            }
        } else {
            String str = MsgHelper.gainMsg(msg);
            msg.putMsg("upload");
            // Splits on runs of one to four spaces, so "upload  /tmp/a" gives local "/tmp/a".
            String[] split = str.split(" {1,4}");
            String local = split[1];
            File file = new File(local);
            // A missing file returns before any data is attached, yet dealWrite still sends the
            // bare "upload" text and no transfer starts.
            if (!file.exists()) {
                return;
            }
            TransObj transObj = new TransObj(UUIDUtil.randomUUID().toString());
            transObjs.add(transObj);
            transObj.setSendPath(file.getAbsolutePath());
            transObj.setFileName(file.getName());
            transObj.setSize(file.length());
            transObj.setUpload(true);
        }
        msg.putMsgData("upload", transObjs);

        // No transfer task is started for an empty list.
        if (!transObjs.isEmpty()) {

            executor.execute(getThread(client, transObjs));
        }


    }

    /**
     * The task waits 1.5 s and opens the transfer channel. It then writes each object's id
     * followed by its file contents, in list order. On failure it closes the channel and rethrows
     * the cause wrapped in RuntimeException out of the pooled task.
     */
    private static Thread getThread(TransClient client, ArrayList<TransObj> transObjs) {
        Thread thread = new Thread(() -> {
            SocketChannel socket = null;
            try {
                Thread.sleep(1500);
                socket = TransChannel.getTransChannel(client, client.clientConf.HOST, client.clientConf.PORT3, "upload");
                for (TransObj transObj : transObjs) {
                    String fileId = transObj.getFileId();
                    client.clientConf.msgTransfer.writeMessage(socket, fileId);
                    IoUtil.writeFile(new File(transObj.getSendPath()), socket, transObj.getProgress());
                }
                socket.close();

            } catch (Exception e) {

                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                throw new RuntimeException(e);
            }
        });
        thread.setName("upload");
        return thread;
    }


}
