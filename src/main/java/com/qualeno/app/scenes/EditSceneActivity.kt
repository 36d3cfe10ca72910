/*
 * Runs a screen for creating or editing a scene, which is a name, a set of selected lights in one
 * location and an arrival switch. onCreate reads the location, any preselected light ids and an
 * optional scene id from the intent, and onResume binds to LifxService. Each onBound then adds the
 * headers once, fills the form once and installs a fresh light adapter wired to
 * LightSelectionManager. The done action validates, saves through the client and records the
 * geofence. Save callbacks or onSceneUpdated events hide the progress bar and close the screen,
 * and selected lights survive recreation as string ids in the saved state.
 */
package com.qualeno.app.scenes

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.NavUtils
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast

import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.controller.FavouriteManager
import com.qualeno.app.list.FlatLightsListAdapter
import com.qualeno.app.list.LightSelectionManager
import com.qualeno.app.scenes.geofence.GeofenceManager
import com.qualeno.app.scenes.geofence.GeofenceService
import com.qualeno.app.util.DialogPrompts
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.ViewUtil
import com.qualeno.core.Client
import com.qualeno.core.cloud.CloudColourDataService
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.entity.scenes.SceneManager
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.util.Log
import com.qualeno.extensions.clicks
import com.qualeno.lifx.R
import com.qualeno.lifx.service.EntityUpdateReceiver
import com.qualeno.lifx.service.LifxService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_scene.*

class EditSceneActivity : AppCompatActivity(), AbsListView.OnScrollListener, EntityUpdateReceiver.OnEntityUpdatedListener, LifxService.OnBindListener, SceneInformationFragment.Callbacks {

    // Holds EMPTY_LUID when the intent has no scene id; hasSceneId records which case applies and
    // decides edit versus create throughout.
    private lateinit var sceneId: LUID
    private lateinit var locationId: LUID
    // Light ids preselected by the intent; they are only applied to the selection when creating a
    // new scene.
    private var lightIds = mutableListOf<LUID>()
    private var hasSceneId = false
    // Set once the name and selection have been filled from the scene, the intent or restored
    // state, so that later onBound calls (one per resume) don't overwrite what the user has
    // changed.
    private var formFilled = false

    // Reassigned by every onResume and released in onPause, so those two calls must stay paired.
    private lateinit var serviceConnection: ServiceConnection

    private var lightsAdapter: FlatLightsListAdapter? = null

    // Stays null until the first successful onBound and also serves as the marker that both list
    // headers were already added.
    private var headerView: View? = null

    private var client: Client? = null

    private val entityUpdateReceiver = EntityUpdateReceiver(this)
    private val lightSelection = LightSelectionManager()

    private val disposables = CompositeDisposable()

    private val requestCode: Int = 123

    companion object {
        private val TAG = com.qualeno.app.scenes.EditSceneActivity::class.java.name
        private val EMPTY_LUID = LUID.NULL
        /**
         * Keys are prefixed with the class name; EXTRA_LIGHTS is used both for the intent extra
         * and for the saved-state bundle.
         */
        private val EXTRA_SCENE_ID = "$TAG.scene_id"
        private val EXTRA_LOCATION = "$TAG.location"
        private val EXTRA_LIGHTS = "$TAG.lights"

        /**
         * Lets other screens build the intent with the same keys this screen reads.
         */
        fun getSceneIdExtraKey() = EXTRA_SCENE_ID
        fun getLocationExtraKey() = EXTRA_LOCATION
    }

    // With a bound client, fills scene_default_name with the next free number, e.g. existing
    // scenes "Scene 2" and "Scene 7" give 8; without a client it falls back to scene_new.
    override fun getDefaultSceneName(): String = client?.let {
        val string = getString(R.string.scene_default_name)
        String.format(string, getNextSceneNumber(it))
    } ?: getString(R.string.scene_new)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewUtil.setUp(this)
        setContentView(R.layout.activity_scene)

