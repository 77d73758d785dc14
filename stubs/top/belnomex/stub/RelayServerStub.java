/*
 * Stand-in for the relay server, which is not part of this repo: a small working server for trying
 * the client on this machine. It speaks the client's own frames (MsgTransfer, QyMsg) on the three
 * ports of client/trans_client.yml (main, sc, cs) and checks the same ac_str.
 * Arguments: [storage folder] [forward port] [client local port].
 */
package top.belnomex.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.belnomex.common.qydata.DataMap;
import top.belnomex.common.utils.IoUtil;
import top.belnomex.common.utils.ThreadUtil;
import top.belnomex.common.utils.UUIDUtil;
import top.belnomex.qymsg.DataType;
import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.MsgTransfer;
import top.belnomex.qymsg.MsgType;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.qymsg.bean.StringKey;
import top.belnomex.qymsg.bean.TransObj;
import top.belnomex.trans$client.api.ConnectionConfig;

public class RelayServerStub {
    private static final Logger log = LoggerFactory.getLogger(RelayServerStub.class);
    private static final ThreadPoolExecutor IO_POOL = ThreadUtil.createQyFixedThreadPool(20, "stub", "fwd");
    private final String acStr;
    private final MsgTransfer transfer;
    private final Path storage;
    private final int localPort;
    private final ServerSocket main;
    private final ServerSocket sc;
    private final ServerSocketChannel trans;
    private final ServerSocket forward;
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    /**
     * Per client id, the files of each transfer it asked for, in order; its transfer connections
     * take them one at a time.
     */
    private final Map<String, Queue<List<TransObj>>> uploads = new ConcurrentHashMap<>();
    private final Map<String, Queue<List<TransObj>>> downloads = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Socket> waitingForwards = new LinkedBlockingQueue<>();
    private volatile Socket scSocket;

    /**
     * Port 0 in the config binds a free port; the bound ones are read with the port getters.
     * forwardPort below 0 means no forward.
     */
    public RelayServerStub(ConnectionConfig cfg, Path storage, int forwardPort, int localPort) throws IOException {
        this.acStr = cfg.AC_STR;
        this.transfer = cfg.msgTransfer;
        this.storage = Files.createDirectories(storage);
        this.localPort = localPort;
        main = new ServerSocket(cfg.PORT);
        sc = new ServerSocket(cfg.PORT2);
        trans = ServerSocketChannel.open().bind(new InetSocketAddress(cfg.PORT3));
        forward = forwardPort < 0 ? null : new ServerSocket(forwardPort);
        accept("main", () -> serveMain(main.accept()));
        accept("sc", () -> serveSc(sc.accept()));
        accept("trans", () -> serveTrans(trans.accept()));
        if (forward != null) accept("forward", () -> serveForward(forward.accept()));
    }

    public static void main(String[] args) throws IOException {
        ConnectionConfig cfg = new ConnectionConfig.Builder(ConnectionConfig.Type.FILE).build();
        Path storage = Path.of(args.length > 0 ? args[0] : "storage");
        int forwardPort = args.length > 2 ? Integer.parseInt(args[1]) : -1;
        int localPort = args.length > 2 ? Integer.parseInt(args[2]) : -1;
        new RelayServerStub(cfg, storage, forwardPort, localPort);
        log.info("listening on {} {} {}, storage {}, forward {} -> client {}", cfg.PORT, cfg.PORT2, cfg.PORT3, storage.toAbsolutePath(), forwardPort, localPort);
    }

    public int mainPort() {
        return main.getLocalPort();
    }

    public int scPort() {
        return sc.getLocalPort();
    }

    public int transPort() {
        return trans.socket().getLocalPort();
    }

    public int forwardPort() {
        return forward.getLocalPort();
    }

    public void close() throws IOException {
        main.close();
        sc.close();
        trans.close();
        if (forward != null) forward.close();
    }

    private interface Handler {
        void accept() throws Exception;
    }

    /**
     * Runs the accept-and-serve step in a loop; each accepted connection gets its own thread.
     */
    private void accept(String name, Handler handler) {
        Thread thread = new Thread(() -> {
            while (!main.isClosed()) {
                try {
                    handler.accept();
                } catch (Exception e) {
                    if (!main.isClosed()) log.error(name, e);
                }
            }
        }, "stub-" + name);
        thread.start();
    }

    private static void spawn(Handler handler) {
        new Thread(() -> {
            try {
                handler.accept();
            } catch (Exception e) {
                log.debug("connection ended", e);
            }
        }).start();
    }

    private QyMsg reply(QyMsg request, MsgType type, String text) {
        QyMsg msg = new QyMsg(type, DataType.JSON).putMsg(text);
        msg.setFrom("server");
        msg.setMsgId(request.gainMsgId());
        return msg;
    }

    private void serveMain(Socket socket) {
        spawn(() -> {
            try (socket) {
                QyMsg ac = transfer.readMsg(socket, 0);
                DataMap login = ac.getDataMap().getData("LOGIN_DATA");
                String given = login == null ? null : login.getString("AC_STR");
                given = given == null ? ac.getDataMap().getString("AC_STR") : given;
                boolean accepted = acStr.equals(given);
                transfer.writeQyMsg(socket, reply(ac, MsgType.AC, accepted ? given : acStr));
                while (accepted) {
                    QyMsg msg = transfer.readMsg(socket, 0);
                    if (msg.getMsgType() == MsgType.HEART_BEAT) continue;
                    String text = MsgHelper.gainMsg(msg);
                    log.info("{}> {}", msg.getFrom(), text);
                    String answer = answer(msg, text);
                    transfer.writeQyMsg(socket, reply(msg, MsgType.NORM_MSG, answer + "\n"));
                    accepted = !text.matches("quit|exit|bye");
                }
            }
        });
    }

