/*
 * Builds the same registration Completable as RegisterLightFunction, but retries immediately with
 * no delay.
 */
package com.qualeno.app.onboarding

import com.qualeno.core.Client
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.command.RegisterLightCommand
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kotlin.Pair

class RetryRegistrationFunction(private val target: OnboardingTarget) : Function<Pair<Light, Client>, Completable> {
    override fun apply(t: Pair<Light, Client>): Completable {
        return retryRegistration(t)
    }

    fun retryRegistration(pair: Pair<Light, Client>): Completable {
        val light = pair.first
        val client = pair.second
        // A null location name falls back to "LocationName".
        val command = RegisterLightCommand(client, light, target.locationId,
                target.locationName ?: "LocationName", target.groupId,
                target.groupName, target.lightName)
        // retry(3) resubscribes up to three times after an error, giving four attempts in all,
        // each setting isConnected; a fourth error passes downstream.
        return command.createSingle()
                .doOnSubscribe(Consumer<Disposable> {
                    target.isConnected = true
                })
                .toCompletable()
                .retry(3)
    }
}
