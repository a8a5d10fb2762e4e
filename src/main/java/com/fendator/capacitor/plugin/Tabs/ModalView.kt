/*
 * openModal checks for a url, then on the UI thread builds the dialog from modal_view and wires
 * its buttons and WebView clients to send events through FendatorTabs. It then loads the url,
 * shows the dialog and resolves with the callbackId as tabId. instance points to the tab shown
 * last and is cleared on dismiss only if it is still this tab. close, setTitle and setRightButton
 * use views that openModal sets, so they need it to have run first. File chooser results come back
 * in through onFileUploadSelected.
 */
package com.fendator.capacitor.plugin.Tabs

import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import com.fendator.capacitor.R
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

/**
 * One in-app tab: a full-screen dialog over the bridge's activity with a close button, the title,
 * an optional right button and its own WebView. Its events carry the open call's callbackId.
 */
class ModalView {
  lateinit var webView: WebView
  private lateinit var dialog: Dialog
  private lateinit var titleView: TextView
  private lateinit var rightButton: Button
  /**
   * The chooser callback still waiting for an answer; only one is kept at a time.
   */
  private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

  companion object {
    var instance: ModalView? = null
  }

  fun openModal(call: PluginCall) {
    val url = call.getString("url")
    // The call is rejected before any dialog is built.
    if (url == null) {
      call.reject("`url` not provided")
      return
    }
    val activity = FendatorTabs.instance.activity
    activity.runOnUiThread {
      dialog = Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
      dialog.setContentView(R.layout.modal_view)
      titleView = dialog.findViewById(R.id.modal_title)
      titleView.text = call.getString("title") ?: ""
      rightButton = dialog.findViewById(R.id.modal_right_button)
      rightButton.setOnClickListener {
        FendatorTabs.notifyListeners(call, FendatorTabs.Event.BUTTON_PRESSED, JSObject())
      }
      // The close button and close() both end in the dismiss listener, which sends CLOSED.
      dialog.findViewById<Button>(R.id.modal_close_button).setOnClickListener { dialog.dismiss() }
      dialog.setOnDismissListener {
        // A tab opened later may already have replaced instance; only this tab's own entry is
        // cleared.
        if (instance === this) instance = null
        FendatorTabs.notifyListeners(call, FendatorTabs.Event.CLOSED, JSObject())
      }

      webView = dialog.findViewById(R.id.modal_web_view)
      webView.settings.javaScriptEnabled = true
      webView.settings.domStorageEnabled = true
      webView.webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
          FendatorTabs.notifyListeners(call, FendatorTabs.Event.LOAD_STARTED, JSObject().put("url", url))
        }

        override fun onPageFinished(view: WebView, url: String) {
          FendatorTabs.notifyListeners(call, FendatorTabs.Event.LOAD_FINISHED, JSObject().put("url", url))
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
          // Errors from subresources are ignored; only a main-frame failure sends LOAD_ERROR with
          // its url and message.
          if (!request.isForMainFrame) return
          val data = JSObject().put("url", request.url.toString()).put("message", error.description.toString())
          FendatorTabs.notifyListeners(call, FendatorTabs.Event.LOAD_ERROR, data)
        }
      }
      webView.webChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
          // A chooser request that was never answered gets null, which cancels it, before the new
          // callback is kept.
          fileUploadCallback?.onReceiveValue(null)
          fileUploadCallback = callback
          // The result comes back through FendatorTabs.handleOnActivityResult (request code 90).
          activity.startActivityForResult(params.createIntent(), 90)
          // Returning true tells the WebView the app will answer the callback.
          return true
        }
      }
      webView.loadUrl(url)

      dialog.show()
      instance = this
      // The same callbackId is carried by every event this tab sends.
      call.resolve(JSObject().put("tabId", call.callbackId))
    }
  }

  fun close() {
    // Posted through the WebView, so a caller on another thread gets the dismiss run on the view's
    // thread.
    webView.post { dialog.dismiss() }
  }

  fun setTitle(title: String) {
    titleView.post { titleView.text = title }
  }

  // The button shows its title, else its icon's name, as its word.
  fun setRightButton(button: JSObject) {
    rightButton.text = button.getString("title") ?: button.getString("icon")
    rightButton.visibility = View.VISIBLE
  }

  fun onFileUploadSelected(uri: Uri?) {
    // A null uri cancels the chooser; otherwise the one file is passed as a one-element array. The
    // callback is then cleared so it cannot be answered twice.
    fileUploadCallback?.onReceiveValue(uri?.let { arrayOf(it) })
    fileUploadCallback = null
  }
}
