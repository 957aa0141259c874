/*
 * Shows one category of templates in a two-column staggered grid. The fragment is created with a
 * type string in its arguments. When lazyLoad fires, that type selects the MainVm.getTempList
 * request. The result either switches the wrapping StateAdapter to its error or empty view or is
 * appended to the shared item list. Each TemplateBean is drawn by one of two binders, chosen per
 * item by isSquare().
 */
package com.solnevik.rhythm.ui.main

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.LazyFragment
import com.solnevik.rhythm.beans.isFail
import com.solnevik.rhythm.beans.TemplateBean
import com.solnevik.rhythm.utils.Config
import me.drakeet.multitype.MultiTypeAdapter
import me.simple.state_adapter.StateAdapter

class EffectFragment : LazyFragment() {

    private var mType: String? = null
    /**
     * Declaration order matters: mAdapter is built over this list and mStateAdapter wraps
     * mAdapter. Filling mItems and notifying mAdapter is therefore what the RecyclerView sees.
     */
    private var mItems: MutableList<Any> = ArrayList()
    private var mAdapter: MultiTypeAdapter = MultiTypeAdapter(mItems)
    private var mStateAdapter: StateAdapter = StateAdapter.wrap(mAdapter)

    override fun setLayoutRes(): Int {
        return R.layout.fragment_effect
    }

    override fun init() {
        mAdapter.register(TemplateBean::class)
            .to(
                EffectItemBinder(activity!!),
                EffectSquareItemBinder(activity!!)
            ).withKotlinClassLinker { position, data ->
                if (data.isSquare()){//一比一
                    EffectSquareItemBinder::class
                }else{
                    EffectItemBinder::class
                }
            }
    }

    override fun initView() {
        initRv()
    }

    override fun lazyLoad() {
        initData()
    }

    private fun initData() {
        mType = arguments?.getString("type")
        // With no type, nothing is requested, which also keeps the mType!! calls below non-null.
        if (mType.isNullOrEmpty()) {
            return
        }
        val vm = ViewModelProviders.of(this).get(MainVm::class.java)

        var local = vm.getLocal()
        // In debug builds the region from getLocal() is replaced by MainVm.USA.
        if (Config.IS_DEBUG) {
            local = MainVm.USA//测试用
        }
        // STAY_TUNED passes 1 as the last argument where the other two types pass 0; an unknown
        // type yields null, so no observer is attached.
        val live = when (mType) {
            TIKTOK -> {
                vm.getTempList(
                    local,
                    mType!!, 0
                )
            }
            STAY_TUNED -> {
                vm.getTempList(
                    local, mType!!,
                    1
                )
            }
            INSTAGRAM -> {
                vm.getTempList(
                    local, mType!!, 0
                )
            }
            else -> null
        }
        live?.observe(this, Observer {
            if (it.isFail()){
                mStateAdapter.showError()
                return@Observer
            }
            if (it.noData()){
                mStateAdapter.showEmpty()
                return@Observer
            }
            mItems.addAll(it.data!!)
            mAdapter.notifyDataSetChanged()
        })
    }

    private fun initRv() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager =  StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            adapter = mStateAdapter
        }
    }

    companion object {
        const val TIKTOK: String = "Tiktok"
        const val INSTAGRAM: String = "Instagram"
        const val STAY_TUNED: String = "STAY_TUNED"

        fun newInstance(type: String): EffectFragment {
            val fragment = EffectFragment()
            val bundle = Bundle()
            bundle.putString("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }



}
