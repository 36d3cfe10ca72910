@file:JvmName("ApplyThemeToTileCommandKt")

package com.qualeno.core.entity.command

import java.util.Random

/**
 * Returns a value from start up to and including endInclusive.
 */
fun ClosedRange<Int>.random() =
    Random().nextInt(endInclusive - start + 1) + start
