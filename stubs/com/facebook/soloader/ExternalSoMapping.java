// Stand-in for React Native (the registry does not serve react-android): maps a library name to the merged library that holds it.
package com.facebook.soloader;

public interface ExternalSoMapping {
    String mapLibName(String libraryName);
}
