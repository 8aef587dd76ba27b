/*
 * Subclasses FileProvider unchanged, so it behaves exactly like its parent.
 */
package com.jalvivia.purecare

import android.support.v4.content.FileProvider

class GenericFileProvider : FileProvider() {

}