    private String answer(QyMsg msg, String text) throws IOException {
        DataMap body = msg.getDataMap();
        switch (text) {
            case "key" -> {
                StringKey key = body.getObject("key", StringKey.class);
                return switch (key.getOperation()) {
                    case "add" -> {
                        keys.put(key.getKey(), key.getValue());
                        yield "ok";
                    }
                    case "get" -> String.valueOf(keys.get(key.getKey()));
                    default -> String.valueOf(keys.remove(key.getKey()));
                };
            }
            case "upload" -> {
                List<TransObj> files = body.getList("upload", TransObj.class);
                files = files == null ? List.of() : files;
                // The client opens a transfer connection only when there are files to send.
                if (!files.isEmpty()) pending(uploads, msg).add(files);
                return "upload " + files.stream().map(TransObj::getFileName).toList();
            }
            case "download" -> {
                TransObj obj = body.getObject("download", TransObj.class);
                Path file = stored(obj.getFileName());
                if (!Files.isRegularFile(file)) {
                    pending(downloads, msg).add(List.of());
                    return "no such file " + obj.getFileName();
                }
                obj.setFileId(UUIDUtil.randomUUID().toString());
                obj.setSize(Files.size(file));
                pending(downloads, msg).add(List.of(obj));
                return "download " + obj.getFileName() + " " + obj.getSize();
            }
            case "quit", "exit", "bye" -> {
                return "bye";
            }
            default -> {
                return text;
            }
        }
    }

    private static Queue<List<TransObj>> pending(Map<String, Queue<List<TransObj>>> map, QyMsg msg) {
        return map.computeIfAbsent(msg.getFrom(), k -> new ConcurrentLinkedQueue<>());
    }

    private Path stored(String fileName) {
        return storage.resolve(Path.of(fileName).getFileName());
    }

    /**
     * Keeps the registered connection, sends it link once, then reads what the client sends back.
     */
    private void serveSc(Socket socket) {
        spawn(() -> {
            try (socket) {
                transfer.readMsg(socket, 0);
                scSocket = socket;
                push(new QyMsg(MsgType.NORM_MSG, DataType.JSON).putMsg("link"));
                while (true) log.info("sc> {}", MsgHelper.gainMsg(transfer.readMsg(socket, 0)));
            }
        });
    }

    private void push(QyMsg msg) throws IOException {
        Socket socket = scSocket;
        synchronized (socket) {
            transfer.writeQyMsg(socket, msg);
        }
    }

    private void serveForward(Socket socket) throws IOException {
        waitingForwards.add(socket);
        push(new QyMsg(MsgType.NORM_MSG, DataType.JSON).putMsg("forward").putMsgData("port", localPort));
    }

    private void serveTrans(SocketChannel channel) {
        spawn(() -> {
            QyMsg ac = transfer.readQyMsg(channel, 0L);
            QyMsg kind = transfer.readQyMsg(channel, 0L);
            boolean accepted = acStr.equals(MsgHelper.gainMsg(ac));
            transfer.writeQyMsg(channel, reply(kind, MsgType.NORM_MSG, accepted ? "ok" : "refused"));
            String text = MsgHelper.gainMsg(kind);
            if (accepted && "trans ready".equals(text)) {
                Socket waiting = waitingForwards.poll(10, TimeUnit.SECONDS);
                if (waiting != null) {
                    IoUtil.transSocket(waiting, channel.socket(), IO_POOL, 1024);
                    return;
                }
            }
            try (channel) {
                if (accepted && "upload".equals(text)) receiveFiles(channel, pending(uploads, kind).poll());
                if (accepted && "download".equals(text)) sendFiles(channel, pending(downloads, kind).poll());
            }
        });
    }

    private void receiveFiles(SocketChannel channel, List<TransObj> files) throws IOException {
        for (int i = 0; files != null && i < files.size(); i++) {
            String id = new String(transfer.readQyBytes(channel), StandardCharsets.UTF_8);
            TransObj obj = files.stream().filter(f -> id.equals(f.getFileId())).findFirst().orElseThrow();
            InputStream in = channel.socket().getInputStream();
            Files.write(stored(obj.getFileName()), in.readNBytes((int) obj.getSize()));
            log.info("stored {} ({} bytes)", obj.getFileName(), obj.getSize());
        }
    }

    private void sendFiles(SocketChannel channel, List<TransObj> files) throws IOException {
        ConcurrentHashMap<String, TransObj> map = new ConcurrentHashMap<>();
        for (TransObj obj : files == null ? List.<TransObj>of() : files) map.put(obj.getFileId(), obj);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        transfer.writeQyBytes(channel, bytes.toByteArray());
        for (TransObj obj : map.values()) {
            transfer.writeMessage(channel, obj.getFileId());
            IoUtil.writeFile(stored(obj.getFileName()).toFile(), channel, null);
        }
    }
}
