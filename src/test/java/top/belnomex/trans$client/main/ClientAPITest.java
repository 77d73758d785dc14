package top.belnomex.trans$client.main;

import java.io.EOFException;
import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.belnomex.common.function.Progress;
import top.belnomex.qymsg.MsgHelper;
import top.belnomex.qymsg.QyMsg;
import top.belnomex.qymsg.bean.StringKey;
import top.belnomex.stub.RelayServerStub;
import top.belnomex.trans$client.api.Connection;
import top.belnomex.trans$client.api.ConnectionConfig;
import top.belnomex.trans$client.api.ConnectionFactory;
import top.belnomex.trans$client.api.ConnectionPool;

import static org.junit.jupiter.api.Assertions.*;
import static top.belnomex.trans$client.main.TransClientTest.waitFor;

class ClientAPITest {
    @TempDir
    Path dir;
    private RelayServerStub server;

    @BeforeEach
    void startServer() throws Exception {
        server = TransClientTest.server(dir.resolve("storage"), -1);
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
    }

    private ConnectionConfig config() {
        return TransClientTest.config(server).build();
    }

    private static QyMsg text(ConnectionConfig config, String text) {
        return config.NORMAL_MSG.clone().putMsg(text);
    }

    private static String answer(QyMsg msg) {
        return MsgHelper.gainMsg(msg);
    }

    @Test
    void syncSendAndKeysWithFileConfig() throws Exception {
        ConnectionConfig config = new ConnectionConfig.Builder(ConnectionConfig.Type.FILE).PORT(server.mainPort())
                .PORT2(server.scPort()).PORT3(server.transPort()).Pool_max(2).Pool_min(1).build();
        ClientAPI api = ClientAPI.initSync(config);
        assertEquals("hello\n", answer(api.send(text(config, "hello"))));
        assertEquals("ok\n", answer(api.send(api.makeStrKey(StringKey.add("K", "V")))));
        assertEquals("V\n", answer(api.send(api.makeStrKey(StringKey.get("K")))));
        assertEquals("V\n", answer(api.send(api.makeStrKey(StringKey.rm("K")))));
        assertEquals("null\n", answer(api.send(api.makeStrKey(StringKey.get("K")))));
    }

    @Test
    void asyncReplyIsFoundByIdWhileAnotherWaits() throws Exception {
        ClientAPI api = ClientAPI.initAsync(config());
        QyMsg other = text(api.getClient().clientConf, "other");
        api.getClient().RCV_MSG_CONTAINER.put("other-id", other);
        assertEquals("hello\n", answer(api.send(text(api.getClient().clientConf, "hello"))));
        assertSame(other, api.getClient().RCV_MSG_CONTAINER.get("other-id"));
    }

    @Test
    void uploadAndDownloadReportProgressUpToEachSize() throws Exception {
        ConnectionConfig config = TransClientTest.config(server).DEFAULT_DOWNLOAD_PATH(dir.resolve("down").toString()).build();
        ClientAPI api = ClientAPI.initSync(config);
        Map<String, Long> progress = new ConcurrentHashMap<>();
        Progress record = (name, size, position) -> progress.merge(name + "/" + size, position, Math::max);
        File a = Files.writeString(dir.resolve("a.txt"), "a".repeat(200_000)).toFile();
        File b = Files.writeString(dir.resolve("b.txt"), "bb").toFile();
        QyMsg upload = text(config, "upload").putMsgData("upload", List.of(a, b)).putMsgData("uploadProgress", List.of(record, record));
        assertEquals("upload [a.txt, b.txt]\n", answer(api.send(upload)));
        waitFor(() -> Map.of("a.txt/200000", 200_000L, "b.txt/2", 2L).equals(progress));
        Path stored = dir.resolve("storage/b.txt");
        waitFor(() -> Files.exists(stored) && Files.size(stored) == 2);

        progress.clear();
        QyMsg download = text(config, "download a.txt").putMsgData("downloadProgress", record);
        assertEquals("download a.txt 200000\n", answer(api.send(download)));
        waitFor(() -> Map.of("a.txt/200000", 200_000L).equals(progress));
        assertEquals(Files.readString(a.toPath()), Files.readString(dir.resolve("down/a.txt")));
    }

    @Test
    void shutdownSendsQuit() throws Exception {
        // SendMsgThread leaves the quit queued when it is busy with a heartbeat as running turns
        // false, so no heartbeat is due here.
        ClientAPI api = ClientAPI.initSync(TransClientTest.config(server).HEART_BEAT_TIME(60_000).build());
        assertEquals("hi\n", answer(api.send(text(api.getClient().clientConf, "hi"))));
        api.shutdown();
        Connection connection = api.getClient().getConnection();
        assertEquals("bye\n", answer(connection.receive(5000)));
        assertThrows(EOFException.class, () -> connection.receive(5000));
    }

    @Test
    void initClientExchangesAndGetTimesOutWithoutReply() throws Exception {
        ConnectionConfig config = config();
        Connection connection = ClientAPI.initClient(config).getConnection();
        assertEquals("hi\n", answer(connection.get(text(config, "hi"))));
        assertEquals("hi\n", answer(connection.get(text(config, "hi"), 2000)));
        assertThrows(SocketTimeoutException.class, () -> connection.get(config.HEART_BEAT_MSG, 300));
    }

    @Test
    void factoryWithoutPoolingGivesFreshConnections() throws Exception {
        ConnectionConfig config = TransClientTest.config(server).Pooling(false).build();
        ConnectionFactory factory = new ConnectionFactory(config);
        Connection first = factory.getConnection();
        Connection second = factory.getConnection();
        assertNotSame(first, second);
        assertEquals("hi\n", answer(second.get(text(config, "hi"))));
    }

    @Test
    void poolRoundRobinAndReplacesClosed() throws Exception {
        ConnectionConfig config = TransClientTest.config(server).Pool_max(2).Pool_min(1).build();
        ConnectionPool pool = new ConnectionPool(config);
        Connection opened = pool.next();
        Connection initial = pool.next();
        assertNotSame(opened, initial);
        assertSame(opened, pool.next());
        assertSame(initial, pool.next());
        opened.close();
        Connection replacement = pool.next();
        assertNotSame(initial, replacement);
        assertNotSame(opened, replacement);
        assertEquals("hi\n", answer(replacement.get(text(config, "hi"))));
    }
}
