/*
 * Declares an empty FileProvider subclass that inherits all behavior unchanged.
 */
package com.velrezo;

import androidx.core.content.FileProvider;

public final class MainFileProvider extends FileProvider {


}
