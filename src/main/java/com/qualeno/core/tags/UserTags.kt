/*
 * Holds one process-wide, reassignable set of tag strings and answers exact-match and prefix
 * queries against whatever set is assigned at the time of the call.
 */
package com.qualeno.core.tags

object UserTags {

    val userTagsKey = "user_tags"

    const val FIRMWARE_BETA_CHANNEL = "fw_beta"
    const val FIRMWARE_ALPHA_CHANNEL = "fw_alpha"
    const val FIRMWARE_CUSTOM_CHANNEL_PREFIX = "fw_custom_"
    const val ENABLE_SIMULATED_DEVICES = "enable_simulated_devices"

    var tags: Set<String> = emptySet()

    fun hasTag(tag: String): Boolean {
        return tags.contains(tag)
    }

    /**
     * For example, the prefix fw_custom_ applied to the set {fw_custom_a, fw_beta} gives
     * [fw_custom_a], and the result is an empty list when no tag matches.
     */
    fun hasTagsStartingWith(prefix: String): List<String> {
        return tags.filter { x -> x.startsWith(prefix) }
    }
}
