/*
 * Shows either a web page or an HTML snippet in a WebView under a toolbar with a back arrow. A
 * "url" extra selects the page; without it, the HTML is taken from SessionHandler, where
 * BaseActivity.loadTerms stores it. An optional "title" extra sets the toolbar title and font. The
 * WebView is configured and loaded in loadResources, which runs on the first onStart, after
 * onCreate has set the layout.
 */
package com.jalvivia.purecare

import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.jalsanix.widgets.spToPx
import kotlinx.android.synthetic.main.activity_browser.*

class BrowserActivity : BaseActivity() {

    private var url = ""
    private var content = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url")
        }
        else {
           content = sessionHandler.getIntentData()
        }

        if (intent.hasExtra("title")) {
            supportActionBar?.title = intent.getStringExtra("title")
            toolbar.setTitleFont(R.font.regular)
        }
    }

    override fun loadResources() {
        super.loadResources()
        val textSize = spToPx(16).toInt()
        val webSetting = webView.settings
        webSetting.javaScriptEnabled = true
        webSetting.defaultFixedFontSize = textSize
        // A non-empty url takes precedence; otherwise the stored HTML is wrapped in an html body
        // and loaded as UTF-8 text.
        if (url.isNotEmpty()) {
            webView.loadUrl(url)
        }
        else {
            webView.loadData("<html><body>${content}</body></html>", "text/html", "utf-8")
        }

        // Both overloads load the link in this same WebView and return true, so tapped links open
        // inside this screen.
        webView.webViewClient = object: WebViewClient() {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                view?.loadUrl(request?.url?.toString())
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }
        }
    }
}
