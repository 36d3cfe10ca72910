/*
 * Lets the user pick a sun-relative schedule: sunrise or sunset from a radio group, a signed
 * offset in seconds from a spinner, and a place from a Google map whose marker follows the camera.
 * Arguments from newInstance seed the radio buttons, the spinner selection and the starting
 * camera. Without a starting location, the fragment asks for location permission once per process
 * and then centers the map on the device position reported to locationResult by MyLocation.
 * initMap, updateCamera and onCameraMove write latitude and longitude, while the selected* getters
 * read the current widgets on each access.
 */
package com.qualeno.app.schedules

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.qualeno.app.util.MyLocation
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.util.Log
import com.qualeno.extensions.checkedChanges
import com.qualeno.lifx.R
import io.reactivex.disposables.CompositeDisposable
import com.qualeno.app.R as AppR

/**
 * Registers itself as the camera-move listener so the stored coordinates and the marker track
 * panning.
 */
class ScheduleWithTheSun : Fragment(), GoogleMap.OnCameraMoveListener {

    private lateinit var map: GoogleMap
    private var marker: Marker? = null
    /**
     * Returns "sunrise" when the sunrise button is checked and "sunset" otherwise; with no view it
     * returns "sunrise".
     */
    val selectedSunEvent: String
        get() = view?.findViewById<RadioButton>(AppR.id.radioSunrise)?.let { if (it.isChecked) "sunrise" else "sunset" } ?: "sunrise"
    /**
     * Maps the spinner position to seconds through offsetForIndex, negative meaning before the
     * event; 0 when there is no view.
     */
    val selectedOffset: Int
        get() {
            return view?.findViewById<Spinner>(AppR.id.offset_spinner)?.let { spinner ->
                offsetForIndex(spinner.selectedItemPosition)
            } ?: 0
        }
    val selectedOffsetLabel: String
        get() {
            return view?.findViewById<Spinner>(AppR.id.offset_spinner)?.let { it.selectedItem as String } ?: ""
        }
    @Suppress("MemberVisibilityCanBePrivate")
    var latitude: Float = 0f
        private set
    @Suppress("MemberVisibilityCanBePrivate")
    var longitude: Float = 0f
        private set

    /**
     * Holds the radio-group subscription made in onViewCreated.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_schedule_with_the_sun, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // MapView needs its lifecycle calls forwarded; onResume, onPause, onLowMemory and
        // onDestroyView below do the rest.
        view.findViewById<MapView>(AppR.id.mapview).onCreate(savedInstanceState)

        context?.let {
            // Only the longitude key decides whether a start location was given; a missing
            // latitude then reads as 0 from the Bundle.
            arguments?.let { args ->
                if (args.containsKey(initialLongitudeKey)) {
                    // A location was passed in: move the camera there without animating
                    initMap(LatLng(args.getFloat(initialLatitudeKey).toDouble(), args.getFloat(initialLongitudeKey).toDouble()), false)
                } else if (ActivityCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(it, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // With neither location permission granted, the map starts at 0,0.
                    initMap(null, false)
                    // permissionRequested lives in the companion object, so the dialog is shown at
                    // most once per process rather than once per fragment.
                    if (!permissionRequested) {
                        permissionRequested = true

                        //Ask for location permission to define the location automatically and update the camera
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
                    }
                } else {
                    // At least one of the two permissions is granted here; locationResult then
                    // centers the map.
                    requestLocation()
                }
            }
        }

        MapsInitializer.initialize(activity)

        // This first fill follows the layout's default radio state; refillOffsets rebuilds the
        // labels after the buttons are set from the arguments.
        val built = buildOffsetOptions()
        val adapter = ArrayAdapter(activity, R.layout.simple_spinner, built)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = view.findViewById<Spinner>(AppR.id.offset_spinner)
        spinner.adapter = adapter
        val initialSunrise = arguments?.getBoolean(initialSunriseKey) ?: false
        // A true flag checks the sunset button, which buildOffsetOptions then passes to
        // formatOffset as isSunrise = true.
        view.findViewById<RadioButton>(AppR.id.radioSunrise).isChecked = !initialSunrise
        view.findViewById<RadioButton>(AppR.id.radioSunset).isChecked = initialSunrise

        // A missing offset reads as 0, which selects the "at" label.
        val initialOffset = arguments?.getInt(initialOffsetKey) ?: 0
        refillOffsets(adapter)
        // The initial offset is matched by its label, so it is found only if it is 0 or one of the
        // offsets values; for example 1800 with the sunset button checked matches the 30-minute
        // string followed by after_sunset.
        val idx = adapter.getPosition(formatOffset(resources, initialSunrise, initialOffset))
        if (idx != -1) {
            spinner.setSelection(idx)
        } else {
            refillOffsets(adapter)
        }

        // Each radio change rebuilds every label for the other event; the list keeps its 15
        // entries in the same order, so each position still maps to the same seconds through
        // offsetForIndex.
        view.findViewById<RadioGroup>(AppR.id.radioGroup).checkedChanges()
                .subscribe({
                    refillOffsets(adapter)
                })
                .captureIn(disposables)
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array counts as a denial, as does any single denied permission. The
        // request code is not checked.
        if(grantResults.isEmpty() || grantResults.any{it != PackageManager.PERMISSION_GRANTED}){
            //User did not grant the location permission
            Toast.makeText(context, R.string.location_deny, Toast.LENGTH_SHORT).show()
        }else{
            requestLocation()
        }
    }

    /**
     * Each call asks the MapView for its map again, replaces the map field, re-registers the
     * camera listener and adds a marker; with no position it animates to 0,0.
     */
    private fun initMap(latlng: LatLng?, animate : Boolean = true){
        val mapView = view?.findViewById<MapView>(AppR.id.mapview)
        mapView?.let { map ->
            map.getMapAsync {  googlemap ->
                this@ScheduleWithTheSun.map = googlemap
                val gmSettings = this@ScheduleWithTheSun.map.uiSettings
                gmSettings.isMyLocationButtonEnabled = false

                addCameraMoveListener()

                Log.v("Initializing map latlng = $latlng animate = $animate")
                //Update the camera and add a starting marker
                latlng?.let {
                    updateCamera(it, animate)
                    placeMarker(it)
                } ?: run {
                    val latlng = LatLng(0.0,0.0)
                    updateCamera(latlng)
                    placeMarker(latlng)
                }

            }
        }
    }

