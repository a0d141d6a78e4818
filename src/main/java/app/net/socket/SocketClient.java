/*
 * Maintains one IM connection through the native IMProtocol calls and routes commands over it.
 * Main-thread methods (reconnect, closeSocket, address switching) drive the status.
 * startSendThread launches a SendThread running runConnection, which connects, starts a read
 * thread for recvLoop, then sends queued commands in order and moves each into mSentCmdArray.
 * recvLoop fills mRecvBuffer and parsePackets splits it into frames: replies are matched to sent
 * commands by type and sequence ID and posted as RecvDispatchTask, while pushes go to the
 * subclass's getCommandPush handler. mLock guards mStatus and mSendThread, and each worker
 * re-checks after every blocking call that it is still the registered thread, so a replaced thread
 * exits quietly.
 */
package app.net.socket;

import am.base.lib.app.env.AppEnv;
import am.base.lib.config.AppConfig;
import am.core.jni.IMProtocol;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM的socket,负责和server端的连接,解包服务器推送消息,更换IM地址等功能
 * Base on "IMProtocol".
 */
public abstract class SocketClient {
    // 单例模式
    protected static volatile SocketClient instance;

    private static boolean initialized = false;
    private boolean connectPending = false;
    //SIS域名
    String mSISDomainName = "";
    //默认SIS地址
    private String mSISDefaultAddress = "";
    //消息中心的域名
    String mDomainName = "";
    //默认消息中心地址
    private String mIMDefaultAddress = "";
    private String mIMHost = "";
    //当前消息中心地址
    private String mCurrentIMAddress = "";
    //SessionKey
    private String mSessionKey = "";
    /**
     * Seconds before the second timeout sweep that sendCommand schedules; 0 makes that sweep run
     * on the next main-loop turn.
     */
    private long mTimeoutSeconds = 0;
    //当前用户ID
    long mUID = 0;
    //上次连接时间
    private long mLastTryConnectTime = 0;
    //锁资源
    Object mLock = new Object();
    //发送消息线程
    SendThread mSendThread = null;
    //当前连接状态
    private ConnStatus mStatus = ConnStatus.None;
    //接收数据的缓冲区
    byte[] mRecvBuffer = new byte[2048];
    //缓冲区中已接收数据的长度
    int mRecvBufferSize = 0;
    //等待发送的命令队列
    private ArrayList mPendingCmdArray = new ArrayList();
    //发送过的命令队列
    private ArrayList mSentCmdArray = new ArrayList();
    //连接检查: 仍在连接中时换下一个IM地址
    Runnable connectCheckTask = new Runnable() {
        @Override
        public void run() {
            if (!AppEnv.isUIThread()) {
                Logger.logError("!DTAppEnv.isUIThread()");
                return;
            }

            SocketClient.this.switchToNextIMAddress();
        }
    };
    //重连
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            SocketClient.this.reconnect();
        }
    };

    /**
     * Returns the subclass instance stored in the static field, or null with an error log when
     * none was set.
     */
    public static SocketClient getInstance() {
        if (instance == null)
            Logger.logError("sSingleton is null");
        return instance;
    }

    public final ConnStatus getStatus() {
        synchronized (mLock) {
            return mStatus;
        }
    }

    /**
     * Every caller runs this on the main thread. Setting the current status again does nothing.
     * Entering Connected stores the working address as currentImAddress in AppConfig, saves it and
     * cancels the connect check, and every real change posts SOCKET_UPDATED.
     */
    private void setStatus(ConnStatus status) {
        if (getStatus() == status)
            return;
        synchronized (mLock) {
            mStatus = status;
        }
        if (status == ConnStatus.Connected) {
            AppConfig.getInstance().currentImAddress = mCurrentIMAddress;
            AppConfig.getInstance().saveFile();
            AppEnv.removeCallbacks(connectCheckTask);
        }

        EventBus.getInstance().post("SOCKET_UPDATED", null);
    }

    private synchronized boolean isClosed() {
        return false;
    }

    /**
     * Posted by recvLoop when a read returns no data. On the main thread it stops the worker
     * threads, which fails all queued and sent commands, and sets None without reconnecting; a
     * status already None means the socket was closed elsewhere.
     */
    final static class CloseSocketTask implements Runnable {
        private SocketClient owner;

        CloseSocketTask(SocketClient owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            if (owner.getStatus() == ConnStatus.None)
                return;
            owner.closeSubThreads();
            owner.setStatus(ConnStatus.None);
        }
    }

    /**
     * Body of the read thread that runConnection starts after a successful connect.
     */
    final static class ReadLoopTask implements Runnable {
        private SocketClient owner;

        ReadLoopTask(SocketClient owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.recvLoop();
        }
    }

    public final void setDefaultSisAddress(String sisAddress) {
        mSISDefaultAddress = sisAddress;
    }

    private String getDefaultSisAddress() {
        return mSISDefaultAddress;
    }

    public final void setSisDomain(String sisDomain) {
        mSISDomainName = sisDomain;
    }

    private String getSisDomain() {
        return mSISDomainName;
    }

    public final void setImDomain(String imDomain) {
        mDomainName = imDomain;
    }

    private String getImDomain() {
        return mDomainName;
    }

    public final void setDefaultIMAddress(String imAddress) {
        mIMDefaultAddress = imAddress;
    }

    private String getDefaultIMAddress() {
        return mIMDefaultAddress;
    }

    private void setImHost(String host) {
        mIMHost = host;
    }

    private String getImHost() {
        return mIMHost;
    }

    private String getCurrentIMAddress() {
        return mCurrentIMAddress;
    }

    public final String getSessionKey() {
        return mSessionKey;
    }

    public final void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    /**
     * Needs both the SIS domain and the default SIS address; it starts a plain thread running
     * DnsResolveTask, which ends by calling probeIMAddresses.
     */
    public final void connectSis() {
        if (mSISDomainName.length() == 0) {
            Logger.logError("mSISDomainName is null");
            return;
        }

        if (mSISDefaultAddress.length() == 0) {
            Logger.logError("mSISDefaultAddress is null");
            return;
        }

        Thread dnsResolveThread = new Thread(new DnsResolveTask(this));
        dnsResolveThread.start();
    }

    /**
     * Picks the SIS address saved by DNS resolution, or else the default one, and starts
     * UdpProbeTask on a new thread. The address must be exactly host:port, so "host:18000" splits
     * into "host" and 18000. More colons are rejected, and a non-numeric port throws
     * NumberFormatException out of this method.
     */
    public final void probeIMAddresses() {
        String currentSISAddress = "";

        if (AppConfig.getInstance().sisAddress.length() > 0)
            currentSISAddress = AppConfig.getInstance().sisAddress;
        else {
            if (mSISDefaultAddress.length() == 0) {
                Logger.logError("mSISDefaultAddress is null");
                return;
            }

            currentSISAddress = mSISDefaultAddress;
        }

        if (currentSISAddress.length() == 0) {
            Logger.logError("currentSISAddress is null");
            return;
        }

        final String[] array = currentSISAddress.split(":");
        if (array.length != 2) {
            Logger.logError("address.length != 2 , address=" + currentSISAddress);
            return;
        }
        final String ipAddress = array[0];
        final int port = Integer.parseInt(array[1]);

        if (ipAddress.length() == 0) {
            Logger.logError("ipAddress != null");
            return;
        }

        if (port == 0) {
            Logger.logError("port == 0");
            return;
        }

        Thread udpProbeThread = new Thread(new UdpProbeTask(this, ipAddress, port));
        udpProbeThread.start();
    }

    public final void setTimeoutSeconds(long seconds) {
        mTimeoutSeconds = seconds;
    }

    public final long getTimeoutSeconds() {
        return mTimeoutSeconds;
    }

    public final void setUserId(long uid) {
        mUID = uid;
    }

    public final long getUserId() {
        return mUID;
    }

    /**
     * Main thread only. While not Connected, the command is discarded with only an error log and
     * gets no failure callback. A null command still runs the timeout sweep and wakes the send
     * thread.
     */
    public final void sendCommand(final Command cmd) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.logError("Looper.myLooper() != Looper.getMainLooper()");
            return;
        }

        if (getStatus() != ConnStatus.Connected) {
            Logger.logError("getStatus() != DTSocketStatus.Connected");
            return;
        }

        if (cmd != null) {
            synchronized (mPendingCmdArray) {
                mPendingCmdArray.add(cmd);
            }
        }

        // Expires older commands now; the delayed sweep below catches the ones still waiting after
        // one timeout period.
        checkTimeouts();

        Logger.logIf(false, "notifyAll");
        synchronized (mPendingCmdArray) {
            // Wakes runConnection if it is waiting on the empty queue.
            mPendingCmdArray.notifyAll();
        }

        // The timeout is in seconds and the handler delay in milliseconds, so a timeout of 30
        // delays the sweep by 30000.
        AppEnv.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SocketClient.this.checkTimeouts();
            }
        }, getTimeoutSeconds() * 1000L);
    }

    /**
     * Walks the sent list backwards so that remove(i) never shifts an entry not yet visited. Times
     * are compared in whole seconds: a command sent at 1000 with timeout 30 expires once now
     * reaches 1031, because 30 is not greater than 30. Expired commands leave the list at once and
     * are reported later on the main thread.
     */
    private void checkTimeouts() {
        if (AppEnv.getContext() == null) {
            Logger.logError("DTAppEnv.getContext() == null");
            return;
        }

        synchronized (mSentCmdArray) {
            for (int i = mSentCmdArray.size() - 1; i >= 0; --i) {
                final Command cmd = (Command) mSentCmdArray.get(i);
                final long sentTime = cmd.getSentTime();
                final long now = System.currentTimeMillis() / 1000L;
                final long interval = now - sentTime;
                final long timeout = cmd.getTimeout();

                if (interval > timeout) {
                    AppEnv.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logIf(false, "DTSocket NoRecv1:" + cmd.getClass().getSimpleName());

                            // A command sent for a previous user is dropped silently.
                            if (cmd.getSenderUID() != mUID) {
                                Logger.logError("cmd.getSenderUID() != mUID，mUID=" + mUID);
                                return;
                            }

                            if (cmd.commonFailedListener != null) {
                                try {
                                    cmd.commonFailedListener.onCommonFailed(Command.FailureType.NoRecv,
                                            0, new JSONObject());
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Logger.logError("cmd.mOnCommonFailedListener.onCommonFailed error!");
                                return;
                            }

                            cmd.notifyNoRecv();
                        }
                    });

                    mSentCmdArray.remove(i);
                }
            }
        }
    }

    /**
     * Runs from connectCheckTask on the main thread and acts only while the attempt is still
     * Connecting. It stops the current threads, failing their commands, and builds the candidate
     * list: the SIS list, then the last connected, DNS-resolved and default addresses, each moved
     * to the end if already present. For example, SIS [A, B] with current B, saved C and default A
     * gives [B, C, A].
     */
    private void switchToNextIMAddress() {
        if (getStatus() != ConnStatus.Connecting)
            return;

        Logger.logIf(false, "reconnectWithNextIMAddress");

        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }

        AppEnv.removeCallbacks(reconnectTask);
        AppEnv.removeCallbacks(connectCheckTask);
        closeSubThreads();

        final ArrayList array = new ArrayList();
        if (AppConfig.getInstance().imAddressList.size() > 0)
            for (String string : AppConfig.getInstance().imAddressList) {
                array.add(string);
            }

        if (AppConfig.getInstance().currentImAddress.length() > 0) {
            array.remove(AppConfig.getInstance().currentImAddress);
            array.add(AppConfig.getInstance().currentImAddress);
        }

        if (AppConfig.getInstance().savedImAddress.length() > 0) {
            array.remove(AppConfig.getInstance().savedImAddress);
            array.add(AppConfig.getInstance().savedImAddress);
        }

        if (mIMDefaultAddress.length() > 0) {
            array.remove(mIMDefaultAddress);
            array.add(mIMDefaultAddress);
        }

        String currentAddress = mCurrentIMAddress;
        if (array.size() <= 0) {
            Logger.logError("array.size() <= 0");
        } else {
            // An address not in the list restarts from the first entry; the last entry yields
            // null, meaning every candidate has been tried.
            final int index = array.indexOf(mCurrentIMAddress);
            if (index == -1)
                currentAddress = (String) array.get(0);
            else {
                final int nextIndex = index + 1;
                if (nextIndex == array.size())
                    currentAddress = null;
                else {
                    if (nextIndex >= array.size()) {
                        Logger.logError("index >= array.size()");
                    } else {
                        currentAddress = (String) array.get(nextIndex);
                        if (currentAddress.length() <= 0)
                            Logger.logError("mCurrentIMAddress.length() <= 0");
                        else if (!currentAddress.contains(":"))
                            Logger.logError("!mCurrentIMAddress.contains(:) , mCurrentIMAddress=" + currentAddress);
                    }
                }
            }
        }

        mCurrentIMAddress = currentAddress;
        // With all candidates tried, a new round from chooseIMAddress starts at once only if more
        // than 10 seconds have passed since the last round began. Otherwise reconnectTask is
        // posted with a delay of 10 minus the elapsed seconds; a round begun at 100 checked at 104
        // waits 6.
        if (mCurrentIMAddress != null)
            this.startSendThread();
        else {
            // A zero start time means chooseIMAddress has never run, so there is no round to time
            // and the method stops.
            if (mLastTryConnectTime == 0) {
                Logger.logError("mLastTryConnectTime == 0");
                return;
            }

            long now = System.currentTimeMillis() / 1000L;
            long interval = now - mLastTryConnectTime;
            if (interval > 10L) {
                chooseIMAddress();
                if (mCurrentIMAddress == null) {
                    Logger.logError("mCurrentIMAddress == null");
                    return;
                }

                startSendThread();
            } else
                AppEnv.postDelayed(10L - interval, reconnectTask);
        }
    }

    //切换到地址列表中的下一个IM地址
    private void advanceIMAddressList() {
        ArrayList array = new ArrayList();

        if (AppConfig.getInstance().imAddressList.size() > 0) {
            for (String string : AppConfig.getInstance().imAddressList) {
                array.add(string);
            }
        }

        if (AppConfig.getInstance().currentImAddress.length() > 0) {
            array.remove(AppConfig.getInstance().currentImAddress);
            array.add(AppConfig.getInstance().currentImAddress);
        }

        if (AppConfig.getInstance().savedImAddress.length() > 0) {
            array.remove(AppConfig.getInstance().savedImAddress);
            array.add(AppConfig.getInstance().savedImAddress);
        }

        if (mIMDefaultAddress.length() > 0) {
            array.remove(mIMDefaultAddress);
            array.add(mIMDefaultAddress);
        }

        if (array.size() <= 0) {
            Logger.logError("array.size() <= 0");
            return;
        }

        int index = array.indexOf(mCurrentIMAddress);
        if (index == -1) {
            mCurrentIMAddress = (String) array.get(0);
            return;
        }

        int nextIndex = index + 1;
        if (nextIndex == array.size()) {
            mCurrentIMAddress = null;

            return;
        }

        if (nextIndex >= array.size()) {
            Logger.logError("index >= array.size()");
            return;
        }

        mCurrentIMAddress = (String) array.get(nextIndex);
        if (mCurrentIMAddress.length() <= 0) {
            Logger.logError("mCurrentIMAddress.length() <= 0");
            return;
        }

        if (!mCurrentIMAddress.contains(":")) {
            Logger.logError("!mCurrentIMAddress.contains(:) , mCurrentIMAddress=" + mCurrentIMAddress);
            return;
        }
    }

    /**
     * Same address stepping as switchToNextIMAddress but without the Connecting check;
     * runConnection posts it when InitIMSDK fails to connect.
     */
    private void reconnectWithNextIMAddress() {
        Logger.logIf(false, "reconnectWithNextIMAddress");

        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }

        AppEnv.removeCallbacks(reconnectTask);
        AppEnv.removeCallbacks(connectCheckTask);
        closeSubThreads();

        final ArrayList array = new ArrayList();
        if (AppConfig.getInstance().imAddressList.size() > 0)
            for (String string : AppConfig.getInstance().imAddressList) {
                array.add(string);
            }

        if (AppConfig.getInstance().currentImAddress.length() > 0) {
            array.remove(AppConfig.getInstance().currentImAddress);
            array.add(AppConfig.getInstance().currentImAddress);
        }

        if (AppConfig.getInstance().savedImAddress.length() > 0) {
            array.remove(AppConfig.getInstance().savedImAddress);
            array.add(AppConfig.getInstance().savedImAddress);
        }

        if (mIMDefaultAddress.length() > 0) {
            array.remove(mIMDefaultAddress);
            array.add(mIMDefaultAddress);
        }

        String currentAddress = mCurrentIMAddress;
        if (array.size() <= 0) {
            Logger.logError("array.size() <= 0");
        } else {
            int index = array.indexOf(mCurrentIMAddress);
            if (index == -1)
                currentAddress = (String) array.get(0);
            else {
                int nextIndex = index + 1;
                if (nextIndex == array.size())
                    currentAddress = null;
                else {
                    if (nextIndex >= array.size()) {
                        Logger.logError("index >= array.size()");
                    } else {
                        currentAddress = (String) array.get(nextIndex);
                        if (currentAddress.length() <= 0)
                            Logger.logError("mCurrentIMAddress.length() <= 0");
                        else if (!currentAddress.contains(":"))
                            Logger.logError("!mCurrentIMAddress.contains(:) , mCurrentIMAddress=" + currentAddress);
                    }
                }
            }
        }

        mCurrentIMAddress = currentAddress;
        if (mCurrentIMAddress != null)
            this.startSendThread();
        else {
            if (mLastTryConnectTime == 0) {
                Logger.logError("mLastTryConnectTime == 0");
                return;
            }

            long now = System.currentTimeMillis() / 1000L;
            long interval = now - mLastTryConnectTime;
            if (interval > 10L) {
                chooseIMAddress();
                if (mCurrentIMAddress == null) {
                    Logger.logError("mCurrentIMAddress == null");
                    return;
                }

                startSendThread();
            } else
                AppEnv.postDelayed(10L - interval, reconnectTask);
        }
    }

    /**
     * Called after the worker threads are released. The receive buffer is emptied so old bytes are
     * not parsed as part of the next connection. Each queued command gets SendFailNotifyTask and
     * each sent one gets NoRecvNotifyTask on the main thread, and both lists are cleared.
     */
    private void takeMeasuresWhenSocketClosed() {
        mRecvBufferSize = 0;
        synchronized (mPendingCmdArray) {
            Iterator iterator = mPendingCmdArray.iterator();

            while (iterator.hasNext()) {
                Command cmd = (Command) iterator.next();
                AppEnv.getMainHandler().post(new SendFailNotifyTask(this, cmd));
            }
            mPendingCmdArray.clear();
        }
        synchronized (mSentCmdArray) {
            Iterator iterator = mSentCmdArray.iterator();

            while (iterator.hasNext()) {
                final Command cmd = (Command) iterator.next();
                AppEnv.getMainHandler().post(new NoRecvNotifyTask(this, cmd));
            }

            mSentCmdArray.clear();
        }
    }

    /**
     * Main-thread entry point for a fresh connection round. Both delayed tasks are cancelled first
     * so a stale address switch or retry cannot act on the new round, and any open connection is
     * closed, failing its commands.
     */
    public final void reconnect() {
        Logger.logIf(false, "reconnect");

        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }

        //停止重连task
        AppEnv.removeCallbacks(reconnectTask);
        //停止连接检查Task
        AppEnv.removeCallbacks(connectCheckTask);

        if (getStatus() != ConnStatus.None) {
            this.closeSocket();
            //关闭socket连接
        }

        //先置为连接中, 以免快速连接后的 Connected 被覆盖
        setStatus(ConnStatus.Connecting);

        restartConnection();
    }

    /**
     * Starts from the first address in priority order; startSendThread does nothing if a send
     * thread is still registered.
     */
    private void restartConnection() {
        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }

        //选择IM地址
        chooseIMAddress();
        //启动连接
        startSendThread();
    }

    /**
     * Runs on the read thread. Ownership is checked before and after each blocking RecvIMSDK call
     * and after parsing, so a thread left over from a closed connection returns without touching
     * the buffer again.
     */
    private void recvLoop() {
        Logger.logIf(false, "recvThread");

        while (true) {
            Logger.logIf(false, "begin RecvIMSDK");

            synchronized (mLock) {
                if (mSendThread == null || mSendThread.getThread() != Thread.currentThread() || mSendThread.isStopped())
                    return;
            }

            // Reads into the free tail: with 300 bytes buffered it writes from offset 300 and asks
            // for at most 1748.
            int recvSize = IMProtocol.RecvIMSDK(mRecvBuffer, mRecvBufferSize, 2048 - mRecvBufferSize);
            Logger.logIf(false, "end RecvIMSDK");
            Logger.logIf(false, "TCP recvSize:" + recvSize);
            synchronized (mLock) {
                if (mSendThread == null || mSendThread.getThread() != Thread.currentThread() || mSendThread.isStopped())
                    return;
            }

            // A zero or negative result ends reading; only the still-registered read thread posts
            // CloseSocketTask, which sets the status to None.
            if (recvSize <= 0) {
                synchronized (mLock) {
                    if (mSendThread != null && mSendThread.getThread() == Thread.currentThread())
                        AppEnv.getMainHandler().post(new CloseSocketTask(this));
                }
                return;
            }

            synchronized (mLock) {
                if (mSendThread == null || mSendThread.getThread() != Thread.currentThread() || mSendThread.isStopped())
                    return;
            }

            mRecvBufferSize += recvSize;
            parsePackets();
            synchronized (mLock) {
                if (mSendThread == null || mSendThread.getThread() != Thread.currentThread() || mSendThread.isStopped())
                    return;
            }
        }
    }

    /**
     * Runs on the send thread: connects to mCurrentIMAddress, then sends queued commands one at a
     * time until the thread loses ownership or a send fails.
     */
    private void runConnection() {
        int length;
        int sendResult;
        length = 0;

        if (mCurrentIMAddress == null) {
            Logger.logError("mCurrentIMAddress == null");
            return;
        }

        if (!mCurrentIMAddress.contains(":")) {
            Logger.logError("!mCurrentIMAddress.contains(:)," +
                    "mCurrentIMAddress=" + mCurrentIMAddress);

            return;
        }

        // The address must split into exactly host and port; a non-numeric port throws
        // NumberFormatException on this thread.
        final String[] arrayStrings = mCurrentIMAddress.split(":");

        if (arrayStrings.length != 2) {
            Logger.logError("arrayStrings.length != 2");
            return;
        }

        final String host = arrayStrings[0];
        final int port = Integer.parseInt(arrayStrings[1]);

        if (port <= 0) {
            Logger.logError("port <= 0");
            return;
        }

        synchronized (mLock) {
            if (mSendThread == null || mSendThread.isStopped() || Thread.currentThread() != mSendThread)
                return;
        }

        int connectResult = IMProtocol.InitIMSDK(host, port);

        synchronized (mLock) {
            if (mSendThread == null || mSendThread.isStopped() || Thread.currentThread() != mSendThread)
                return;
        }

        // A negative result means the connection failed; the main thread then stops this attempt
        // and moves to the next address.
        if (connectResult < 0) {
            AppEnv.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    SocketClient.this.reconnectWithNextIMAddress();
                }
            });
            return;
        }

        synchronized (mLock) {
            if (mSendThread == null || mSendThread.isStopped() || Thread.currentThread() != mSendThread)
                return;
        }

        Logger.logIf(false, "connected");
        //在主线程置为已连接, 与 SOCKET_UPDATED 通知同时可见 (同 CloseSocketTask)
        final Thread connectedThread = Thread.currentThread();
        AppEnv.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mSendThread == null || mSendThread.isStopped() || mSendThread != connectedThread)
                        return;
                }
                setStatus(ConnStatus.Connected);
            }
        });
        WorkerThread readThread = new WorkerThread(new ReadLoopTask(this));

        // The read thread is registered with the send thread under mLock, and only if this thread
        // still owns the connection, before it starts.
        synchronized (mLock) {
            if (mSendThread == null || mSendThread.isStopped() || Thread.currentThread() != mSendThread)
                return;

            mSendThread.setReadThread(readThread);
        }

        readThread.start();

        // Takes commands in the order sendCommand queued them.
        while (true) {
            Command cmd = null;
            synchronized (mPendingCmdArray) {
                if (mPendingCmdArray.size() > 0) {
                    cmd = (Command) mPendingCmdArray.get(0);
                    mPendingCmdArray.remove(0);
                }
            }

            // With nothing queued, the thread waits on the queue's monitor; an interrupt or a
            // wake-up just restarts the loop, which re-checks ownership.
            if (cmd == null) {
                synchronized (mLock) {
                    if (mSendThread == null || mSendThread.isStopped())
                        return;
                    if (mSendThread != Thread.currentThread())
                        return;
                }

                synchronized (mPendingCmdArray) {
                    try {
                        //加入与通知可能发生在上面的检查之后: 再查一次, 以免错过通知
                        if (mPendingCmdArray.size() == 0)
                            mPendingCmdArray.wait();
                    } catch (InterruptedException e) {
                    }
                }
                continue;
            }

            // A command with no buffer, an empty buffer or command type 0 ends this loop, and the
            // thread returns.
            byte[] buffer = cmd.getBuffer();
            if (buffer == null) {
                Logger.logError("buffer == null");
                return;
            }
            if (buffer.length == 0) {
                Logger.logError("buffer.length == 0");
                return;
            }
            if (cmd.getCmdTypeValue() == 0) {
                Logger.logError("cmd.getCmdTypeValue() == 0");
                return;
            }

            Logger.logIf(false, "TCP Send CmdType:" + cmd.getClass().getSimpleName() + " " + cmd.getCmdTypeValue() + "\n" + " TCP Send Json:" + cmd.getJson());

            length = cmd.getLength();
            synchronized (mLock) {
                if (mSendThread == null || mSendThread.isStopped() || mSendThread != Thread.currentThread())
                    return;
            }

            Logger.logIf(false, "TCP length:" + length);
            //发送前放入已发送队列: 回复可能在 SendIMSDK 返回前就到达
            synchronized (mSentCmdArray) {
                mSentCmdArray.add(cmd);
            }
            sendResult = IMProtocol.SendIMSDK(buffer, 0, length);
            Logger.logIf(false, "TCP length:" + length);
            Logger.logIf(false, "TCP Send Result:" + sendResult);

            synchronized (mLock) {
                if (mSendThread == null || mSendThread.isStopped() || mSendThread != Thread.currentThread())
                    return;
            }

            // Zero means success; any other result takes the command out of the sent list again,
            // posts SendFailedTask and ends the loop.
            if (sendResult != 0) {
                synchronized (mSentCmdArray) {
                    mSentCmdArray.remove(cmd);
                }
                AppEnv.getMainHandler().post(new SendFailedTask(this, cmd));
                return;
            }
        }
    }

    /**
     * Does nothing while a send thread is registered. The new thread is created and started inside
     * mLock, so its first ownership check sees it registered. connectCheckTask is then re-posted
     * with a delay of 3 and switches address if the status is still Connecting when it runs.
     */
    private void startSendThread() {
        Logger.logIf(false, "startSendThread");

        synchronized (mLock) {
            if (mSendThread != null)
                return;
        }
        synchronized (mLock) {
            mSendThread = new SendThread(new Runnable() {
                @Override
                public void run() {
                    SocketClient.this.runConnection();
                }
            });

            mSendThread.start();
        }

        Logger.logIf(false, "Try connect " + mCurrentIMAddress);
        AppEnv.removeCallbacks(connectCheckTask);
        AppEnv.postDelayed(3L, connectCheckTask);
    }

    /**
     * Hands the matched reply to RecvDispatchTask on the main thread.
     */
    private void dispatchResult(final RecvResult result) {
        AppEnv.getMainHandler().post(new RecvDispatchTask(this, result));
    }


    /**
     * recvLoop calls this on the read thread after each append; it consumes every complete frame
     * in mRecvBuffer. Each frame starts with a header of big-endian unsigned fields: bytes 0-1 the
     * total frame length, 2-3 the command type, 4-5 the version, 6-7 the sequence ID and 8-11 the
     * error code. A UTF-8 JSON body fills the rest of the length, so a frame of length 300 starts
     * 0x01 0x2C.
     */
    final void parsePackets() {
        int length;
        int cmdTypeValue;
        int version;
        int seqId;
        int i;
        long errorCode;

        while (true) {
            if (mRecvBufferSize < Command.HEADER_LENGTH)
                return;

            length = 0;
            cmdTypeValue = 0;
            version = 0;
            seqId = 0;
            errorCode = 0;

            for (i = 0; i < 2; ++i)
                length = (length << 8) + (mRecvBuffer[i] & 0x00FF);

            for (i = 0; i < 2; ++i)
                cmdTypeValue = (cmdTypeValue << 8) + (mRecvBuffer[2 + i] & 0x00FF);
            for (i = 0; i < 2; ++i)
                version = (version << 8) + (mRecvBuffer[4 + i] & 0x00FF);
            for (i = 0; i < 2; ++i)
                seqId = (seqId << 8) + (mRecvBuffer[6 + i] & 0x00FF);
            // Reading four bytes into a long keeps the error code unsigned, from 0 to 4294967295.
            for (i = 0; i < 4; ++i)
                errorCode = (errorCode << 8) + (mRecvBuffer[8 + i] & 0x00FF);

            // A length above the buffer size, a version above 10, a length shorter than the header
            // or a command type of 0 marks the stream as corrupt: parsing stops and reconnectTask
            // is posted at once.
            if (length > 2048) {
                Logger.logError(cmdTypeValue + " DTSocket recv error: length>2048");

                AppEnv.removeCallbacks(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);

                return;
            }

            if (version > 10) {
                Logger.logError(cmdTypeValue + " DTSocket recv error: version>10");
                AppEnv.removeCallbacks(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);

                return;
            }

            if (length < Command.HEADER_LENGTH) {
                Logger.logError(cmdTypeValue + " DTSocket recv error: length<24");
                AppEnv.removeCallbacks(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);

                return;
            }

            if (cmdTypeValue == 0) {
                Logger.logError(cmdTypeValue + " DTSocket recv error: cmdTypeValue=0");
                AppEnv.removeCallbacks(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);

                return;
            }

            // The frame is not complete yet; parsing waits for the next read to append more bytes.
            if (length > mRecvBufferSize) {
                Logger.logError(cmdTypeValue + " DTSocket recv error: length > mRecvBufferContentSize");
                return;
            }

            byte[] jsonStringBytes = new byte[length - Command.HEADER_LENGTH];
            for (i = 0; i < jsonStringBytes.length; ++i)
                jsonStringBytes[i] = mRecvBuffer[Command.HEADER_LENGTH + i];
            String string = null;
            try {
                string = new String(jsonStringBytes, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                Logger.logError(e.getMessage());
                Logger.logInfo(e.toString());

                return;
            }

            Logger.logIf(false, cmdTypeValue + " DTSocket recv Code: " + errorCode + " \n" + " recv Json:" + string);

            // A positive sequence ID marks a reply. It goes to the first sent command with the
            // same type and ID; a reply with no match, such as one whose command already timed
            // out, is dropped.
            if (seqId > 0) {
                Command foundCmd = null;
                synchronized (mSentCmdArray) {
                    for (i = 0; i < mSentCmdArray.size(); ++i) {
                        Command sentCmd = (Command) mSentCmdArray.get(i);
                        if (sentCmd.getCmdTypeValue() == cmdTypeValue && sentCmd.getSeqId() == seqId) {
                            foundCmd = sentCmd;

                            mSentCmdArray.remove(i);
                            // 如果是多个,只找最先一个,不继续循环动态数组
                            break;
                        }
                    }
                }

                if (foundCmd != null) {
                    RecvResult result = new RecvResult();
                    // A frame that is only a header leaves json null.
                    if (length > Command.HEADER_LENGTH)
                        result.json = string;
                    result.errorCode = errorCode;
                    result.command = foundCmd;

                    dispatchResult(result);
                }
            } else push: {
                //没有处理者或 JSON 无效的推送: 丢弃此包, 继续解析后面的包
                CommandPush cmdPush = getCommandPush(cmdTypeValue);
                // A sequence ID of 0 marks a server push; an empty body becomes an empty
                // JSONObject, and the handler's onRecvSuccess runs on the main thread.
                if (cmdPush == null) {
                    Logger.logError("cmdPush == null");
                    break push;
                }

                JSONObject json = null;

                try {
                    if (string.length() > 0)
                        json = new JSONObject(string);
                    else
                        json = new JSONObject();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.logError(e.getMessage() + " json:" + string);
                    break push;
                }
                final JSONObject finalJson = json;
                final String finalString = string;
                AppEnv.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logIf(false, "OnRecv Push:" + cmdPush.getClass().getSimpleName());
                        Logger.logIf(false, "OnRecv Push:" + finalString);

                        try {
                            cmdPush.onRecvSuccess(finalJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.logError(e.getMessage() + " cmdPush.onRecv error!");
                        }
                    }
                });
            }

            if (mRecvBufferSize < length) {
                Logger.logError("mRecvBufferContentSize < length");
                return;
            }

            // Shifts unconsumed bytes to the front: with 500 buffered and a 300-byte frame, bytes
            // 300-499 move to 0-199 and the loop tries the next frame.
            final int remaining = mRecvBufferSize - length;
            if (remaining > 0) {
                for (i = 0; i < remaining; ++i)
                    mRecvBuffer[i] = mRecvBuffer[i + length];

                mRecvBufferSize = remaining;
                continue;
            }

            mRecvBufferSize = 0;
        }
    }

    /**
     * Starts a round at the highest-priority address and records its start time in seconds for the
     * 10-second pause in the address-switching methods. The priority is the first SIS list entry,
     * then the last connected, DNS-resolved and default addresses. The format checks only log, so
     * a bad address is still kept and later rejected by runConnection; an empty default leaves an
     * empty string, not null.
     */
    private void chooseIMAddress() {
        mCurrentIMAddress = null;
        mLastTryConnectTime = System.currentTimeMillis() / 1000L;

        //SIS 返回的 IM 地址列表
        if (AppConfig.getInstance().imAddressList.size() > 0) {
            mCurrentIMAddress = AppConfig.getInstance().imAddressList.get(0);
            if (mCurrentIMAddress.length() == 0) {
                Logger.logError("mCurrentIMAddress.length() == 0");
                return;
            }

            if (!mCurrentIMAddress.contains(":")) {
                Logger.logError("!mCurrentIMAddress.contains(:)," +
                        "mCurrentIMAddress=" + mCurrentIMAddress);
                return;
            }

            return;
        }

        //上次连接成功的 IM 地址
        if (AppConfig.getInstance().currentImAddress.length() > 0) {
            mCurrentIMAddress = AppConfig.getInstance().currentImAddress;
            if (mCurrentIMAddress.length() == 0) {
                Logger.logError("mCurrentIMAddress.length() == 0");
                return;
            }

            if (!mCurrentIMAddress.contains(":")) {
                Logger.logError("!mCurrentIMAddress.contains(:)," +
                        "mCurrentIMAddress=" + mCurrentIMAddress);
                return;
            }

            return;
        }

        //IM 域名解析得到的地址
        if (AppConfig.getInstance().savedImAddress.length() > 0) {
            mCurrentIMAddress = AppConfig.getInstance().savedImAddress;
            if (mCurrentIMAddress.length() == 0) {
                Logger.logError("mCurrentIMAddress.length() == 0");
                return;
            }

            if (!mCurrentIMAddress.contains(":")) {
                Logger.logError("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + mCurrentIMAddress);
                return;
            }

            return;
        }

        //默认 IM 地址
        mCurrentIMAddress = mIMDefaultAddress;
        if (mCurrentIMAddress.length() == 0) {
            Logger.logError("mCurrentIMAddress.length() == 0");
            return;
        }

        if (!mCurrentIMAddress.contains(":")) {
            Logger.logError("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + mCurrentIMAddress);
            return;
        }
    }

    /**
     * Public main-thread teardown. It does nothing when the status is already None; otherwise it
     * stops the threads, fails outstanding commands and sets None.
     */
    public final void closeSocket() {
        Logger.logIf(false, "checkCloseSocket");

        if (!AppEnv.isUIThread()) {
            Logger.logError("!DTAppEnv.isUIThread()");
            return;
        }

        if (getStatus() == ConnStatus.None)
            return;

        closeSubThreads();
        setStatus(ConnStatus.None);
    }

    /**
     * Does nothing at None, so a CloseSocketTask arriving after another close changes nothing.
     * Clearing mSendThread under mLock is what makes both worker loops see that they lost
     * ownership; commands are failed only when a send thread was actually registered.
     */
    final void closeSubThreads() {
        Logger.logIf(false, "checkCloseSubThreads");

        if (getStatus() == ConnStatus.None) {
            Logger.logError("getStatus() == DTSocketStatus.None");
            return;
        }

        synchronized (mLock) {
            if (mSendThread == null)
                return;

            mSendThread.shutdown();
            mSendThread = null;
        }

        takeMeasuresWhenSocketClosed();
    }

    /**
     * Subclass hook mapping a pushed command type to its handler; parsePackets calls it on the
     * read thread, and a null result drops the push.
     */
    public abstract CommandPush getCommandPush(int cmdTypeValue);

    public enum ConnStatus {
        None(0),
        Connecting(1),
        Connected(2);

        private final int code;

        ConnStatus(int code) {
            this.code = code;
        }

        private int getCode() {
            return code;
        }
    }

    /**
     * Carries one matched reply from the read thread to RecvDispatchTask on the main thread.
     */
    final class RecvResult {
        public long errorCode;
        public Command command;
        public String json;
    }
}
