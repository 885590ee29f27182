/*
 * Keeps image byte arrays in one static LRU cache keyed by string. initializeCacheMemory must run
 * before any add or get, since both use the cache it creates.
 */
package com.pririnor.schneiderelectricandroid.helpers;

import android.support.v4.util.LruCache;

/** Class that handles the caching of the products images */
public class BitmapMemoryCache {
	
	private static LruCache<String, byte[]> _MemoryCache;
	
	public static void initializeCacheMemory() {
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// The budget is in kilobytes: a 64 MB heap gives 65536 KB, so the cache holds 8192 KB.
		final int cacheSize = maxMemory / 8;
		_MemoryCache = new LruCache<String, byte[]>(cacheSize) {
			@Override
			protected int sizeOf(String key, byte[] image) {
				// Integer division counts any image under 1024 bytes as size 0.
				return image.length / 1024;
			}
		};
	}
	
	public static void addBitmapToMemoryCache(String key, byte[] image) {
		// An existing entry for the key is kept and never replaced.
		if(getBitmapFromMemCache(key) == null) {
			_MemoryCache.put(key, image);
		}
	}
	
	public static byte[] getBitmapFromMemCache(String key) {
		return _MemoryCache.get(key);
	}
}
