/*
 * Process-wide singleton holding one pooled HTTP client, a general object cache, an image cache
 * and a set of registered activities. getInstance creates it on first call, and the private
 * constructor runs init to build the client and the empty collections. The put, clear and remove
 * methods on the object cache are synchronized on the instance, while getCached and getCache are
 * not. destroy shuts down the client's connection manager and empties both caches.
 */
package com.zalnelix.phone.android.coupon;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zalnelix.phone.android.coupon.util.Cache;

import java.util.HashSet;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class GlobalContext {
	private static GlobalContext instance;
	private Cache<String, Object> cache;
	private Cache<String, Bitmap> imageCache = null;
	private HashSet<Activity> acts = null;
	private HttpClient httpClient = null;

	public static GlobalContext getInstance() {
		if (null == instance) {
			instance = new GlobalContext();
		}
		return instance;
	}

	@Override
	public Object clone() {
		// Always throws, so cloning cannot produce a second instance.
		throw new RuntimeException("GlobalContext should not be cloned!");
	}

	private GlobalContext() {
		init();
	}

	/**
	 * Public: calling it again replaces the client, both caches and the activity set with new
	 * empty ones.
	 */
	public void init() {
		initHttpClient();
		cache = new Cache<String, Object>();
		imageCache = new Cache<String, Bitmap>();
		acts = new HashSet<Activity>();
	}

	public HashSet<Activity> getActs() {
		return acts;
	}

	/**
	 * Null is ignored, and the HashSet keeps an activity registered once however often it is
	 * added.
	 */
	public void registerAct(Activity act) {
		if (null != act) {
			this.acts.add(act);
		}
	}

	public void unregisterAct(Activity act) {
		if (null != act) {
			this.acts.remove(act);
		}
	}

	public Cache<String, Bitmap> getImageCache() {
		return imageCache;
	}

	private void initHttpClient() {
		// The pool allows at most 100 connections across all hosts.
		HttpParams params = new BasicHttpParams();
		// 设置最大连接数
		ConnManagerParams.setMaxTotalConnections(params, 100);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// Only the http scheme on port 80 is registered with this client.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// A thread-safe manager lets the download pool's threads share this single client.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		this.httpClient = new DefaultHttpClient(cm, params);
	}

	private void shutdownHttpClient() {
		this.httpClient.getConnectionManager().shutdown();
	}

	/**
	 * Rebuilds the client only when the field is null.
	 */
	public HttpClient getHttpClient() {
		if (null == this.httpClient) {
			initHttpClient();
		}
		return this.httpClient;
	}

	public synchronized void cache(String key, Object val) {
		this.cache.put(key, val);
	}

	public synchronized void clearCache() {
		this.cache.clear();
	}

	public synchronized void removeCached(String key) {
		this.cache.remove(key);
	}

	public Object getCached(String key) {
		return this.cache.get(key);
	}

	public Cache<String, Object> getCache() {
		return this.cache;
	}

	public void destroy() {
		shutdownHttpClient();
		// The null and size checks skip clearing when a cache is missing or already empty.
		if (null != this.cache && this.cache.size() > 0) {
			this.cache.clear();
		}
		if (null != this.imageCache && this.imageCache.size() > 0) {
			this.imageCache.clear();
		}
	}
}
