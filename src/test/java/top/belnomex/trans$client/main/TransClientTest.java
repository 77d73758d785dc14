package top.belnomex.trans$client.main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.belnomex.qymsg.DataType;
import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.MsgTransfer;
import top.belnomex.qymsg.MsgType;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.qymsg.bean.TransObj;
import top.belnomex.stub.RelayServerStub;
import top.belnomex.trans$client.api.ConnectionConfig;

import static org.junit.jupiter.api.Assertions.*;

class TransClientTest {
    @TempDir
    Path dir;
    private RelayServerStub server;
    private TransClient client;

    static ConnectionConfig.Builder config(RelayServerStub server) {
        return new ConnectionConfig.Builder(ConnectionConfig.Type.INSTANCE)
                .PORT(server.mainPort()).PORT2(server.scPort()).PORT3(server.transPort())
                .HEART_BEAT_TIME(300).Pool_max(1).Pool_min(1);
    }

    static RelayServerStub server(Path storage, int localPort) throws Exception {
        ConnectionConfig cfg = new ConnectionConfig.Builder(ConnectionConfig.Type.INSTANCE).PORT(0).PORT2(0).PORT3(0).build();
        return new RelayServerStub(cfg, storage, localPort < 0 ? -1 : 0, localPort);
    }

    /**
     * Starts the client's threads as TransClient.main does; every client is first pushed link and
     * must answer linked.
     */
    private void start(int localPort) throws Exception {
        start(localPort, builder -> builder);
    }

    private void start(int localPort, UnaryOperator<ConnectionConfig.Builder> settings) throws Exception {
        server = server(dir.resolve("storage"), localPort);
        client = new TransClient(settings.apply(config(server).DEFAULT_DOWNLOAD_PATH(dir.resolve("down").toString())).build());
        HeartBeatThread.init(client);
        SendMsgThread.init(client);
        ReadMsgThread.init(client);
        ClientInteractionThread.init(client);
        assertEquals("linked\n", next());
    }

    private void type(String line) {
        QyMsg clone = client.clientConf.NORMAL_MSG.clone();
        clone.putMsg(line);
        client.REQ_MSG_QUEUE.add(clone);
    }

    private String next() throws InterruptedException {
        QyMsg msg = client.RSP_MSG_QUEUE.poll(10, TimeUnit.SECONDS);
        return msg == null ? null : MsgHelper.gainMsg(msg);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }

    private interface ServerSide {
        void serve(SocketChannel channel) throws Exception;
    }

