package top.belnomex.trans$client.main;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.QyMsg;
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
        server = server(dir.resolve("storage"), localPort);
        client = new TransClient(config(server).DEFAULT_DOWNLOAD_PATH(dir.resolve("down").toString()).build());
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
}
