/*
 * Runs queued tasks in FIFO order on one worker thread. addTask wraps a handler message or a
 * runnable in a pooled task, queues it under mQueueLock and notifies mWaitLock. The worker thread
 * waits while the queue is empty, then drains it. start must come before addTask, because tasks
 * added while not running are dropped. stop clears the running flag and wakes the thread, which
 * finishes its current drain pass and then exits.
 */
package com.qualeno.core.util.thread;

import com.qualeno.core.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class Looper {

    private static Looper mainLooper = null;

    /**
     * Created on the first call but not started here; callers still need to call start.
     */
    public static Looper getMainLooper() {
        if (mainLooper == null) {
            mainLooper = new Looper();
        }
        return mainLooper;
    }

    /**
     * Lets message tasks and runnable tasks share one queue.
     */
    private interface LooperTask {

        void runTask();

    }

    private static class MessageTask implements LooperTask {

        private static final Queue<MessageTask> mMessageTaskPool = new LinkedList<>();

        private Handler mHandler;
        private Handler.Message mMessage;

        private void set(Handler handler, Handler.Message message) {
            this.mHandler = handler;
            this.mMessage = message;
        }

        /**
         * Reuses a pooled task when one is free, otherwise allocates one, and binds it to the
         * given handler and message.
         */
        public static MessageTask obtain(Handler handler, Handler.Message message) {
            MessageTask free;
            synchronized (mMessageTaskPool) {
                free = mMessageTaskPool.poll();
            }
            if (free == null) {
                free = new MessageTask();
            }
            free.set(handler, message);
            return free;
        }

        /**
         * Clears the references before pooling, so an idle task does not keep a handler or message
         * reachable.
         */
        private static void returnTask(MessageTask messageTask) {
            messageTask.set(null, null);
            synchronized (mMessageTaskPool) {
                mMessageTaskPool.add(messageTask);
            }
        }

        @Override
        public void runTask() {
            // If handleMessage throws, neither the message nor this task goes back to its pool;
            // the exception reaches the loop's catch.
            mHandler.handleMessage(mMessage);
            Handler.returnMessage(mMessage);
            returnTask(this);
        }

    }

    private static class RunnableTask implements LooperTask {

        private static final Queue<RunnableTask> mRunnableTaskPool = new LinkedList<>();

        private Runnable task;

        private void set(Runnable task) {
            this.task = task;
        }

        public static RunnableTask obtain(Runnable task) {
            RunnableTask free;
            synchronized (mRunnableTaskPool) {
                free = mRunnableTaskPool.poll();
            }
            if (free == null) {
                free = new RunnableTask();
            }
            free.set(task);
            return free;
        }

        private static void returnTask(RunnableTask messageTask) {
            messageTask.set(null);
            synchronized (mRunnableTaskPool) {
                mRunnableTaskPool.add(messageTask);
            }
        }

        @Override
        public void runTask() {
            // As with message tasks, a throwing runnable skips returnTask.
            task.run();
            returnTask(this);
        }

    }

    /**
     * mQueueLock guards the queue, mWaitLock carries wait and notify, and mRunLock guards
     * mRunning; a non-null mTask marks a started looper.
     */
    private final Queue<LooperTask> mMessageQueue = new LinkedList<>();
    private final Object mQueueLock = new Object();
    private final Object mWaitLock = new Object();
    private final Object mRunLock = new Object();
    private boolean mRunning = false;
    private Thread mLooperThread;
    private Runnable mTask;

    private boolean isRunning() {
        synchronized (mRunLock) {
            return mRunning;
        }
    }

    /**
     * Stops the Main Thread
     */
    public void stop() {
        synchronized (mRunLock) {
            // The flag is cleared before the notify, so the woken thread sees false and leaves the
            // loop.
            mRunning = false;
        }
        synchronized (mWaitLock) {
            mWaitLock.notify();
        }
        // Resetting mTask lets a later start create a fresh thread.
        mTask = null;
    }

    /**
     * Starts the Main Thread
     */
    public void start() {

        // A second start while a task exists does nothing.
        if (mTask == null) {

            mTask = new Runnable() {
                @Override
                public void run() {
                    // Each pass waits for a notify while the queue is empty, then drains the whole
                    // queue before checking whether to stop.
                    while (isRunning()) {

                        // Wait for something
                        synchronized (mWaitLock) {
                            try {
                                boolean empty;
                                synchronized (mQueueLock) {
                                    empty = mMessageQueue.isEmpty();
                                }
                                // The emptiness check and the wait both run while holding
                                // mWaitLock, and addTask and stop notify under the same lock, so a
                                // notify cannot fall between the check and the wait.
                                if (empty && isRunning()) {
                                    mWaitLock.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // This emptiness read runs outside mQueueLock, so poll can still return
                        // null; the null check below handles that case.
                        while (!mMessageQueue.isEmpty()) {

                            // Fetch the next message to process
                            LooperTask messageTask = null;
                            synchronized (mQueueLock) {
                                messageTask = mMessageQueue.poll();
                            }

                            if (messageTask != null) {
                                try {
                                    messageTask.runTask();
                                } catch (Exception e) {
                                    // The task's exception is logged, so the worker thread keeps
                                    // running later tasks.
                                    Log.e(e, "An exception was thrown on the SDK main thread");
                                    e.printStackTrace();
                                }
                            }

                        }

                    }
                    Log.d("Main Thread was destroyed.");
                }
            };

            // The flag is set before the thread starts, so the loop's first isRunning check sees
            // true.
            mRunning = true;

            mLooperThread = new Thread(mTask);
            mLooperThread.start();

        }

    }

    /**
     * Adds a message task to the queue
     *
     * @param handler The target handler
     * @param message The message to process
     */
    public void addTask(Handler handler, Handler.Message message) {
        // When the looper is not running, the task is silently discarded and no pooled task is
        // taken.
        if (mRunning) {
            MessageTask messageTask = MessageTask.obtain(handler, message);
            synchronized (mQueueLock) {
                mMessageQueue.add(messageTask);
            }
            synchronized (mWaitLock) {
                mWaitLock.notify();
            }
        }
    }

    /**
     * Add a runnable task to the queue
     *
     * @param runnable The runnable task
     */
    public void addTask(Runnable runnable) {
        if (mRunning) {
            RunnableTask messageTask = RunnableTask.obtain(runnable);
            synchronized (mQueueLock) {
                mMessageQueue.add(messageTask);
            }
            synchronized (mWaitLock) {
                mWaitLock.notify();
            }
        }
    }

}
