/*
 * Everything but token is final and set once by the constructor. token stays null until the Stripe
 * callback writes the card token's id, so the request is complete only after that. The constructor
 * takes its thirteen arguments in field order, so two swapped strings still compile.
 */
package com.qualeno.app.store;

/**
 * The order posted to the store backend as JSON: product, quantity, contact, shipping address,
 * delivery instructions and the card token that Stripe gave for the payment.
 */
public class PurchaseRequest
{
  final String product;
  final int quantity;
  final String email;
  final String firstName;
  final String lastName;
  final String address1;
  final String address2;
  final String city;
  final String state;
  final String zip;
  final String country;
  final String phone;
  final String instructions;
  String token;

  public PurchaseRequest(String product, int quantity, String email, String firstName, String lastName, String address1, String address2, String city, String state, String zip, String country, String phone, String instructions)
  {
    this.product = product;
    this.quantity = quantity;
    this.email = email;
    this.firstName = firstName;
    this.lastName = lastName;
    this.address1 = address1;
    this.address2 = address2;
    this.city = city;
    this.state = state;
    this.zip = zip;
    this.country = country;
    this.phone = phone;
    this.instructions = instructions;
  }
}
