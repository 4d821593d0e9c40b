package kr.co.weltalor.home2.widget

/**
 * Asks for the action on the history entry with this id; isGuest tells a guest key from a family
 * key, and name, which may be null, is the key holder's name.
 */
interface KeyActionListener {
    fun onKeyAction(historyID: String, isGuest: Boolean, name: String?)
}
