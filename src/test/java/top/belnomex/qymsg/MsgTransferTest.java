package top.belnomex.qymsg;

import com.alibaba.fastjson2.JSONException;

import java.io.EOFException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MsgTransferTest {
    private final MsgTransfer transfer = MsgTransfer.init(32, 1024);
    private SocketChannel writer;
    private SocketChannel reader;

    @BeforeEach
    void connect() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
            writer = SocketChannel.open(server.getLocalAddress());
            reader = server.accept();
        }
    }

    @AfterEach
    void close() throws Exception {
        writer.close();
        reader.close();
    }

    private void writeRaw(String s) throws Exception {
        writer.write(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void frameIsReadExactlyWithRawBytesAfterIt() throws Exception {
        QyMsg msg = new QyMsg(MsgType.NORM_MSG, DataType.JSON).putMsgData("port", 80);
        msg.putMsg("hello");
        String id = msg.genMsgId();
        transfer.writeQyMsg(writer, msg);
        transfer.writeMessage(writer, "file-id");
        writeRaw("RAW");

        QyMsg read = transfer.readQyMsg(reader, 0L);
        assertEquals("hello", MsgHelper.gainMsg(read));
        assertEquals("80", MsgHelper.gainMsgValue(read, "port"));
        assertEquals(id, read.gainMsgId());
        assertEquals("file-id", new String(transfer.readQyBytes(reader), StandardCharsets.UTF_8));
        ByteBuffer rest = ByteBuffer.allocate(3);
        while (rest.hasRemaining()) reader.read(rest);
        assertEquals("RAW", new String(rest.array(), StandardCharsets.UTF_8));
    }

    @Test
    void readFailuresAreTheOnesTheReaderCatches() throws Exception {
        writeRaw("zz!");
        assertThrows(NumberFormatException.class, () -> transfer.readQyMsg(reader, 0L));
        transfer.writeMessage(writer, "not a message");
        assertThrows(JSONException.class, () -> transfer.readQyMsg(reader, 0L));
        writeRaw("05abc");
        writer.close();
        assertThrows(EOFException.class, () -> transfer.readQyMsg(reader, 0L));
    }

    @Test
    void overLongBodyIsRefused() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> transfer.writeMessage(writer, "x".repeat(1025)));
        writeRaw("111");
        assertThrows(IllegalArgumentException.class, () -> transfer.readQyBytes(reader));
    }

    @Test
    void readMsgFailsWhenTimeoutPasses() {
        assertThrows(java.net.SocketTimeoutException.class, () -> transfer.readMsg(reader.socket(), 100));
    }
}