        // Both exceptions raised while building the location LUID are rethrown as
        // IllegalArgumentException; %1$s appears twice, so the class's simple name fills both
        // places.
        try {
            locationId = LUID(intent.getStringExtra(EXTRA_LOCATION))
        } catch (nse: NoSuchElementException) {
            throw IllegalArgumentException(String.format("%1\$s must have a location LUID in %1\$s.EXTRA_LOCATION", com.qualeno.app.scenes.EditSceneActivity::class.java.simpleName), nse)
        } catch (ne: NullPointerException) {
            throw IllegalArgumentException(String.format("%1\$s must have a location LUID in %1\$s.EXTRA_LOCATION", com.qualeno.app.scenes.EditSceneActivity::class.java.simpleName), ne)
        }

        lightIds = ArrayList<LUID>()
        if(intent.hasExtra(EXTRA_LIGHTS)) {
            intent.getStringArrayExtra(EXTRA_LIGHTS).toList().forEach {
                lightIds.add(LUID(it))
            }
        }

        // A missing scene id extra means a new scene is being created.
        val sceneIdExtra = intent.getStringExtra(EXTRA_SCENE_ID)
        if (sceneIdExtra == null) {
            sceneId = EMPTY_LUID
            hasSceneId = false
        } else {
            sceneId = LUID(sceneIdExtra)
            hasSceneId = true
        }

        listView.setOnScrollListener(this)

        // The delete footer exists only for an existing scene and is not selectable. Its click
        // subscription is kept in disposables and ends in onDestroy.
        if(hasSceneId) {
            val button = layoutInflater.inflate(R.layout.list_footer_scene_delete, listView, false)
            listView.addFooterView(button, null, false)
            val sceneDeleteButton: Button = button.findViewById(R.id.btn_delete_scene)
            sceneDeleteButton.clicks().subscribe({
                this.showDeleteConfirmation()
            }).captureIn(disposables)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    // This runs before onResume, so a restored selection becomes pending before onBound. Setting
    // formFilled stops onBound from replacing it with the scene's stored lights or the intent's
    // lights.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val lightIds: MutableList<LUID> = mutableListOf()
        savedInstanceState.getStringArrayList(EXTRA_LIGHTS)?.let { savedIds ->
            savedIds.forEach {
                lightIds.add(LUID(it))
            }
            lightSelection.setPendingLuids(lightIds)
            formFilled = true
        }
    }

