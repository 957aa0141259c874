/*
 * Carries the feedback text that Api.postFeedback sends as its request body.
 */
package com.solnevik.rhythm.beans.req

data class FeedBackBody(val Description : String)
