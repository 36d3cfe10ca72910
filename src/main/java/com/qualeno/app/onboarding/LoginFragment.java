/*
 * Collects an email address for onboarding, starts cloud authentication and moves the flow on
 * according to the result. On first creation the email field is prefilled from the device's Google
 * accounts. The continue button, the next menu action and the keyboard's editor action all lead to
 * login(), which trims and validates the address and then shows a progress dialog that runs
 * AuthenticateTask. The task reports back through onAuthenticationSuccess or
 * onAuthenticationError, which act only when the host is an OnboardingActivity and push either the
 * bulb chooser or the password page. The activity calls onShown, hideKeyboard and handleBack
 * through OnboardingActivityListener.
 */
package com.qualeno.app.onboarding;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.onboarding.tasks.AuthenticateTask;
import com.qualeno.app.util.Analytics;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.Client;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

import java.util.regex.Pattern;

public final class LoginFragment extends MaterialScrollFragment implements View.OnFocusChangeListener, TextView.OnEditorActionListener, OnboardingActivityListener, AuthenticateTask.AuthenticationListener {
    @InjectView(R.id.email) TextView email;
    @InjectView(R.id.terms) TextView termsLink;

    public LoginFragment() {
        // Passes the header drawable, background colour and the title and subtitle strings to the
        // superclass, along with the leading false.
        super(false, R.drawable.onboard_login, R.color.bg_onboard_login, R.string.onboard_login, R.string.onboard_login_sub);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never called and the confirm menu does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboard_login, container, false);
        TextView textView = (TextView) view.findViewById(R.id.onboard_description);
        // Both lookups are null-checked, so a layout without the description or terms view still
        // inflates without error.
        if(textView != null) {
            DisplayUtil.showLinkedText(this.getActivity(), R.string.onboard_login_desc_part_1, R.string.onboard_login_desc_url, R.string.onboard_login_desc_part_2, textView, 2);
        }

        textView = (TextView) view.findViewById(R.id.terms);
        if(textView != null) {
            DisplayUtil.showLinkedText(this.getActivity(), R.string.onboard_login_terms_part_1, R.string.onboard_login_terms_url, R.string.onboard_login_terms_part_2, textView, 1);
        }
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The link spans set up in createContentView only respond to taps once this movement
        // method is set.
        this.termsLink.setMovementMethod(LinkMovementMethod.getInstance());
        // Runs only on a fresh start, so text restored after recreation is not overwritten by the
        // account name.
        if(savedInstanceState == null) {
            // Prefill the first Google account that looks like an e-mail address
            Pattern pattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this.email.getContext()).getAccountsByType("com.google");
            int count = accounts.length;

