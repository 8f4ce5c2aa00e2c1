/*
 * Receives JPush broadcasts and logs each action together with all of its extras. Only the
 * registration action changes state: its registration id is stored in preferences under
 * "prefs_registration_id". The other recognised actions are only logged: custom message,
 * notification received or opened, rich-push callback and connection change. Any exception inside
 * is caught and logged, so onReceive does not throw.
 */
package com.valrara.showyu.JPush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.support.libs.util.TraceLog;
import com.valrara.showyu.config.PrefsHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			
			// The extras are dumped for every intent, before the action is checked. With null
			// extras, keySet throws here; the catch below logs the error, and nothing else is done
			// for that intent.
			TraceLog.debug("JIGUANG-Example", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));
			
			if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {// 获取注册的ID
				String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
				TraceLog.debug("JIGUANG-Example", "[MyReceiver] 接收Registration Id : " + regId);
				// 保存注册的ID
				PrefsHelper.putString(context, "prefs_registration_id", regId);
			} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {// 接收到的自定义消息
				TraceLog.debug("JIGUANG-Example", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
			} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {// 接收到的推送通知
				TraceLog.debug("JIGUANG-Example", "[MyReceiver] 接收到推送下来的通知");
				
				// getInt gives 0 when the id extra is absent.
				int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
				
				TraceLog.debug("JIGUANG-Example", "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
				
			} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {// 用户点击通知
				TraceLog.debug("JIGUANG-Example", "[MyReceiver] 用户点击打开了通知");
				
			} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {// 富媒体消息回调
				TraceLog.debug("JIGUANG-Example", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
			} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {// 连接状态变化
				// Defaults to false when the extra is absent.
				boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
				TraceLog.warn("JIGUANG-Example", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
			} else {
				TraceLog.debug("JIGUANG-Example", "[MyReceiver] Unhandled intent - " + intent.getAction());
			}
		} catch (Exception e) {
			TraceLog.error("JIGUANG-Example", "[MyReceiver] onReceive failed", e);
		}
	}

	// 打印 Bundle 里面的数据
	private static String bundleToString(Bundle bundle) {
		// Each key becomes a "\nkey:..., value:..." line. The notification id is read as an int
		// and the connection flag as a boolean, because Bundle.getString returns null for values
		// that are not strings.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}else if(key.equals("cn.jpush.android.EXTRA")){
				// A missing or empty extra adds no line at all for that key.
				if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))){
					TraceLog.info("JIGUANG-Example", "This message has no Extra data");
					continue;
				}
				try {
					// Each JSON member gets its own line under the same outer key; for example
					// {"a":"1","b":"2"} gives "value: [a - 1]" and "value: [b - 2]". Malformed
					// JSON adds nothing and is logged.
					JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
					Iterator<String> it =  json.keys();
					
					while (it.hasNext()) {
						String myKey = it.next();
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					TraceLog.error("JIGUANG-Example", "Get message extra JSON error!");
				}
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
