@file:JvmName("ApplyThemeToTileCommandKt")

package com.qualeno.core.entity.command

import java.util.Random

/**
 * Returns a value from start up to endInclusive minus one; endInclusive itself is never picked.
 */
fun ClosedRange<Int>.random() =
    Random().nextInt(endInclusive - start) + start
