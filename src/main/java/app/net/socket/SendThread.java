/*
 * Runs the sending runnable and keeps the paired receive thread. shutdown sets the stopped flag,
 * closes the native connection, then interrupts this thread.
 */
package app.net.socket;

import am.core.jni.IMProtocol;

/**
 * 发送线程: 负责连接与发送, 并持有对应的接收线程
 */
final class SendThread extends Thread {
    /**
     * Volatile because other threads read these fields.
     */
    private volatile boolean stopped = false;
    private volatile Thread readThread = null;

    SendThread(Runnable runnable) {
        super(runnable);
    }

    boolean isStopped() {
        return stopped;
    }

    void setReadThread(WorkerThread thread) {
        readThread = thread;
    }

    //接收线程
    Thread getThread() {
        return readThread;
    }

    //关闭连接使接收线程返回, 中断等待中的发送线程
    void shutdown() {
        stopped = true;
        IMProtocol.CloseIMSDK();
        interrupt();
    }
}
