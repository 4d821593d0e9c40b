/*
 * Lets the signed-in user view and edit a profile (name, photo, phone number and service type),
 * reading and writing everything through the shared FireStoreManager singleton. A photo change
 * runs as a chain of callbacks. The picker dialog goes through the permission check to
 * dispatchImageSource, which opens the gallery or camera. The returned image is sent to a square
 * UCrop crop written to a fresh file, and the cropped file is read, Base64-encoded and uploaded
 * before refreshProfile redraws the screen. The name is saved only when the user leaves through
 * onBackPressed, and each write runs inside LoadingDialog.createDialogwithCoroutine, refreshing or
 * finishing only when it reports success.
 */
package kr.co.weltalor.home2.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.Base64
import android.view.View
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.activity_profile.*
import kr.co.fenvalix.doorlock.Logger
import kr.co.fenvalix.doorlock.Logger.Level.TRACE
import kr.co.fenvalix.doorlock.Logger.Level.USER
import kr.co.weltalor.home2.entity.DeviceInfo
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.PhotoPickerDialog
import kr.co.weltalor.home2.widget.PopUpListener
import kr.co.weltalor.home2.widget.internationalFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ProfileActivity : BaseActivity() {

	/**
	 * Set by every createImageFile call to the absolute path of the file it just named.
	 */
	private var currentPhotoPath: String? = null
	val firebaseManager = FireStoreManager.getInstance()
	/**
	 * FileProvider uri handed to the camera as EXTRA_OUTPUT; it starts as Uri.EMPTY until
	 * openCamera sets it.
	 */
	private var captureUri: Uri = Uri.EMPTY
	/**
	 * Content uri returned by the gallery, used as the crop source.
	 */
	private var pickedUri: Uri = Uri.EMPTY
	/**
	 * File uri the cropper writes to; a new file is named for every gallery or camera result.
	 */
	private var cropOutputUri: Uri = Uri.EMPTY

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_profile)

		// Tapping the field shows the cursor and moves it to the end of the current text.
		edit_profile_name.setOnClickListener {
			edit_profile_name.isCursorVisible = true
			edit_profile_name.setSelection(edit_profile_name.text.length)
		}

		button_back.setOnClickListener(clickListener)
		button_withdrawal.setOnClickListener(clickListener)
		image_view_profile.setOnClickListener(clickListener)
		layout_phone_num.setOnClickListener(clickListener)
		button_service_type.setOnClickListener(clickListener)

		refreshProfile()
	}

	/**
	 * Redraws the screen from cached state without fetching. A null profile leaves the name empty,
	 * and with no image uri the view is passed an empty string instead.
	 */
	private fun refreshProfile() {
		val profile = firebaseManager.profile
		val auth = firebaseManager.auth
		profile?.imageUri?.let {
			image_view_profile.setImageURI(it)
		} ?: run {
			image_view_profile.setImageURI("")
		}
		edit_profile_name.setText(profile?.name)
		text_profile_phone_num.text = auth?.phoneNumber.internationalFormat
		// When user is null the checkbox keeps its previous state, and the label below still
		// follows whatever that state is.
		firebaseManager.user?.run {
			check_service_type.isChecked = isBackground()
		}
		check_service_type.text = if (check_service_type.isChecked)
		                             getString(R.string.service_type_background) else getString(R.string.service_type_foreground)

	}

	/**
	 * Saves the name only if the field is non-empty and differs from the cached name. With "Kim"
	 * cached and "Kim" typed, the activity closes at once. If updateUserName returns false, the
	 * activity stays open with the typed text intact.
	 */
	override fun onBackPressed() {
		if (edit_profile_name.text.isNotEmpty() && edit_profile_name.text.toString() != firebaseManager.profile?.name) {
			LoadingDialog.createDialogwithCoroutine(this) {
				if (firebaseManager.updateUserName(edit_profile_name.text.toString()))
					super.onBackPressed()
			}
		} else
			super.onBackPressed()
	}

	private fun openGallery() {
		// ACTION_PICK over image content; the chosen uri comes back in onActivityResult under
		// REQUEST_GALLERY.
		val intent = Intent(Intent.ACTION_PICK)
		intent.type = android.provider.MediaStore.Images.Media.CONTENT_TYPE
		intent.type = "image/*"
		startActivityForResult(intent, REQUEST_GALLERY)
	}

	private fun openCamera() {
		// The camera is launched only when external storage is mounted and some app can handle
		// ACTION_IMAGE_CAPTURE. If createImageFile throws, nothing is launched.
		val state = Environment.getExternalStorageState()
		if (state == Environment.MEDIA_MOUNTED) {
			val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			if (intent.resolveActivity(packageManager) != null) {
				var photoFile: File? = null
				try {
					photoFile = createImageFile()
				} catch (e: IOException) {
					e.printStackTrace()
				}

				if (photoFile != null) {
					captureUri = FileProvider.getUriForFile(this,
					                                        packageName,
					                                        photoFile)
					intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
					// The REQUEST_CAPTURE branch crops captureUri, so captureUri has to be set
					// before this launch.
					startActivityForResult(intent, REQUEST_CAPTURE)
				}
			}
		} else
			Logger.info(USER, "Storage space inaccessible")
	}

	/**
	 * Names the file after the current time in milliseconds, so 12345 gives "12345.jpg", inside an
	 * "ireh" folder under the external Pictures directory, creating the folder if it is missing.
	 * The file itself is not created here; the camera or the cropper writes it.
	 */
	fun createImageFile(): File {
		// Create an image file name
		val timeStamp = System.currentTimeMillis().toString()
		val imageFileName = timeStamp + ".jpg"
		val storageDir = File(Environment.getExternalStorageDirectory().toString() + "/Pictures", "ireh")
		if (!storageDir.exists()) {
			Logger.info(USER, "storageDir does not exist : $storageDir")
			storageDir.mkdirs()
		}
		Logger.info(TRACE, "storageDir exists : $storageDir")
		val image = File(storageDir,
		                 imageFileName)
		currentPhotoPath = image.absolutePath
		return image
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Any result other than RESULT_OK, including a cancel from the camera, gallery, cropper or
		// phone screen, is dropped before the request code is looked at.
		if (resultCode != Activity.RESULT_OK)
			return
		when (requestCode) {
			// A missing data Intent is replaced by an empty one so handleCropResult always
			// receives a non-null argument.
			UCrop.REQUEST_CROP       -> handleCropResult(data ?: Intent())
			REQUEST_GALLERY          -> {
				// Proceeds only if the gallery returned a uri; the cropper then reads that uri and
				// writes a newly named file.
				data?.data?.let {
					try {
						val destinationFile = createImageFile()
						pickedUri = data.data!!
						cropOutputUri = Uri.fromFile(destinationFile)
						applyCropOptions(applyCropSize(UCrop.of(pickedUri, cropOutputUri))).start(this)
					} catch (e: Exception) {
						e.printStackTrace()
						Logger.error(USER, "Error : importing from album")
					}
				}
			}
			REQUEST_CAPTURE          -> {
				// No data check here: the camera writes into captureUri, which becomes the crop
				// source.
				try {
					val destinationFile = createImageFile()
					cropOutputUri = Uri.fromFile(destinationFile)
					applyCropOptions(applyCropSize(UCrop.of(captureUri, cropOutputUri))).start(this)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
			REQUEST_UPDATE_PROFILE_NUM -> {
				// PhoneAuthActivity has updated auth by now, so the number is reread rather than
				// passed back in the Intent.
				val auth = FireStoreManager.getInstance().auth
				text_profile_phone_num.text = auth?.phoneNumber
			}
		}
	}

	/**
	 * Locks the crop frame to 1:1 and caps the saved image at 512 by 512 pixels.
	 */
	private fun applyCropSize(uCrop: UCrop): UCrop {
		var newUCrop = uCrop.withAspectRatio(1f, 1f)
		try {
			newUCrop = newUCrop.withMaxResultSize(512, 512)
		} catch (e: NumberFormatException) {
			Logger.logException(USER, "Number please", e)
		}
		return newUCrop
	}

	private fun applyCropOptions(uCrop: UCrop): UCrop {
		val options = UCrop.Options()
		// JPEG at quality 60 keeps the encoded upload small. Free-style crop is turned off so the
		// 1:1 frame set in applyCropSize cannot be resized.
		options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
		options.setCompressionQuality(60)
		options.b(true)
		options.setFreeStyleCropEnabled(false)
		options.a(true)
		options.setToolbarColor(ContextCompat.getColor(this, R.color.color_statusbar))
		options.setStatusBarColor(ContextCompat.getColor(this, R.color.color_statusbar))

		return uCrop.withOptions(options)
	}

	/**
	 * Reads the whole cropped file into memory in 1024-byte chunks and Base64-encodes it with flag
	 * 0 (Base64.DEFAULT). It uploads the result through updateProfileImage and redraws only on
	 * success. If UCrop returns no output uri, nothing is uploaded.
	 */
	private fun handleCropResult(result: Intent) {
		LoadingDialog.createDialogwithCoroutine(this) {
			result.let {
				val resultUri = UCrop.getOutput(it)
				if (resultUri != null) {
					val inputstream = contentResolver.openInputStream(resultUri)
					val baos = ByteArrayOutputStream()
					val buffer = ByteArray(1024)
					var len = inputstream.read(buffer)
					while (len != -1) {
						baos.write(buffer, 0, len)
						len = inputstream.read(buffer)
					}
					inputstream.close()
					val byteAry = baos.toByteArray()

					val encoded = Base64.encodeToString(byteAry, 0)
					if (firebaseManager.updateProfileImage(encoded))
						refreshProfile()
				}
			}
		}
	}

	/**
	 * This property is initialized during construction, before onCreate runs, so it is already set
	 * when onCreate registers it on the views.
	 */
	private val clickListener = View.OnClickListener { v ->
		when (v.id) {
			R.id.button_back         -> {
				onBackPressed()
			}
			R.id.image_view_profile  -> {
				// Gallery and camera both go through the permission check first. The default
				// choice sends an empty string to updateProfileImage and redraws on success.
				PhotoPickerDialog.show(this, object : PhotoPickerDialog.PhotoPickerListener {
					override fun onGalleryClick() {
						requestStoragePermission(REQUEST_GALLERY)
					}

					override fun onCameraClick() {
						requestStoragePermission(REQUEST_CAPTURE)
					}

					override fun onDefaultClick() {
						LoadingDialog.createDialogwithCoroutine(this@ProfileActivity) {
							if (firebaseManager.updateProfileImage(""))
								refreshProfile()
						}
					}
				})

			}
			// On confirm, the loading coroutine is suspended by suspendCoroutine until the
			// deleteUser call reports back through onComplete. On success the user is signed out
			// and the activity finishes with RESULT_OK; otherwise a network error popup is shown
			// and the activity stays open.
			R.id.button_withdrawal   -> {
				CustomDialog.showWithButtons(this@ProfileActivity,
				                             getString(R.string.popup_delete_user_title),
				                             getString(R.string.popup_delete_user_message),
				                             getString(R.string.popup_delete_user),
				                             getString(R.string.popup_cancel),
				                             object : PopUpListener {
					                             override fun onConfirm() {
						                             LoadingDialog.createDialogwithCoroutine(this@ProfileActivity) {
							                             suspendCoroutine<Boolean> { continuation ->
								                             DeliveryFunctions.request("deleteUser",
								                                                       object : ResultCallback<HttpsCallableResult> {
									                                                       override fun onCancled() {}

									                                                       override fun onComplete(task: Task<HttpsCallableResult>) {
										                                                       if (task.isSuccessful) {
											                                                       FireStoreManager.getInstance().signOut()
											                                                       setResult(Activity.RESULT_OK)
											                                                       finish()
										                                                       } else {
											                                                       CustomDialog.showWithTitle(this@ProfileActivity,
											                                                                                  getString(R.string.popup_network_error_title),
											                                                                                  getString(R.string.popup_network_error_message))
										                                                       }
										                                                       // Runs after either branch, so the suspended
										                                                       // coroutine and its loading dialog end once per
										                                                       // completed call.
										                                                       continuation.resume(task.isSuccessful)
									                                                       }
								                                                       })
							                             }
						                             }
					                             }

					                             override fun onCancel() {}
				                             },
				                             null)
			}
			R.id.layout_phone_num    -> {
				// The "Extra_Profile" flag is passed to PhoneAuthActivity, and its result returns
				// under REQUEST_UPDATE_PROFILE_NUM.
				val intent = Intent(applicationContext, PhoneAuthActivity::class.java)
				intent.putExtra("Extra_Profile", true)
				startActivityForResult(intent, REQUEST_UPDATE_PROFILE_NUM)
			}
			R.id.button_service_type -> {
				LoadingDialog.createDialogwithCoroutine(this@ProfileActivity) {
					// Requests the opposite of the current checkbox. Checked (background) asks for
					// foreground, and unchecked asks for background. refreshProfile then redraws
					// the checkbox from user.isBackground().
					if (firebaseManager.updateServiceType(if (!check_service_type.isChecked) DeviceInfo.SERVICE_TYPE_BACKGROUND else DeviceInfo.SERVICE_TYPE_FOREGROUND))
						refreshProfile()
				}
			}
		}
	}

	private fun requestStoragePermission(requestCode: Int) {
		// Below API 23 there are no runtime permissions, so the source opens directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			dispatchImageSource(requestCode == REQUEST_GALLERY)
		} else {
			// The source's request code doubles as the permission request code, letting
			// onRequestPermissionsResult tell gallery from camera. Camera checks only CAMERA but
			// asks for both CAMERA and WRITE_EXTERNAL_STORAGE.
			when (requestCode) {
				REQUEST_CAPTURE -> {
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
					} else
						dispatchImageSource(requestCode == REQUEST_GALLERY)
				}
				REQUEST_GALLERY -> {
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
					} else
						dispatchImageSource(requestCode == REQUEST_GALLERY)
				}
			}
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// If request is cancelled, the result arrays are empty.
		if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			dispatchImageSource(requestCode == REQUEST_GALLERY)
	}

	/**
	 * @param isPick if isGallery
	 */
	private fun dispatchImageSource(isPick: Boolean) {
		if (isPick)
			openGallery()
		else
			openCamera()
	}

	/**
	 * These three codes differ from one another. REQUEST_GALLERY and REQUEST_CAPTURE serve as both
	 * activity-result and permission request codes.
	 */
	companion object {
		const val REQUEST_GALLERY = 2
		const val REQUEST_CAPTURE = 3
		const val REQUEST_UPDATE_PROFILE_NUM = 4
	}
}
