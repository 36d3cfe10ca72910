/*
 * Collects card number, expiry and CVC, builds a Stripe Card from them and passes it to the target
 * fragment when OK is pressed. The card is rebuilt only inside isValid; updateCardState and
 * onClick read whatever card the last isValid call left, and do nothing while it is still null. On
 * each text or focus change, updateCardState compares the card's new validity with the previous
 * flags to move focus from number to expiry to CVC, then swaps the brand icon, length filter and
 * grouping watcher for the number. Icon changes cross-fade between two stacked ImageViews.
 */
package com.qualeno.app.store.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.pickers.ValidatingDialogFragment;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.lifx.R;
import com.stripe.android.model.Card;

import timber.log.Timber;

public class CreditCardDialog extends ValidatingDialogFragment implements DialogInterface.OnClickListener,
                                                                          View.OnFocusChangeListener {

  /**
   * The separator positions index into the formatted text: default grouping breaks at 4, 9 and 14,
   * and Amex at 4 and 11.
   */
  private static final CreditCardDialog$NumberFormatWatcher defaultFormatWatcher
      = new CreditCardDialog$NumberFormatWatcher(' ', new int[]{4, 9, 14});
  private static final CreditCardDialog$NumberFormatWatcher amexFormatWatcher
      = new CreditCardDialog$NumberFormatWatcher(' ', new int[]{4, 11});
  /**
   * Each limit is the digit count plus one per separator: 16+3=19 by default, 15+2=17 for Amex,
   * and 14+3=17 for Diners, which keeps the default grouping.
   */
  private static final int                          defaultMaxLength   = 16
                                                                         + defaultFormatWatcher.separatorPositions.length;
  private static final int                          amexMaxLength      = 15
                                                                         + amexFormatWatcher.separatorPositions.length;
  private static final int                          dinersMaxLength    = 14
                                                                         + defaultFormatWatcher.separatorPositions.length;
  /**
   * These static filter arrays are shared and swapped onto the number field by updateCardState as
   * the brand changes.
   */
  private static final InputFilter[]                defaultFilters     = new InputFilter[]{
      new InputFilter.LengthFilter(defaultMaxLength)
  };
  private static final InputFilter[]                amexFilters        = new InputFilter[]{
      new InputFilter.LengthFilter(amexMaxLength)
  };
  private static final InputFilter[]                dinersFilters      = new InputFilter[]{
      new InputFilter.LengthFilter(dinersMaxLength)
  };
  @InjectView(android.R.id.icon1) ImageView                   icon1;
  @InjectView(android.R.id.icon2) ImageView                   icon2;
  @InjectView(R.id.number) TextView                  number;
  @InjectView(R.id.expiry) TextView                  expiry;
  @InjectView(R.id.cvc)    TextView                  cvc;
  private View                              dialogView;
  /**
   * The icon view now visible and its drawable; updateCardState compares against currentIconRes to
   * decide whether to fade.
   */
  private ImageView                         currentIcon;
  private int                               currentIconRes     = R.drawable.ic_cc_placeholder;
  /**
   * Validity from the previous update, used to detect false-to-true changes; cvcValid starts true,
   * so the CVC branch fires only after the CVC has first been invalid.
   */
  private boolean                           numberValid        = false;
  private boolean                           expiryValid        = false;
  private boolean                           cvcValid           = true;
  private Card                              card;

  public static void showForFragment(Fragment fragment) {
    if (!(fragment instanceof CreditCardDialog$OnCreditCardSelectedListener)) {
      Timber.w(
          "%s does not implement callback listener",
          fragment.getClass().getSimpleName()
      );
    }
    CreditCardDialog dialog = new CreditCardDialog();
    dialog.setTargetFragment(fragment, 0);
    // Unlike AddressDialog, no arguments are set: all state comes from the fields.
    dialog.show(fragment.getFragmentManager(), "text");
  }

  @Override
  public void onDestroyView() {
    ButterKnife.reset(this);
    // Also drops the hand-held view references that reset does not touch.
    dialogView = null;
    currentIcon = null;
    super.onDestroyView();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Activity activity = getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.store_credit_card_title);

    this.dialogView = LayoutInflater.from(activity)
                                    .inflate(R.layout.fragment_store_cc_dialog, null);
    ButterKnife.inject(this, dialogView);
    // tag_watcher records which grouping watcher is attached, so updateCardState can remove that
    // exact instance when the brand changes.
    number.setTag(R.id.tag_watcher, defaultFormatWatcher);
    number.addTextChangedListener(defaultFormatWatcher);
    number.addTextChangedListener(this);
    expiry.addTextChangedListener(new CreditCardDialog$DateFormatWatcher());
    // Expiry gets a date watcher plus a '/' separator at position 2, giving the month/year form
    // that isValid splits on.
    expiry.addTextChangedListener(new CreditCardDialog$NumberFormatWatcher('/', new int[]{2}));
    expiry.addTextChangedListener(this);
    cvc.addTextChangedListener(this);
    cvc.setOnFocusChangeListener(this);
    currentIcon = icon1;
    currentIcon.setImageResource(currentIconRes);
    return builder.setView(dialogView)
                  .setNegativeButton(R.string.cancel, null)
                  .setPositiveButton(R.string.ok, this)
                  .create();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes icons and filters for any restored text, and opens the keyboard only when the
    // number is still empty.
    updateCardState();
    if (number.getText()
              .length() == 0) {
      ViewUtil.showKeyboard(this, number);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Nothing is delivered while the card is null or fails validateCard.
    if (which == DialogInterface.BUTTON_POSITIVE && card != null && card.validateCard()) {
      Fragment target = getTargetFragment();
      if (target instanceof CreditCardDialog$OnCreditCardSelectedListener) {
        ((CreditCardDialog$OnCreditCardSelectedListener) target).onCreditCardSelected(card);
      }
    }
  }

  private void updateCardState() {
    if (card != null) {
      int newIconRes = 0;
      // While the CVC has focus, newIconRes becomes the CVC hint icon, so the brand block below is
      // skipped; Amex allows 4 CVC digits, other cards 3, and the filter is replaced only when
      // that hint icon changes.
      if (cvc.isFocused()) {
        int cvcLength;
        if (card != null && "American Express".equals(card.getType())) {
          newIconRes = R.drawable.ic_cc_cvc_amex;
          cvcLength = 4;
        } else {
          newIconRes = R.drawable.ic_cc_cvc;
          cvcLength = 3;
        }
        if (newIconRes != currentIconRes) {
          // Limit CVC length to the card type's CVC length
          cvc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(cvcLength)});
        }
      }

      boolean cardNumValid = card.validateNumber();
      boolean expiryValid = card.validateExpiryDate();
      boolean cardCvcValid = card.validateCVC();

      // At most one focus move per call, on the first false-to-true change in the order number,
      // expiry, CVC; e.g. if the number has just become valid, focus goes to expiry whatever the
      // CVC state.
      if (!this.numberValid && cardNumValid) {
        expiry.requestFocus();
      } else if (!this.expiryValid && expiryValid) {
        cvc.requestFocus();
      } else if (!this.cvcValid && cardCvcValid) {
        // A newly valid CVC sends focus back to the first invalid field; if none remain, focus
        // goes to the dialog root and the keyboard is hidden.
        if (!cardNumValid) {
          number.requestFocus();
        } else if (!expiryValid) {
          expiry.requestFocus();
        } else {
          dialogView.requestFocus();
          InputMethodManager imm
              = (InputMethodManager) number.getContext()
                                           .getSystemService(
                                               Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(cvc.getWindowToken(), 0);
        }
        // Zero forces the brand icon back in place of the CVC hint.
        newIconRes = 0;
      }

      // The flags are saved only after all comparisons, so each call measures against the previous
      // one.
      this.numberValid = cardNumValid;
      this.expiryValid = expiryValid;
      this.cvcValid = cardCvcValid;

      if (newIconRes == 0) {
        InputFilter[] filters = defaultFilters;
        CreditCardDialog$NumberFormatWatcher watcher = defaultFormatWatcher;
        // A null type becomes "" because a switch on a null String throws; it falls to the
        // placeholder.
        String cardType = card == null ? null : card.getType();
        if (cardType == null) {
          cardType = "";
        }
        switch (cardType) {
          case "American Express":
            filters = amexFilters;
            watcher = amexFormatWatcher;
            newIconRes = R.drawable.ic_cc_amex;
            break;
          // Diners keeps the default grouping and only gets the shorter limit.
          case "Diners Club":
            filters = dinersFilters;
            newIconRes = R.drawable.ic_cc_diners;
            break;
          case "Discover":
            newIconRes = R.drawable.ic_cc_discover;
            break;
          case "JCB":
            newIconRes = R.drawable.ic_cc_jcb;
            break;
          case "MasterCard":
            newIconRes = R.drawable.ic_cc_mastercard;
            break;
          case "Visa":
            newIconRes = R.drawable.ic_cc_visa;
            break;
          default:
            newIconRes = R.drawable.ic_cc_placeholder;
        }
        CreditCardDialog$NumberFormatWatcher currentWatcher
            = (CreditCardDialog$NumberFormatWatcher) number.getTag(R.id.tag_watcher);
        // The watcher is swapped only when the brand needs a different one, and the tag is updated
        // so the next swap removes the right instance.
        if (currentWatcher != watcher) {
          number.removeTextChangedListener(currentWatcher);
          number.addTextChangedListener(watcher);
          number.setTag(R.id.tag_watcher, watcher);
        }
        number.setFilters(filters);
      }
      // Cross-fade between the two icon views
      if (currentIconRes != newIconRes) {
        // The other of the two image views takes the new drawable and fades in to full alpha while
        // the old one fades out over the platform's medium animation time; then the roles swap.
        ImageView newCurrentIcon = currentIcon == icon1 ? icon2 : icon1;
        newCurrentIcon.setImageResource(newIconRes);
        int duration
            = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        newCurrentIcon.clearAnimation();
        newCurrentIcon.clearAnimation();
        newCurrentIcon.animate()
                      .alpha(1)
                      .setDuration(duration)
                      .start();
        currentIcon.animate()
                   .alpha(0)
                   .setDuration(duration)
                   .start();
        currentIcon = newCurrentIcon;
        currentIconRes = newIconRes;
      }
    }
  }

  @Override
  protected final boolean isValid() {
    // Example: "12/25" gives month 12 and year 25; "12" or "12/" leaves year null; a non-numeric
    // part stays null without failing.
    String[] expiryParts = expiry.getText()
                                 .toString()
                                 .trim()
                                 .split("/");
    Integer month = null;
    Integer year = null;
    try {
      if (expiryParts.length > 0 && expiryParts[0].length() > 0) {
        month = Integer.parseInt(expiryParts[0]);
      }
    } catch (NumberFormatException e) {
      // do nothing
    }
    try {
      if (expiryParts.length > 1 && expiryParts[1].length() > 0) {
        year = Integer.parseInt(expiryParts[1]);
      }
    } catch (NumberFormatException e) {
      // do nothing
    }
    // Replaces the stored card on every call, so updateCardState and onClick see the latest
    // values.
    card = new Card(
        number.getText()
              .toString()
              .trim(),
        month, year,
        cvc.getText()
           .toString()
           .trim()

    );
    return card.validateCard();
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    updateCardState();
  }

  @Override
  public void afterTextChanged(Editable s) {
    // The parent's handling runs first, then the icons and focus are refreshed from the current
    // card.
    super.afterTextChanged(s);
    updateCardState();
  }

}
