package kr.co.weltalor.home2.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.oval.R

/**
 * Full-screen progress dialog. It cannot be cancelled, so only code holding the reference can
 * close it.
 */
class LoadingDialog
private constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    companion object {
        /**
         * 프로그래스 다이얼로그를 만든다.
         *
         * @param context
         * @return
         */
        fun createDialog(context: Context): Dialog {

            return LoadingDialog(context, R.style.progress_dialog)
        }

        /**
         * 프로그래스 다이얼로그를 보이고 코루틴을 실행한다.
         * 코루틴이 완료되면 다이얼로그를 닫고 완료처리한다.
         *
         * @param context
         */
        fun <T> createDialogwithCoroutine(context: Context, block: suspend () -> T) {
            val loadingDialog = createDialog(context)

            // The dialog shows before block runs and is dismissed once block returns or throws;
            // block's result is discarded.
            launchAsync {
                loadingDialog.show()
                try {
                    block()
                } finally {
                    loadingDialog.dismiss()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_default_loding_dialog)
        window!!.setBackgroundDrawableResource(R.color.color_trans)
        // Back presses and outside touches do not close it.
        setCancelable(false)
    }
}
