/*
 * Captures one JPEG of an ID document or a selfie and hands its file path back to the caller
 * through an activity result contract. The caller launches TakePictureContract with a mode, and
 * the mode's ordinal travels in an intent extra. onCreate reads that extra back and uses it to
 * pick the lens, the flash checkbox visibility, the title text and the overlay border. When the
 * camera delivers the picture, it is written to a per-mode file in the cache directory and
 * returned as a file URI with RESULT_OK, or the activity returns RESULT_FAILURE on storage or
 * camera errors. parseResult maps these codes back to Success, Canceled or Failure, and
 * deleteTempFiles removes the cached captures.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.ContentLoadingProgressBar
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.tornelia.icedroidplus.core.mobilekey.AuthenticatedUserActivity
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.DocumentBorderDrawable
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.SelfieBorderDrawable
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.SizeSelectors
import java.io.File

class TakeIdPictureActivity : AuthenticatedUserActivity() {

    companion object {
        private const val TAG = "TakePictureActivity"

        const val EXTRA_TAKE_PICTURE_MODE = "extra_take_picture_mode"
        const val RESULT_FAILURE = 2

        /**
         * Builds the same cache file names that onPictureTaken writes, one per enum value, so
         * every mode's capture is covered. runCatching keeps any exception thrown by delete from
         * reaching the caller.
         */
        fun deleteTempFiles(context: Context) {
            TakePictureMode.values().forEach { mode ->
                File(context.cacheDir, "capture-${mode.name}.jpeg").apply {
                    runCatching { delete() }
                }
            }
        }
    }

    enum class TakePictureMode {
        DOCUMENT,
        SELFIE
    }

    class TakePictureContract : ActivityResultContract<TakePictureMode, TakePictureResult>() {
        override fun createIntent(context: Context, input: TakePictureMode): Intent {
            // The mode is sent as its ordinal, and onCreate indexes TakePictureMode.values() with
            // it, so both sides depend on the enum's declaration order.
            return Intent(context, TakeIdPictureActivity::class.java)
                .putExtra(EXTRA_TAKE_PICTURE_MODE, input.ordinal)
        }

        /**
         * RESULT_OK still becomes Failure when there is no intent, no data URI or an empty path.
         * Every code other than RESULT_OK and RESULT_CANCELED, including RESULT_FAILURE (2), also
         * becomes Failure.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): TakePictureResult {
            return when (resultCode) {
                RESULT_CANCELED -> TakePictureResult.Canceled
                RESULT_OK -> {
                    if (intent?.data?.path.isNullOrEmpty()) {
                        TakePictureResult.Failure
                    } else {
                        TakePictureResult.Success(requireNotNull(intent?.data?.path))
                    }
                }
                else -> TakePictureResult.Failure
            }
        }
    }

    sealed class TakePictureResult {
        class Success(val path: String) : TakePictureResult()
        object Canceled : TakePictureResult()
        object Failure : TakePictureResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_verify_take_picture)

        // Configure back button
        findViewById<ImageView>(R.id.arrowBack).setOnClickListener {
            // RESULT_CANCELED is mapped to TakePictureResult.Canceled by parseResult.
            setResult(RESULT_CANCELED)
            finish()
        }

        // Configure capture button
        findViewById<AppCompatImageButton>(R.id.takePictureButton).setOnClickListener {
            // Disabling the button before takePicture blocks a second capture request while the
            // first is still pending. The button is not re-enabled here, because the picture,
            // storage-failure and error paths all finish the activity.
            findViewById<AppCompatImageButton>(R.id.takePictureButton).isEnabled = false
            findViewById<CameraView>(R.id.cameraView).takePicture()
        }

        // Configure mode properties
        val mode = TakePictureMode.values()[intent.getIntExtra(
            EXTRA_TAKE_PICTURE_MODE,
            TakePictureMode.DOCUMENT.ordinal
        )]
        // When the extra is absent, the mode defaults to DOCUMENT. Any mode other than DOCUMENT
        // takes the else branch, so SELFIE uses the front lens and hides the flash checkbox.
        when (mode) {
            TakePictureMode.DOCUMENT -> {
                findViewById<CheckBox>(R.id.cameraFlashView).visibility = View.VISIBLE
                findViewById<CameraView>(R.id.cameraView).facing = Facing.BACK
                findViewById<TextViewPlus>(R.id.takePictureDescription).text =
                    IceDescriptions.get(this, "idVerification", "documentFrontImageTitle")
                findViewById<ImageView>(R.id.takePictureOverlayBorderView).setImageDrawable(
                    DocumentBorderDrawable(this)
                )
            }
            else -> {
                findViewById<CheckBox>(R.id.cameraFlashView).visibility = View.INVISIBLE
                findViewById<CameraView>(R.id.cameraView).facing = Facing.FRONT
                findViewById<TextViewPlus>(R.id.takePictureDescription).text =
                    IceDescriptions.get(this, "idVerification", "selfImageTitle")
                findViewById<ImageView>(R.id.takePictureOverlayBorderView).setImageDrawable(
                    SelfieBorderDrawable(this)
                )
            }
        }

        // Setup camera
        findViewById<CameraView>(R.id.cameraView).apply {
            addCameraListener(object : CameraListener() {
                override fun onPictureTaken(result: PictureResult) {
                    // Uses the same name pattern that deleteTempFiles rebuilds, so a later capture
                    // in the same mode overwrites the earlier file.
                    val output = File(cacheDir, "capture-${mode.name}.jpeg")
                    // The callback receives null when the picture could not be written. The
                    // activity finishes only after the write has completed or failed, so the
                    // result is always set before finish.
                    result.toFile(output) { file: File? ->
                        if (file == null) {
                            IceLogger.e(TAG, "Took a picture but can't store!")
                            setResult(RESULT_FAILURE)
                        } else {
                            IceLogger.d(TAG, "Took a picture and stored at ${file.path}")
                            // addressed to this app, so the file URI does not count as leaving it
                            setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)).setPackage(packageName))
                        }
                        finish()
                    }
                }

                override fun onCameraError(exception: CameraException) {
                    IceLogger.e(TAG, "Failed to take a picture", exception)
                    setResult(RESULT_FAILURE)
                    finish()
                }

                override fun onPictureShutter() {
                    // Shows progress from the shutter until the result callback finishes the
                    // activity.
                    this@TakeIdPictureActivity.findViewById<ContentLoadingProgressBar>(R.id.takePictureProgressView).visibility = View.VISIBLE
                }

                override fun onCameraOpened(options: CameraOptions) {
                    // The flash checkbox switches between exactly OFF and TORCH, so it stays
                    // visible only when the camera supports both. Selfie mode leaves the checkbox
                    // invisible.
                    if (mode == TakePictureMode.DOCUMENT) {
                        this@TakeIdPictureActivity.findViewById<CheckBox>(R.id.cameraFlashView).visibility =
                            if (!options.supportedFlash.containsAll(listOf(Flash.OFF, Flash.TORCH))) {
                                View.INVISIBLE
                            } else {
                                View.VISIBLE
                            }
                    }
                }
            })
            // Prefers the biggest size of at most 4,000,000 pixels. For example, 2560x1560
            // (3,993,600) passes, while 4032x3024 (12,192,768) does not. If no size meets the
            // limit, the or falls back to the biggest size overall.
            setPictureSize(
                SizeSelectors.or(
                    SizeSelectors.and(SizeSelectors.maxArea(4000000), SizeSelectors.biggest()),
                    SizeSelectors.biggest()
                )
            )
            setPictureFormat(PictureFormat.JPEG)
            // Binding to the activity lifecycle lets CameraView open and close the camera as the
            // activity resumes and pauses.
            setLifecycleOwner(this@TakeIdPictureActivity)
        }

        // Setup camera controls
        findViewById<CheckBox>(R.id.cameraFlashView).setOnCheckedChangeListener { _, isChecked ->
            findViewById<CheckBox>(R.id.cameraFlashView).isEnabled = false
            // The checkbox is disabled before the flash mode changes and re-enabled by a post to
            // the next main-thread message, so toggles made in between are ignored.
            findViewById<CameraView>(R.id.cameraView).flash = if (isChecked) Flash.TORCH else Flash.OFF
            findViewById<CheckBox>(R.id.cameraFlashView).post {
                findViewById<CheckBox>(R.id.cameraFlashView).isEnabled = true
            }
        }
    }
}
