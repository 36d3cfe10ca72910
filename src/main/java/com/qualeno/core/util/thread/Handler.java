/*
 * Keeps one static pool of reusable Message objects shared by every Handler, guarded by LOCK.
 * sendMessage passes the message and this handler to the Looper, which calls handleMessage on its
 * own thread and then hands the message back through returnMessage. A reused message keeps the
 * field values from its previous use. Runnables go to the same Looper queue through post, or
 * through postDelayed after a sleep.
 */
package com.qualeno.core.util.thread;

import java.util.LinkedList;
import java.util.Queue;

public class Handler {

    public static class Message {
        public Object extra0;
        public Object extra1;
        public Object obj;
        public int what;
    }

    private Looper mLooper;

    public Handler(Looper looper) {
        mLooper = looper;

    }

    public static final Object LOCK = new Object();

    public static Queue<Message> mFreeMessages = new LinkedList<>();

    public static Message obtainMessage() {
        Message free;
        synchronized (LOCK) {
            free = mFreeMessages.poll();
        }
        if (free == null) {
            free = new Message();
        }
        return free;
    }

    /**
     * Called by the Looper once handleMessage returns; after this, obtainMessage may hand the same
     * object to another sender.
     */
    static void returnMessage(Message message) {
        synchronized (LOCK) {
            mFreeMessages.add(message);
        }
    }

    public void handleMessage(Message msg) {

    }

    /**
     * Looper.addTask drops the message without notice when the looper is not running.
     */
    public void sendMessage(Message msg) {
        mLooper.addTask(this, msg);
    }

    public void sendEmptyMessage(int what) {
        Message msg = obtainMessage();
        msg.what = what;
        sendMessage(msg);
    }

    public void post(Runnable runnable) {
        mLooper.addTask(runnable);
    }

    public void postDelayed(final Runnable runnable, final long delay) {
        final Runnable finalRunnable = runnable;
        final long finalDelay = delay;
        // Each call starts its own thread; if the sleep is interrupted, the runnable is posted at
        // once.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(finalDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                post(finalRunnable);
            }
        });
        thread.start();
    }

}
