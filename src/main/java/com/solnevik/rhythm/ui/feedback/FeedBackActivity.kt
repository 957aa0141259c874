/*
 * Collects free-text feedback and posts it. The toolbar's right button stays disabled and grey
 * until the text field holds at least one character. Clicking the button sends the text through
 * FeedBackVM and observes the returned LiveData with this activity as lifecycle owner. A success
 * result shows a toast and closes the screen; anything else shows a failure toast and leaves the
 * text in place.
 */
package com.solnevik.rhythm.ui.feedback

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.beans.req.FeedBackBody
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.utils.ShareUtils
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedBackActivity : BaseActivity() {


    companion object {
        /**
         * Only forwards the context to ShareUtils.sendEmail; no Intent for this activity is built
         * here.
         */
        fun start(context: Context) {
            ShareUtils.sendEmail(context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initView()
    }

    private fun initView() {
        toolbar.setOnBackClickListener {
            finish()
        }
        toolbar.setTitle(getString(R.string.rt_feedback))
        val btn = toolbar.getToolbarRightBtn()
        btn.setOnClickListener {
            submit()
        }
        btn.text = getString(R.string.rt_submit)
        // Starts disabled and grey because the field is empty on first show; the watcher below
        // always changes enabled state and colour together.
        btn.isEnabled = false
        btn.setTextColor(ContextCompat.getColor(mContext, R.color._999))
        btn.visibility = View.VISIBLE
        et_feedback.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Re-reads the field rather than using s, so the button state matches the current
            // text; whitespace alone counts as non-empty.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (et_feedback.text.isNotEmpty()) {
                    toolbar.getToolbarRightBtn().isEnabled = true
                    toolbar.getToolbarRightBtn()
                        .setTextColor(ContextCompat.getColor(mContext, R.color._333))
                } else {
                    toolbar.getToolbarRightBtn().isEnabled = false
                    toolbar.getToolbarRightBtn()
                        .setTextColor(ContextCompat.getColor(mContext, R.color._999))
                }
            }
        })
    }

    private fun submit(){
        var content = et_feedback.text.toString()
        if (content.isEmpty()){
            return
        }
        // Each click calls getFeedBack again, so every click starts a new request and attaches a
        // new observer.
        val vm = ViewModelProviders.of(this).get(FeedBackVM::class.java)
        vm.getFeedBack(FeedBackBody(content)).observe(this, Observer {
            // A null emission is handled as a failure, the same as a response whose isOK() is
            // false.
            if (it!=null && it.isOK()){
                toast(this,getString(R.string.rt_success))
                finish()
            }else{
                toast(this,getString(R.string.rt_failure))
            }
        })
    }
}
