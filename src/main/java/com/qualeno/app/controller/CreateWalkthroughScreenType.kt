/*
 * Names the walkthrough steps; inserting a constant also inserts that step into the next and back
 * order.
 */
package com.qualeno.app.controller

/**
 * The steps of the create walkthrough, in the order next and back move through them.
 */
enum class CreateWalkthroughScreenType {
    WELCOME,
    SCREEN1,
    SCREEN2,
    SCREEN3,
    SCREEN4,
    SCREEN5,
    SCREEN6,
    DONE
}
