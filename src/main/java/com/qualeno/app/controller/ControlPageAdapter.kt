/*
 * Backs a support-library view pager with fragments built from a list of page factories, giving
 * every page the shared tab arguments bundle. A position-keyed map caches fragments: replacing the
 * factory list builds the enabled pages at once, getItem builds any others on demand,
 * instantiateItem records whatever fragment the manager returns, and destroyItem drops it again.
 * getItemPosition answers from that map, so a fragment missing from it reports POSITION_NONE and
 * is rebuilt after a data-set change. The updating flag is true between startUpdate and
 * finishUpdate, and a callback set with setFinishCallback runs at the end of the next finishUpdate
 * and is then cleared.
 */
package com.qualeno.app.controller

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

class ControlPageAdapter(
        fm: FragmentManager,
        arguments: Bundle,
        private val context: Context,
        initialTabs: List<ControlPageFactory>) : FragmentPagerAdapter(fm), IDrawableProvider {
    private val tabArguments = arguments
    /**
     * Keys are pager positions; entries come from the setter, from getItem or from fragments the
     * manager restores in instantiateItem.
     */
    private val instantiatedFragments = mutableMapOf<Int, AbstractTabFragment>()
    /**
     * One-shot hook: finishUpdate clears it after running it.
     */
    private var finishCallback: ((adapter: ControlPageAdapter) -> Unit)? = null
    private var pageFactories = initialTabs

    public var updating = false
        private set

    var page_factories: List<ControlPageFactory>
        get() = pageFactories
        set(value) {
            pageFactories = value
            // Only enabled factories get a fragment here, and those fragments get the same tab
            // arguments that getItem copies in. Other positions are created on demand.
            instantiatedFragments.clear()
            for (i in 0 until value.size) {
                if (value.get(i).isEnabled) {
                    val page = value.get(i).createFragment()
                    if (page.arguments != null) {
                        // putAll lets tab argument values replace any existing keys of the same
                        // name; the else branch hands every such page the same Bundle object.
                        page.arguments!!.putAll(tabArguments)
                    } else {
                        page.arguments = tabArguments
                    }
                    instantiatedFragments.put(i, page)
                }
            }
        }

    override fun startUpdate(container: ViewGroup) {
        updating = true
        super.startUpdate(container)
    }

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
        updating = false
        // The callback runs after updating is reset, so it sees false; nulling it next makes it
        // fire only once.
        finishCallback?.invoke(this)
        finishCallback = null
    }

    fun setFinishCallback(callback: ((adapter: ControlPageAdapter) -> Unit)?) {
        finishCallback = callback
    }

    override fun getItem(position: Int): Fragment {
        // getOrElse does not store the result by itself, so the lambda caches the new fragment
        // explicitly.
        var fragment = instantiatedFragments.getOrElse(position, {
            val page = pageFactories[position].createFragment()
            instantiatedFragments.put(position, page)
            if (page.arguments != null) {
                page.arguments!!.putAll(tabArguments)
            } else {
                page.arguments = tabArguments
            }
            page
        })
        return fragment
    }

    fun getPageFactory(page: Int): ControlPageFactory {
        return pageFactories[page]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        // The cast throws ClassCastException if the manager returns a fragment that is not an
        // AbstractTabFragment.
        instantiatedFragments.put(position, fragment as AbstractTabFragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
        try {
            super.destroyItem(container, position, o)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        // Only the exact object is removed, so a newer fragment cached at this position by the
        // setter survives.
        if (instantiatedFragments[position] == o) {
            instantiatedFragments.remove(position)
        }
    }

    override fun getDrawable(position: Int): Int? {
        return pageFactories[position].iconResId
    }

    override fun getCount(): Int {
        return pageFactories.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        val titleResId = pageFactories[position].titleResId

        // A zero resource id means no title, giving an empty string.
        if (titleResId != 0) {
            return context.resources.getString(titleResId)
        }
        return ""
    }

    override fun saveState(): Parcelable? {
        // No page state is saved
        return null
    }

    override fun getItemPosition(o: Any): Int {
        if (o is AbstractTabFragment && instantiatedFragments.containsValue(o)) {
            // Returns the cached key, which after a factory swap may differ from where the pager
            // last placed the fragment.
            return instantiatedFragments.entries.first { it.value == o }.key
        }
        return FragmentPagerAdapter.POSITION_NONE
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the tab enum ordinal, so a tab keeps the same fragment id when factories
        // are reordered.
        return pageFactories[position].tab.ordinal.toLong()
    }
}
