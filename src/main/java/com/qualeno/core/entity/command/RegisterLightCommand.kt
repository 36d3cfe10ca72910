/*
 * Registers a light with the cloud account of the logged-in user by chaining RxJava Singles. First
 * it fetches the device's cloud details, then writes the broker host, cloud key and WAN flag to
 * the device, marks the device as registered in the cloud, and finally writes its name, location,
 * group and owner. createSingle composes the chain, so each stage starts only after the previous
 * one succeeds. The cloud stages read the authentication key, or the account id, from
 * light.facade.cloudServices when they run, and they fail with IllegalStateException if it is
 * missing.
 */
package com.qualeno.core.entity.command

import com.google.gson.Gson
import com.qualeno.core.Client
import com.qualeno.core.cloud.CloudDeviceDetails
import com.qualeno.core.cloud.CloudDeviceRegistrationService
import com.qualeno.core.cloud.CloudError
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.extensions.retryMaxRetriesWithDelay
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.Log

import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * This command will onboard a lifx device to the LIFX cloud for the currently logged in user.
 * The client will set the device's WAN config, which includes the token and the broker host fetched using the cloud,
 * mark the device as registered, and then set its name, location, group and owner. This is all done automatically
 * from inside this command.
 *
 *
 * Ensure that the user is logged in.
 */
