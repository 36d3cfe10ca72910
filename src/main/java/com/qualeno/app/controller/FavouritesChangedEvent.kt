/*
 * Carries an entity id string and whether it was added or removed.
 */
package com.qualeno.app.controller

class FavouritesChangedEvent(val id: String, val isAdded: Boolean)
