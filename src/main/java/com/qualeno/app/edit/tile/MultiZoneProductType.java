/*
 * Declares three constants, TILE, STRIP and BEAM, with no other state.
 */
package com.qualeno.app.edit.tile;

public enum MultiZoneProductType { TILE, STRIP, BEAM }
