/*
 * Declares a callback that receives a finished Task or a cancellation.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.Task

interface ResultCallback<T> {
    fun onComplete(task: Task<T>)
    fun onCancled()
}
