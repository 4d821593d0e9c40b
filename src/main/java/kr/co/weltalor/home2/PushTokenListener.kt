package kr.co.weltalor.home2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import kr.co.fenvalix.doorlock.Logger

internal object PushTokenListener : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        // The token is read only when task.isSuccessful is true; a null result or token is logged as an
        // empty string.
        if (task.isSuccessful) {
            val pushToken = task.result?.token ?: ""
            Logger.info(Logger.Level.USER, "pushToken == $pushToken")
        }
    }
}
