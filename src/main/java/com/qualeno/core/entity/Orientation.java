/*
 * Lists six device orientations and maps each one to its inverse. The two sideways rotations swap
 * with each other, UPSIDE_DOWN maps to itself, and the upright and both flat orientations map to
 * RIGHT_SIDE_UP.
 */
package com.qualeno.core.entity;

import kotlin.NoWhenBranchMatchedException;

public enum Orientation {
    RIGHT_SIDE_UP,
    ROTATE_RIGHT,
    ROTATE_LEFT,
    FACE_DOWN,
    FACE_UP,
    UPSIDE_DOWN;

    public final Orientation getInvertedOrientation() {
        Orientation orientation;
        switch (this) {
            case RIGHT_SIDE_UP:
            case FACE_DOWN:
            case FACE_UP:
                orientation = RIGHT_SIDE_UP;
                break;
            case ROTATE_RIGHT:
                orientation = ROTATE_LEFT;
                break;
            case ROTATE_LEFT:
                orientation = ROTATE_RIGHT;
                break;
            case UPSIDE_DOWN:
                orientation = UPSIDE_DOWN;
                break;
            default:
                // No declared constant reaches this branch.
                throw new NoWhenBranchMatchedException();
        }

        return orientation;
    }
}
