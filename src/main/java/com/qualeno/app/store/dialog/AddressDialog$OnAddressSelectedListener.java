/*
 * The type says which address, billing or shipping, the callback carries.
 */
package com.qualeno.app.store.dialog;

import android.location.Address;

/** Receives the address confirmed in AddressDialog (AddressDialog.emptyAddress for "use billing"). */
public interface AddressDialog$OnAddressSelectedListener {
  void onAddressSelected(AddressDialog$Type type, Address address);
}
