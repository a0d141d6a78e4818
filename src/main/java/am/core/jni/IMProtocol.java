/*
 * Keeps one TCP connection in a static volatile field and exposes connect, send, receive and close
 * as static calls that return 0 or -1, or a byte count, instead of throwing. InitIMSDK always
 * closes the previous socket first, so each connect replaces the current one. Send and Recv read
 * the field once into a local, so a concurrent CloseIMSDK cannot null it mid-call. A socket closed
 * under them makes the stream calls throw IOException, which they turn into -1.
 */
package am.core.jni;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * IM的TCP连接 (纯Java socket): 连接, 发送, 接收, 关闭。同一时间只有一个当前连接。
 */
public final class IMProtocol {
    //连接超时(毫秒)
    private static final int CONNECT_TIMEOUT = 10000;
    //当前连接
    private static volatile Socket sSocket = null;

    private IMProtocol() {
    }

    /**
     * 连接 host:port。成功返回 0, 失败返回 -1。
     */
    public static int InitIMSDK(String host, int port) {
        // Dropping the old connection first keeps at most one socket open.
        CloseIMSDK();

        final Socket socket = new Socket();
        // 先记为当前连接, 以便 CloseIMSDK 能中止未完成的连接
        sSocket = socket;
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return 0;
        } catch (Exception e) {
            // The closed socket stays in sSocket, so later Send and Recv calls return -1 until the
            // next InitIMSDK.
            close(socket);
            return -1;
        }
    }

    /**
     * 发送 buf[off..off+len)。成功返回 0, 失败或没有连接返回 -1。
     */
    public static int SendIMSDK(byte[] buf, int off, int len) {
        final Socket socket = sSocket;
        if (socket == null)
            return -1;

        try {
            final OutputStream out = socket.getOutputStream();
            out.write(buf, off, len);
            out.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * 阻塞读取最多 len 字节到 buf[off..]。返回读到的字节数; 连接结束, 出错或没有连接返回 -1; len 为 0 返回 0。
     */
    public static int RecvIMSDK(byte[] buf, int off, int len) {
        final Socket socket = sSocket;
        if (socket == null)
            return -1;
        if (len == 0)
            return 0;

        try {
            final InputStream in = socket.getInputStream();
            final int count = in.read(buf, off, len);
            // InputStream.read gives -1 at end of stream, and that passes through unchanged.
            // Because len is above 0 here, read does not return 0.
            return count > 0 ? count : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * 关闭当前连接, 忽略错误。
     */
    public static void CloseIMSDK() {
        final Socket socket = sSocket;
        // Cleared before closing, so a racing Send or Recv sees either null or a closed socket,
        // and both give -1.
        sSocket = null;
        close(socket);
    }

    private static void close(Socket socket) {
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
