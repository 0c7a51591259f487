// Stand-in for React Native (the registry does not serve react-android): React Native's own library merging; no library is merged here.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
    override fun mapLibName(libraryName: String): String = libraryName
}