    /**
     * Plays the server's side of one transfer connection: accepts it on port, answers ok, runs side,
     * then expects the client to close the connection.
     */
    private CompletableFuture<Void> transferServer(ServerSocketChannel port, ServerSide side) {
        MsgTransfer transfer = client.clientConf.msgTransfer;
        return CompletableFuture.runAsync(() -> {
            try (SocketChannel channel = port.accept()) {
                transfer.readQyMsg(channel, 0L);
                transfer.readQyMsg(channel, 0L);
                transfer.writeQyMsg(channel, new QyMsg(MsgType.NORM_MSG, DataType.JSON).putMsg("ok"));
                side.serve(channel);
                channel.socket().setSoTimeout(5000);
                assertEquals(-1, channel.socket().getInputStream().read());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Announces files f0, f1, ... each missingBytes longer than its content, then sends each content.
     */
    private void sendFiles(SocketChannel channel, int missingBytes, byte[]... contents) throws Exception {
        ConcurrentHashMap<String, TransObj> files = new ConcurrentHashMap<>();
        for (int i = 0; i < contents.length; i++) {
            TransObj obj = new TransObj("id" + i);
            obj.setFileName("f" + i);
            obj.setSize(contents[i].length + missingBytes);
            files.put(obj.getFileId(), obj);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(files);
        }
        client.clientConf.msgTransfer.writeQyBytes(channel, bytes.toByteArray());
        for (int i = 0; i < contents.length; i++) {
            client.clientConf.msgTransfer.writeMessage(channel, "id" + i);
            channel.write(ByteBuffer.wrap(contents[i]));
        }
    }

    @AfterEach
    void stop() throws Exception {
        if (client != null) client.running.set(false);
        server.close();
    }

    @Test
    void plainTextIsAnswered() throws Exception {
        start(-1);
        type("hello there");
        assertEquals("hello there\n", next());
    }

    @Test
    void keyAddGetRm() throws Exception {
        start(-1);
        type("key add key:K val:V");
        assertEquals("ok\n", next());
        type("key get key:K");
        assertEquals("V\n", next());
        type("key rm key:K");
        assertEquals("V\n", next());
        type("key get key:K");
        assertEquals("null\n", next());
    }

    @Test
    void uploadThenDownloadGivesTheSameBytes() throws Exception {
        start(-1);
        byte[] bytes = new byte[300_000];
        new Random(1).nextBytes(bytes);
        Path file = Files.write(dir.resolve("data.bin"), bytes);
        type("upload " + file);
        assertEquals("upload [data.bin]\n", next());
        Path stored = dir.resolve("storage/data.bin");
        waitFor(() -> Files.exists(stored) && Arrays.equals(bytes, Files.readAllBytes(stored)));

        type("download data.bin");
        assertEquals("download data.bin 300000\n", next());
        Path back = dir.resolve("down/data.bin");
        // The file is sized before its bytes arrive, so wait for the content.
        waitFor(() -> Files.exists(back) && Arrays.equals(bytes, Files.readAllBytes(back)));
    }

    @Test
    void forwardCarriesBytesBothWays() throws Exception {
        try (ServerSocket local = new ServerSocket(0)) {
            start(local.getLocalPort());
            try (Socket outside = new Socket("127.0.0.1", server.forwardPort())) {
                outside.getOutputStream().write("ping".getBytes());
                try (Socket inside = local.accept()) {
                    assertEquals("ping", new String(inside.getInputStream().readNBytes(4)));
                    inside.getOutputStream().write("pong".getBytes());
                    InputStream in = outside.getInputStream();
                    assertEquals("pong", new String(in.readNBytes(4)));
                }
            }
        }
    }

    @Test
    void wrongAcStrFailsTheLogin() throws Exception {
        server = server(dir, -1);
        Exception e = assertThrows(Exception.class, () -> new TransClient(config(server).AC_STR("wrong").build()));
        assertEquals("check your ac str", e.getCause().getCause().getMessage());
    }

    @Test
    void quitReachesTheServer() throws Exception {
        start(-1);
        System.setProperty(client.clientConf.CLIENT_USER_ID, "API");
        type("quit");
        assertEquals("bye\n", next());
    }

    @Test
    void downloadOntoAnExistingFileIsRefused() throws Exception {
        start(-1);
        Files.writeString(dir.resolve("storage/a.txt"), "new");
        Path existing = Files.writeString(dir.resolve("a.txt"), "old");
        type("download a.txt " + existing);
        type("after");
        assertEquals("after\n", next());
        Thread.sleep(2000);
        assertEquals("old", Files.readString(existing));
    }

    @Test
    void uploadOfAMissingFileTransfersNothing() throws Exception {
        start(-1);
        type("upload " + dir.resolve("missing.txt"));
        assertEquals("upload []\n", next());
        Thread.sleep(2000);
        try (var files = Files.list(dir.resolve("storage"))) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void downloadOfTwoFilesKeepsEachFileApart() throws Exception {
        try (ServerSocketChannel port = ServerSocketChannel.open().bind(new InetSocketAddress(0))) {
            start(-1, builder -> builder.PORT3(port.socket().getLocalPort()));
            byte[] first = "0123456789".getBytes();
            byte[] second = new byte[9000];
            new Random(2).nextBytes(second);
            // The stand-in has no f0; the transfer port here plays the server's side.
            CompletableFuture<Void> transfer = transferServer(port, channel -> sendFiles(channel, 0, first, second));
            type("download f0");
            assertEquals("no such file f0\n", next());
            transfer.get(15, TimeUnit.SECONDS);
            assertArrayEquals(first, Files.readAllBytes(dir.resolve("down/f0")));
            assertArrayEquals(second, Files.readAllBytes(dir.resolve("down/f1")));
        }
    }

    @Test
    void downloadEndsWhenTheServerClosesEarly() throws Exception {
        try (ServerSocketChannel port = ServerSocketChannel.open().bind(new InetSocketAddress(0))) {
            start(-1, builder -> builder.PORT3(port.socket().getLocalPort()));
            CompletableFuture<Void> transfer = transferServer(port, channel -> {
                sendFiles(channel, 90, new byte[10]);
                channel.shutdownOutput();
            });
            type("download f0");
            assertEquals("no such file f0\n", next());
            transfer.get(15, TimeUnit.SECONDS);
        }
    }

    @Test
    void uploadClosesItsTransferConnection() throws Exception {
        try (ServerSocketChannel port = ServerSocketChannel.open().bind(new InetSocketAddress(0))) {
            start(-1, builder -> builder.PORT3(port.socket().getLocalPort()));
            Path file = Files.writeString(dir.resolve("up.txt"), "up");
            CompletableFuture<Void> transfer = transferServer(port, channel -> {
                client.clientConf.msgTransfer.readQyBytes(channel);
                assertEquals("up", new String(channel.socket().getInputStream().readNBytes(2)));
            });
            type("upload " + file);
            assertEquals("upload [up.txt]\n", next());
            transfer.get(15, TimeUnit.SECONDS);
        }
    }

    @Test
    void interactionConnectionOpensWithTheHeartBeatText() throws Exception {
        try (ServerSocket sc = new ServerSocket(0)) {
            server = server(dir.resolve("storage"), -1);
            client = new TransClient(config(server).PORT2(sc.getLocalPort()).build());
            ClientInteractionThread.init(client);
            sc.setSoTimeout(5000);
            try (Socket socket = sc.accept()) {
                assertEquals("HEART_BEAT", MsgHelper.gainMsg(client.clientConf.msgTransfer.readMsg(socket, 5000)));
            }
        }
    }
}
