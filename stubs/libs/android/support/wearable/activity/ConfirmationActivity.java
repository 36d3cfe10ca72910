// Stands in for android.support.wearable.activity.ConfirmationActivity of the wearable support
// library (com.google.android.support:wearable), which no Maven registry serves: only the members
// the app calls.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows a short confirmation (its animation type in EXTRA_ANIMATION_TYPE) and closes itself. */
public class ConfirmationActivity extends Activity {
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Shows a text where the library's activity plays its animation.
        text.setText(getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, 1) == 2 ? "Open on phone" : "\u2713");
        setContentView(text);
        text.postDelayed(this::finish, 1000);
    }
}
