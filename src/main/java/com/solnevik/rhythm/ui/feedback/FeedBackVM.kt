/*
 * Thin ViewModel that passes the feedback body to Rest.api.postFeedback and returns its LiveData
 * unchanged.
 */
package com.solnevik.rhythm.ui.feedback

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.solnevik.rhythm.beans.BaseBean
import com.solnevik.rhythm.beans.req.FeedBackBody
import com.solnevik.rhythm.net.Rest

class FeedBackVM: ViewModel() {

     fun getFeedBack(body: FeedBackBody):LiveData<BaseBean<Unit>>{
        return Rest.api.postFeedback(body)
    }
}
