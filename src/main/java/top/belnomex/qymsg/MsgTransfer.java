package top.belnomex.qymsg;

import com.alibaba.fastjson2.JSON;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 帧: 定长的长度头 (以 radix 进制书写, 宽度足以容纳 bodyLengthMax), 随后是消息体。
 * 每次读取恰好一帧, 不多读一个字节, 帧后的原始字节留给调用者。
 */
public class MsgTransfer {
    /**
     * readQyMsg(Socket, AtomicBoolean) 检查标志的间隔
     */
    private static final int POLL_MS = 200;
    private final int radix;
    private final int bodyLengthMax;
    private final int headerLength;

    private MsgTransfer(int radix, int bodyLengthMax) {
        this.radix = radix;
        this.bodyLengthMax = bodyLengthMax;
        this.headerLength = Integer.toString(bodyLengthMax, radix).length();
    }

    public static MsgTransfer init(int radix, int bodyLengthMax) {
        return new MsgTransfer(radix, bodyLengthMax);
    }

    public void writeQyMsg(Socket socket, QyMsg msg) throws IOException {
        write(socket.getOutputStream(), JSON.toJSONBytes(msg));
    }

    public void writeQyMsg(SocketChannel channel, QyMsg msg) throws IOException {
        writeQyMsg(channel.socket(), msg);
    }

    public void writeMessage(Socket socket, QyMsg msg) throws IOException {
        writeQyMsg(socket, msg);
    }

    public void writeMessage(SocketChannel channel, String msg) throws IOException {
        writeQyBytes(channel, msg.getBytes(StandardCharsets.UTF_8));
    }

    public void writeQyBytes(SocketChannel channel, byte[] bytes) throws IOException {
        write(channel.socket().getOutputStream(), bytes);
    }

    /**
     * 超过 timeout 毫秒仍未读完一帧时抛出 SocketTimeoutException
     */
    public QyMsg readMsg(Socket socket, int timeout) throws IOException {
        socket.setSoTimeout(timeout);
        try {
            return parse(read(socket.getInputStream(), -1));
        } finally {
            socket.setSoTimeout(0);
        }
    }

    /**
     * 等待下一条消息; flag 变为 false 后返回 null
     */
    public QyMsg readQyMsg(Socket socket, AtomicBoolean flag) throws IOException {
        InputStream in = socket.getInputStream();
        int first;
        socket.setSoTimeout(POLL_MS);
        try {
            while (true) {
                try {
                    first = in.read();
                    break;
                } catch (SocketTimeoutException e) {
                    if (!flag.get()) return null;
                }
            }
        } finally {
            socket.setSoTimeout(0);
        }
        if (first < 0) throw new EOFException();
        return parse(read(in, first));
    }

    /**
     * timeout 为 0 时不限时等待
     */
    public QyMsg readQyMsg(SocketChannel channel, long timeout) throws IOException {
        return readMsg(channel.socket(), (int) timeout);
    }

    public byte[] readQyBytes(SocketChannel channel) throws IOException {
        return read(channel.socket().getInputStream(), -1);
    }

    private void write(OutputStream out, byte[] body) throws IOException {
        checkLength(body.length);
        String length = Integer.toString(body.length, radix);
        String header = "0".repeat(headerLength - length.length()) + length;
        byte[] frame = new byte[headerLength + body.length];
        System.arraycopy(header.getBytes(StandardCharsets.US_ASCII), 0, frame, 0, headerLength);
        System.arraycopy(body, 0, frame, headerLength, body.length);
        out.write(frame);
        out.flush();
    }

    /**
     * @param first 已读到的头部首字节, 没有则为 -1
     */
    private byte[] read(InputStream in, int first) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[headerLength];
        int offset = 0;
        if (first >= 0) header[offset++] = (byte) first;
        data.readFully(header, offset, headerLength - offset);
        int length = Integer.parseInt(new String(header, StandardCharsets.US_ASCII), radix);
        checkLength(length);
        byte[] body = new byte[length];
        data.readFully(body);
        return body;
    }

    private void checkLength(int length) {
        if (length > bodyLengthMax) {
            throw new IllegalArgumentException("body length " + length + " over " + bodyLengthMax);
        }
    }

    private static QyMsg parse(byte[] body) {
        return JSON.parseObject(body, QyMsg.class);
    }
}
