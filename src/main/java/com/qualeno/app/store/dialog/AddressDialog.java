/*
 * Shows a form for a billing or shipping address and hands the entered Address to the target
 * fragment when OK is pressed. showForFragment puts the type, default address and current address
 * into the arguments; onCreate reads the type and default back, and onCreateDialog builds an
 * AlertDialog around createView, which binds the fields and picks the prefill. For shipping, a
 * checkbox copies the default address into the fields and locks them, and confirming then sends
 * the shared emptyAddress sentinel instead of the field values. Name, street and company travel in
 * address lines by index: 0 first name, 1 last name, 2 and 3 street, 4 company.
 */
package com.qualeno.app.store.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.pickers.ValidatingDialogFragment;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.lifx.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class AddressDialog extends ValidatingDialogFragment implements DialogInterface.OnClickListener,
                                                                       CompoundButton.OnCheckedChangeListener {
  /**
   * Shared sentinel meaning "use the default address": createView compares the current address
   * with it to tick the checkbox, and onClick sends this same instance when the checkbox is
   * ticked.
   */
  public static final        Address                   emptyAddress = new Address(Locale.ROOT);
  private static final       String                    className    = AddressDialog.class.getName();
  /**
   * Bundle keys are prefixed with the class name so they cannot clash with other argument keys.
   */
  private static final       String                    typeKey      = className + ".type";
  private static final       String                    defaultKey   = className + ".default";
  private static final       String                    currentKey   = className + ".current";
  @InjectView(R.id.first_name) EditText                firstName;
  @InjectView(R.id.last_name)  EditText                lastName;
  @InjectView(R.id.company)    EditText                company;
  @InjectView(R.id.address_1)  EditText                address1;
  @InjectView(R.id.address_2)  EditText                address2;
  @InjectView(R.id.city)       EditText                city;
  @InjectView(R.id.zip)        EditText                postCode;
  @InjectView(R.id.country)    EditText                country;
  @InjectView(R.id.state)      EditText                state;
  @InjectView(R.id.phone)      EditText                phone;
  @InjectView(R.id.use_default) CheckBox                           useDefault;
  /**
   * allFields also holds company and address2, which requiredFields leaves out, so those two may
   * stay blank and still pass isValid.
   */
  List<EditText>            allFields;
  List<EditText>            requiredFields;
  private AddressDialog$Type        type;
  /**
   * The default address from the arguments; it may be null, in which case ticking the checkbox
   * clears every field before the placeholders go in.
   */
  private Address           initialAddress;

  public static void showForFragment(Fragment fragment, AddressDialog$Type type,
      Address defaultAddress, Address currentAddress) {
    // A target without the listener only gets a log line; the dialog still shows, but onClick then
    // delivers nothing.
    if (!(fragment instanceof AddressDialog$OnAddressSelectedListener)) {
      Timber.w("%s does not implement callback listener",
          fragment.getClass().getSimpleName());
    }
    Bundle bundle = new Bundle();
    // The type is stored by enum name and rebuilt with valueOf in onCreate; the same name makes
    // the fragment tag, e.g. "Shipping address".
    bundle.putString(typeKey, type.name());
    if (defaultAddress != null) {
      bundle.putParcelable(defaultKey, defaultAddress);
    }
    if (currentAddress != null) {
      bundle.putParcelable(currentKey, currentAddress);
    }
    AddressDialog dialog = new AddressDialog();
    dialog.setArguments(bundle);
    dialog.setTargetFragment(fragment, 0);
    dialog.show(fragment.getFragmentManager(), type.name() + " address");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    // Assumes arguments set by showForFragment: with no bundle or no type key this throws, since
    // valueOf does not accept null.
    this.type = AddressDialog$Type.valueOf(bundle.getString(typeKey));
    this.initialAddress = bundle.getParcelable(defaultKey);
  }

  private View createView(Context context, Bundle savedInstanceState) {
    final View rootView = LayoutInflater.from(context)
                                  .inflate(R.layout.fragment_store_address_dialog, null);
    ButterKnife.inject(this, rootView);
    // Built only after inject has filled the fields; otherwise both lists would hold nulls.
    this.allFields = Arrays.asList(firstName, lastName, company, address1, address2, city,
        postCode, country, state, phone);
    this.requiredFields = Arrays.asList(firstName, lastName, address1, city, postCode, country,
        state, phone);
    // Only required fields feed the inherited text-watcher callbacks, so edits to company or
    // address2 do not trigger them.
    for (EditText field : requiredFields) {
      field.addTextChangedListener(this);
    }
    // Billing hides the checkbox, so later checks of its visibility amount to asking whether this
    // is the shipping form.
    switch (type) {
      case Billing:
        useDefault.setVisibility(View.GONE);
        break;
      case Shipping:
        useDefault.setOnCheckedChangeListener(this);
        break;
    }

    // Prefill runs only on first creation, so state restored after recreation is not overwritten.
    if (savedInstanceState == null) {
      Address currentAddress = getArguments().getParcelable(currentKey);
      if (currentAddress != null) {
        // For shipping with the sentinel as current address, ticking the box fires
        // onCheckedChanged, which copies the default; any other current address, or the sentinel
        // on the billing form, is copied straight into the fields.
        if (currentAddress.equals(emptyAddress)
            && useDefault.getVisibility() == View.VISIBLE) {
          useDefault.setChecked(true);
        } else {
          fillFields(currentAddress);
        }
      } else if (useDefault.getVisibility() != View.VISIBLE) {
        // The keyboard opens on its own only for a billing form with nothing to prefill.
        ViewUtil.showKeyboard(this, firstName);
      }
    }

    ViewTreeObserver vto = rootView.getViewTreeObserver();
    // Runs on every layout pass, as it is never removed; it sizes the dialog window to 95% of the
    // screen width, or of the measured root width before Jelly Bean, with the int truncated, e.g.
    // 1080 px gives 1026.
    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int width;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          width = rootView.getMeasuredWidth();
        } else {
          width = rootView.getResources().getDisplayMetrics().widthPixels;
        }
        width *= 0.95f;
        // The cast holds because onCreateDialog always returns an AlertDialog.
        AlertDialog d = (AlertDialog) getDialog();
        d.getWindow().setLayout(width, height);
      }
    });

    return rootView;
  }

  @Override
  public void onDestroyView() {
    ButterKnife.reset(this);
    super.onDestroyView();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Activity activity = getActivity();
    // The view is built here rather than in onCreateView, and this relies on onCreate having
    // already set type.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(
        createView(activity, savedInstanceState))
                                                       .setNegativeButton(R.string.cancel, null)
                                                       .setPositiveButton(R.string.ok, this);
    switch (type) {
      case Billing:
        builder.setTitle(R.string.store_billing_address_title);
        break;
      case Shipping:
        builder.setTitle(R.string.store_shipping_address_title);
        break;
    }
    return builder.create();
  }

  /**
   * Null clears every field; otherwise each field takes the same address slot onClick writes it
   * to.
   */
  private void fillFields(Address address) {
    if (address == null) {
      // Clear everything
      for (EditText field : allFields) {
        field.setText("");
      }
    } else {
      firstName.setText(address.getAddressLine(0));
      lastName.setText(address.getAddressLine(1));
      company.setText(address.getAddressLine(4));
      address1.setText(address.getAddressLine(2));
      address2.setText(address.getAddressLine(3));
      city.setText(address.getLocality());
      postCode.setText(address.getPostalCode());
      country.setText(address.getCountryName());
      state.setText(address.getAdminArea());
      phone.setText(address.getPhone());
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Ticking copies the default, puts placeholder text into each field still empty and marks it
    // with tag_blank, then disables all fields; unticking re-enables them and empties only the
    // marked ones, so copied default values stay editable.
    if (isChecked) {
      fillFields(initialAddress);
      for (EditText field : allFields) {
        if (field.getText().length() == 0) {
          field.setText(R.string.store_blank);
          field.setTag(R.id.tag_blank, true);
        }
        field.setEnabled(false);
      }
    } else {
      for (EditText field : allFields) {
        field.setEnabled(true);
        if (field.getTag(R.id.tag_blank) != null) {
          field.setText("");
        }
      }
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      Fragment target = getTargetFragment();
      if (target instanceof AddressDialog$OnAddressSelectedListener) {
        Address address;
        // The visibility check keeps the billing form from ever sending the sentinel.
        if (useDefault.getVisibility() == View.VISIBLE && useDefault.isChecked()) {
          address = AddressDialog.emptyAddress;
        } else {
          // A new Address uses the default locale, while the sentinel uses Locale.ROOT; each value
          // is trimmed before storing.
          address = new Address(Locale.getDefault());
          address.setAddressLine(0, firstName.getText()
                                            .toString()
                                            .trim());
          address.setAddressLine(1, lastName.getText()
                                           .toString()
                                           .trim());
          address.setAddressLine(4, company.getText()
                                           .toString()
                                           .trim());
          address.setAddressLine(2, address1.getText()
                                            .toString()
                                            .trim());
          address.setAddressLine(3, address2.getText()
                                            .toString()
                                            .trim());
          address.setLocality(city.getText()
                                  .toString()
                                  .trim());
          address.setPostalCode(postCode.getText()
                                        .toString()
                                        .trim());
          address.setCountryName(country.getText()
                                        .toString()
                                        .trim());
          address.setAdminArea(state.getText()
                                    .toString()
                                    .trim());
          address.setPhone(phone.getText()
                                .toString()
                                .trim());
        }
        ((AddressDialog$OnAddressSelectedListener) target).onAddressSelected(type, address);
      }
    }
  }

  @Override
  protected final boolean isValid() {
    // Whitespace-only text counts as empty. When the default box is ticked, the placeholders fill
    // the empty required fields, so the form still passes.
    for (EditText field : requiredFields) {
      if (field.getText()
               .toString()
               .trim()
               .length() == 0) {
        return false;
      }
    }
    return true;
  }
}
