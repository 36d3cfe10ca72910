package com.qualeno.app.dashboard

import android.content.SharedPreferences
import android.os.Bundle

/**
 * A true saved value wins. Otherwise the stored preference is used, which is true when unset.
 */
fun SharedPreferences.isExperimentalGridEnabled(persistenceKey: String, savedInstanceState: Bundle?) =
		savedInstanceState?.getBoolean(persistenceKey) == true || getBoolean(persistenceKey, true)
