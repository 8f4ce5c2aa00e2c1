// Stand-in for cn.sharesdk.wechat.utils.WXMediaMessage (ShareSDK WeChat part, served by no registry).
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
}