            // Takes the first account whose name matches EMAIL_ADDRESS and stops there. If there
            // are no Google accounts, or none matches, the field stays as it is.
            for(int index = 0; index < count; ++index) {
                Account account = accounts[index];
                if(pattern.matcher(account.name).matches()) {
                    String name = account.name;
                    this.email.setText(name);
                    break;
                }
            }
        }

        // Gaining focus triggers the delayed scroll in onFocusChange, and the keyboard's action
        // key submits through onEditorAction.
        this.email.setOnFocusChangeListener(this);
        this.email.setOnEditorActionListener(this);
        DisplayUtil.showLinkedText(this.getActivity(), 0, R.string.onboard_login_sub_url, R.string.onboard_login_sub, this.headerText2, 1);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.onboard_confirm, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The next action submits exactly as the continue button does; every other item goes to
        // the superclass.
        switch(item.getItemId()) {
            case R.id.action_next: {
                this.login();
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @OnClick(R.id.btn_continue) public final void login() {
        String email;
        // The keyboard is hidden on every path, including the two validation failures below.
        this.hideKeyboard();

        // This guard covers a null view, before injection or after reset; in that case email
        // becomes empty and the user sees the no-email toast.
        if(this.email != null && this.email.getText() != null && this.email.getText().toString() != null) {
            email = this.email.getText().toString().trim();
        } else {
            email = "";
        }

        // Blank and malformed input get different messages. For example, "  " trims to "" and
        // shows no_email, while "name@" fails EMAIL_ADDRESS and shows invalid_email.
        if(email.length() == 0) {
            Toast.makeText(this.getActivity(), R.string.onboard_login_no_email, Toast.LENGTH_SHORT).show();
        }
        else {
            if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this.getActivity(), R.string.onboard_login_invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }

            // AuthenticateTask runs under the progress dialog, and its outcome comes back through
            // the AuthenticationListener callbacks below.
            ProgressDialog.show(this, AuthenticateTask.class, AuthenticateTask.Companion.createArguments(email, ""), true);
        }
    }

    @Override public final void onAuthenticationSuccess() {
        // getActivity() may be null or a different host once the fragment has moved on; the
        // instanceof check skips both cases.
        Activity activity = this.getActivity();
        if(activity instanceof OnboardingActivity) {
            TokenCredentials credentials;
            Analytics analytics = LifxApplication.getAnalytics(activity);
            // The user id is attached to analytics before the login event is tracked, and only
            // when stored credentials exist and carry a UUID.
            if((credentials = AndroidCloudConfiguration.loadCredentials(activity.getApplication())) != null) {
                String uid = credentials.getUUID();
                if(uid != null) {
                    analytics.setUserId(uid);
                }
            }

            // Records the login, then pushes ChooseBulbFragment as the next pager page.
            analytics.track("Onboarding Logged In", null, new Object[]{"from", "login"});
            ((OnboardingActivity) activity).showFragment(ChooseBulbFragment.newInstance());
        }
    }

    @Override public final void onAuthenticationError(CloudError error) {
        Activity activity = this.getActivity();
        if(activity instanceof OnboardingActivity) {
            // Code 1003 moves to PasswordFragment with the trimmed email. Any other error keeps
            // the user on this page and shows a toast.
            if(error.code == 1003) {
                String email = this.email.getText().toString().trim();
                ((OnboardingActivity) activity).showFragment(PasswordFragment.newInstance(email));
            }
            else {
                String description;
                // A thrown exception shows the connection-failed text. Otherwise the error's own
                // description is used, or the generic failure text when the description is null or
                // empty.
                if(error.throwable == null) {
                    description = error.description;
                    if(description == null || description.length() == 0) {
                        description = this.getString(R.string.onboard_cloud_failed);
                    }
                }
                else {
                    description = this.getString(R.string.onboard_cloud_connection_failed);
                }

                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
            // Waits 350 ms after the field gains focus, then scrolls to the bottom of the scroll
            // view. Losing focus does nothing.
            v.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // The runnable can fire after the fragment has gone; that case is ignored
                    // rather than crashing.
                    try {
                        ScrollView scrollView = LoginFragment.this.getScrollView();
                        if(scrollView != null) {
                            scrollView.smoothScrollTo(0, scrollView.getMaxScrollAmount());
                        }
                    }
                    catch(IllegalStateException e) {
                        // the fragment may no longer be attached
                    }
                }
            }, 350L);
        }
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action submits, whatever actionId or key event it carries. Returning true
        // consumes it.
        this.login();
        return true;
    }

    @Override
    public final void hideKeyboard() {
        // The email view is null before injection and after reset; in that case there is nothing
        // to hide.
        if(this.email != null) {
            ((InputMethodManager) this.email.getContext().getSystemService("input_method")).hideSoftInputFromWindow(this.email.getWindowToken(), 0);
        }
    }

    @Override public final void onShown(OnboardingActivity activity) {
        if(this.email != null) {
            // Focus is cleared each time the page is shown, so the scroll in onFocusChange only
            // runs once the user taps the field.
            this.email.clearFocus();
        }
    }

    @Override
    public final boolean handleBack() {
        // Never consumes back, so the activity steps to the previous page or leaves.
        return false;
    }

    /**
     * This page needs nothing from the client.
     */
    @Override public final void onClientBound(Client client) {}
}