    // Stores the currently selected lights as id strings; onRestoreInstanceState turns them back
    // into LUIDs.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val lights: Set<Light> = lightSelection.selectedLights
        val lightIds: MutableList<String> = mutableListOf()
        lights.forEach {
            lightIds.add(it.id.toString())
        }
        outState.putStringArrayList(EXTRA_LIGHTS, ArrayList(lightIds))
    }

    // Binding starts here and onBound arrives later, so the list and form are only populated after
    // the service connects.
    override fun onResume() {
        super.onResume()
        serviceConnection = LifxService.connect(this, this)
        entityUpdateReceiver.register(this)
    }

    // The progress bar is hidden before unbinding because a pending save or delete result may no
    // longer reach this screen.
    override fun onPause() {
        hideProgress()
        entityUpdateReceiver.unregister(this)
        unbindService(serviceConnection)
        super.onPause()
    }

    // The favourite star is shown only for an existing scene, since FavouriteManager is keyed by
    // sceneId.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_scene, menu)
        val starred = menu.findItem(R.id.action_favourite)
        if (hasSceneId) {
            FavouriteManager.bindMenuItemIcon(applicationContext, starred, sceneId)
        } else {
            starred.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val handled = when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this); true
            }
            // After toggling, the result is whatever the superclass returns for this item.
            R.id.action_favourite -> {
                FavouriteManager.toggleMenuItemFavourite(applicationContext, item, sceneId)
                super.onOptionsItemSelected(item)
            }
            R.id.action_done -> {
                validateAndSave(); true
            }
            else -> super.onOptionsItemSelected(item)
        }
        return handled
    }

    override fun onEntitiesUpdated(entityIds: Collection<LUID>) {
        lightsAdapter?.onEntitiesUpdated(entityIds)
    }

    // Runs after every resume's connect. If the service has no client, the whole apply block is
    // skipped and the list stays empty.
    override fun onBound(service: LifxService) {
        client = service.client

        client?.apply {

            // The first header, the scene's name and arrival switch, is SceneInformationFragment's
            // view, attached once the client can give it the scene (a recreated screen has it back).
            if(this@EditSceneActivity.headerView == null) {
                // commitNow runs the add synchronously, so the fragment is attached before its
                // view is read on the next line.
                val info = fragmentManager.findFragmentByTag(TAG) ?: SceneInformationFragment().also { fragmentManager.beginTransaction().add(it, TAG).commitNow() }
                listView.addHeaderView(info.view, null, false)
            }

            if(hasSceneId) {
                this@EditSceneActivity.setTitle(R.string.scene_edit)
                // If the client doesn't know the scene yet, formFilled stays false and the next
                // bind tries again.
                if (!formFilled) getScene(sceneId)?.let {
                    lightSelection.setPendingLuids(it.getLightIds())
                    findViewById<EditText>(R.id.scene_name).setText(it.name)
                    formFilled = true
                }
            } else {
                if (!formFilled) {
                    lightSelection.setPendingLuids(lightIds)
                    findViewById<EditText>(R.id.scene_name).setText(this@EditSceneActivity.getDefaultSceneName())
                    formFilled = true
                }
                this@EditSceneActivity.setTitle(R.string.scene_new)
            }

            if(this@EditSceneActivity.headerView == null) {
                this@EditSceneActivity.headerView = LayoutInflater.from(listView.context)
                    .inflate(R.layout.list_header_scene_all, listView, false)
                // The second header carries the location as its data and is selectable only when
                // creating a scene.
                listView.addHeaderView(this@EditSceneActivity.headerView, client?.getLocation(locationId), !hasSceneId)
            }

            // A new adapter is built on each bind, replacing the previous one, and the selection
            // manager is bound to it again.
            this@EditSceneActivity.lightsAdapter = FlatLightsListAdapter(
                this,
                locationId,
                R.layout.list_item_scene_group,
                R.layout.list_item_scene_light,
                DisplayUtil.AlphabeticEntityComparator(this@EditSceneActivity) )

            listView.adapter = lightsAdapter
            lightSelection.bind(this, listView, lightsAdapter)

            // Positions include the header rows; LightSelectionManager receives the raw list
            // position.
            listView.setOnItemClickListener { _, _, position, _ ->
                hideKeyboard()
                lightSelection.onItemChecked(listView, position)
            }
        }
    }

    // Gives SceneInformationFragment the scene being edited; null for a new scene or while
    // unbound.
    override fun getScene(): Scene? = if (hasSceneId) client?.getScene(sceneId) else null

    override fun onUnbound() {
        client = null
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    // Hides the keyboard only when the list has reached its end. Example: first 4 plus 6 visible
    // equals 10 total, so the keyboard hides; if the first row is 0 with its top at 0, everything
    // fits without scrolling and the keyboard stays.
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val scrolledToEnd = (firstVisibleItem + visibleItemCount == totalItemCount)
        if (!scrolledToEnd) {
            return
        }
        if (firstVisibleItem == 0 && (totalItemCount > 0) && (view.getChildAt(0).top == 0)) {
            return
        }
        hideKeyboard()
    }

    // Acts only when the name field has focus, so taps and scrolls elsewhere leave the keyboard
    // alone.
    private fun hideKeyboard() {
        val editText = findViewById<EditText>(R.id.scene_name)
        if (editText?.hasFocus() == true) {
            editText.clearFocus()
            val inputMethodManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }

    // Needs a bound client. The delete callbacks are empty, so the screen reacts to the result
    // only through onSceneUpdated's delete cases.
    private fun showDeleteConfirmation() {
        client?.let { client ->
            DialogPrompts.showConfirmDialog(this, R.string.scene_delete, R.string.scene_delete_confirm, DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showProgress()
                    client.getScene(sceneId)?.apply {
                        client.deleteScene(scheduler = AndroidSchedulers.mainThread(), scene = this, success = {}, failure = {})
                    }
                }
            })
        }
    }

    // Lights are checked before the name, so only one toast shows; isSceneNameValid shows its own
    // toast on failure.
    private fun validateAndSave() {
        if (lightSelection.selectedLights.isEmpty()) {
            Toast.makeText(this, R.string.scene_creation_no_lights_selected, Toast.LENGTH_SHORT).show()
        } else if (isSceneNameValid) {
            saveScene()
        }
    }

    // Reading this property has a side effect, since it shows a toast every time the trimmed name
    // is empty.
    private val isSceneNameValid: Boolean
    get() {
        return if (trimmedSceneName.isEmpty()) {
            Toast.makeText(this, R.string.scene_creation_no_name_entered, Toast.LENGTH_SHORT).show()
            false
        } else {
            true
        }
    }

    // Drops every character at or below the space character from both ends. Example: "  Kitchen\n"
    // moves first to 2, then last from 9 down to 8, giving "Kitchen". An all-whitespace or empty
    // input ends with first past last and yields "".
    private val trimmedSceneName: String
    get() {
        val text = findViewById<EditText>(R.id.scene_name).text ?: return ""
        val input = text.toString()
        // strip leading and trailing whitespace and control characters
        var first = 0
        var last = input.length - 1
        var trim = false
        while (first <= last) {
            val caret = if (trim) last else first
            val isWhitespace = input[caret] <= ' '
            if (!trim) {
                if (!isWhitespace) {
                    trim = true
                } else {
                    ++first
                }
            } else {
                if (!isWhitespace) {
                    break
                }
                --last
            }
        }
        return input.subSequence(first, last + 1).toString()
    }

    // The switch is read before any save. An existing scene saves with callbacks that only hide
    // progress; its preview and geofence are updated at once, not after the result, and finishing
    // relies on onSceneUpdated.
    private fun saveScene() {
        val id = sceneId
        val arrival = findViewById<Switch>(R.id.geofence_switch).isChecked
        client?.apply {
            if (hasSceneId) {
                sceneId?.apply {
                    val scene = getScene(id)
                    scene?.apply {
                        val text = trimmedSceneName
                        val lights = lightSelection.selectedLights
                        scene.setSceneValues(text, lights)
                        saveScene(
                            scheduler = AndroidSchedulers.mainThread(),
                            scene = scene,
                            success = { item: CloudColourDataService.SceneItem ->
                                Log.w("Scene save success")
                                this@EditSceneActivity.hideProgress()
                            },
                            failure = { throwable: Throwable ->
                                Log.w("Scene save failure")
                                this@EditSceneActivity.hideProgress()
                            })
                        // Drops the stored preview for this scene id after its values change.
                        ScenePreviewGenerator.deleteScenePreview(applicationContext, id)
                        saveGeofence(id, arrival)

                        LifxApplication.getAnalytics(application as AnalyticsApplication).sendEvent("Edit Scene Screen", "Edit Scene", "Edited Scene")
                    }
                }
            } else {
                val lights = lightSelection.selectedLights
                // A new scene is obtained for the client's account. Its geofence can only be saved
                // on success, because its id comes from the returned item.
                val scene = SceneManager.obtainScene(accountID!!)
                val text = trimmedSceneName
                scene.setSceneValues(text, lights)
                saveScene(
                    scheduler = AndroidSchedulers.mainThread(),
                    scene = scene,
                    success = fun(item: CloudColourDataService.SceneItem) {
                        Log.w("save scene success")
                        // The created scene's id is taken from the uuid in the returned item.
                        saveGeofence(LUID(item.uuid), arrival)
                        this@EditSceneActivity.hideProgress()
                        this@EditSceneActivity.finish()
                    },
                    failure = fun(_: Throwable) {
                        // On failure the new-scene path still closes the screen after hiding
                        // progress.
                        Log.w("save scene failure")
                        this@EditSceneActivity.hideProgress()
                        this@EditSceneActivity.finish()
                    })
                LifxApplication.getAnalytics(application as AnalyticsApplication)
                    .sendEvent("Edit Scene Screen", "Edit Scene", "Created Scene", "num_included", lights.size)
            }
        }
        // Shown after the save calls are issued, even when no client is bound; it is hidden by the
        // callbacks, by onSceneUpdated or by onPause.
        showProgress()
    }

    // A switched arrival is stored as a geofence without a location yet, the user counted as
    // inside it; GeofenceService then finds the location and registers the enabled geofences.
    private fun saveGeofence(id: LUID, enabled: Boolean) {
        val geofences = GeofenceManager.getInstance(this)
        // The geofence is written and the service started only when the stored state differs from
        // the switch; e.g. switch on and already enabled does nothing.
        if (enabled != geofences.isEnabled(id)) {
            geofences.putGeofence(this, id, 0.0, 0.0, true, enabled)
            startService(Intent(this, GeofenceService::class.java).setAction(GeofenceService.ACTION_ACTIVATE))
        }
    }

    override fun onScheduleUpdated(event: EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType) {}

    // Failures show a toast and keep the screen open for another try, successes close it, and
    // UPDATED is ignored.
    override fun onSceneUpdated(event: EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType) {
        when (event) {
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.CREATE_FAILED -> showErrorToast(R.string.scene_create_failed)
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.DELETE_FAILED -> showErrorToast(R.string.scene_delete_failed)
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.EDIT_FAILED -> showErrorToast(R.string.scene_edit_failed)
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.CREATE_SUCCESS -> hideProgressAndFinish()
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.DELETE_SUCCESS -> hideProgressAndFinish()
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.EDIT_SUCCESS    -> hideProgressAndFinish()
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.UPDATED -> {}
        }
    }

    // The counter starts at 1, so with no numbered scenes the result is "1". Each name starting
    // with "Scene" has its remainder trimmed as in trimmedSceneName and parsed, and that number
    // plus one is a candidate. Example: "Scene 2", "Scene 7" and "Scene x" give 8, since the
    // unparsable name leaves number at 0.
    private fun getNextSceneNumber(client: Client): String {
        var highestNumber = 1
        client.scenes.forEach {
            it.name?.apply {
                if (startsWith("Scene")) {
                    var number = 0
                    try {
                        val numberLabel = substring("Scene".length)
                        var first = 0
                        var last = numberLabel.length - 1
                        var trim = false
                        while (first <= last) {
                            val caret = if (trim) last else first
                            val isWhitespace = numberLabel[caret] <= ' '
                            if (!trim) {
                                if (!isWhitespace) {
                                    trim = true
                                } else {
                                    ++first
                                }
                            } else {
                                if (!isWhitespace) {
                                    break
                                }
                                --last
                            }
                        }
                        val trimmedNumber = numberLabel.subSequence(first, last + 1).toString()
                        number = trimmedNumber.toInt()
                        ++number // save next number
                    } catch (ignored: NumberFormatException) {
                    }

                    if (number > highestNumber) {
                        highestNumber = number
                    }
                }
            }
        }
        return highestNumber.toString()
    }

    // progressbar is the view from activity_scene, reached through the synthetic import.
    private fun showProgress() {
        progressbar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressbar.visibility = View.GONE
    }

    private fun showErrorToast(@StringRes stringResId: Int) {
        hideProgress()
        Toast.makeText(this, getString(stringResId), Toast.LENGTH_SHORT).show()
    }

    private fun hideProgressAndFinish() {
        hideProgress()
        finish()
    }
}
