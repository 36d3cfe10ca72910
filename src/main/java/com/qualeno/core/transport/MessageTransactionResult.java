/*
 * Holds the outcome of one message transaction together with the ID of the device the message was
 * addressed to. The device ID is fixed at construction; the outcome is filled in afterwards
 * through set, either directly or by copying it from a single result in a list.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Result;

import java.util.List;

public class MessageTransactionResult extends Result
{
    private TransactionResultType mTransactionResultType;
    private LUID mDeviceID;

    public MessageTransactionResult(LUID deviceID)
    {
        mDeviceID = deviceID;
    }

    protected void set(TransactionResultType transactionResultType)
    {
        mTransactionResultType = transactionResultType;
    }

    public TransactionResultType getTransactionResultType()
    {
        return mTransactionResultType;
    }

    public LUID getEntityID()
    {
        return mDeviceID;
    }

    /*** Inherited methods ***/
    @Override
    protected void set(List<Result> results)
    {
        // Only a list of exactly one MessageTransactionResult is copied; empty, longer or
        // other-typed lists leave the outcome unchanged, null if never set.
        if (results.size() == 1)
        {
            Result result = results.get(0);
            if (result instanceof MessageTransactionResult)
            {
                set(((MessageTransactionResult) result).getTransactionResultType());
            }
        }
    }

    public enum TransactionResultType
    {
        FAILURE_DEVICE_INCOMPATIBLE,
        FAILURE_REQUEST_REPLACED,
        FAILURE_REQUEST_TIMED_OUT,
        FAILURE_DEVICE_UNREACHABLE,
        FAILURE_UNKNOWN_RESULT_TYPE,
        SUCCESS_DEVICE_ACKNOWLEDGED,
    }
}
