/*
 * Subclasses set commandType and fill params in buildParams. send() then packs them into one
 * buffer, a 24-byte big-endian header followed by the UTF-8 JSON body, stamps a sequence ID and
 * the send time, and hands the command to SocketClient. Subclasses override the hooks for each
 * outcome, and the getters expose the packed buffer and the values used for matching.
 */
package app.net.socket;

import am.imsdk.util.Logger;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发往IM服务器的命令: 参数组包(24字节包头 + JSON), 按 (命令类型, 序号) 匹配回包
 */
public abstract class Command {
    public enum FailureType {
        SendFailed,
        NoRecv,
        RecvError
    }

    public interface OnCommonFailedListener {
        void onCommonFailed(FailureType type, long errorCode, JSONObject errorJson) throws JSONException;
    }

    public interface OnRecvEndListener {
        void onRecvEnd(JSONObject json) throws JSONException;
    }

    //包头长度
    static final int HEADER_LENGTH = 24;
    //协议版本
    private static final int VERSION = 1;
    //上一个序号 (1..0xFFFF)
    private static int sLastSeqId = 0;

    //设置后代替 onRecvError/onSendFailed/onNoRecv
    public OnCommonFailedListener commonFailedListener;
    //onRecvSuccess 之后调用
    public OnRecvEndListener recvEndListener;

    protected int commandType;
    protected final HashMap params = new HashMap();

    //发送命令的用户
    private final long senderUID = SocketClient.getInstance().getUserId();
    private int seqId;
    private long sentTime;
    private String json = "";
    private byte[] buffer;

    public abstract void buildParams();

    public void onRecvSuccess(JSONObject json) throws JSONException {
    }

    public void onRecvError(long errorCode, JSONObject errorJson) throws JSONException {
        Logger.logError("onRecvError errorCode=" + errorCode + " errorJsonObject=" + errorJson);
    }

    public void onSendFailed() {
    }

    public void onNoRecv() {
    }

    public final void send() {
        buildParams();

        // Every call to send() takes a fresh ID, so a resent command gets a new one.
        seqId = nextSeqId();
        json = new JSONObject(params).toString();

        final byte[] body = json.getBytes(Charset.forName("UTF-8"));
        // A 40-byte body gives length 64, which is written into bytes 0 and 1 as 0x00 0x40.
        final int length = HEADER_LENGTH + body.length;
        buffer = new byte[length];
        putInt(buffer, 0, 2, length);
        putInt(buffer, 2, 2, commandType);
        putInt(buffer, 4, 2, VERSION);
        putInt(buffer, 6, 2, seqId);
        // Bytes 12 to 23 are never written and stay zero from the new array.
        putInt(buffer, 8, 4, 0);
        System.arraycopy(body, 0, buffer, HEADER_LENGTH, body.length);

        // In seconds, the unit that getTimeout returns, so the two can be compared.
        sentTime = System.currentTimeMillis() / 1000L;
        SocketClient.getInstance().sendCommand(this);
    }

    /**
     * IDs count from 1 to 0xFFFF and wrap: after 0xFFFF the mask gives 0, which is skipped to 1,
     * so no command gets 0. The method is synchronized so that two callers never get the same ID.
     */
    private static synchronized int nextSeqId() {
        sLastSeqId = (sLastSeqId + 1) & 0xFFFF;
        if (sLastSeqId == 0)
            sLastSeqId = 1;
        return sLastSeqId;
    }

    //大端序写入
    private static void putInt(byte[] buf, int offset, int size, long value) {
        // The lowest byte goes last: value 300 with size 2 writes 0x01 and then 0x2C.
        for (int i = size - 1; i >= 0; --i) {
            buf[offset + i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    final void notifyNoRecv() {
        onNoRecv();
    }

    final void notifySendFailed() {
        onSendFailed();
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Valid only after send(), because buffer is null before that.
     */
    public final int getLength() {
        return buffer.length;
    }

    public final int getSeqId() {
        return seqId;
    }

    public final long getSentTime() {
        return sentTime;
    }

    public final long getTimeout() {
        return SocketClient.getInstance().getTimeoutSeconds();
    }

    public final long getSenderUID() {
        return senderUID;
    }

    public final int getCmdTypeValue() {
        return commandType;
    }

    public final String getJson() {
        return json;
    }
}
