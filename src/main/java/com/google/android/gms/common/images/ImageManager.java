/*
 * Holds image-manager state only: static members shared by every instance, plus per-instance raw
 * maps, a handler, an executor and a context.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.al;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {

    /**
     * Static, so all instances share this one lock object.
     */
    static final Object LOCK = new Object();
    static HashSet pendingUris = new HashSet();

    Map imageViews;
    Map urlMap;
    Map imageReceivers;
    Handler handler;
    al cache;
    Context context;
    ExecutorService executor;
    b loader;
    
}
