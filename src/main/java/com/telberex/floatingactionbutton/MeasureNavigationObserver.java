/*
 * Ties the shared destination listener to a lifecycle. The listener is attached to the given
 * NavController on ON_RESUME and detached on ON_PAUSE. The observer only acts once its creator
 * registers it with a lifecycle.
 */
package com.telberex.floatingactionbutton;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.navigation.NavController;

final class MeasureNavigationObserver implements LifecycleEventObserver {
      private final NavController navController;
      private final NavController.OnDestinationChangedListener destinationChangedListener;

      public MeasureNavigationObserver(NavController navController) {
         this.navController = navController;
         this.destinationChangedListener = DestinationChangeListener.INSTANCE;
      }

      /**
       * Call this when the observer is discarded while its owner is resumed, because no ON_PAUSE
       * will come to detach the listener.
       */
      public final void dispose() {
         this.navController.removeOnDestinationChangedListener(this.destinationChangedListener);
      }

      // Listens for destination changes only while the owner is resumed.
      @Override
      public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
         if (event == Lifecycle.Event.ON_RESUME) {
            // In a lifecycle, ON_PAUSE always comes between two ON_RESUME events, so the adds and
            // removes alternate.
            this.navController.addOnDestinationChangedListener(this.destinationChangedListener);
         } else if (event == Lifecycle.Event.ON_PAUSE) {
            this.navController.removeOnDestinationChangedListener(this.destinationChangedListener);
         }

      }
   }
