/*
 * Background service that fetches URLs for other screens and broadcasts the bytes back. Requests
 * arrive as broadcasts on ACTION guarded by PERMISSION; CommandReceiver either stops the service
 * or passes the extras to addTask, which queues them. DownloadThread polls the queue each second
 * and answers from the memory cache or a cache-dir file named by StringUtil.encrypt(url);
 * otherwise it hands the task to the fixed pool as a DownloadJob. Each job does an HTTP GET with
 * the shared client, stores a 200 body by the request's cache type, and broadcasts status 0 with
 * the data, or -1, to the request's action. Clearing the downloading flag ends the polling loop.
 */
package com.zalnelix.phone.android.coupon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalnelix.phone.android.coupon.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ZalnelixCouponService extends Service implements Constants {
	public static final String TAG = "ZalnelixCouponService";

	public static final String ACTION = "com.zalnelix.phone.android.coupon.ZalnelixCouponService";
	/** Only senders holding this signature permission, the app itself, reach the receiver. */
	public static final String PERMISSION = "com.zalnelix.phone.android.coupon.permission.COMMAND";
	public static final String ACTION_TYPE = "type";
	public static final String ACTION_ACTIVITY = "activity";
	public static final String ACTION_URL = "url";

	/**
	 * Extra key holding one of the three cache values below; a request without it reads 0 from
	 * getInt, which is ACTION_RESULT_CACHE_NONE.
	 */
	public static final String ACTION_RESULT_CACHE_TYPE = "result.cache.type";

	public static final int ACTION_RESULT_CACHE_NONE = 0;
	public static final int ACTION_RESULT_CACHE_FILE = 1;
	public static final int ACTION_RESULT_CACHE_MEM = 2;

	public static final String ACTION_RESULT = "result";

	/**
	 * When the type extra is absent the receiver treats the broadcast as a download, so only an
	 * explicit 0 stops the service.
	 */
	public static final int ACTION_TYPE_STOP = 0;
	public static final int ACTION_TYPE_DOWNLOAD = 1;

	private CommandReceiver receiver = null;
	/**
	 * Shared by the receiver and DownloadThread; adds and removals both lock on the service
	 * instance.
	 */
	private LinkedList<Bundle> downloadList = null;
	private ExecutorService executor = null;
	/**
	 * Volatile so the polling thread sees the clear made by the receiver or onDestroy.
	 */
	private volatile boolean downloading = false;
	private DownloadThread downloadThread = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downloading = false;
		downloadList = new LinkedList<Bundle>();
		// The pool size comes from a string resource; a non-numeric value makes parseInt throw and
		// onCreate fail.
		String poolsize = getString(R.string.poolsize);
		executor = Executors.newFixedThreadPool(Integer.parseInt(poolsize));
		receiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		registerReceiver(receiver, filter, PERMISSION, null);
		downloadThread = new DownloadThread();
		// A daemon thread does not keep the process alive on its own.
		downloadThread.setDaemon(true);
		// Set before start so the thread's first check of the flag passes.
		downloading = true;
		downloadThread.start();
		Log.v(TAG, "ZalnelixCouponService.onCreate() done. PoolSize="+poolsize);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		downloading = false;
		unregisterReceiver(receiver);
		// shutdown lets jobs already submitted finish but rejects new ones, which the polling
		// thread catches.
		if(null != executor && !executor.isShutdown()) {
			executor.shutdown();
		}
		super.onDestroy();
	}

	private class DownloadThread extends Thread {
		@Override
		public void run() {
			ZalnelixCouponService self = ZalnelixCouponService.this;
			while (self.downloading) {
				GlobalContext gctx = GlobalContext.getInstance();
				Bundle task = null;
				byte[] cachedContent = null;
				boolean cached = false;
				// Drains every queued task before sleeping, so a burst of requests is handled in
				// one pass.
				while (self.downloadList.size() > 0) {
					synchronized (self) {
						task = self.downloadList.removeFirst();
					}
					if (null == task) {
						break;
					}
					String url = task.getString(ACTION_URL);
					cachedContent = null;
					String cachePath = null;
					cached = false;
					// Memory cache is checked first; only on a miss is the cache file, named
					// exactly as DownloadJob writes it, consulted.
					if (gctx.getCache().containsKey(url)) {
						cachedContent = (byte[]) gctx.getCached(url);
						cached = true;
						System.out.println("memcached:" + url);
					} else {
						cached = false;
						File _cacheFile = new File(self.getCacheDir(),
								StringUtil.encrypt(url));
						if (_cacheFile.exists() && _cacheFile.canRead()) {
							cachePath = _cacheFile.getAbsolutePath();
							cached = true;
							System.out.println("filecached:" + url);
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(_cacheFile);
								// The whole file is read into a buffer sized from its length.
								cachedContent = new byte[(int) _cacheFile
										.length()];
								fis.read(cachedContent, 0,
										cachedContent.length);
								fis.close();
							} catch (Exception e) {
								try {
									if (null != fis) {
										fis.close();
									}
								} catch (IOException ignored) {
								}
								Log.e(TAG, "下载网络资源出错:"
										+ _cacheFile.getAbsolutePath()
										+ " exception:" + e.getMessage(), e);
								// A failed read resets both values, so the task falls through to a
								// fresh download.
								cached = false;
								cachedContent = null;
							}
						}
					}
					// For a memory hit cachePath stays null, so receivers get a null cachefile
					// extra.
					if (cached && null != cachedContent) {
						Intent result = new Intent();
						result.setAction(task.getString(ACTION_ACTIVITY));
						result.putExtra("status", 0);
						result.putExtra("request", task);
						result.putExtra("data", cachedContent);
						result.putExtra("cachefile", cachePath);
						self.sendBroadcast(result);
						Log.i(TAG, "发送缓存数据：" + result);
					} else {
						try {
							self.executor.submit(new DownloadJob(task));
						} catch (RejectedExecutionException stopped) {
							break; // stopped while tasks were queued
						}
					}
				} // end: while (self.downloadList.size() > 0) {
				try {
					// New requests wait up to one second before they are picked up.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			} // end: while (self.downloading) {
		}
	}

	private class DownloadJob implements Callable<Object> {
		private Bundle task = null;

		public DownloadJob(Bundle task) {
			this.task = task;
		}

		@Override
		public Object call() throws Exception {
			ZalnelixCouponService self = ZalnelixCouponService.this;
			String url = this.task.getString(ACTION_URL);
			GlobalContext gctx = GlobalContext.getInstance();
			HttpGet get = new HttpGet(url);
			byte[] reqbytes = null;
			Intent result = null;
			try {
				HttpResponse httpRespone = gctx.getHttpClient().execute(get);
				HttpEntity entity = httpRespone.getEntity();
				// An error reply is neither cached nor sent as data; abort releases its connection.
				if (httpRespone.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					get.abort();
				} else if (null != entity) {
					reqbytes = EntityUtils.toByteArray(entity);
					// With ACTION_RESULT_CACHE_NONE the body is only broadcast, never stored.
					int cacheType = this.task.getInt(ACTION_RESULT_CACHE_TYPE);
					if (cacheType == ACTION_RESULT_CACHE_MEM) {
						gctx.cache(url, reqbytes);
					} else if (cacheType == ACTION_RESULT_CACHE_FILE) {
						// The file is overwritten on each fresh download of the same URL.
						FileOutputStream fos = new FileOutputStream(new File(
								self.getCacheDir(), StringUtil.encrypt(url)));
						try {
							fos.write(reqbytes, 0, reqbytes.length);
							fos.flush();
						} finally {
							fos.close();
						}
					}
					Log.i(TAG, "下载完成:" + this.task);
				}
			} catch (Exception e) {
				// A failure after the body was read, such as a cache file write error, still
				// leaves reqbytes set, so status 0 with the data is sent.
				get.abort();
				Log.e(TAG, "下载网络资源:" + this.task + " exception:"
						+ e.getMessage(), e);
			}
			// reqbytes is null when the status was not 200, the entity was null, or the request
			// threw.
			if (null != reqbytes) {
				result = new Intent();
				result.setAction(this.task.getString(ACTION_ACTIVITY));
				result.putExtra("status", 0);
				result.putExtra("request", this.task);
				result.putExtra("data", reqbytes);
				self.sendBroadcast(result);
				Log.i(TAG, "发送下载的数据：" + result);
			} else {
				result = new Intent();
				result.setAction(this.task.getString(ACTION_ACTIVITY));
				result.putExtra("status", -1);
				result.putExtra("request", this.task);
				self.sendBroadcast(result);
				Log.w(TAG, "下载数据出错，发送出错消息");
			}
			return null;
		}
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			int action = intent.getIntExtra(ACTION_TYPE,
					ACTION_TYPE_DOWNLOAD);
			if (action == ACTION_TYPE_STOP) {
				downloading = false;
				// stopSelf leads to onDestroy, which also clears the flag and unregisters this
				// receiver.
				executor.shutdown();
				stopSelf();
			} else {
				addTask(intent.getExtras());
			}
		}
	}

	/**
	 * Synchronized on the service, the same lock the polling thread holds when it removes tasks.
	 */
	public synchronized void addTask(Bundle request) {
		String activity = request.getString(ACTION_ACTIVITY);
		String url = request.getString(ACTION_URL);
		// Requests lacking a valid reply action or URL are dropped without any reply broadcast.
		if (StringUtil.valid(activity, true) && StringUtil.valid(url, true)) {
			this.downloadList.add(request);
			Log.i(TAG, "addTask:" + request);
		}
	}
}
