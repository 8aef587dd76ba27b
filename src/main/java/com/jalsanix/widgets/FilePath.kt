/*
 * Turns a picked uri into a readable file path. A file uri gives its own path. Any other uri is
 * copied through the content resolver into the cache folder under its display name, or picked_file
 * when it has none, and overwrites an earlier copy with that name. A null uri throws, and so does
 * a resolver that opens no stream.
 */
package com.jalsanix.widgets

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FilePath {

    /**
     * A readable file path for the uri: its own path for a file uri, otherwise a copy of its
     * content in the cache folder.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri?): String {
        uri!!
        if (uri.scheme == "file")
            return uri.path!!
        var name = "picked_file"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0))
                name = it.getString(0)
        }
        val file = File(context.cacheDir, name)
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file.path
    }
}
