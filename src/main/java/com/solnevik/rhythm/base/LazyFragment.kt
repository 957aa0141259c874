/*
 * Defers a page's data loading until its view exists and the pager has marked it visible, which
 * can happen in either order, so onViewCreated and setUserVisibleHint both try the load. Calls
 * come as init once in onCreate, then setLayoutRes and initView for every new view, then lazyLoad
 * at most once per fragment instance.
 */
package com.solnevik.rhythm.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * ViewPager pages keep their fragments alive off screen; lazyLoad runs once, the first time the
 * page is both created and visible to the user (FragmentPagerAdapter sets the visible hint).
 */
abstract class LazyFragment : Fragment() {

    private var mViewCreated = false
    /**
     * Never reset, so a view rebuilt after onDestroyView gets initView again but no second
     * lazyLoad.
     */
    private var mLoaded = false

    @LayoutRes
    abstract fun setLayoutRes(): Int

    /**
     * Runs once, when the fragment is created; it is attached by then.
     */
    abstract fun init()

    /**
     * Runs each time the view is created.
     */
    abstract fun initView()

    abstract fun lazyLoad()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(setLayoutRes(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        mViewCreated = true
        tryLazyLoad()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        tryLazyLoad()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mViewCreated = false
    }

    private fun tryLazyLoad() {
        // Example: a hint of true before the view exists returns here; onViewCreated then passes
        // all three checks and loads.
        if (mLoaded || !mViewCreated || !userVisibleHint) return
        mLoaded = true
        lazyLoad()
    }
}
