/*
 * Tracks one outgoing message through sending and acknowledgement, and reports its outcome through
 * a PendingResult when a reply is expected. Instances come from the static obtain factories, which
 * reuse a queued instance taken under LOCK or allocate a new one, then reset all timing and
 * cancellation state. A transport calls messageWasSent after each send; one-way transactions
 * acknowledge themselves at that point, while request/response ones wait for acknowledge or
 * forceReturn. Both of those build a MessageTransactionResult keyed by the message's destination
 * and hand it to the PendingResult.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.structle.Message;

import java.util.LinkedList;
import java.util.Queue;

public class MessageTransaction
{
    /**
     * Shared by all threads; in this class it is polled only while holding LOCK.
     */
    private static final Queue<MessageTransaction> mFreeMessageTransactions = new LinkedList<>();
    private MessageTransactionType mType;

    /**
     * ONE_WAY transactions carry no PendingResult and complete when sent; REQUEST_RESPONSE ones
     * complete on acknowledge or forceReturn.
     */
    enum MessageTransactionType {
        REQUEST_RESPONSE,
        ONE_WAY
    }

    /**
     * Monitor guarding access to the free-transaction queue.
     */
    public static final Object LOCK = new Object();

    /**
     * Wall-clock milliseconds; mTimeLastSent stays 0 until the first messageWasSent call.
     */
    private long mTimeCreated = 0;
    private long mTimeLastSent = 0;
    private int mTimesSent = 0;

    private Message mMessage;
    private PendingResult<MessageTransactionResult> mPendingResult;
    private boolean mIsCancelled = false;

    private MessageTransaction() { };


    /**
     * The caller gets no completion callback, because getPendingResult returns null for this
     * transaction.
     */
    public static MessageTransaction obtainOneWay(Message message)
    {
        return MessageTransaction.obtain(message, null, true);
    }


    /**
     * Each call creates a fresh PendingResult, which the caller reads back through
     * getPendingResult to await the outcome.
     */
    public static MessageTransaction obtain(Message message)
    {
        return MessageTransaction.obtain(message, new PendingResult<MessageTransactionResult>(), false);
    }


    private static MessageTransaction obtain(Message message, PendingResult<MessageTransactionResult> pendingResult, boolean isOneWay)
    {
        MessageTransaction transaction;

        // Only the poll is synchronised; a polled instance is no longer reachable through the
        // queue, so it is reset outside the lock.
        synchronized (LOCK) {
            transaction = mFreeMessageTransactions.poll();
        }

        if (transaction == null)
        {
            transaction = new MessageTransaction();
        }

        // Reset runs on recycled and new instances alike, so no state from an earlier use carries
        // over.
        transaction.reset(message, pendingResult, isOneWay);

        return transaction;
    }


    // Transactions are not put back into the free queue.
    private static void returnMessage(MessageTransaction transaction)
    {
    }


    /**
     * For one-way transactions the pendingResult argument is ignored and null is stored, which
     * later makes acknowledge skip the callback.
     */
    private void reset(Message message, PendingResult<MessageTransactionResult> pendingResult, boolean isOneWay)
    {
        mTimeCreated = System.currentTimeMillis();
        mTimeLastSent = 0;
        mTimesSent = 0;
        mIsCancelled = false;

        mMessage = message;

        if (isOneWay)
        {
            mPendingResult = null;
            mType = MessageTransactionType.ONE_WAY;
        }
        else
        {
            mPendingResult = pendingResult;
            mType = MessageTransactionType.REQUEST_RESPONSE;
        }
    }


    /**
     * Only sets the flag read by isCancelled; it neither stops sending nor completes the
     * PendingResult.
     */
    public void cancel()
    {
        mIsCancelled = true;
    }


    public boolean isCancelled()
    {
        return mIsCancelled;
    }


    public Message getMessage()
    {
        return mMessage;
    }


    public PendingResult<MessageTransactionResult> getPendingResult()
    {
        return mPendingResult;
    }


    long getTimeCreated()
    {
        return mTimeCreated;
    }


    public int getTimesSent()
    {
        return mTimesSent;
    }


    long getTimeLastSent()
    {
        return mTimeLastSent;
    }


    MessageTransactionType getType()
    {
        return mType;
    }


    /**
     * Example: a one-way transaction sent once ends with mTimesSent 1 and is acknowledged as
     * SUCCESS at once, while a request/response one sent twice has mTimesSent 2 and still awaits
     * acknowledge.
     */
    public void messageWasSent()
    {
        mTimeLastSent = System.currentTimeMillis();
        mTimesSent++;

        if (mType == MessageTransactionType.ONE_WAY)
        {
            acknowledge(AcknowledgementResult.SUCCESS);
        }
    }


    /**
     * Counts a send without updating mTimeLastSent or triggering the one-way acknowledgement that
     * messageWasSent performs.
     */
    public void incrementTimesSent()
    {
        mTimesSent++;
    }


    /**
     * Completes a pending request with FAILURE_DEVICE_INCOMPATIBLE; a one-way transaction has no
     * PendingResult, so only returnMessage runs.
     */
    public void forceReturn()
    {
        if (mPendingResult != null)
        {
            Message message = getMessage();
            // The result is tagged with the destination of the message, not with its sender.
            LUID from = message.getDestination();
            MessageTransactionResult result = new MessageTransactionResult(from);
            result.set(MessageTransactionResult.TransactionResultType.FAILURE_DEVICE_INCOMPATIBLE);
            mPendingResult.onRequestCompleted(result);
        }

        returnMessage(this);
    }


    /**
     * Translates the transport-level outcome into a TransactionResultType and delivers it to the
     * PendingResult; one-way transactions skip straight to returnMessage.
     */
    public void acknowledge(AcknowledgementResult result)
    {
        if (mPendingResult == null)
        {
            returnMessage(this);
        }
        else
        {
            Message message = getMessage();
            LUID from = message.getDestination();
            MessageTransactionResult.TransactionResultType resultCode;

            switch (result)
            {
                case SUCCESS:
                    resultCode = MessageTransactionResult.TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED;
                    break;
                case FAILURE_TIMEOUT:
                    resultCode = MessageTransactionResult.TransactionResultType.FAILURE_REQUEST_TIMED_OUT;
                    break;
                case FAILURE_REPLACED:
                    resultCode = MessageTransactionResult.TransactionResultType.FAILURE_REQUEST_REPLACED;
                    break;
                case FAILURE_NO_TRANSPORT_AVAILABLE:
                    resultCode = MessageTransactionResult.TransactionResultType.FAILURE_DEVICE_UNREACHABLE;
                    break;
                // Any AcknowledgementResult without its own case, such as
                // FAILURE_DEVICE_INCOMPATIBLE, is reported as FAILURE_UNKNOWN_RESULT_TYPE.
                default:
                    resultCode = MessageTransactionResult.TransactionResultType.FAILURE_UNKNOWN_RESULT_TYPE;
            }

            MessageTransactionResult transactionResult = new MessageTransactionResult(from);
            transactionResult.set(resultCode);

            mPendingResult.onRequestCompleted(transactionResult);

            returnMessage(this);
        }
    }


    public enum AcknowledgementResult {
        SUCCESS,
        FAILURE_TIMEOUT,
        FAILURE_REPLACED,
        FAILURE_NO_TRANSPORT_AVAILABLE,
        FAILURE_DEVICE_INCOMPATIBLE
    }
}
