/*
 * Subclasses FileProvider unchanged, so it can be declared as a provider of its own.
 */
package com.solnevik.rhythm.utils

import androidx.core.content.FileProvider

class VideoShareProvider : FileProvider() {

}
