/*
 * Immutable value that wraps an action id. equals and hashCode depend only on that id, so two
 * events with the same id are interchangeable as map keys.
 */
package com.qualeno.extensions;

public final class ItemEditorEvent {

    private int actionId;

    public ItemEditorEvent(int actionId) {
        this.actionId = actionId;
    }

    public final int getActionId() {
        return actionId;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when it is the same reference, or another ItemEditorEvent with the same actionId.
        if (this != o) {
            if (!(o instanceof ItemEditorEvent)) {
                return false;
            } else {
                ItemEditorEvent event = (ItemEditorEvent) o;
                if (!(actionId == event.actionId)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return actionId;
    }

    @Override
    public String toString() {
        return "ItemEditorEvent(actionId=" + actionId + ")";
    }
}
