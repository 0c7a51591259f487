/*
 * Records a navigation breadcrumb and asks for a full session-replay snapshot when a NavController
 * reports a destination that has a route. It keeps no state, so the single INSTANCE can be shared.
 */
package com.telberex.floatingactionbutton;

import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import java.util.Collections;

import t.BreadcrumbRecorder;
import t.SessionReplayConfig;

public final class DestinationChangeListener implements NavController.OnDestinationChangedListener {
         public static final DestinationChangeListener INSTANCE = new DestinationChangeListener();

         public final void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
            // The route is read from the controller's current destination, not from the
            // destination argument. If there is no current destination or no route, nothing is
            // recorded.
            NavDestination currentDestination = controller.getCurrentDestination();
            if (currentDestination != null) {
               String route = currentDestination.getRoute();
               if (route != null) {
                  SessionReplayConfig.setTakeFullSnapshot(true);
                  BreadcrumbRecorder.getInstance().recordBreadcrumb("screen_name: " + route, Collections.singletonMap("event_type", "navigation"));
               }
            }

         }
      }
