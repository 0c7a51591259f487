/*
 * A FrameLayout holding one WebView, which it destroys on host pause or destroy and rebuilds on
 * resume. applyProps reads currentProps, sets cache and scrolling, installs a new PageClient bound
 * to those props, and then either loads the uri or blanks the page. deferredUpdate and isDropped
 * decide whether props are applied when the window becomes visible or the host resumes. Page
 * events reach JS through emit.
 */
package shared

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

/** The ClashBypassWebView props the manager stages (directProxyPort is not applied, so not kept). */
data class WebViewProps(
  val androidReleaseOnBackground: Boolean = false,
  val cacheEnabled: Boolean = true,
  val enabled: Boolean = false,
  val injectedJavaScript: String = "",
  val injectedJavaScriptBeforeContentLoaded: String = "",
  val injectedJavaScriptBeforeContentLoadedForMainFrameOnly: Boolean = true,
  val revision: Int = 0,
  val routingMode: String = "blocked",
  val showsHorizontalScrollIndicator: Boolean = true,
  val uri: String = "",
) {
  /** A view that gives its WebView up in the background also waits while hidden before it loads. */
  val deferUntilVisible: Boolean get() = androidReleaseOnBackground
}

/**
 * The ClashBypassWebView component: a WebView that loads its uri once enabled and routed (routing "blocked" loads
 * nothing), and reports its page's events as topNativeEvent. The page runs the injected scripts in its main frame.
 */
class WebViewContainer(context: ThemedReactContext) : FrameLayout(context), LifecycleEventListener, ActivityEventListener {
  val reactContext: ThemedReactContext? = context
  var webView: WebView? = null
    private set
  /**
   * applyProps reads only currentProps, so props take effect once they are copied there and
   * applyProps runs.
   */
  var pendingProps = WebViewProps()
  var currentProps = WebViewProps()
  /**
   * Once this is true, neither a visibility change nor a resume rebuilds or reloads the WebView.
   */
  var isDropped = false
  var deferredUpdate = false
  var isLoading = false
  var isStopped = false

  init {
    webView = createWebView()
    context.addLifecycleEventListener(this)
    context.addActivityEventListener(this)
  }

  /** JavaScript is on: the props and the injectJavaScript command run scripts in the page. */
  private fun createWebView(): WebView = WebView(context).also {
    it.settings.javaScriptEnabled = true
    addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  /** Detaches the page's callbacks from the props they were made for, so that page reports nothing more. */
  fun clearCallbacks() {
    // A plain WebViewClient replaces the PageClient, which would otherwise keep emitting events.
    webView?.webViewClient = WebViewClient()
  }

  fun applyProps() {
    val web = webView ?: return
    val props = currentProps
    web.settings.cacheMode = if (props.cacheEnabled) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_NO_CACHE
    web.isHorizontalScrollBarEnabled = props.showsHorizontalScrollIndicator
    // Each apply gets a new PageClient that captures these props, so the callbacks use the scripts
    // in force when the load was applied.
    web.webViewClient = PageClient(props)
    // For example, enabled with a uri but routingMode "blocked" loads about:blank, as does an
    // empty uri or enabled false.
    if (!props.enabled || props.uri.isEmpty() || props.routingMode == "blocked") {
      isLoading = false
      web.stopLoading()
      web.loadUrl("about:blank")
    } else {
      isStopped = false
      isLoading = true
      web.loadUrl(props.uri)
    }
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    // Only a pending update is applied when the view becomes visible. INVISIBLE counts as visible
    // here, and only GONE keeps it waiting.
    if (deferredUpdate && visibility != View.GONE && !isDropped) {
      deferredUpdate = false
      applyProps()
    }
  }

  override fun onHostResume() {
    // A null WebView here means it was released. It is rebuilt and the props are reapplied, which
    // loads the uri from scratch.
    if (webView == null && !isDropped) {
      webView = createWebView()
      applyProps()
    }
  }

  override fun onHostPause() {
    // Without androidReleaseOnBackground, the WebView survives the pause and keeps its page.
    if (currentProps.androidReleaseOnBackground) {
      release()
    }
  }

  override fun onHostDestroy() = release()

  private fun release() {
    webView?.let {
      removeView(it)
      it.destroy()
    }
    // Once webView is null, applyProps and clearCallbacks do nothing until onHostResume rebuilds
    // it.
    webView = null
    isLoading = false
  }

  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
  }

  override fun onNewIntent(intent: Intent?) {
  }

  private fun emit(type: String, url: String?) {
    val event = Arguments.createMap()
    event.putString("type", type)
    event.putString("url", url)
    // The event targets this view's id, and it is dropped when there is no context.
    reactContext?.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(id, "topNativeEvent", event)
  }

  private inner class PageClient(private val props: WebViewProps) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
      isLoading = true
      if (props.injectedJavaScriptBeforeContentLoaded.isNotEmpty()) {
        view.evaluateJavascript(props.injectedJavaScriptBeforeContentLoaded, null)
      }
      emit("loadStart", url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
      isLoading = false
      // A stopped page is not finished: its script is not injected.
      if (!isStopped && props.injectedJavaScript.isNotEmpty()) {
        view.evaluateJavascript(props.injectedJavaScript, null)
      }
      emit("loadEnd", url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      // Subresource errors are ignored, so isLoading and the error event follow the main page
      // only.
      if (request.isForMainFrame) {
        isLoading = false
        emit("error", request.url.toString())
      }
    }
  }
}
