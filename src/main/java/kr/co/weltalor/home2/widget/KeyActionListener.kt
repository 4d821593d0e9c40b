package kr.co.weltalor.home2.widget

/**
 * Reports the outcome of an action on the key with this id; message may be null.
 */
interface KeyActionListener {
    fun onKeyAction(keyId: String, successful: Boolean, message: String?)
}
