/*
 * Shows the onboarding password step for an email passed in the arguments, checks the typed
 * password and starts an authentication task behind a ProgressDialog. The task reports back
 * through the AuthenticationListener and PasswordResetListener callbacks. The continue button, the
 * action_next menu item and the keyboard's editor action all lead into login(). On success the
 * fragment swaps the bulb chooser into its own pager page. On a credential error it offers a
 * password reset, which disables the forgot-password view until the reset result comes in.
 */
package com.qualeno.app.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.onboarding.tasks.AuthenticateTask;
import com.qualeno.app.onboarding.tasks.ResetPasswordTask;
import com.qualeno.app.util.Analytics;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.Client;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

public final class PasswordFragment extends MaterialScrollFragment implements View.OnFocusChangeListener,
        TextView.OnEditorActionListener, OnboardingActivityListener, AuthenticateTask.AuthenticationListener,
        ResetPasswordTask.PasswordResetListener {


    /**
     * Argument key, namespaced by the class name. login, sendPassword, the reset result and the
     * error dialog all read it from getArguments(), so the fragment must be built through
     * newInstance or those calls throw on null arguments.
     */
    private static final String EXTRA_EMAIL = PasswordFragment.class.getName() + ".email";

    public static PasswordFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(EXTRA_EMAIL, email);

        PasswordFragment fragment = new PasswordFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Filled by the generated injector and nulled by its reset. That is why login, onShown,
     * onPasswordResetResult and hideKeyboard check for null before using these views.
     */
    @InjectView(R.id.password) TextView password;
    @InjectView(R.id.forgot_password) View forgotPassword;

    public PasswordFragment() {
        super(false, R.drawable.onboard_login, R.color.bg_onboard_login, R.string.onboard_login_password, R.string.onboard_login_password_sub);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the confirm menu holding
        // action_next does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected final View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_onboard_login_password, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment handles both callbacks itself: gaining focus scrolls the field into view,
        // and any editor action submits.
        password.setOnFocusChangeListener(this);
        password.setOnEditorActionListener(this);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.onboard_confirm, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            case R.id.action_next:
                this.login();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
    }

    @Override
    public final void onShown(OnboardingActivity activity) {
        // onShown can arrive before injection, hence the null check. With focus cleared, the next
        // tap focuses the field again and fires onFocusChange.
        if (this.password != null) {
            password.clearFocus();
        }
    }

    @OnClick(R.id.btn_continue) public final void login() {
        this.hideKeyboard();
        // Whitespace-only input trims to "" and is rejected like a missing field. For example, "
        // " becomes "" and shows the empty-password toast.
        String string = this.password != null && this.password.getText() != null
                ? this.password.getText().toString().trim()
                : null;

        if (TextUtils.isEmpty(string)) {
            Activity activity = this.getActivity();
            if (activity != null) {
                Toast.makeText(activity, R.string.onboard_login_password_empty, Toast.LENGTH_SHORT).show();
            }

            return;
        }

        // The outcome comes back through onAuthenticationSuccess or onAuthenticationError.
        ProgressDialog.showForTask(this,
                AuthenticateTask.class, AuthenticateTask.Companion.createArguments(this.getArguments().getString(EXTRA_EMAIL), string), true);
    }

    @OnClick(R.id.forgot_password) public final void sendPassword() {
        // Does nothing outside OnboardingActivity. The view stays disabled, which blocks repeat
        // requests, until onPasswordResetResult enables it again.
        if (getActivity() instanceof OnboardingActivity) {
            forgotPassword.setEnabled(false);
            ProgressDialog.showForTask(this, ResetPasswordTask.class, ResetPasswordTask.Companion.createArguments(
                    getArguments().getString(EXTRA_EMAIL)), false);
        }
    }

    @Override
    public final void onPasswordResetResult(CloudError cloudError) {
        // Once the view has been reset, a late result shows no toast and leaves nothing to enable
        // again.
        if (forgotPassword != null) {
            Context context = forgotPassword.getContext();

            // A null error means the reset email was sent. The toast names the address taken from
            // the arguments.
            if (cloudError == null) {
                String email = getArguments().getString(EXTRA_EMAIL);
                Toast.makeText(context, context.getString(R.string.onboard_login_password_sent_email, email), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, R.string.onboard_login_password_error_network, Toast.LENGTH_LONG).show();
            }

            forgotPassword.setEnabled(true);
        }
    }

    @Override
    public final boolean handleBack() {
        return false;
    }

    @Override
    public final void onClientBound(Client client) {

    }

    @Override
    public final void onAuthenticationSuccess() {
        Activity activity = this.getActivity();
        if (activity instanceof OnboardingActivity) {
            Analytics analytics = LifxApplication.getAnalytics(activity);
            // The analytics identity comes from the stored credentials. If none load, identify is
            // skipped but the login is still tracked.
            TokenCredentials t = AndroidCloudConfiguration.loadCredentials(activity.getApplication());
            String uuid = t == null ? null : t.getUUID();
            if (uuid != null) {
                analytics.identify(uuid);
            }
            analytics.track("Onboarding Logged In", null, new Object[]{"from", "password"});
            // Put the bulb chooser in place of the current page
            OnboardingActivity onboardingActivity = (OnboardingActivity) activity;
            ChooseBulbFragment chooseBulbFragment = ChooseBulbFragment.newInstance();
            if (!onboardingActivity.shouldSkipFragment(chooseBulbFragment)) {
                // Steps the pager back one page without animation, puts the chooser at the old
                // index and sets the adapter again so the pager rebuilds its pages, then scrolls
                // forward. For example, at page 3 it jumps to 2, the chooser goes into slot 3 and
                // the pager scrolls to 3.
                int oldCurrentItem = onboardingActivity.pager.getCurrentItem();
                onboardingActivity.pager.setCurrentItem(oldCurrentItem-1, false);
                onboardingActivity.fragmentAdapter.setFragment(oldCurrentItem, chooseBulbFragment);
                onboardingActivity.pager.setAdapter(onboardingActivity.fragmentAdapter);
                onboardingActivity.scrollToPage(oldCurrentItem);
            }
        }
    }

    @Override
    public final void onAuthenticationError(CloudError cloudError) {
        Activity activity = this.getActivity();
        if (activity != null) {
            // An error with no throwable is shown as a wrong password, with retry and forgot
            // options. An error with a throwable is shown as a connection failure. cloudError
            // itself must be non-null here.
            if (cloudError.throwable == null) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.onboard_incorrect_password_title)
                        .setMessage(this.getString(R.string.onboard_incorrect_password_message,
                                                      this.getArguments().getString(EXTRA_EMAIL)))
                        .setNegativeButton(R.string.onboard_incorrect_password_try_again, null /*listener*/)
                        .setNeutralButton(R.string.onboard_incorrect_password_forgot, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reuses the forgot-password path, including its
                                // OnboardingActivity check and the disabling of the view.
                                PasswordFragment.this.sendPassword();
                            }
                        })
                        .show();
            }
            else {
                Toast.makeText(activity, R.string.onboard_cloud_connection_failed,
                               Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onFocusChange(View currentFocus, boolean focused) {
        if (focused) {
            // Scrolls after a 350 ms delay. The host is checked again inside the runnable because
            // getActivity() is read at that later time.
            currentFocus.postDelayed(new Runnable() {
                 @Override public void run() {
                     if (getActivity() instanceof OnboardingActivity) {
                         ((OnboardingActivity) getActivity()).scrollToView(password, false);
                     }
                 }
            }, 350L);
        }
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action submits, whatever its actionId or event, and returning true marks it
        // as consumed.
        this.login();
        return true;
    }

    @Override
    public final void hideKeyboard() {
        // Does nothing when the field was never injected or has already been reset.
        if (password != null) {
            InputMethodManager imm = (InputMethodManager) password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }
    }


}
