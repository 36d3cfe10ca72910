/*
 * Two constants; a listener receives one with each confirmed address.
 */
package com.qualeno.app.store.dialog;

/** Which address AddressDialog asks for. */
public enum AddressDialog$Type {
  Billing,
  Shipping
}