class RegisterLightCommand constructor(
        val client: Client,
        val light: Light,
        val locationID: LUID?,
        val locationName: String,
        val groupID: LUID?,
        val groupName: String?,
        val name: String,
        val ioScheduler: Scheduler = Schedulers.io()) : ReactiveCommand() {

    /**
     * Emits the one final result of createSingle as a Flowable.
     */
    override fun create(): Flowable<ObservableResult> {
        return createSingle().toFlowable()
    }

    fun createSingle(): Single<ObservableResult> {
        // This check runs when createSingle is called rather than at subscription, so a non-device
        // id throws straight to the caller instead of going through onError.
        if (!light.id.isDeviceLUID()) throw IllegalArgumentException(
                "The deviceID must be a LUID with type Device.")
        Log.v("Added Device To Token Request List. Making Token Request.")
        // Only the association step is retried here: retry(3L) resubscribes up to three more
        // times, and each attempt calls setDevicesRegistered again. setDeviceLocationGroupOwner is
        // called inside the last flatMap, so it resolves the group and location only after
        // association has succeeded.
        return getDeviceToken().flatMap<CloudDeviceDetails> { cloudDeviceDetails -> onboardDeviceToCloud(cloudDeviceDetails) }.flatMap { cloudDeviceDetails ->
            associateDeviceWithCloud(cloudDeviceDetails).retry(3L)
        }.flatMap { _ -> setDeviceLocationGroupOwner() }
    }

    /**
     * @return The cloud details, including the token, for this light's device.
     */
    fun getDeviceToken(): Single<CloudDeviceDetails> {
        // Wraps the callback-based token request in a Single; the request is subscribed on
        // ioScheduler and its result is delivered on ReactiveCommand's scheduler.
        return Single.create(SingleOnSubscribe<CloudDeviceDetails> { subscriber ->
            val deviceIDs = listOf(light.id)
            // RxJava routes an exception thrown inside the Single.create lambda to the subscriber
            // as onError.
            val authenticationKey: String = light.facade.cloudServices.authenticationKey
                    ?: throw IllegalStateException(
                            "Register should not be called when there is no user currently logged in.")
            light.facade.cloudServices.cloudDeviceRegistrationService.getDeviceTokensWithLUIDs(deviceIDs, authenticationKey, object : CloudDeviceRegistrationService.DeviceCloudDetailsResponseHandler {
                // Only the list callback can succeed; a reply through this single-details overload
                // fails the Single.
                override fun onComplete(cloudDeviceDetails: CloudDeviceDetails?, error: CloudError?) {
                    subscriber.onError(IllegalStateException())
                }

                override fun onComplete(cloudDeviceDetails: List<CloudDeviceDetails>?, error: CloudError?) {
                    if (error != null) {
                        subscriber.onError(CloudErrorException(error))
                    } else {
                        // Picks the entry whose serial number matches this light. A null list, an
                        // empty list or a list with no match leads to NoTokenException.
                        val details = cloudDeviceDetails?.firstOrNull {
                            it.getSerialNumber() == light.id.getSerialNumber()
                        }
                        details?.apply { subscriber.onSuccess(this) } ?: subscriber.onError(NoTokenException())
                    }
                }
            })
        }).subscribeOn(ioScheduler).observeOn(ReactiveCommand.Companion.scheduler)
    }

    /**
     * Marks the device as registered with the cloud and then refreshes the stored user devices.
     */
    fun associateDeviceWithCloud(cloudDeviceDetails: CloudDeviceDetails): Single<CloudDeviceDetails> {
        // Sends a list holding only this device's serial number to the registration service.
        return Single.create(SingleOnSubscribe<CloudDeviceDetails> { subscriber ->
            val deviceIDs = ArrayList<String>()
            deviceIDs.add(cloudDeviceDetails.getSerialNumber())
            val authenticationKey: String = light.facade.cloudServices.authenticationKey
                    ?: throw IllegalStateException(
                            "Register should not be called when there is no user currently logged in.")
            Log.v("Device was associated, Setting as registered - Device: %s", cloudDeviceDetails.getSerialNumber())
            light.facade.cloudServices.cloudDeviceRegistrationService.setDevicesRegistered(deviceIDs, authenticationKey, object : CloudDeviceRegistrationService.DeviceCloudDetailsResponseHandler {
                // The details passed to this callback are ignored. On success the Single re-emits
                // the input cloudDeviceDetails, so later stages keep the token and broker data.
                override fun onComplete(details: CloudDeviceDetails?, error: CloudError?) {
                    if (error == null) {
                        // onSuccess is emitted before the user-device refresh below starts. That
                        // refresh runs detached from this Single: its failure is only logged and
                        // does not change the registration result.
                        subscriber.onSuccess(cloudDeviceDetails)

                        light.facade.cloudServices.deviceService.devices(
                                "Bearer " + light.facade.cloudServices.authenticationKey)
                                .subscribeOn(ioScheduler)
                                .observeOn(ReactiveCommand.Companion.scheduler)
                                .subscribe({ cloudDeviceInfos -> light.facade.cloudServices.cloudConfigurationStore.storeUserDevices(Gson().toJson(cloudDeviceInfos)) },
                                        { e -> Log.e("failed to retrieve device data from cloud due to : " + e.toString()) })
                    } else {
                        subscriber.onError(DeviceRegistrationFailedException())
                    }
                }

                // Registration replies are handled only through the single-details overload, so a
                // reply through this list overload fails the Single.
                override fun onComplete(cloudDeviceDetails: List<CloudDeviceDetails>?, error: CloudError?) {
                    subscriber.onError(IllegalStateException())
                }
            })
        }).subscribeOn(ioScheduler).observeOn(ReactiveCommand.Companion.scheduler)
    }

    /**
     * Sets the name, group, location and owner for a given user onto the device.
     */
    fun setDeviceLocationGroupOwner(): Single<ObservableResult> {
        // Local copies let the resolution below replace null or default ids without touching the
        // constructor values.
        var locationId: LUID? = locationID
        var groupId: LUID? = groupID

        val accountID = light.facade.cloudServices.accountId ?: throw IllegalStateException(
                "Register should not be called when there is no user currently logger in.")
        Log.v("Checking Group Provided")
        // A provided groupID is used as is. Otherwise, given locationID L and groupName "Kitchen",
        // an existing group named "Kitchen" in location L is reused. If locationID or groupName is
        // null, if L is unknown, or if no name matches, a new unique LUID is generated.
        if (groupId == null) {
            // Attempt to reuse existing group if it exists when a location and group name are present
            if (locationId != null && groupName != null) {
                val location = light.facade.groupManager.getLocation(locationId)
                if (location != null) {
                    val group = location.groups.firstOrNull { groupName == it.name }
                    if (group != null) {
                        Log.v("Reusing existing group")
                        groupId = group.id
                    }
                }
            }
            if (groupId == null) {
                Log.v("Creating New Group")
                groupId = LUID.createUniqueLUID()
            }
        }

        Log.v("Checking Location Provided : " + locationId)
        // This runs after the group lookup, which has already used the original locationId. A null
        // id or DEFAULT_LOCATION_ID is replaced by a fresh LUID.
        if (locationId == null || locationId == LUID.DEFAULT_LOCATION_ID) {
            Log.v("Creating New Location")
            locationId = LUID.createUniqueLUID()
        }

        // The four updates run one after another through concatWith, and each has its own retry
        // wrapper, so a failure repeats only that step. If a step still fails, the later steps do
        // not run. lastOrError emits the owner update's result. Both ids are non-null by this
        // point. The owner timestamp is milliseconds times 1,000,000, which is nanoseconds; for
        // example, 1,500 ms becomes 1,500,000,000.
        return UpdateNameCommand(this@RegisterLightCommand.light, name).create()
                .retryMaxRetriesWithDelay(3, 2, TimeUnit.SECONDS)
                .concatWith(UpdateLocationCommand(light, locationId!!, locationName).create()
                        .retryMaxRetriesWithDelay(3, 2, TimeUnit.SECONDS))
                .concatWith(UpdateGroupCommand(light, groupId!!, groupName).create()
                        .retryMaxRetriesWithDelay(3, 2, TimeUnit.SECONDS))
                .concatWith(UpdateOwnerCommand(light, accountID, "",
                        System.currentTimeMillis() * 1000000).create()
                        .retryMaxRetriesWithDelay(3, 2, TimeUnit.SECONDS)).lastOrError()
    }

    /**
     * This will create the commands that update the wan settings on the device when this bulb is
     * being onboarded to use the cloud.
     */
    fun onboardDeviceToCloud(cloudDeviceDetails: CloudDeviceDetails): Single<CloudDeviceDetails> {
        // Writes the broker host, then the cloud key (the token), then enables WAN, in that order.
        // map replaces every result with the input details, so lastOrError emits those details
        // once the WAN update finishes. If the commands emit nothing, lastOrError signals
        // NoSuchElementException.
        return UpdateBrokerHostCommand(light, cloudDeviceDetails.getBrokerHost()).create()
                .retryMaxRetriesWithDelay(3, 2, TimeUnit.SECONDS)
                .concatWith(UpdateCloudKeyCommand(light,
                        cloudDeviceDetails.getToken()).create()
                        .retryMaxRetriesWithDelay(3, 2, TimeUnit.SECONDS))
                .concatWith(UpdateWanSetCommand(light, true).create()
                        .retryMaxRetriesWithDelay(3, 2, TimeUnit.SECONDS))
                .map(Function { cloudDeviceDetails })
                .lastOrError()
    }
}
