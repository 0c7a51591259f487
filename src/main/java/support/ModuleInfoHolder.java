/*
 * Holds one immutable empty map, so a lookup by any module name finds no info and a put throws
 * UnsupportedOperationException.
 */
package support;

import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Collections;
import java.util.Map;

/** The module infos of the geo data package, which creates no module of its own (its getModule gives null). */
public final class ModuleInfoHolder {
    public static final Map<String, ReactModuleInfo> MODULE_INFO_MAP = Collections.emptyMap();

    private ModuleInfoHolder() {
    }
}
