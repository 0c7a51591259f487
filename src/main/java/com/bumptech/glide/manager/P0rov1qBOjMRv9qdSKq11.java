package com.bumptech.glide.manager;

import android.content.Context;

import androidx.fragment.app.DKfbMZdhAqW4qr;

import java.util.HashMap;

import t.ActivityHooks;
import t.FragmentTreeNode;
import t.ManagerRemovalListener;
import t.RequestManager;
import t.Threads;

/**
 * Caches one RequestManager per lifecycle object, keyed in the map below.
 */
public final class P0rov1qBOjMRv9qdSKq11 {
    public final HashMap P0rov1qBOjMRv9qdSKq11 = new HashMap();
    public final ActivityHooks mBTyIp5Yh9UgMAQizXyZ9;

    public P0rov1qBOjMRv9qdSKq11(ActivityHooks requestManagerFactory) {
        this.mBTyIp5Yh9UgMAQizXyZ9 = requestManagerFactory;
    }

    /**
     * Main-thread only. A manager already cached for the lifecycle is returned as is, and the
     * other arguments are ignored.
     */
    public final RequestManager P0rov1qBOjMRv9qdSKq11(Context context, com.bumptech.glide.P0rov1qBOjMRv9qdSKq11 glide, androidx.lifecycle.P0rov1qBOjMRv9qdSKq11 lifecycle, DKfbMZdhAqW4qr childFragmentManager, boolean isParentVisible) {
        Threads.assertMainThread();
        Threads.assertMainThread();
        HashMap hashMap = this.P0rov1qBOjMRv9qdSKq11;
        RequestManager requestManager = (RequestManager) hashMap.get(lifecycle);
        if (requestManager != null) {
            return requestManager;
        }
        LifecycleLifecycle lifecycleLifecycle = new LifecycleLifecycle(lifecycle);
        FragmentTreeNode fragmentTreeNode = new FragmentTreeNode(this, childFragmentManager);
        this.mBTyIp5Yh9UgMAQizXyZ9.getClass();
        RequestManager requestManager2 = new RequestManager(glide, lifecycleLifecycle, fragmentTreeNode, context);
        // The entry is stored before the listener is registered, and the listener gets this cache
        // and the lifecycle key.
        hashMap.put(lifecycle, requestManager2);
        lifecycleLifecycle.A0XkSHvMmy2mGmk1(new ManagerRemovalListener(this, lifecycle));
        // Requests start only for a new manager with a visible parent; a cached manager returned
        // above is never started here.
        if (isParentVisible) {
            requestManager2.startRequests();
        }
        return requestManager2;
    }
}
