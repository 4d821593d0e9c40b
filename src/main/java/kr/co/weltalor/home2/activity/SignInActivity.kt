/*
 * Entry screen whose two buttons both open PhoneAuthActivity, the sign-up button adding a flag
 * extra; the screen closes itself once that activity reports success.
 */
package kr.co.weltalor.home2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.oval.R

class SignInActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        findViewById<Button>(ResourceIds.ViewIds.button_sign_in).setOnClickListener(clickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_sign_up).setOnClickListener(clickListener)
    }

    private val clickListener = View.OnClickListener { view ->
        val intent = Intent(applicationContext, PhoneAuthActivity::class.java)
        // Only sign-up adds Extra_SignUp; sign-in starts the same screen without it.
        if (view.id == R.id.button_sign_up) {
            intent.putExtra("Extra_SignUp", true)
        }
        startActivityForResult(intent, 4)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, such as a cancel, leaves the sign-in screen open so the user can
        // try again.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) finish()
        }
    }

}
