/*
 * Answers ownership and editing questions about a group by looking at its lights; both methods are
 * static and keep no state.
 */
package com.qualeno.lifx.util;

import com.qualeno.core.entity.CurrentNetwork;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.Light;

public final class GroupUtil {
    /**
     * True when the user owns at least one light of the group.
     */
    public static boolean isOwnedByUser(Group group) {
        // An empty group has no owned light, so it is neither owned nor editable.
        for (Light light : group.getLights()) {
            if (light.isOwnedByUser())
                return true;
        }
        return false;
    }

    /**
     * The combined group of unclaimed lights is never edited.
     */
    public static boolean isEditable(Group group) {
        return !CurrentNetwork.LEGACY_UNCONFIG_COMBINED_ID.equals(group.getId()) && isOwnedByUser(group);
    }
}
