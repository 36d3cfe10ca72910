/*
 * Pairs one HSBKColor with a zone index span whose end stays reassignable.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.model.HSBKColor

data class MultiZoneColorRange(val startIndex: Int, var endIndex: Int, val color: HSBKColor){
}
