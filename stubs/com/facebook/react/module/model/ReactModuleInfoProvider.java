// Stand-in for React Native (the registry does not serve react-android): the module infos of a package.
package com.facebook.react.module.model;

import java.util.Map;

public interface ReactModuleInfoProvider {
    Map<String, ReactModuleInfo> getReactModuleInfos();
}
