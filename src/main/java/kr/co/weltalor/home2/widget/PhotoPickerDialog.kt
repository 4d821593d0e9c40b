/*
 * Offers three photo sources: gallery, camera and default image. Each one calls
 * PhotoPickerListener and then closes the dialog. The cancel button closes it without any
 * callback.
 */
package kr.co.weltalor.home2.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.oval.R

class PhotoPickerDialog(context: Context, private val photoPickerListener: PhotoPickerListener) : Dialog(context) {

    companion object {
        fun show(context: Context, photoPickerListener: PhotoPickerListener) {
            PhotoPickerDialog(context, photoPickerListener).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_photo_dialog)

        findViewById<TextView>(ResourceIds.ViewIds.button_photo_select).setOnClickListener {
            photoPickerListener.onGalleryClick()
            dismiss()
        }

        findViewById<TextView>(ResourceIds.ViewIds.button_photo_shoot).setOnClickListener {
            photoPickerListener.onCameraClick()
            dismiss()
        }

        // The default-image choice goes to the listener like the others; the dialog itself sets no
        // image.
        findViewById<TextView>(ResourceIds.ViewIds.button_photo_default).setOnClickListener {
            photoPickerListener.onDefaultClick()
            dismiss()
        }

        findViewById<TextView>(ResourceIds.ViewIds.button_cancel).setOnClickListener {
            dismiss()
        }

        // Makes the window background transparent. window!! throws if the dialog has no window.
        window!!.setBackgroundDrawableResource(R.color.color_trans)
    }

    interface PhotoPickerListener {
        fun onGalleryClick()
        fun onCameraClick()
        fun onDefaultClick()
    }
}
