/*
 * Asks for a Wi-Fi password, plus an SSID and security type when no access point is given, then
 * hands the network and the trimmed password to the target fragment's Callback. For a known
 * network the field may be prefilled with a password that savePassword stored under the network's
 * name. passwordPrefilled tracks whether the field still holds that saved value, so toggling
 * show-password clears it instead of revealing it. onResume rewires the positive button so the
 * dialog closes only after submit succeeds.
 */
package com.qualeno.app.onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.structle.Wifi;
import com.qualeno.lifx.R;
import com.qualeno.lifx.onboarding.AccessPoint;

import java.util.Arrays;

public class WifiPasswordDialog extends DialogFragment implements DialogInterface.OnClickListener,
        TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Preselected in the spinner for custom networks.
     */
    private static final Wifi.Security DEFAULT_SECURITY = Wifi.Security.WPA2_MIXED_PSK;
    private static final String TAG = WifiPasswordDialog.class.getName();
    private static final String EXTRA_ACCESS_POINT = TAG + ".access_point";
    /**
     * Saved passwords live in the default SharedPreferences under this prefix plus the network
     * name. For example, "Home" is stored under prefix + "Home", so networks with the same name
     * share one entry.
     */
    private static final String PREF_PASSWORD_PREFIX = TAG + ".pw:";
    /**
     * Bundle key under which passwordPrefilled survives recreation.
     */
    private static final String EXTRA_CLEAR = TAG + ".clear";

    @InjectView(R.id.password) EditText password;
    @InjectView(R.id.show_password) CheckBox showPassword;
    @InjectView(R.id.ssid) @Optional TextView customSsid;
    @InjectView(R.id.security) @Optional Spinner security;


    /**
     * The host becomes the target fragment, which is how submit later reaches its Callback. A host
     * that does not implement Callback receives nothing.
     */
    public static void showFor(Fragment host, AccessPoint accessPoint) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ACCESS_POINT, accessPoint);

        WifiPasswordDialog dialog = new WifiPasswordDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(host, 0);
        dialog.show(host.getFragmentManager(), "wifi");
    }

    private AccessPoint accessPoint;
    /**
     * True while the field holds the saved password untouched. It becomes false when the text is
     * wholly replaced or emptied, or when show-password is checked.
     */
    private boolean passwordPrefilled;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null access point selects the custom-network mode in every later step.
        this.accessPoint = this.getArguments().getParcelable(EXTRA_ACCESS_POINT);
        if (savedInstanceState != null) {
            // onCreateDialog loads the saved password only when there is no saved state, so this
            // restored flag carries the prefilled status across recreation.
            passwordPrefilled = savedInstanceState.getBoolean(EXTRA_CLEAR, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_CLEAR, passwordPrefilled);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(this.accessPoint == null ? context.getString(R.string.onboard_wifi_title) : this.accessPoint.getName());

        View content = LayoutInflater.from(context).inflate(this.accessPoint == null ? R.layout.fragment_onboard_wifi_dialog_other : R.layout.fragment_onboard_wifi_dialog, (ViewGroup) null);
        // Must run before the listener setup below, because the view fields are null until it
        // does.
        ButterKnife.inject(this, content);

        this.showPassword.setOnCheckedChangeListener(this);

        if (security != null) {
            Wifi.Security[] allSecurity = Wifi.Security.values();
            // Leaves the first Wifi.Security constant out of the choices. The rest keep their
            // declaration order.
            Wifi.Security[] firstPickableSecurity = Arrays.copyOfRange(allSecurity, 1, allSecurity.length);
            ArrayAdapter<Wifi.Security> adapter = new ArrayAdapter<Wifi.Security>(
                    security.getContext(),
                    android.R.layout.simple_spinner_item,
                    firstPickableSecurity);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            security.setAdapter(adapter);
            security.setOnItemSelectedListener(this);
            // The spinner then reports this selection to onItemSelected, which sets up the
            // password field for that type.
            security.setSelection(adapter.getPosition(DEFAULT_SECURITY));
        }

        // Runs only on first creation and only for a known network. A missing or empty entry
        // leaves the field blank.
        if (this.accessPoint != null && savedInstanceState == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String knownPassword = preferences.getString(PREF_PASSWORD_PREFIX + this.accessPoint.getName(), "");
            if (knownPassword.length() > 0) {
                this.password.setText(knownPassword);
                // The watcher is attached only when a value was prefilled, so the flag-clearing
                // text callbacks run only in that case.
                this.password.addTextChangedListener(this);
                passwordPrefilled = true;
            }
        }

        return builder
                .setView(content)
                .setPositiveButton(R.string.onboard_connect_wifi_connect, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        // need to override onClick so that clicking
        // doesn't automatically dismiss the dialog
        super.onResume();
        AlertDialog dialog = (AlertDialog) getDialog();
        // Replacing the button's view listener bypasses AlertDialog's auto-dismiss, so
        // onClick(View) dismisses only when submit returns true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);

        if (this.accessPoint != null && !this.passwordPrefilled) {
            // The keyboard opens only for a known network with no saved password.
            ViewUtil.showKeyboard(this, this.password);
        }
    }

    @Override
    public void onDestroyView() {
        // Nulls the injected views once the dialog's view is destroyed.
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Wifi.Security) {
            // submit accepts an empty password only for OPEN, so OPEN clears the field and
            // disables it along with the toggle. Other types enable them again but do not restore
            // cleared text.
            if (item == Wifi.Security.OPEN) {
                password.setHint(R.string.onboard_wifi_pwopen);
                password.setText(null);
                password.setEnabled(false);
                showPassword.setEnabled(false);
            } else {
                password.setHint(null);
                password.setEnabled(true);
                showPassword.setEnabled(true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // When count equals the full length, the whole text is being replaced or deleted, for
        // example select-all and then typing, so the field no longer holds the saved value.
        if (count == s.length()) {
            this.passwordPrefilled = false;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Also catches deletions that empty the field one character at a time.
        if (s.length() == 0) {
            this.passwordPrefilled = false;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // TYPE_TEXT_VARIATION_PASSWORD (0x80) OR TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90) gives
        // 0x90, so checking the box yields exactly the visible-password variation.
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        if (checked) {
            type |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

            if (this.passwordPrefilled) {
                // A saved password is cleared instead of being shown
                this.password.setText(null);
                this.passwordPrefilled = false;
            }
        }

        // Changing the input type can move the cursor, so the selection end is saved and restored.
        // Right after a prefilled value is cleared, that end is 0.
        int selectionEnd = this.password.getSelectionEnd();
        this.password.setInputType(type);
        this.password.setSelection(selectionEnd);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // submit's result is ignored on this path.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.submit();
        }
    }

    @Override
    public void onClick(final View v) {
        if (this.submit()) {
            this.dismiss();
        }
    }

    /**
     * Returns false and shows a toast, leaving the dialog open, when a custom SSID is blank or a
     * non-OPEN network has no password. Otherwise it records analytics, calls the Callback if the
     * target implements it, and returns true.
     */
    private boolean submit() {
        final AccessPoint accessPoint;
        if (this.accessPoint != null) {
            accessPoint = this.accessPoint;
        }
        else {
            String ssid = this.customSsid.getText().toString().trim();
            if (ssid.length() == 0) {
                Toast.makeText(this.getActivity(), R.string.onboard_wifi_enter_ssid, Toast.LENGTH_SHORT).show();
                return false;
            }
            // The spinner choice becomes the security. This relies on the custom layout, used
            // whenever accessPoint is null, providing both customSsid and security.
            accessPoint = new AccessPoint(ssid, (Wifi.Security) security.getSelectedItem());
        }


        // Trimmed, so leading and trailing spaces never reach the Callback. For example, " abc "
        // is sent as "abc".
        String password = this.password.getText().toString().trim();
        if (password.length() == 0 && accessPoint.security != Wifi.Security.OPEN) {
            Toast.makeText(this.getActivity(), this.getString(R.string.onboard_wifi_enter_password, accessPoint.getName()), Toast.LENGTH_SHORT).show();
            return false;
        }

        final Fragment targetFragment = this.getTargetFragment();
        if (targetFragment instanceof Callback) {
            // Maps the security type to an analytics label. Types not listed keep "Unknown".
            String securityDescription = "Unknown";
            Wifi.Security security = accessPoint.security;
            switch (security) {
                case UNKNOWN:
                    securityDescription = "Unknown";
                    break;
                case OPEN:
                    securityDescription = "Open";
                    break;
                case WEP_PSK:
                    securityDescription = "WEP";
                    break;
                case WPA_TKIP_PSK:
                    securityDescription = "WPA TKIP";
                    break;
                case WPA_AES_PSK:
                    securityDescription = "WPA AES";
                    break;
                case WPA2_AES_PSK:
                    securityDescription = "WPA2 AES";
                    break;
                case WPA2_TKIP_PSK:
                    securityDescription = "WPA2 TKIP";
                    break;
                case WPA2_MIXED_PSK:
                    securityDescription = "WPA2 AES/TKIP";
                    break;
                default:
                    break;
            }
            LifxApplication.getAnalytics(getActivity())
                    .track("Onboarding Chose WiFi", null, new Object[]{"Security", securityDescription});
            ((Callback) targetFragment).onNetworkChosen(accessPoint, password);
        }

        return true;
    }

    // -- Storing WiFi Passwords

    public static void savePassword(Context context, AccessPoint accessPoint, String p) {
        // apply() writes asynchronously. The key matches the one onCreateDialog reads, so the next
        // dialog for this network name comes up prefilled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_PASSWORD_PREFIX + accessPoint.getName(), p)
                .apply();
    }

    // -- Callback

    public interface Callback {

        /**
         * Receives the chosen network and the trimmed password. For OPEN networks the password may
         * be empty.
         */
        public void onNetworkChosen(AccessPoint ap, String password);

    }
}
