package support;

import com.facebook.react.module.model.ReactModuleInfoProvider;

/** The module infos of a bridge package. */
public interface ModuleInfoProvider extends ReactModuleInfoProvider {
}
