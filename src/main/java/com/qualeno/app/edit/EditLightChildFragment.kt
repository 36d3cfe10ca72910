/*
 * Base list fragment for screens that change one property of a light. It shows a shared layout,
 * puts the subclass's titleResId in the toolbar title, and sends both the toolbar back arrow and a
 * released hardware back key to openEditScreen for the current light. In onAttach it registers
 * with the host for service binding; once bound it keeps the service's client and marks a load as
 * pending through requestLoad. onResume also requests a load and hides the action bar on phones.
 * onPause cancels a pending load, shows the action bar again and clears every subscription in
 * disposables, so the handlers set up in onResume are rebuilt on each resume.
 */
package com.qualeno.app.edit

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.qualeno.app.FragmentCallbacks
import com.qualeno.app.MainActivity
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.OnServiceBoundListener
import com.qualeno.core.Client
import com.qualeno.core.entity.Light
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.ItemKeyEvent
import com.qualeno.extensions.keyEvents
import com.qualeno.extensions.navigationClicks
import com.qualeno.extensions.requireView
import com.qualeno.lifx.R
import com.qualeno.lifx.service.LifxService

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

abstract class EditLightChildFragment : ListFragment(), OnServiceBoundListener {
    /**
     * Set only by onServiceBound while the fragment is not being removed; until then it is null
     * and requestLoad does nothing.
     */
    protected var client: Client? = null
        private set
    /**
     * Subclasses fill this in; while it is null the back key and toolbar arrow do nothing, because
     * each handler goes through light?.let.
     */
    protected var light: Light? = null
    /**
     * Holds the key, toolbar and subclass click subscriptions; emptied by onPause and by
     * releasePending.
     */
    protected val disposables = CompositeDisposable()
    /**
     * True from a requestLoad that had a client until the next releasePending.
     */
    private var loadPending = false

    abstract val titleResId: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_edit_light_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.keyEvents().subscribe(Consumer { itemKeyEvent: ItemKeyEvent ->
            val keyCode = itemKeyEvent.keyCode
            val keyEvent = itemKeyEvent.keyEvent

            // Only the key release counts, so one press opens the edit screen once instead of on
            // both down and up.
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                light?.let { openEditScreen(it) }
            }
        }).captureIn(disposables)
    }

    override fun onServiceBound(activity: Activity, service: LifxService) {
        // Skips taking the client and loading when the fragment is already on its way out.
        if (!isRemoving) {
            client = service.client
            requestLoad()
        }
    }

    /**
     * Acts only if a load was requested. It also clears all disposables, including the back-key
     * and toolbar handlers, so those must be bound again afterwards.
     */
    protected fun releasePending() {
        if (loadPending) {
            onLoadCancelled()
            disposables.clear()
            loadPending = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? FragmentCallbacks)?.registerServiceBoundListener(this)
    }

    fun onLoadRequested() {}

    fun onLoadCancelled() {}

    override fun onResume() {
        super.onResume()
        requestLoad()

        setupToolbar()

        // onPause cleared the subscription made in onViewCreated, which is why the back key is
        // bound again on every resume.
        view?.let { it -> bindBackKey(it) }

        // On phones the activity's action bar stays hidden while this fragment is resumed; onPause
        // shows it again.
        if (!DisplayUtil.isTablet(context)) {
            (activity as AppCompatActivity).supportActionBar?.hide()
        }
    }

    protected fun bindBackKey(view: View) {
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.keyEvents().subscribe(Consumer { itemKeyEvent: ItemKeyEvent ->
            val keyCode = itemKeyEvent.keyCode
            val keyEvent = itemKeyEvent.keyEvent

            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                light?.let { openEditScreen(it) }
            }
        }).captureIn(disposables)
    }

    protected fun setupToolbar() {
        val toolbar: Toolbar = requireView().findViewById(com.qualeno.app.R.id.edit_light_list_toolbar)
        val title: TextView = requireView().findViewById(com.qualeno.app.R.id.toolbar_title)
        title.text = resources.getString(titleResId)
        toolbar.setNavigationIcon(R.drawable.ic_menu_back)
        toolbar.navigationClicks().subscribe(Consumer {
            light?.let { openEditScreen(it) }
        }).captureIn(disposables)
    }

    protected fun requestLoad() {
        // With no client yet, nothing is marked pending; onServiceBound calls this again once the
        // client arrives.
        if (null != client) {
            loadPending = true
            onLoadRequested()
        }
    }

    override fun onPause() {
        super.onPause()
        releasePending()
        (activity as AppCompatActivity).supportActionBar?.show()
        disposables.clear()
    }

    protected fun openEditScreen(light: Light) : Int? {
        // On tablets the control dialog is popped instead of swapping fragments. The cast throws
        // if the host is not a MainActivity. On phones the result is the commit id, or null when
        // there is no activity.
        if (DisplayUtil.isTablet(context)) {
            (activity as MainActivity).popControlDialog()
            return -1 // `replace fragment then commit` returns a Int. As we're not replacing any stuff, we will return -1
        } else {
            return activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(com.qualeno.app.R.id.content_frame, EditLightFragment.newInstance(light, false))
                ?.commit()
        }
    }

}
