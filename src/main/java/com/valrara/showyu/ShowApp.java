/*
 * Application subclass that publishes itself in sInstance, which ApiClient reads for its toasts.
 * On process start it initialises in a fixed order: the tracing flag from preferences, the crash
 * handler, components, the image cache, background tasks, AppUtils, MobSDK, then JPush. It also
 * offers lookups for the current process name and for running services, plus two process-wide
 * score fields.
 */
package com.valrara.showyu;

import android.app.ActivityManager;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.mob.MobSDK;
import com.support.libs.App;
import com.support.libs.net.request.ComponentInitializer;
import com.support.libs.storage.PrefsStore;
import com.support.libs.util.AppUtils;
import com.support.libs.image.cache.ImageCache;
import com.valrara.showyu.config.AppPaths;
import com.valrara.showyu.utils.async.BackgroundTask;

import java.util.List;

/**
 * 应用程序入口
 */
public class ShowApp extends App {
	
	public static final String TAG = "ShowApp";
		
    private Thread.UncaughtExceptionHandler crashHandler;
    
    private ImageCache imageCache;

	@Override
	public void onCreate() {
		super.onCreate();
		
		sInstance = this;

		// Set before any of the init steps below run.
		AppPaths.debugMode = PrefsStore.getBoolean(sInstance, "pref_enable_tracing", false);
		
		initCrashHandler();
		
		initModules();
		
		initImageCache();
		
		initAsyncTask();
		
		initAppUtils();
		
		initMob();
		
		initJG();
	}

	public static String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
	    // Returns null if the current pid is not found in the running-process list.
	    for (ActivityManager.RunningAppProcessInfo appProcess : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
	        if (appProcess.pid == pid) {
	            return appProcess.processName;
	        }
	    }
	    return null;
	}

	@Override
	public ImageCache getImageCache() {
		return this.imageCache;
	}
	
	/**
     * 初始化图片缓存
     */
    private void initImageCache() {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, ShowApp.class.getSimpleName());
		cacheParams.setMemCacheSizePercent(0.2f); // Set memory cache to 20% of app memory
		cacheParams.diskCacheEnabled = false; // 缓存文件作为临时文件不保存在本地
		imageCache = new ImageCache(cacheParams);
	}
    
	private void initModules() {
		ComponentInitializer.init(this);
	}
	
	private void initCrashHandler() {
		// The handler is built with the app and AppPaths.logDir; onCrash adds no extra behaviour.
		crashHandler = new com.support.libs.CrashHandler(this, AppPaths.logDir) {
			@Override
			protected void onCrash(String message) {
			}
			
		};
	}
	
	private void initAsyncTask() {
		BackgroundTask.init();
	}
	
	private void initAppUtils() {
		AppUtils.init(this);
	}

    /**
     * 初始化JG内容
     */
    private void initJG(){
        // Debug logging is turned on for every build.
        JPushInterface.setDebugMode(true); 	// 设置开启日志
        JPushInterface.init(this);     		// 初始化 JPush
    }
    
    private void initMob() {
    	MobSDK.init(this);
	}
	
	/**
	 * Plain static state, reset to false and 0 each time the process starts; nothing in this class
	 * changes it.
	 */
	public static boolean sScoreInit = false;
	
	public static int sScore = 0;
	
    /**
     * 检查服务是否运行
     *
     * @return 当前服务是否存在
     */
    public static boolean isServiceRunning(Context context ,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only up to 30 running services are checked, so a service outside that list is reported
        // as not running.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);

        if (!(serviceList.size() > 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            // The class name must match exactly, so a fully qualified name is needed.
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
