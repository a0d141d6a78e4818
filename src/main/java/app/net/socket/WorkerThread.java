/*
 * Marks the receive thread that SendThread holds.
 */
package app.net.socket;

/**
 * 接收线程
 */
final class WorkerThread extends Thread {
    WorkerThread(Runnable runnable) {
        super(runnable);
    }
}
