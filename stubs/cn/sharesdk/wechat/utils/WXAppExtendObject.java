// Stand-in for cn.sharesdk.wechat.utils.WXAppExtendObject (ShareSDK WeChat part, served by no registry).
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