    private fun addCameraMoveListener(){
        Log.v("updatemap : adding onCameraMoveListener")
        // onCameraMove then keeps latitude, longitude and the marker on the camera target.
        this.map.setOnCameraMoveListener(this)

        // The my-location layer is turned on only when both fine and coarse permissions are
        // granted; initMap keeps its button hidden.
        context?.let{ context ->
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.map.isMyLocationEnabled = true
            }
        }
    }

    /**
     * The map update is posted to the UI thread through the activity; a null location or a missing
     * activity leaves the map unchanged.
     */
    private val locationResult = object : MyLocation.LocationResult() {
        override fun onLocationFound(location: Location?) {
            location?.let{
                val latlng = LatLng(it.latitude, it.longitude)
                Log.v("Initializing map with GPS location : $latlng")
                activity?.runOnUiThread{
                    initMap(latlng)
                }
            }
        }
    }
    @SuppressLint("MissingPermission")
    private fun requestLocation(){
        // A new MyLocation is created for each request.
        val mLocation = MyLocation()
        mLocation.requestLocation(context, locationResult)
    }

    private fun updateCamera(latlng: LatLng, animate: Boolean = true){
        // The coordinates are stored at once, before the camera moves; the camera update is posted
        // to the main looper and uses zoom level 5.
        this.latitude = latlng.latitude.toFloat()
        this.longitude = latlng.longitude.toFloat()

        Handler(Looper.getMainLooper()).post({
            val update = CameraUpdateFactory.newLatLngZoom(latlng, 5f)
            if(animate){
                map.animateCamera(update)
            }else {
                map.moveCamera(update)
            }
        })
    }

    private fun refillOffsets(adapter: ArrayAdapter<String>) {
        // Reuses the same adapter instance, so the spinner keeps its adapter and ArrayAdapter
        // notifies it of the new labels.
        adapter.clear()
        adapter.addAll(buildOffsetOptions())
    }

    private fun buildOffsetOptions(): List<String> {
        // Needs a view; isSunrise is true when the sunset button is checked. The order is
        // negatives from the largest magnitude down, then 0, then positives: with seven offsets
        // that makes 15 labels, where index 0 is 3 hours before, index 7 is the "at" label and
        // index 14 is 3 hours after.
        val isSunrise = view!!.findViewById<RadioButton>(AppR.id.radioSunset).isChecked
        val options = ArrayList<String>()
        for (i in offsets.indices.reversed()) {
            options.add(formatOffset(resources, isSunrise, -1 * offsets[i]))
        }
        options.add(formatOffset(resources, isSunrise, 0))
        for (i in offsets.indices) {
            options.add(formatOffset(resources, isSunrise, offsets[i]))
        }
        return options
    }

    private fun offsetForIndex(index: Int): Int {
        // Inverts the buildOffsetOptions order: with 7 offsets, index 0 gives -10800, 6 gives
        // -300, 7 gives 0, 8 gives 300 and 14 gives 10800.
        return if (index < offsets.size) {
            -1 * offsets[offsets.size - index - 1]
        } else if (index == offsets.size) {
            0
        } else {
            offsets[index - offsets.size - 1]
        }
    }

    private fun placeMarker(latlng: LatLng) {
        // Only the newest marker is kept in the field; earlier markers stay on the map until
        // onCameraMove clears it.
        marker = map.addMarker(MarkerOptions().position(latlng))
    }

    override fun onDestroyView() {
        this.view?.findViewById<MapView>(AppR.id.mapview)?.onDestroy()
        // Uses clear rather than dispose, so the container accepts the subscription made when the
        // view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        this.view?.findViewById<MapView>(AppR.id.mapview)?.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        this.view?.findViewById<MapView>(AppR.id.mapview)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        this.view?.findViewById<MapView>(AppR.id.mapview)?.onResume()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        this.view?.findViewById<MapView>(AppR.id.mapview)?.onLowMemory()
    }

    override fun onCameraMove() {
        //Update the position
        latitude = map.cameraPosition.target.latitude.toFloat()
        longitude = map.cameraPosition.target.longitude.toFloat()

        //Update the marker to follow the position
        map.clear()
        placeMarker(map.cameraPosition.target)
    }

    companion object {
        private var permissionRequested : Boolean = false
        private var hourSeconds = 60 * 60
        private var minuteSeconds = 60
        private val keyPrefix = ScheduleWithTheSun::class.java.name
        private val initialSunriseKey = keyPrefix + ".initial_sunrise"
        private val initialOffsetKey = keyPrefix + ".initial_offset"
        private val initialLatitudeKey = keyPrefix + ".initial_latitude"
        private val initialLongitudeKey = keyPrefix + ".initial_longitude"

        // Note: start from negatives because they go on the top of the list
        private val offsets = ArrayList<Int>()

        init {
            hourSeconds = 60 * 60
            minuteSeconds = 60
            offsets.add((5 * 60))
            offsets.add((10 * 60))
            offsets.add((15 * 60))
            offsets.add((30 * 60))
            offsets.add(hourSeconds)
            offsets.add(2 * hourSeconds)
            offsets.add(3 * hourSeconds)
        }

        /**
         * Keys are the English labels built by formatDuration; labels not listed here, such as "15
         * minutes", stay in English.
         */
        private val translatedStrings = object : HashMap<String, Int>() {
            init {
                put("2 minutes", R.string.fade_off_2m)
                put("5 minutes", R.string.fade_off_5m)
                put("10 minutes", R.string.fade_off_10m)
                put("30 minutes", R.string.fade_off_30m)
                put("1 hour", R.string.hours_1)
                put("2 hours", R.string.hours_2)
                put("3 hours", R.string.hours_3)
            }
        }

        /**
         * isSunrise is always stored; a null offset or null coordinates leave their keys out, so
         * onViewCreated falls back to 0 or to the device location.
         */
        fun newInstance(isSunrise: Boolean, initialOffset: Int?, initialLatitude: Float?, initialLongitude: Float?): ScheduleWithTheSun {
            val args = Bundle()
            args.putBoolean(initialSunriseKey, isSunrise)
            initialOffset?.let { args.putInt(initialOffsetKey, it) }
            initialLatitude?.let { args.putFloat(initialLatitudeKey, it) }
            initialLongitude?.let { args.putFloat(initialLongitudeKey, it) }
            val fragment = ScheduleWithTheSun()
            fragment.arguments = args
            return fragment
        }

        /**
         * With isSunrise true the sunset strings are used, and with false the sunrise strings; the
         * sign of offsetSeconds picks before, at or after. For example, (false, -900) gives "15
         * minutes" followed by before_sunrise.
         */
        fun formatOffset(resources: Resources, isSunrise: Boolean, offsetSeconds: Int): String {
            val res = resources
            return if (offsetSeconds == 0) {
                formatAtSun(isSunrise, res)
            } else if (offsetSeconds > 0) {
                formatAfter(res, offsetSeconds, isSunrise)
            } else if (offsetSeconds < 0) {
                formatBefore(res, offsetSeconds, isSunrise)
            } else {
                ""
            }
        }

        private fun formatBefore(res: Resources?, offsetSeconds: Int, isSunrise: Boolean): String {
            // The negative offset is flipped so the duration text is positive.
            val duration = formatDuration(res, offsetSeconds * -1)
            val sunEvent = if (isSunrise) res!!.getString(R.string.before_sunset) else res!!.getString(R.string.before_sunrise)
            return duration + " " + sunEvent
        }

        private fun formatAfter(res: Resources?, offsetSeconds: Int, isSunrise: Boolean): String {
            val duration = formatDuration(res, offsetSeconds)
            val sunEvent = if (isSunrise) res!!.getString(R.string.after_sunset) else res!!.getString(R.string.after_sunrise)
            return duration + " " + sunEvent
        }

        private fun formatAtSun(isSunrise: Boolean, res: Resources?): String {
            return if (isSunrise) res!!.getString(R.string.at_sunset) else res!!.getString(R.string.at_sunrise)
        }

        // Builds the duration label; labels with a known translation are replaced by their string resource
        private fun formatDuration(resources: Resources?, seconds: Int): String? {
            var str: String? = null
            // Integer division gives whole hours or minutes: 7200 gives "2 hours" and 600 gives
            // "10 minutes"; only exactly 3600 gets the singular "1 hour".
            str = if (seconds == hourSeconds) {
                "1 hour"
            } else if (seconds > hourSeconds) {
                (seconds / hourSeconds).toString() + " hours"
            } else {
                (seconds / minuteSeconds).toString() + " minutes"
            }
            if (translatedStrings.containsKey(str)) {
                val rid = translatedStrings[str]
                str = rid?.let { resources!!.getString(it) }
            }
            return str
        }
    }
}
