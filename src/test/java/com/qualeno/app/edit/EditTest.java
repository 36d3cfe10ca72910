package com.qualeno.app.edit;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.app.MainHost;
import com.qualeno.app.R;
import com.qualeno.app.controller.ControlScreen;
import com.qualeno.lifx.service.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

import stubs.bulb.StandInBulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Light, group and location settings and the app settings, reached from the dashboard against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

    private static Fragment content(MainHost host) {
        return host.main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> cls, Predicate<T> p) {
        if (cls.isInstance(root) && p.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls, p);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView text(View root, String text) {
        return find(root, TextView.class, t -> t.isShown() && text.contentEquals(t.getText()));
    }

    /** Taps the shown text's nearest clickable view. */
    private static void tap(View root, String text) {
        View v = text(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The control screen of the dashboard tile with the given label, then its settings button. */
    private static void openSettingsOf(MainHost host, String label) throws Exception {
        View decor = host.main.get().getWindow().getDecorView();
        AppHost.waitFor(() -> text(decor, label) != null);
        tap(decor, label);
        AppHost.waitFor(() -> content(host) instanceof ControlScreen && content(host).getView() != null);
        content(host).getView().findViewById(R.id.dialog_action_settings).performClick();
    }

    /** A row of a list screen, with the view that the adapter makes for it. */
    private static View row(ListFragment screen, String text) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            if (find(v, TextView.class, t -> text.contentEquals(t.getText())) != null) {
                v.setTag(i);
                return v;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void tapRow(ListFragment screen, String text) {
        View v = row(screen, text);
        screen.getListView().performItemClick(v, (Integer) v.getTag(), 0);
    }

    private static <T extends Fragment> T waitForScreen(MainHost host, Class<T> cls) throws Exception {
        AppHost.waitFor(() -> cls.isInstance(content(host)) && content(host).isResumed()
                && (!(content(host) instanceof ListFragment) || ((ListFragment) content(host)).getListAdapter() != null));
        return cls.cast(content(host));
    }

    @Test
    public void renameLightRefusesAnEmptyName() throws Exception {
        try (MainHost host = new MainHost(2)) {
            StandInBulb lamp = host.bulbs.bulbs().get(0);
            openSettingsOf(host, "Desk Lamp");
            EditLightFragment edit = waitForScreen(host, EditLightFragment.class);

            EditText name = find(row(edit, "Desk Lamp"), EditText.class, t -> t.getVisibility() == View.VISIBLE);
            name.setText("");
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("Desk Lamp", name.getText().toString());

            name.setText("Reading Lamp");
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            AppHost.waitFor(() -> "Reading Lamp".equals(lamp.label));
        }
    }
}
