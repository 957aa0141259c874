/*
 * Groups images under one folder name; the images list starts empty and can be changed.
 */
package com.solnevik.rhythm.beans

data class PhotoBucketBean(
    var bucketName: String
) {
    var images: MutableList<PhotoBean> = ArrayList()
}
