/*
 * Holds an image manager's state as fields only: one static lock and set shared by all instances,
 * plus per-instance Android handles and maps.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.b.qd;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {

    /**
     * Static and final, so every ImageManager instance shares this single lock object.
     */
    static final Object lock = new Object();
    static HashSet pendingUrls = new HashSet();

	Context context;
	Handler handler;
	ExecutorService executor;
	b callback;
	qd imageCache;
	Map loadingTasks;
	Map loadedImages;
	Map imageViews;

}
