package com.telberex.floatingactionbutton;

import androidx.navigation.NavController;

import t.LifecycleEvent;
import t.LifecycleSource;
import t.LifecycleStateObserver;

/**
 * The shared listener is attached only between resume and pause, so navigation breadcrumbs are not
 * recorded from this controller while the owner is paused.
 */
final class MeasureNavigationObserver implements LifecycleStateObserver {
      private final NavController navController;
      private final NavController.OnDestinationChangedListener destinationChangedListener;

      public MeasureNavigationObserver(NavController navController) {
         this.navController = navController;
         // The listener is a singleton, so add and remove always pass the same instance. A new
         // listener object per call would make removal miss.
         this.destinationChangedListener = DestinationChangeListener.INSTANCE;
      }

      public final void dispose() {
         this.navController.removeOnDestinationChangedListener(this.destinationChangedListener);
      }

      // Listens for destination changes only while the owner is resumed.
      @Override
      public void onStateChanged(LifecycleSource source, LifecycleEvent event) {
         if (event == LifecycleEvent.ON_RESUME) {
            // Navigation reports the current destination to a newly added listener, so each resume
            // also records the screen being shown.
            this.navController.addOnDestinationChangedListener(this.destinationChangedListener);
         } else if (event == LifecycleEvent.ON_PAUSE) {
            this.navController.removeOnDestinationChangedListener(this.destinationChangedListener);
         }

      }
   }
