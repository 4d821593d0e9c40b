/*
 * Shows one of three fixed web pages in a WebView, chosen by the "Extra_Web" string, with
 * JavaScript on and caching off. The same key picks both the URL and the toolbar title. An unknown
 * or missing key gives null for both. The hardware back key and the toolbar back button step back
 * through the page history before the activity closes.
 */
package kr.co.weltalor.home2.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.android.synthetic.main.activity_webview.*
import kr.co.weltalor.home2.oval.R

class WebViewActivity : AppCompatActivity() {

    private var webKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)
        // This is null when the extra is missing, which leads to the else branches below.
        webKey = intent.getStringExtra("Extra_Web")

        button_back.setOnClickListener(backClickListener)
        loadWebContent()
    }

    private fun loadWebContent() {
        val webView = web_view
        webView.webViewClient = WebPageClient()
        webView.webChromeClient = WebChromeClient()

        val webSettings = webView.settings
        webSettings.loadWithOverviewMode =true
        // Each load fetches from the network rather than the cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.javaScriptEnabled = true

        // This when and the title when below must list the same keys.
        webView.loadUrl(when (webKey) {
           "Web_Policy" -> getString(R.string.sign_up_policy_url)
           "Web_FAQ" -> getString(R.string.faq_url)
           "Web_Guide" -> getString(R.string.manual_url)
            else -> null
        })

        val title = when (webKey) {
            "Web_Policy" -> getString(R.string.sign_up_policy_title)
            "Web_FAQ" -> getString(R.string.faq)
            "Web_Guide" -> getString(R.string.manual_title)
            else -> null
        }

        text_toolbar_title.text = title
    }

    override fun onBackPressed() {
        web_view.run {
            // The toolbar button reaches here through backClickListener; it closes the activity
            // only once there is no history left.
            if (web_view.canGoBack()) goBack()
            else super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consumes Back while there is history. Otherwise the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web_view.canGoBack()) {
            web_view.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private val backClickListener = View.OnClickListener { view ->
        if (view.id == R.id.button_back) onBackPressed()
    }

    /**
     * Both overrides only delegate to super, so pages load as the default client would.
     */
    private class WebPageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }
    }
}
