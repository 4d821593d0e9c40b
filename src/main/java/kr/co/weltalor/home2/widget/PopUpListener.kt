/*
 * Two-button callback contract; onCancel has an empty default, so implementers must override only
 * onConfirm.
 */
package kr.co.weltalor.home2.widget

interface PopUpListener {
    fun onConfirm()

    fun onCancel() {}
}
