/*
 * Shows a screen for arranging the tiles of a chained LIFX device, and lights each physical tile
 * in its own hue while the screen is open. On resume it binds to LifxService and looks up the
 * light named in the arguments. It saves the current tile colors, paints the tiles, and hands the
 * light to a TileConfigurationViewModel that the data binding layout shows. The fragment listens
 * to the light, so property changes refresh the view model. Every cleanup step (restoring colors,
 * removing the listener, ending service subscriptions) goes into one CompositeDisposable that
 * onStop clears, so each resume sets them up again.
 */
package com.qualeno.app.edit.tile

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.qualeno.app.databinding.FragmentTileConfigurationBinding
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.cloud.TileConfigurationLog
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.entity.command.SetTileColor64Command
import com.qualeno.core.entity.command.SetTileUserPositioningCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.extensions.parallelizeFlowable
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.util.Log
import com.qualeno.extensions.clicks
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import kotlinx.android.synthetic.main.fragment_tile_configuration.*

class TileConfigurationFragment : Fragment(), Light.LightListener {

    // Set in onCreateView; any access before the view exists throws.
    lateinit var dataBinding: FragmentTileConfigurationBinding
    // Holds every cleanup action for the current resume; clear is used rather than dispose so the
    // container stays usable for the next onResume.
    val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dataBinding = FragmentTileConfigurationBinding.inflate(inflater, container, false)
        return dataBinding.root
    }

    // Runs on each resume, so the service lookup, tile painting and listener registration repeat
    // after every onStop.
    override fun onResume() {
        super.onResume()
        if (!DisplayUtil.isTablet(context))
            (activity as AppCompatActivity).supportActionBar?.hide()

        (toolbar as Toolbar).setTitle(context?.getString(com.qualeno.lifx.R.string.tile_configuration))
        context?.apply {
            // bind to the LIFX service and emit its bind info; unbinds on dispose
            Observable.create<ServiceBindInfo<LifxService>> { observer ->
                val connection = ObservableServiceConnection(observer, LifxService::class.java)
                val intent = Intent(this, LifxService::class.java)
                bindService(intent, connection, 0)
                observer.setCancellable { unbindService(connection) }
            }.take(1).subscribe { serviceBindInfo ->
                serviceBindInfo.value?.client?.let { client ->
                    val light = client.getLight(LUID(arguments?.getString(entityIdKey)))
                    // An unknown id or a light without chain support leaves the screen without a
                    // view model, and the done button gets no handler.
                    if (light != null && light.hasSupport(DeviceCapabilities.FEATURE_DEVICE_CHAIN)) {
                        // Takes the colors of the first frame buffer of each tile before any
                        // painting; the restore action below writes these back, so painting first
                        // would lose the originals.
                        val listOfCoords = light.chainFrameBuffers.map { listOfTileFrames ->
                            listOfTileFrames[0].colors
                        }

                        // restore the original tile colors once the screen is left
                        disposables.add(
                            Disposables.fromAction {
                                // Runs when disposables is cleared in onStop, writing each saved
                                // grid back to the tile at the same index with the same command
                                // arguments used for painting.
                                listOfCoords.forEachIndexed { index, tileColor ->
                                    SetTileColor64Command(light, index, 1, 0, 0, 0, 8, tileColor).execute()
                                }
                            }
                        )

                        // paint each tile in its own hue so it can be identified
                        with(light.deviceChain) {
                            forEachIndexed { index, _ ->
                                val colors = Array(8, {
                                    // Every cell of tile N gets hue N * 40 at full saturation and
                                    // brightness and kelvin 3500: tile 0 gets hue 0, tile 1 hue
                                    // 40, tile 2 hue 80.
                                    Array(8, { HSBKColor(index * 40F, 1F, 1F, 3500) })
                                })
                                SetTileColor64Command(light, index, 1, 0, 0, 0, 8, colors).execute()
                            }
                        }

                        setupUIComponents(light)
                    }
                }
            }.captureIn(disposables)
        }
    }

    // Builds the view model, subscribes to light changes and wires the done button; it is called
    // once per successful resume.
    private fun setupUIComponents(light: Light) {
        // Missing arguments count as not onboarding.
        val inOnboarding = arguments?.getBoolean(inOnboardingKey) ?: false
        dataBinding.viewModel = TileConfigurationViewModel(light = light)
        light.addListener(this)
        // Pairs the addListener above with a removal on clear, so the fragment stops receiving
        // property changes after onStop.
        disposables.add(Disposables.fromAction { light.removeListener(this@TileConfigurationFragment) })

        done_button.clicks().subscribe {

            // Sends each zone's user positioning, taken from applyPositioning(), as one command
            // per tile index, run through parallelizeFlowable with no result handling.
            dataBinding.viewModel?.zoneConfigurations?.map { zoneConfiguration ->
                SetTileUserPositioningCommand(light, zoneConfiguration.index, zoneConfiguration.applyPositioning().userPositioning).create()
            }?.parallelizeFlowable()?.subscribe()

            context?.apply {
                // Binds to the service a second time, only to reach the client for logging the
                // chosen layout.
                Observable.create<ServiceBindInfo<LifxService>> { observer ->
                    val connection = ObservableServiceConnection(observer, LifxService::class.java)
                    val intent = Intent(this, LifxService::class.java)
                    bindService(intent, connection, 0)
                    observer.setCancellable { unbindService(connection) }
                }.take(1).subscribe { serviceBindInfo ->
                    serviceBindInfo.value?.client?.apply {
                        val softwareVersion = String.format("Android/(%s)/(%s)", "3.10.0", 6105)
                        dataBinding.viewModel?.apply {
                            val scenario = if (inOnboarding)
                                "Tile configuration set during onboarding"
                            else
                                "Tile configuration updated in settings"
                            // Coordinates follow the order of zoneConfigurations, which for this
                            // non-arranged view model is the device chain order.
                            val coordinates = zoneConfigurations.map {
                                Pair(it.x, it.y)
                            }

                            logTileConfigurationData(
                                TileConfigurationLog(
                                    softwareVersion,
                                    scenario,
                                    coordinates
                                )
                            )
                        }
                    }
                }.captureIn(disposables)
            }

            // Leaving the screen leads to onStop, which clears disposables and so restores the
            // saved tile colors.
            fragmentManager?.popBackStack()
        }
    }

    override fun onStop() {
        Log.w("onStop() : clearing disposables")
        // Clearing runs every fromAction registered above: tile colors are restored and the light
        // listener is removed.
        disposables.clear()
        super.onStop()
    }

    override fun onPropertyChanged(target: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {
        // The colors check must come first, because any key containing colors_device_chain also
        // contains device_chain; color changes repaint bitmaps through addLight, and other chain
        // changes refresh positions through removeLight.
        when {
            key.contains("colors_device_chain") -> dataBinding.viewModel?.addLight(target)
            key.contains("device_chain") -> dataBinding.viewModel?.removeLight(target)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Argument keys are prefixed with the class's simple name.
    companion object {
        private val simpleClassName = TileConfigurationFragment::class.java.simpleName
        val tag = simpleClassName
        private val inOnboardingKey = "${simpleClassName}_IN_ONBOARDING"
        private val entityIdKey = "${simpleClassName}_ENTITY_ID"

        /**
         * Use this instead of the constructor, so that onResume finds the entity id and the
         * onboarding flag in the arguments.
         */
        fun newInstance(entityId: String, inOnbaording: Boolean = false): TileConfigurationFragment {
            val fragment = TileConfigurationFragment()
            val arguments = Bundle()
            arguments.putString(entityIdKey, entityId)
            arguments.putBoolean(inOnboardingKey, inOnbaording)
            fragment.arguments = arguments
            return fragment
        }
    }
}
