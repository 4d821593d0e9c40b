/*
 * Uploads the logger's current file to Firebase Storage, one upload at a time. A non-null
 * contextRef marks an upload in flight, so a second call only reports "Uploading..." and returns.
 * When an upload succeeds, the local log file is deleted. When it completes, whether it succeeded
 * or failed, the stream is closed and contextRef is reset so the next call can run. Each status
 * message goes to the debug log, and also to a toast when notifyUser is true.
 */
package kr.co.weltalor.home2

import android.content.Context
import android.os.Build
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import kr.co.fenvalix.doorlock.Logger
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference

object LogUploader {
    /**
     * Holds the application context weakly, so a pending upload does not keep it alive.
     */
    private var contextRef: WeakReference<Context?>? = null

    fun upload(context: Context, notifyUser: Boolean) {
        if (contextRef != null) {
            log(context, notifyUser, "Uploading...")
            return
        }

        // A null log path reports "LogFile Error" and starts nothing.
        val logFilePath = Logger.getLogFilePath(null) ?: run {
            log(context, notifyUser, "LogFile Error")
            return
        }

        var inputStream : FileInputStream? = null
        try {
            // The file is opened before contextRef is set. If opening fails, the catch runs with
            // contextRef still null, so a later call can try again.
            inputStream = FileInputStream(File(logFilePath))

            contextRef?.clear()
            contextRef = WeakReference<Context?>(context.applicationContext)

            contextRef?.let {
                val storage = FirebaseStorage.getInstance()
                // The object name is "HomeV2_" plus epoch milliseconds, for example
                // HomeV2_1234567890123.
                val reference = storage.getReference(String.format("HomeV2_%s", System.currentTimeMillis().toString()))
                val metadata = StorageMetadata.Builder()
                    .setContentType("text/plain")
                    .setCustomMetadata("Model", Build.MODEL)
                    .setCustomMetadata("OS", Build.VERSION.RELEASE)
                    .setCustomMetadata("Phone", FirebaseInstanceId.getInstance().id)
                    .setCustomMetadata("Path", logFilePath)
                    .build()

                log(it.get(), notifyUser, "Upload Start : 0321823_007bbb7")

                // putStream runs asynchronously. The listeners fire later, on the main thread by
                // default, after upload has already returned.
                reference.putStream(inputStream, metadata)
                    .addOnFailureListener(OnFailureListener { e -> log(it.get(), notifyUser, "Upload failure : $e") })
                    .addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot> { _ ->
                        File(Logger.getLogFilePath(null)).delete()
                        log(it.get(), notifyUser, "Upload Completed")
                    })
                    .addOnCompleteListener(OnCompleteListener<UploadTask.TaskSnapshot> { _ ->
                        inputStream.close()
                        it.clear()
                        // Setting the field back to null, not just clearing the reference, is what
                        // lets the check at the top admit the next upload.
                        contextRef = null
                    })
            }
        } catch (e: Exception) {
            // The stream is null here if the file itself failed to open.
            inputStream?.close()

            Logger.logException(Logger.Level.USER, "upload : ", e)
            log(context, notifyUser, "LogFile Open Error")
        }
    }

    private fun log(context: Context?, notifyUser : Boolean, message : String) {
        Logger.debug(Logger.Level.SYSTEM, "LogUploader : $message")

        // Toasts are shown only when the caller asked to notify the user; otherwise the message
        // goes only to the debug log.
        if (notifyUser) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
