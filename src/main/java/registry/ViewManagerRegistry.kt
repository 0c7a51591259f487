/*
 * Always returns an empty list, so a package that adds these contributes no view managers.
 */
package registry

import com.facebook.react.uimanager.ViewManager

/**
 * The view managers that packages share. None is shared: each view's own package creates it.
 */
object ViewManagerRegistry {
    fun createViewManagers(): List<ViewManager<*, *>> = emptyList()
}
