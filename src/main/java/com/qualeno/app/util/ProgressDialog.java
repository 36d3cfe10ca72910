package com.qualeno.app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * A spinner dialog that runs a ProgressTask in the background while it shows. The task shows its
 * messages in the dialog; when done it dismisses the dialog and reports to the dialog's target
 * fragment, the fragment that started it.
 */
public class ProgressDialog extends DialogFragment {

    private ProgressTask task;
    private CharSequence message;
    private android.app.Fragment host;
    private static final String HOST_KEY = ProgressDialog.class.getName() + ".host";

    /**
     * Shows the dialog over target and starts a new taskClass with args. A cancelable dialog
     * cancels the task when the user dismisses it.
     */
    public static ProgressDialog show(Fragment target, Class<? extends ProgressTask> taskClass, Bundle args, boolean cancelable) {
        ProgressDialog dialog = create(taskClass, cancelable, target.getActivity());
        dialog.setTargetFragment(target, 0);
        dialog.show(target.getFragmentManager(), taskClass.getName());
        dialog.task.execute(args);
        return dialog;
    }

    /** A dialog with a new taskClass, the task given the application context. */
    private static ProgressDialog create(Class<? extends ProgressTask> taskClass, boolean cancelable, Context context) {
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
        task.dialog = dialog;
        task.hostContext = task.context = context.getApplicationContext();
        return dialog;
    }

    /**
     * For a framework fragment (the older onboarding screens) of a FragmentActivity: the dialog
     * shows in the activity and reports to that fragment (getHostFragment).
     */
    public static ProgressDialog show(android.app.Fragment host, Class<? extends ProgressTask> taskClass, Bundle args, boolean cancelable) {
        ProgressDialog dialog = create(taskClass, cancelable, host.getActivity());
        dialog.host = host;
        dialog.show(((FragmentActivity) host.getActivity()).getSupportFragmentManager(), taskClass.getName());
        dialog.task.execute(args);
        return dialog;
    }

    public static ProgressDialog showForTask(android.app.Fragment host, Class<? extends ProgressTask> taskClass, Bundle args, boolean cancelable) {
        return show(host, taskClass, args, cancelable);
    }

    public android.app.Fragment getHostFragment() {
        return host;
    }

    public static ProgressDialog showForTask(Fragment target, Class<? extends ProgressTask> taskClass, Bundle args, boolean cancelable) {
        return show(target, taskClass, args, cancelable);
    }

    public static ProgressDialog start(Fragment target, Class<? extends ProgressTask> taskClass, Bundle args, boolean cancelable) {
        return show(target, taskClass, args, cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    void setMessage(CharSequence message) {
        this.message = message;
        if (getDialog() instanceof android.app.ProgressDialog) {
            ((android.app.ProgressDialog) getDialog()).setMessage(message);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // a framework host is recreated with the activity; its place is kept to find it again
        if (host != null && host.isAdded()) {
            host.getFragmentManager().putFragment(outState, HOST_KEY, host);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (host != null && savedInstanceState != null && savedInstanceState.containsKey(HOST_KEY)) {
            host = getActivity().getFragmentManager().getFragment(savedInstanceState, HOST_KEY);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        // the old activity's dialog closes here; its dismiss message would close this kept fragment too
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.dialog = null;
        }
    }

    /**
     * Work done under a ProgressDialog. Subclasses do the work in work(args) (or
     * doInBackground(args)) on a background thread, publish messages to the dialog, and in
     * onPostExecute dismiss the dialog and report to its target fragment.
     */
    public abstract static class ProgressTask extends AsyncTask<Bundle, Object, Object> {

        /** The application context. */
        protected Context context;
        protected Context hostContext;
        private volatile ProgressDialog dialog;

        @Override
        protected final Object doInBackground(Bundle... args) {
            return doInBackground(args.length > 0 ? args[0] : null);
        }

        protected Object doInBackground(Bundle args) {
            return work(args);
        }

        protected Object work(Bundle args) {
            return null;
        }

        /**
         * From the background thread: shows message in the dialog.
         */
        protected void publishMessage(int messageResId) {
            publishProgress(context.getString(messageResId));
        }

        protected void setProgressMessage(int messageResId) {
            publishMessage(messageResId);
        }

        protected void setMessage(int messageResId) {
            publishMessage(messageResId);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            onProgress(values);
        }

        protected void onProgress(Object[] messages) {
            ProgressDialog dialog = this.dialog;
            if (dialog != null && messages.length > 0) {
                dialog.setMessage(String.valueOf(messages[messages.length - 1]));
            }
        }

        /**
         * The dialog, waiting up to timeoutMillis for it; null once it is gone.
         */
        protected ProgressDialog waitForDialog(long timeoutMillis) {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (dialog == null && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return dialog;
        }

        protected ProgressDialog getProgressDialog(long timeoutMillis) {
            return waitForDialog(timeoutMillis);
        }

        protected ProgressDialog getDialog(long timeoutMillis) {
            return waitForDialog(timeoutMillis);
        }
    }
}
