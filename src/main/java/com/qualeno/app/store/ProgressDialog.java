package com.qualeno.app.store;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * The spinner dialog that runs a ProgressTask for the store's screens, which are framework
 * fragments (util.ProgressDialog serves support fragments): the task shows its messages in it and,
 * when done, dismisses it and reports to its target fragment, the fragment that started it.
 */
public class ProgressDialog extends DialogFragment {
    private ProgressTask task;
    private CharSequence message;

    /** Shows the dialog over target and starts a new taskClass with args. */
    public static ProgressDialog start(Fragment target, Class<? extends ProgressTask> taskClass, Bundle args, boolean cancelable) {
        ProgressTask task;
        try {
            task = taskClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(taskClass.getName(), e);
        }
        ProgressDialog dialog = new ProgressDialog();
        dialog.task = task;
        dialog.setCancelable(cancelable);
        // kept, with its task, when the activity is recreated for a configuration change
        dialog.setRetainInstance(true);
        dialog.setTargetFragment(target, 0);
        task.dialog = dialog;
        task.context = target.getActivity().getApplicationContext();
        dialog.show(target.getFragmentManager(), taskClass.getName());
        // On the pool: a task may wait for others (CheckoutTask for Stripe's token task)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // the old activity's dialog closes here; its dismiss message would close this kept fragment too
        if (getDialog() != null) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (task != null) task.cancel(true);
    }

    /** Work done on a background thread under a ProgressDialog. */
    public abstract static class ProgressTask extends AsyncTask<Bundle, Object, Object> {
        /** The application context. */
        protected Context context;
        private volatile ProgressDialog dialog;

        @Override
        protected final Object doInBackground(Bundle... args) {
            return doInBackground(args.length > 0 ? args[0] : null);
        }

        protected abstract Object doInBackground(Bundle args);

        /** From the background thread: shows the message in the dialog. */
        protected void setMessage(int messageResId) {
            publishProgress(context.getString(messageResId));
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            ProgressDialog dialog = this.dialog;
            if (dialog != null) {
                dialog.message = String.valueOf(values[values.length - 1]);
                if (dialog.getDialog() instanceof android.app.ProgressDialog)
                    ((android.app.ProgressDialog) dialog.getDialog()).setMessage(dialog.message);
            }
        }

        /** The dialog, waiting up to timeoutMillis for it. */
        protected ProgressDialog getDialog(long timeoutMillis) {
            return dialog;
        }
    }
}
