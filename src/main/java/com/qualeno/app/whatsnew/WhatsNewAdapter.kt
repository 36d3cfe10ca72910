/*
 * Hosts a full-screen swipeable pager of slide fragments, with a row of dot indicators and
 * next/done buttons, and leaves subclasses to add pages and react to done. onCreate wires the
 * button and page-change streams into one CompositeDisposable and builds the pager adapter over
 * the shared fragments vector. It then calls setupPages and setupIndicators in that order, because
 * addFragment needs the adapter and the dot count is read from the filled vector. finishWithResult
 * clears the subscriptions and closes the screen with RESULT_OK.
 */
package com.qualeno.app.whatsnew

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.onPageChangeToObservable
import com.qualeno.lifx.R

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_whats_new_frame.*

import java.util.Vector

/**
 * Class for implementing the "What's New" screen.
 */
abstract class WhatsNewAdapter() : AppCompatActivity(), WhatsNewViewPager.OnSwipeOutListener {

    /**
     * Shared with PagerAdapter, so pages added later appear once notifyDataSetChanged is called.
     */
    private val fragments: Vector<Fragment> = Vector()
    private lateinit var mPagerAdapter: PagerAdapter
    /**
     * Set from fragments.size in setupIndicators and zero until then; the page-change handler
     * compares positions against it.
     */
    private var pageCount: Int = 0
    private var indicators: MutableList<ImageView> = ArrayList()
    private val disposables: CompositeDisposable = CompositeDisposable()

    abstract fun setupPages(bundle: Bundle?)
    abstract fun onDonePressed2()



    /**
     * Returns RESULT_OK with an empty intent, then disposes the click and page subscriptions
     * before finishing.
     */
    public fun finishWithResult() {
        // Setting Results To Our Intent
        this.setResult(Activity.RESULT_OK, Intent())

        disposables.clear()
        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be requested before setContentView, because a window feature cannot be requested
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.fragment_whats_new_frame)

        next.clickToObservable()
                .subscribe {
                    val viewPager = view_pager
                    // Checks the pager's child view count, not the page count: below two the done
                    // callback runs, otherwise the pager moves to the next item.
                    if (viewPager.childCount < 2) {
                        onDonePressed2()
                    } else {
                        viewPager.currentItem++
                    }
                }
                .captureIn(disposables)

        done.clickToObservable()
                .subscribe {
                    onDonePressed2()
                }
                .captureIn(disposables)

        mPagerAdapter = PagerAdapter(supportFragmentManager, fragments)
        var pager = view_pager
        pager.adapter = mPagerAdapter


        // Show the done button only on the last page
        pager.onPageChangeToObservable()
                .subscribe {
                    updateIndicators(it)
                    // With two slides pageCount is 2, so selecting position 1 hides next and shows
                    // done.
                    if (it == pageCount - 1) {
                        next.visibility = View.GONE
                        done.visibility = View.VISIBLE
                    } else {
                        done.visibility = View.GONE
                        next.visibility = View.VISIBLE
                    }
                }
                .captureIn(disposables)

        (view_pager as WhatsNewViewPager).setOnSwipeOutListener(this)

        // Runs after the adapter exists because addFragment notifies it; null is passed as the
        // bundle.
        setupPages(null)
        setupIndicators()
    }

    private fun setupIndicators() {
        val dotsLayout = findViewById<LinearLayout>(com.qualeno.app.R.id.dotLayout)
        indicators = ArrayList()

        pageCount = fragments.size
        // Adds one grey dot per page and keeps it in indicators at the same index as its page.
        for (i in 0..pageCount - 1) {
            val dot = ImageView(this)
            dot.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.indicator_dot_grey, null))

            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            dotsLayout.addView(dot, params)

            indicators.add(dot)
        }
        updateIndicators(0)
    }

     fun updateIndicators(position: Int) {
        val max = fragments.size
        // Walks fragments.size entries, so indicators must hold at least that many dots; the dot
        // at position turns white and the rest grey.
        for (i in 0..max - 1) {
            val imgId = if (i == position) com.qualeno.lifx.R.drawable.indicator_dot_white else com.qualeno.lifx.R.drawable.indicator_dot_grey
            indicators.get(i).setImageDrawable(ResourcesCompat.getDrawable(resources, imgId, null))
        }
    }

    fun addFragment(fragment: Fragment, context: Context) {
        // Only the passed fragment's class is used: a fresh instance is created by class name, so
        // slide classes need a public no-argument constructor.
        fragments.add(Fragment.instantiate(context, fragment.javaClass.name))
        mPagerAdapter.notifyDataSetChanged()
    }

    override fun onSwipeOutStart() {

    }

    /**
     * Swiping past the end closes the screen the same way done does; nothing happens when the
     * swipe-out starts.
     */
    override fun onSwipeOutEnd() {
        finishWithResult()
    }
}
