/*
 * Turns a detected light and its client into a registration Completable built from the target's
 * location, group and light fields.
 */
package com.qualeno.app.onboarding

import com.qualeno.core.Client
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.command.RegisterLightCommand
import com.qualeno.core.extensions.retryMaxRetriesWithDelay
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import kotlin.Pair

/**
 * Registers the light through the given client, retrying with a delay on failure
 */
class RegisterLightFunction(private val target: OnboardingTarget) : Function<Pair<Light, Client>, Completable> {

    override fun apply(t: Pair<Light, Client>): Completable {
        return registerLight(t)
    }

    fun registerLight(pair: Pair<Light, Client>): Completable {
        val light = pair.first
        val client = pair.second

        // A null location name becomes the literal "LocationName"; the other target fields are
        // passed through unchanged.
        val command = RegisterLightCommand(client, light, target.locationId,
            target.locationName ?: "LocationName", target.groupId,
            target.groupName, target.lightName)
        val single = command.createSingle()
            .doOnSubscribe(Consumer<Disposable> {
                target.isConnected = true
            })

        // toCompletable keeps only success or failure and drops the emitted value.
        return single.toCompletable()
            .retryMaxRetriesWithDelay(3, 5, TimeUnit.SECONDS)
    }
}
