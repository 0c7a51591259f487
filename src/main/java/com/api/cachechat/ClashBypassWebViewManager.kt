/*
 * Connects a React Native component to a native WebViewContainer and turns its props and commands
 * into changes on the embedded WebView. Each prop setter only stages its value by copying the
 * view's pendingProps. After a batch of setters, onAfterUpdateTransaction commits the staged props
 * into currentProps and applies them, unless the view is dropped or nothing changed. Commands act
 * on the inner webView only when it exists. Dropping a view clears its callbacks and unregisters
 * its lifecycle and activity listeners.
 */
package com.api.cachechat

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import shared.ViewManagerDelegateImpl
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.ThemedReactContext
import shared.ViewManagerSpec
import shared.WebViewContainer

@ReactModule(
  name = ClashBypassWebViewManager.NAME,
)
/**
 * componentName defaults to NAME, and getName returns it, so one class can be registered under a
 * different component name.
 */
class ClashBypassWebViewManager(
  private val componentName: String = NAME,
) : SimpleViewManager<WebViewContainer>(),
    ViewManagerSpec<WebViewContainer> {

  companion object {
    const val NAME = "ClashBypassWebView"
  }

  /**
   * Created once per manager and returned for every getDelegate call.
   */
  private val delegate: ViewManagerDelegate<WebViewContainer> = ViewManagerDelegateImpl(this)

  override fun getName(): String = componentName

  override fun getDelegate(): ViewManagerDelegate<WebViewContainer> = delegate

  override fun createViewInstance(reactContext: ThemedReactContext): WebViewContainer = WebViewContainer(reactContext)

  /**
   * Maps the native event "topNativeEvent" to the JavaScript prop onNativeEvent.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    return mutableMapOf<String, Any>(
      "topNativeEvent" to mapOf("registrationName" to "onNativeEvent"),
    )
  }

  /**
   * Runs after all setters of one update, so pendingProps holds the full staged set.
   */
  override fun onAfterUpdateTransaction(view: WebViewContainer) {
    super.onAfterUpdateTransaction(view)
    val nextProps = view.pendingProps
    // Compares whole prop objects by value. If a setter writes the same uri again, the copy equals
    // currentProps and nothing is cleared or reapplied.
    if (view.isDropped || view.currentProps == nextProps) {
      return
    }
    // Callbacks from the previous props are cleared before the new props are committed.
    view.clearCallbacks()
    view.currentProps = nextProps
    view.deferredUpdate = false
    // currentProps is already updated here, so another transaction with identical props returns at
    // the equality check. Only deferredUpdate records that these props were committed but not
    // applied.
    if (nextProps.deferUntilVisible && view.isAttachedToWindow && view.windowVisibility == android.view.View.GONE) {
      view.deferredUpdate = true
      return
    }
    view.applyProps()
  }

  override fun onDropViewInstance(view: WebViewContainer) {
    val reactContext = view.reactContext
    // The isDropped guard makes the cleanup run once, even if drop is called again. reactContext
    // may be null, so listener removal is skipped then.
    if (!view.isDropped) {
      view.isDropped = true
      view.clearCallbacks()
      reactContext?.removeLifecycleEventListener(view)
      reactContext?.removeActivityEventListener(view)
    }
    super.onDropViewInstance(view)
  }

  /**
   * Does nothing if there is no webView or no back history. goForward works the same way.
   */
  override fun goBack(view: WebViewContainer) {
    view.webView?.let { webView ->
      if (webView.canGoBack()) {
        webView.goBack()
      }
    }
  }

  override fun goForward(view: WebViewContainer) {
    view.webView?.let { webView ->
      if (webView.canGoForward()) {
        webView.goForward()
      }
    }
  }

  override fun clearCache(view: WebViewContainer, includeDiskFiles: Boolean) {
    view.webView?.clearCache(includeDiskFiles)
  }

  override fun injectJavaScript(view: WebViewContainer, script: String) {
    // The result callback is null, so the script's return value is discarded.
    view.webView?.evaluateJavascript(script, null)
  }

  override fun reload(view: WebViewContainer) {
    view.webView?.reload()
  }

  @ReactProp(defaultBoolean = false, name = "androidReleaseOnBackground")
  override fun setAndroidReleaseOnBackground(view: WebViewContainer, androidReleaseOnBackground: Boolean) {
    // Every setter below only stages a value. Nothing reaches the WebView until
    // onAfterUpdateTransaction.
    view.pendingProps = view.pendingProps.copy(androidReleaseOnBackground = androidReleaseOnBackground)
  }

  @ReactProp(defaultBoolean = true, name = "cacheEnabled")
  override fun setCacheEnabled(view: WebViewContainer, cacheEnabled: Boolean) {
    view.pendingProps = view.pendingProps.copy(cacheEnabled = cacheEnabled)
  }

  /**
   * pendingProps is left unchanged, so a change to this prop alone still compares equal and
   * triggers no reapply.
   */
  @ReactProp(name = "directProxyPort")
  override fun setDirectProxyPort(view: WebViewContainer, directProxyPort: Int) {
    // The port is not applied to this view.
  }

  @ReactProp(defaultBoolean = false, name = "enabled")
  override fun setEnabled(view: WebViewContainer, enabled: Boolean) {
    view.pendingProps = view.pendingProps.copy(enabled = enabled)
  }

  @ReactProp(name = "injectedJavaScript")
  override fun setInjectedJavaScript(view: WebViewContainer, injectedJavaScript: String?) {
    // A null script is stored as "", so clearing the prop equals an already empty value.
    view.pendingProps = view.pendingProps.copy(injectedJavaScript = injectedJavaScript.orEmpty())
  }

  @ReactProp(name = "injectedJavaScriptBeforeContentLoaded")
  override fun setInjectedJavaScriptBeforeContentLoaded(
    view: WebViewContainer,
    injectedJavaScriptBeforeContentLoaded: String?,
  ) {
    view.pendingProps = view.pendingProps.copy(
      injectedJavaScriptBeforeContentLoaded = injectedJavaScriptBeforeContentLoaded.orEmpty(),
    )
  }

  @ReactProp(defaultBoolean = true, name = "injectedJavaScriptBeforeContentLoadedForMainFrameOnly")
  override fun setInjectedJavaScriptBeforeContentLoadedForMainFrameOnly(
    view: WebViewContainer,
    injectedJavaScriptBeforeContentLoadedForMainFrameOnly: Boolean,
  ) {
    view.pendingProps = view.pendingProps.copy(
      injectedJavaScriptBeforeContentLoadedForMainFrameOnly =
        injectedJavaScriptBeforeContentLoadedForMainFrameOnly,
    )
  }

  @ReactProp(name = "revision")
  override fun setRevision(view: WebViewContainer, revision: Int) {
    view.pendingProps = view.pendingProps.copy(revision = revision)
  }

  @ReactProp(name = "routingMode")
  override fun setRoutingMode(view: WebViewContainer, routingMode: String?) {
    // A null routingMode is stored as "blocked".
    view.pendingProps = view.pendingProps.copy(routingMode = routingMode ?: "blocked")
  }

  @ReactProp(defaultBoolean = true, name = "showsHorizontalScrollIndicator")
  override fun setShowsHorizontalScrollIndicator(view: WebViewContainer, showsHorizontalScrollIndicator: Boolean) {
    view.pendingProps = view.pendingProps.copy(showsHorizontalScrollIndicator = showsHorizontalScrollIndicator)
  }

  @ReactProp(name = "uri")
  override fun setUri(view: WebViewContainer, uri: String?) {
    view.pendingProps = view.pendingProps.copy(uri = uri.orEmpty())
  }

  override fun stopLoading(view: WebViewContainer) {
    // The flags are set before stopLoading, so they change even when webView is null.
    view.isLoading = false
    view.isStopped = true
    view.webView?.stopLoading()
  }
}
