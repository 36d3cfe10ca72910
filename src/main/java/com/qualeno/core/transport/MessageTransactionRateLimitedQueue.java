/*
 * Buffers outgoing message transactions so a transport can release them at a set rate, with
 * duplicates collapsed. sendMessage builds a key from message type, destination and
 * replaceability, keeps the newest transaction per key in a pool, and appends the key to a FIFO.
 * The FIFO is either one shared queue or one per destination. Every instance registers with one
 * static pop timer in start and leaves it in stop, and the handler given to
 * setMessageTransactionHandler receives released transactions. publishProgress posts a transaction
 * to the main looper, where it is force-returned.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

public class MessageTransactionRateLimitedQueue {

    private static final int MESSAGE_POP_TIMER_PERIOD = 40;
    private static final int RECEIVED_MESSAGE = 4;

    /**
     * Shared by all queues; the first start creates it, and it is dropped when removeListener in
     * stop returns true, so a later start builds a new one.
     */
    private static MessageTransactionRateLimitedQueue.QueuePopTimerTask mPopHeartbeat = null;
    /**
     * Static, so FIFO updates from every queue are serialized on one monitor; the pool map locks
     * on its own monitor instead.
     */
    static final Object LOCK = new Object();

    private int mCurrentTransactionMessageRate;


    private final boolean mPerDevice;
    private static final LUID DEFAULT_LUID = LUID.createUniqueLUID();
    private static final AtomicLong sKeySequence = new AtomicLong();
    long mTimeLastFired = 0;


    /**
     * Gives the milliseconds between sends, derived from the rate: 5 per second gives 200 and 25
     * gives 40.
     */
    int mCurrentPeriod;
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Handler.Message msg) {
            switch (msg.what) {
                case RECEIVED_MESSAGE:
                    MessageTransaction msgTx = (MessageTransaction) msg.obj;
                    msgTx.forceReturn();
                    break;
            }
        }
    };

    MessageTransactionRateLimitedQueue.MessageTransactionHandler mMessageTransactionHandler;
    /**
     * The pool holds pending transactions by storage key, and the FIFO map holds those keys in
     * send order.
     */
    HashMap<String, MessageTransaction> mMessageTransactions = new HashMap<>();
    HashMap<LUID, Queue<String>> mMessageTransactionKeyQueue = new HashMap<>();

    public MessageTransactionRateLimitedQueue(int messageTransactionRate, boolean perDevice) {
        mPerDevice = perDevice;
        // In shared mode the single FIFO must exist up front, because queueMessageForSending looks
        // it up under DEFAULT_LUID without creating it.
        if (!perDevice) {
            Queue<String> tx = new LinkedList<String>();
            mMessageTransactionKeyQueue.put(DEFAULT_LUID, tx);
        }

        setMessageTransactionRate(messageTransactionRate);
    }

    public void setMessageTransactionHandler(MessageTransactionRateLimitedQueue.MessageTransactionHandler messageTransactionHandler) {
        mMessageTransactionHandler = messageTransactionHandler;
    }

    public void setMessageTransactionRate(int messagesPerSecond) {
        // The division is integer: 3 per second gives 333, rates above 1000 give 0, and a rate of
        // 0 divides by zero unless the current rate is already 0.
        if (mCurrentTransactionMessageRate != messagesPerSecond) {
            mCurrentTransactionMessageRate = messagesPerSecond;
            mCurrentPeriod = (1000 / messagesPerSecond);
        }
    }

    public int getMessageTransactionRate() {
        return mCurrentTransactionMessageRate;
    }

    public void start() {

        if (mPopHeartbeat == null)
            mPopHeartbeat = new MessageTransactionRateLimitedQueue.QueuePopTimerTask();

        mPopHeartbeat.addListener(this);
    }

    public void stop() {
        if (mPopHeartbeat != null) {
            if (mPopHeartbeat.removeListener(this))
                mPopHeartbeat = null;
        }
    }

    public InsertionResult sendMessage(MessageTransaction msgTx) {
        Protocol.MessageType type = msgTx.getMessage().getType();
        LUID deviceID = msgTx.getMessage().getDestination();
        // Replaceable messages of one type to one destination share a key, so a newer one
        // overwrites the pending one; non-replaceable messages get a fresh key every time.
        String storageKey = getPathString(deviceID, type, msgTx.getMessage().isReplaceable());
        InsertionResult result = addToMessagePool(storageKey, msgTx);
        if (result == InsertionResult.INSERTED || result == InsertionResult.REPLACED) {

            queueMessageForSending(storageKey, deviceID);
        }
        return result;
    }

    private void queueMessageForSending(String path, LUID deviceID) {
        synchronized (LOCK) {
            Queue<String> messageTransactionQueue = null;
            if (mPerDevice) {
                messageTransactionQueue = mMessageTransactionKeyQueue.get(deviceID);
                if (messageTransactionQueue == null) {
                    messageTransactionQueue = new LinkedList<String>();
                    mMessageTransactionKeyQueue.put(deviceID, messageTransactionQueue);
                }
            } else {
                messageTransactionQueue = mMessageTransactionKeyQueue.get(DEFAULT_LUID);
            }

            // A key that is already waiting keeps its place, so a replacing transaction is sent in
            // the slot of the one it replaced.
            if (!messageTransactionQueue.contains(path))
                messageTransactionQueue.add(path);
        }
    }

    private InsertionResult addToMessagePool(String storeKey, MessageTransaction msgTx) {

        synchronized (mMessageTransactions) {

            MessageTransaction existingMsgTx = mMessageTransactions.get(storeKey);

            InsertionResult result;

            if (existingMsgTx == null) {
                mMessageTransactions.put(storeKey, msgTx);
                result = InsertionResult.INSERTED;
            } else if (existingMsgTx.getTimeCreated() <= msgTx.getTimeCreated()) {
                mMessageTransactions.put(storeKey, msgTx);
                result = InsertionResult.REPLACED;
            } else {
                result = InsertionResult.REJECTED;

            }
            return result;
        }
    }

    /**
     * Hands the transaction to the main looper, where the handler force-returns it.
     */
    final void publishProgress(MessageTransaction msgTx) {
        Handler.Message msg = Handler.obtainMessage();
        msg.what = RECEIVED_MESSAGE;
        msg.obj = msgTx;
        mHandler.sendMessage(msg);
    }

    private String getPathString(LUID locationID, Protocol.MessageType messageType) {
        return getPathString(locationID, messageType, false);
    }

    private String getPathString(LUID locationID, Protocol.MessageType messageType, boolean isReplaceable) {
        StringBuilder sb = new StringBuilder(messageType.toString()).append("-")
                .append(locationID.toString());
        if (!isReplaceable) {
            // Non-replaceable messages get a unique key so they never overwrite each other
            sb.append("-" + new Date().getTime() + "-" + sKeySequence.incrementAndGet());
        }
        return sb.toString();

    }

    /** Sends the transactions that the queue hands on (LANTransport and CloudTransport). */
    public interface MessageTransactionHandler {
        void handleMessageTransaction(MessageTransaction msgTx);
    }

    /** What sendMessage did: a new key, a newer transaction in place of the pending one, or an older one refused. */
    public enum InsertionResult {
        INSERTED, REPLACED, REJECTED
    }
}
