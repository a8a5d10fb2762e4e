/*
 * Runs tabbed modal views for JavaScript. `open` creates a `ModalView` keyed by the opening call's
 * `callbackId`. The other plugin methods find that view through the `tabId` argument they receive.
 * `handleOnStart` stores the running plugin in the companion, so the static `notifyListeners` can
 * send events tagged with a call's `callbackId`. Activity results with request code 90 go to
 * whatever `ModalView.instance` is current.
 */
package com.fendator.capacitor.plugin.Tabs

import android.app.Activity
import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.WeakHashMap

@CapacitorPlugin(name = "FendatorTabs", permissions = [], requestCodes = [90])
class FendatorTabs : Plugin() {
  // Instance handling
  companion object {
    private var _instance: FendatorTabs? = null
    /**
     * Throws until `handleOnStart` has run at least once.
     */
    val instance: FendatorTabs
      get() = _instance ?: throw Exception("TabsPlugin not initialized!")

    /**
     * The event carries the call's `callbackId` as `tabId`, which is the same key `open` files the
     * modal under. The event data is nested under `result`.
     */
    fun notifyListeners(call: PluginCall, event: Event, data: JSObject) {
      val eventData = JSObject()
      eventData.put("tabId", call.callbackId)
      eventData.put("result", data)

      instance.notifyListeners(event.eventName, eventData)
    }
  }

  override fun handleOnStart() {
    super.handleOnStart()
    _instance = this
  }

  /**
   * Code 90 matches `requestCodes` in the annotation. A cancelled result or one without an Intent
   * still reaches the modal, as a null Uri.
   */
  protected override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // only handle file upload
    if (requestCode != 90)
      return
    Logger.info("Got file upload intent result.")
    if (ModalView.instance == null) {
      Logger.info("onActivityResult: ModalView.instance is null (already closed)")
      return
    }
    if (data == null || resultCode != Activity.RESULT_OK) {
      ModalView.instance!!.onFileUploadSelected(null)
      return
    }
    ModalView.instance!!.onFileUploadSelected(data.data)
  }

  // Events
  enum class Event(val eventName: String) {
    CLOSED("closed"),
    BUTTON_PRESSED("buttonPressed"),
    LOAD_STARTED("loadStarted"),
    LOAD_FINISHED("loadFinished"),
    LOAD_ERROR("loadError")
  }

  // Plugin implementation.
  // FIXME: Leaks memory as no modal views get removed, only overwritten.
  val modalViews = WeakHashMap<String, ModalView>()

  /**
   * Rejects the call and returns null when `tabId` is missing or unknown. Callers return straight
   * away on null, so each call is settled only once.
   */
  private fun getTabModal(call: PluginCall): ModalView? {
    val tabId = call.getString("tabId")
    if (tabId == null) {
      call.reject("`tabId` not provided")
      return null
    }
    val modalView = modalViews[tabId]
    if (modalView == null) {
      call.reject("No tab found with tabId: " + tabId)
      return null
    }
    return modalView
  }

  /**
   * The call is handed to `openModal` rather than resolved here. A second `open` with the same
   * `callbackId` replaces the stored view.
   */
  @PluginMethod
  fun open(call: PluginCall) {
    // drop old modal (if any)
    modalViews[call.callbackId] = ModalView()
    modalViews[call.callbackId]!!.openModal(call)
  }

  @PluginMethod
  fun close(call: PluginCall) {
    val modalView = getTabModal(call) ?: return
    modalView.close()
    call.resolve()
  }

  @PluginMethod
  fun setTitle(call: PluginCall) {
    val modalView = getTabModal(call) ?: return
    val title = call.getString("title")
    if (title == null) {
      call.reject("`title` not provided")
      return
    }
    modalView.setTitle(title)
    call.resolve()
  }

  @PluginMethod
  fun openUrl(call: PluginCall) {
    val modalView = getTabModal(call) ?: return
    val url = call.getString("url")
    if (url == null) {
      call.reject("`url` not provided")
      return
    }
    // The WebView change runs on the main thread. The call resolves only after the change, inside
    // the block.
    bridge.executeOnMainThread {
      modalView.webView.loadUrl(url)
      call.resolve()
    }
  }

  @PluginMethod
  fun setRightButton(call: PluginCall) {

    val modalView = getTabModal(call) ?: return

    val title = call.getString("title")
    val icon = call.getString("icon")
    // Either field is enough. A missing one is stored as null in the button object.
    if (title == null && icon == null) {
      call.reject("`title` or `icon` should be provided")
      return
    }
    val button = JSObject()
    button.put("title", title)
    button.put("icon", icon)
    bridge.executeOnMainThread {
      modalView.setRightButton(button)
      call.resolve()
    }
  }
}
