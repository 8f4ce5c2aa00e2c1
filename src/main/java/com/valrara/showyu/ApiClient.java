/*
 * Holds the backend endpoint addresses and the shared check for the JSON responses they return.
 * The base address is chosen once, at class load, from AppPaths.environment: 0, 1, or any other
 * value. Every endpoint is apiUrl plus a path. handleResult dismisses the progress dialog and
 * reads the "result" object. It returns true only for code 0; otherwise it shows the server
 * message as a toast, and for code 2003 it logs the user out first.
 */
package com.valrara.showyu;

import android.text.TextUtils;

import com.support.libs.net.RequestHelper;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.config.AppPaths;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.session.AccountManager;

import org.json.JSONObject;

public class ApiClient extends RequestHelper {
	
	// API路径
	public static final String baseUrl = AppPaths.environment == 0 ? "http://im.dev.example/showyu/" : 
		AppPaths.environment == 1 ? "http://sit.example:8086/showyu/" : "https://api.example/showyu/";
	/**
	 * Fixed at class initialisation, so changing AppPaths.environment later does not change this
	 * or any endpoint built on it.
	 */
	public static final String apiUrl = baseUrl + "api/v1/";
	/**
	 * Unlike the other addresses this one is not final and can be reassigned at runtime.
	 * Environments 0 and 1 share the same address.
	 */
	public static String shopUrl = AppPaths.environment == 0 ? "http://sit.example/shop-visit/" : 
		AppPaths.environment == 1 ? "http://sit.example/shop-visit/" : "http://shop-visit.example/shop-visit/";
	//===============下面是具体的API接口
	public static final String listMessageUrl = apiUrl + "system/list_message";
	/**
	 * Some paths end in ".json" and others do not; each is sent exactly as written.
	 */
	public static final String sendCodeUrl = apiUrl + "verification_code/send.json";
	public static final String checkCodeUrl = apiUrl + "verification_code/check.json";
	public static final String queryUserInfoUrl = apiUrl + "user/query_user_info.json";
	public static final String loginUrl = apiUrl + "user/login.json";
	public static final String findPasswordUrl = apiUrl + "user/find_password.json";
	public static final String modifyPasswordUrl = apiUrl + "user/modify_password.json";
	public static final String uploadFileUrl = apiUrl + "file/upload.json";
	public static final String globalConfigUrl = apiUrl + "system/query_global_config.json";
	public static final String releaseVersionUrl = apiUrl + "system/get_release_version.json";
	public static final String registerUrl = apiUrl + "user/register";
	public static final String listMessagesUrl = apiUrl + "system/list_message";
	public static final String queryPointsUrl = apiUrl + "points/query_points";
	public static final String listPointsLogUrl = apiUrl + "points/list_points_log";
	public static final String listPointsStatsUrl = apiUrl + "points/list_points_stats";
	public static final String modifyInfoUrl = apiUrl + "user/modify_info";
	public static final String listItemUrl = apiUrl + "shop/list_item";
	public static final String listOrderUrl = apiUrl + "shop/list_order";
	public static final String queryItemUrl = apiUrl + "shop/query_item";
	public static final String exchangeItemUrl = apiUrl + "shop/exchange_item";
	public static final String queryArticleUrl = apiUrl + "article/query_article";
	public static final String listArticleUrl = apiUrl + "article/list_article";
	public static final String listAppRecommendUrl = apiUrl + "extend/recommend/list_app_recommend";
	public static final String recommendDetailUrl = apiUrl + "extend/recommend/get_recommend_detail";
	public static final String listReplyUrl = apiUrl + "extend/recommend/list_reply";
	public static final String listGameUrl = apiUrl + "game/list_game";
	public static final String listQuestionDetailUrl = apiUrl + "game/knowledge/list_question_detail";
	public static final String saveKnowledgeUrl = apiUrl + "game/knowledge/save_knowledge";
	public static final String knowledgeDetailUrl = apiUrl + "game/knowledge/get_knowledge_detail";
	public static final String listKnowledgeLogUrl = apiUrl + "game/knowledge/list_knowledge_log";
	
	/**
	 * Example: {"result":{"code":0}} returns true. {"result":{"code":2003,"message":"m"}} logs
	 * out, clears the session, shows "m" and returns false. A null json, or one with no "result"
	 * object, shows the generic failure toast and returns false.
	 */
	public static boolean handleResult(JSONObject json) {
		dismissProgressDialog();
		boolean result = false;
		if (json != null) {
			JSONObject resultObj = json.optJSONObject("result");
			if (resultObj != null) {
				// optInt gives 0 when "code" is missing or not numeric, so a result object without
				// a code counts as success.
				int code = resultObj.optInt("code");
				if (code == 0) {
					result = true;
				} else {
					// 非0状态码的错误处理
					if (ShowApp.sInstance != null) {
						if (code == 2003) {
							// 登录失效
							PrefsHelper.logout(ShowApp.sInstance, false);
							AccountManager.clearSession();
							String msg = resultObj.optString("message");
					        if (!TextUtils.isEmpty(msg)) {
					            ToastUtils.showToast(ShowApp.sInstance, msg);
					        }
						} else if (code == 7) {
							String msg = resultObj.optString("message");
					        if (!TextUtils.isEmpty(msg)) {
					            ToastUtils.showToast(ShowApp.sInstance, msg); 
					        }
						} else {
							// 公共错误,toast提示
							String msg = resultObj.optString("message");
					        if (!TextUtils.isEmpty(msg)) {
					            ToastUtils.showToast(ShowApp.sInstance, msg);
					        }
						}
					}
				}
			} else {
				ToastUtils.showToast(ShowApp.sInstance, "获取数据失败");
			}
		} else {
			ToastUtils.showToast(ShowApp.sInstance, "获取数据失败");
		}
		return result;
	}

    /**
     * Same flow as the one-argument version, but every toast also needs showMsg. With showMsg
     * false, code 2003 still logs out and clears the session; it just does so silently.
     */
    public static boolean handleResult(JSONObject json, boolean showMsg) {
        dismissProgressDialog();
        boolean result = false;
        if (json != null) {
            JSONObject resultObj = json.optJSONObject("result");
            if (resultObj != null) {
                int code = resultObj.optInt("code");
                if (code == 0) {
                    result = true;
                } else {
                    // 非0状态码的错误处理
                    if (ShowApp.sInstance != null) {
                        if (code == 2003) {
                            // 登录失效
                            PrefsHelper.logout(ShowApp.sInstance, false);
                            AccountManager.clearSession();
                            String msg = resultObj.optString("message");
                            if (!TextUtils.isEmpty(msg) && showMsg) {
                                ToastUtils.showToast(ShowApp.sInstance, msg);
                            }
                        } else if (code == 7) {
                            String msg = resultObj.optString("message");
                            if (!TextUtils.isEmpty(msg)  && showMsg) {
                                ToastUtils.showToast(ShowApp.sInstance, msg);
                            }
                        } else {
                            // 公共错误,toast提示
                            String msg = resultObj.optString("message");
                            if (!TextUtils.isEmpty(msg)  && showMsg) {
                                ToastUtils.showToast(ShowApp.sInstance, msg);
                            }
                        }
                    }
                }
            } else {
                if (showMsg) {
                    ToastUtils.showToast(ShowApp.sInstance, "获取数据失败");
                }
            }
        } else {
            if (showMsg) {
                ToastUtils.showToast(ShowApp.sInstance, "获取数据失败");
            }
        }
        return result;
    }
}
