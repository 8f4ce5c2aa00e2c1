/*
 * Holds one shared instance whose callbacks receive the results of push-service tag, tag-check,
 * alias and mobile-number operations. Each result goes to the debug trace under one log tag.
 * Nothing is stored, and the Context argument is not used.
 */
package com.valrara.showyu.JPush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;

import com.support.libs.util.TraceLog;

/**
 * Receives the results of tag, alias and mobile-number operations. The app sets none, so the
 * results are only logged.
 */
public class JPushOperatorHandler {
	
	/**
	 * Created eagerly with the class, so getInstance needs no locking.
	 */
	private static final JPushOperatorHandler instance = new JPushOperatorHandler();
	
	public static JPushOperatorHandler getInstance() {
		return instance;
	}

	public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
		TraceLog.debug("JIGUANG-Example", "[JPushOperatorHandler] tag result: " + jPushMessage);
	}

	public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
		TraceLog.debug("JIGUANG-Example", "[JPushOperatorHandler] check tag result: " + jPushMessage);
	}

	public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
		TraceLog.debug("JIGUANG-Example", "[JPushOperatorHandler] alias result: " + jPushMessage);
	}

	public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
		TraceLog.debug("JIGUANG-Example", "[JPushOperatorHandler] mobile number result: " + jPushMessage);
	}
}
