/*
 * Turns Android view callbacks into RxJava streams. Each Observable.create installs a listener on
 * subscribe that forwards every event to the emitter, and registers a cancellable that undoes it
 * on dispose. For views with a single listener slot, a second subscriber replaces the first one's
 * listener, and disposing either one clears the slot. The EditText, ViewPager and FragmentManager
 * streams add and remove their own listener object instead. No stream ever completes or errors.
 */
package com.qualeno.extensions

import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker

import io.reactivex.Observable

/**
 * Each stream sets the view's single listener on subscribe and clears it on dispose, so a view
 * feeds one subscriber of a kind at a time.
 */
fun View.clicks(): Observable<View> = Observable.create<View> { e ->
    setOnClickListener { e.onNext(it) }
    // Disposing clears whatever click listener the view holds at that moment.
    e.setCancellable { setOnClickListener(null) }
}

/**
 * clickTo, clickToObservable and viewClicks just call clicks, so each subscription still installs
 * its own listener.
 */
fun View.clickTo(): Observable<View> = clicks()

fun View.clickToObservable(): Observable<View> = clicks()

fun View.viewClicks(): Observable<View> = clicks()

/**
 * consume is what the long-click listener returns: true stops the tap that would follow.
 */
fun View.longClicks(consume: Boolean = false): Observable<View> = Observable.create<View> { e ->
    setOnLongClickListener { e.onNext(it); consume }
    e.setCancellable { setOnLongClickListener(null) }
}

/**
 * Always passes consume false, so a long click still lets the tap that follows it through.
 */
fun View.viewLongClicks(): Observable<View> = longClicks()

/**
 * Emits the field after each edit.
 */
fun EditText.textChanges(): Observable<EditText> = Observable.create<EditText> { e ->
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Only afterTextChanged emits, and it emits the field itself, so subscribers read the
        // whole current text rather than the change.
        override fun afterTextChanged(s: Editable?) = e.onNext(this@textChanges)
    }
    // The watcher is kept in a local so the cancellable removes this exact instance and leaves
    // other watchers in place.
    addTextChangedListener(watcher)
    e.setCancellable { removeTextChangedListener(watcher) }
}

fun EditText.textChangeListener(): Observable<EditText> = textChanges()

fun CompoundButton.checkedChanges(): Observable<Boolean> = Observable.create<Boolean> { e ->
    setOnCheckedChangeListener { _, checked -> e.onNext(checked) }
    e.setCancellable { setOnCheckedChangeListener(null) }
}

fun CompoundButton.toggleToObservable(): Observable<Boolean> = checkedChanges()

/**
 * Emits the id of the newly checked button.
 */
fun RadioGroup.checkedChanges(): Observable<Int> = Observable.create<Int> { e ->
    setOnCheckedChangeListener { _, id -> e.onNext(id) }
    e.setCancellable { setOnCheckedChangeListener(null) }
}

fun View.focusChanges(): Observable<Boolean> = Observable.create<Boolean> { e ->
    setOnFocusChangeListener { _, hasFocus -> e.onNext(hasFocus) }
    e.setCancellable { onFocusChangeListener = null }
}

/**
 * The action is not consumed, so the field's default handling still runs.
 */
fun TextView.editorActions(): Observable<ItemEditorEvent> = Observable.create<ItemEditorEvent> { e ->
    setOnEditorActionListener { _, actionId, _ -> e.onNext(ItemEditorEvent(actionId)); false }
    e.setCancellable { setOnEditorActionListener(null) }
}

/**
 * Key events are consumed, so the view's owner alone handles them.
 */
fun View.keyEvents(): Observable<ItemKeyEvent> = Observable.create<ItemKeyEvent> { e ->
    setOnKeyListener { _, keyCode, event -> e.onNext(ItemKeyEvent(keyCode, event)); true }
    e.setCancellable { setOnKeyListener(null) }
}

/**
 * The listener returns the event's result after the subscriber has seen it, starting from result.
 */
fun View.motionEvents(result: Boolean): Observable<ViewMotionEvent> = Observable.create<ViewMotionEvent> { e ->
    setOnTouchListener { view, event ->
        val motion = ViewMotionEvent(view, event, result)
        // A subscriber may set motion.result inside onNext. With observeOn in between, the
        // subscriber sees the event only after the listener has already returned.
        e.onNext(motion)
        motion.result
    }
    e.setCancellable { setOnTouchListener(null) }
}

/**
 * Touches are consumed, so a gesture's move and up events follow its down event.
 */
fun View.touchToObservable(): Observable<MotionEvent> = Observable.create<MotionEvent> { e ->
    setOnTouchListener { _, event -> e.onNext(event); true }
    e.setCancellable { setOnTouchListener(null) }
}

fun SeekBar.progressChanges(): Observable<Int> = Observable.create<Int> { e ->
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        // Every progress change emits, whether it comes from the user or from setProgress in code;
        // fromUser is dropped.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = e.onNext(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })
    e.setCancellable { setOnSeekBarChangeListener(null) }
}

fun SeekBar.progressObservable(): Observable<Int> = progressChanges()

/**
 * Emits the position of each newly selected page.
 */
fun ViewPager.pageChanges(): Observable<Int> = Observable.create<Int> { e ->
    val listener = object : ViewPager.SimpleOnPageChangeListener() {
        // SimpleOnPageChangeListener leaves the scroll and state callbacks empty, so only a
        // selection emits.
        override fun onPageSelected(position: Int) = e.onNext(position)
    }
    addOnPageChangeListener(listener)
    e.setCancellable { removeOnPageChangeListener(listener) }
}

fun ViewPager.onPageChangeToObservable(): Observable<Int> = pageChanges()

fun Toolbar.navigationClicks(): Observable<View> = Observable.create<View> { e ->
    setNavigationOnClickListener { e.onNext(it) }
    e.setCancellable { setNavigationOnClickListener(null) }
}

fun Toolbar.navigationClickToObservable(): Observable<View> = navigationClicks()

/**
 * Emits the picked time as minutes after midnight, e.g. 1:15 gives 75.
 */
fun TimePicker.timeChangedObservable(): Observable<Int> = Observable.create<Int> { e ->
    setOnTimeChangedListener { _, hour, minute -> e.onNext(hour * 60 + minute) }
    // The hour runs from 0 to 23, so values run from 0 to 1439; 23:59 gives 1439.
    e.setCancellable { setOnTimeChangedListener(null) }
}

/**
 * Emits the back stack's size after each change.
 */
fun FragmentManager.backStackChanges(): Observable<Int> = Observable.create<Int> { e ->
    val listener = FragmentManager.OnBackStackChangedListener { e.onNext(backStackEntryCount) }
    // The count is read when each change fires: a second transaction added to the back stack gives
    // 2, and popping back to none gives 0.
    addOnBackStackChangedListener(listener)
    e.setCancellable { removeOnBackStackChangedListener(listener) }
}
