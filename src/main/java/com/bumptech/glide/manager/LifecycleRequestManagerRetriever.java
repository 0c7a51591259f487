/*
 * Gives each androidx Lifecycle one RequestManager. getOrCreate looks the lifecycle up in the map.
 * On a miss, it builds a manager bound to that lifecycle and to a node made from the child
 * fragment manager, stores it, and registers a listener holding this cache and the key. The map is
 * a plain HashMap, so access relies on the main-thread assertions.
 */
package com.bumptech.glide.manager;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.util.Util;

import java.util.HashMap;

import t.FragmentTreeNode;
import t.ManagerRemovalListener;

/**
 * Caches one RequestManager per lifecycle object, keyed in the map below.
 */
public final class LifecycleRequestManagerRetriever {
    /**
     * A raw, unsynchronized HashMap keyed by Lifecycle, with RequestManager values.
     */
    public final HashMap lifecycleToRequestManager = new HashMap();
    public final RequestManagerRetriever.RequestManagerFactory factory;

    public LifecycleRequestManagerRetriever(RequestManagerRetriever.RequestManagerFactory requestManagerFactory) {
        this.factory = requestManagerFactory;
    }

    /**
     * Main-thread only. A manager already cached for the lifecycle is returned as is, and the
     * other arguments are ignored.
     */
    public final RequestManager getOrCreate(Context context, com.bumptech.glide.Glide glide, androidx.lifecycle.Lifecycle lifecycle, FragmentManager childFragmentManager, boolean isParentVisible) {
        Util.assertMainThread();
        Util.assertMainThread();
        HashMap hashMap = this.lifecycleToRequestManager;
        RequestManager requestManager = (RequestManager) hashMap.get(lifecycle);
        if (requestManager != null) {
            return requestManager;
        }
        // The new manager and the listener share this one wrapper around the androidx Lifecycle.
        LifecycleLifecycle lifecycleLifecycle = new LifecycleLifecycle(lifecycle);
        // Built from this retriever and the child fragment manager and handed to the new manager.
        FragmentTreeNode fragmentTreeNode = new FragmentTreeNode(this, childFragmentManager);
        // Throws NullPointerException here when no factory was supplied; the manager is then built
        // directly with its constructor.
        this.factory.getClass();
        RequestManager requestManager2 = new RequestManager(glide, lifecycleLifecycle, fragmentTreeNode, context);
        // The entry is stored before the listener is registered, and the listener gets this cache
        // and the lifecycle key.
        hashMap.put(lifecycle, requestManager2);
        lifecycleLifecycle.addListener(new ManagerRemovalListener(this, lifecycle));
        // Requests start only for a new manager with a visible parent; a cached manager returned
        // above is never started here.
        if (isParentVisible) {
            requestManager2.onStart();
        }
        return requestManager2;
    }
}
