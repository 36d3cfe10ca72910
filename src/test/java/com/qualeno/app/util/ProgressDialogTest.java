/*
 * Runs EchoTask through ProgressDialog.show on a Host fragment and polls the main looper until
 * onPostExecute has written the task's argument into Host.result, then checks that the dialog
 * fragment is gone.
 */
package com.qualeno.app.util;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A task started by ProgressDialog.show runs in the background, then finds its dialog, dismisses
 * it and reports to the fragment that started it, as the sign-in tasks do.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

    public static class Host extends Fragment {
        /**
         * Set on completion by EchoTask; the test polls it, so null means not done yet.
         */
        Object result;
    }

    public static class EchoTask extends ProgressDialog.ProgressTask {
        @Override
        protected Object work(Bundle args) {
            // Publishes a message while working, so the progress path runs too.
            publishMessage(android.R.string.ok);
            return args.getString("in");
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is looked up again here, and its target fragment is the Host that was
            // passed to show.
            ProgressDialog dialog = waitForDialog(300);
            dialog.dismiss();
            ((Host) dialog.getTargetFragment()).result = result;
        }
    }

    @Test
    public void resultReachesTheTargetAndTheDialogCloses() throws InterruptedException {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        Bundle args = new Bundle();
        args.putString("in", "done");

        ProgressDialog.show(host, EchoTask.class, args, true);
        // At most 200 rounds of 10 ms, each idling the main looper so the background result is
        // delivered; the final idle runs whatever that delivery posted, such as the dismiss.
        for (int i = 0; i < 200 && host.result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("done", host.result);
        // The dialog fragment is tagged with the task's class name, so null means the dismiss
        // removed it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EchoTask.class.getName()));
    }
}
