/*
 * Resolves a segment's label to its localized string when a string resource of that name exists.
 */
@file:JvmName("WhitesKt")

package com.qualeno.app.util

import android.content.Context
import com.qualeno.core.util.KelvinSegment

fun KelvinSegment.resolveLabel(context: Context): String =
    context.packageName.let { packageName ->
        context.resources.getIdentifier(label, "string", packageName).let { resourceId ->
            when (resourceId) {
                // getIdentifier returns 0 when no resource matches, so the raw label text is
                // shown.
                0 -> label
                else -> context.resources.getString(resourceId)
            }
        }
    }
