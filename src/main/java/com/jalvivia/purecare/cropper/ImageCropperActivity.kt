/*
 * Lets the user crop the image passed in the "image_uri" extra to a circle, save it as a new
 * gallery image and hand that image's Uri back to the caller. onCreate stores the source Uri, and
 * loadResources reads it, so it must run after onCreate. loadResources loads the image into the
 * crop view and wires the cancel and done icons. onClickDone crops, saves to a MediaStore entry
 * made by createNewUri, keeps the saved Uri in resultUri and swaps the crop view for a preview.
 * The done icon then returns resultUri with RESULT_OK, while showErrorDia and the cancel icon end
 * with RESULT_CANCELED.
 */
package com.jalvivia.purecare.cropper

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.isseiaoki.simplecropview.callback.SaveCallback
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show
import com.jalsanix.widgets.AlertDialog
import com.jalsanix.widgets.FilePath
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class ImageCropperActivity : BaseActivity() {

    /**
     * Set only in onCreate; loadResources and onClickDone both read it, so calling either one
     * before onCreate makes the lateinit access throw.
     */
    private lateinit var sourceUri: Uri
    /**
     * One value drives both the save compression and, through getMimeType, the file extension and
     * MIME type, so all three stay matched.
     */
    private val format = Bitmap.CompressFormat.JPEG
    /**
     * Stays null until a save succeeds; the done icon returns whatever it holds at that moment.
     */
    private var resultUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_cropper)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        sourceUri = intent.getParcelableExtra<Uri>("image_uri")
    }

    override fun loadResources() {
        super.loadResources()
        findViewById<ImageView>(R.id.resultIV).hide()
        findViewById<ConstraintLayout>(R.id.successContainer).hide()
        findViewById<CropImageView>(R.id.mCropView).outputWidth = 512
        findViewById<CropImageView>(R.id.mCropView).cropMode = CropImageView.CropMode.CIRCLE_SQUARE
        var file: File? = null
        try {
            // The resolved file only serves as a check that the Uri maps to a readable path. A
            // null path makes the File constructor throw, which is caught here too, so file stays
            // null and the error dialog is shown.
            file = File(FilePath.getPath(context, sourceUri))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (file != null) {
            // Loads from sourceUri itself, not from the resolved file.
            findViewById<CropImageView>(R.id.mCropView).load(sourceUri)
                    .execute(object : LoadCallback {
                override fun onSuccess() {

                }

                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                    showErrorDia()
                }
            })
        } else {
            showErrorDia()
            // Returning here leaves the cancel and done icons without listeners, so the dialog is
            // the only way out.
            return
        }
        findViewById<AppCompatImageView>(R.id.cancelIV).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<AppCompatImageView>(R.id.doneIV).setOnClickListener {
            val intent = Intent()
            intent.putExtra("image_uri", resultUri)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Saving starts only inside the crop's success callback, and the progress indicator is hidden
     * before the save begins.
     */
    fun onClickDone(v: View) {
        showProgress()
        findViewById<CropImageView>(R.id.mCropView).crop(sourceUri)
                .execute(object : CropCallback {
                    override fun onSuccess(cropped: Bitmap) {
                        hideProgress()
                        findViewById<CropImageView>(R.id.mCropView).save(cropped)
                                .compressFormat(format)
                                .execute(createNewUri(), object : SaveCallback {
                                    override fun onSuccess(uri: Uri?) {
                                        // Kept for the done icon, which returns it to the caller.
                                        resultUri = uri
                                        findViewById<ImageView>(R.id.resultIV).show()
                                        findViewById<ConstraintLayout>(R.id.successContainer).show()
                                        findViewById<Button>(R.id.doneButton).hide()
                                        findViewById<CropImageView>(R.id.mCropView).hide()
                                        findViewById<ImageView>(R.id.resultIV).setImageURI(uri)
                                    }

                                    override fun onError(e: Throwable?) {
                                        findViewById<ImageView>(R.id.resultIV).show()
                                        showErrorDia()
                                    }
                                })
                    }

                    // A failed crop only hides the progress and leaves the crop view in place, so
                    // the user can try again.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        hideProgress()
                    }
                })
    }


    /**
     * Builds a file name of "scv", a yyyyMMdd_HHmmss timestamp and the extension, then inserts a
     * matching row into external images. ContentResolver.insert returns null when the insert
     * fails.
     */
    private fun createNewUri(): Uri? {
        val currentTimeMillis = System.currentTimeMillis()
        val today = Date(currentTimeMillis)
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
        val title = dateFormat.format(today)
        val dirPath = getDirPath()
        val fileName = "scv" + title + "." + getMimeType(format)
        val path = "$dirPath/$fileName"
        val file = File(path)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, title)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + getMimeType(format))
        // MediaStore date columns are in seconds, so the millisecond time is divided by 1000; for
        // example, 12,345 ms becomes 12.
        values.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis / 1000)
        values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis / 1000)
        // The name is new, so a file usually isn't there yet and SIZE is then left unset.
        if (file.exists()) {
            values.put(MediaStore.Images.Media.SIZE, file.length())
        }
        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * JPEG gives "jpeg"; every other format gives "png".
     */
    private fun getMimeType(format: Bitmap.CompressFormat): String {
        when (format) {
            Bitmap.CompressFormat.JPEG -> return "jpeg"
            else -> return "png"
        }
    }

    /**
     * Creates a simplecropview folder under external storage when that storage is writable.
     * Returns the folder path only if the folder is writable; otherwise it returns an empty
     * string.
     */
    private fun getDirPath(): String {
        var file: File? = null
        val extStorageDirectory = Environment.getExternalStorageDirectory()
        if (extStorageDirectory.canWrite()) {
            file = File(extStorageDirectory.path + "/simplecropview")
        }
        if (file != null) {
            if (!file.exists()) {
                file.mkdirs()
            }
            if (file.canWrite()) {
                return file.path
            }
        }
        return ""
    }

    /**
     * Any click on the dialog's button cancels the activity's result and closes it.
     */
    fun showErrorDia() = AlertDialog.create(context, getString(R.string.error_while_image_selection), View.OnClickListener {
        setResult(Activity.RESULT_CANCELED)
        finish()
    })
}
