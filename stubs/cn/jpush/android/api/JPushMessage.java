// Stand-in for cn.jpush.android.api.JPushMessage (JPush push SDK, served by no registry): the result of a
// tag/alias operation, opaque to the app. The stand-in runs no such operations, so none is ever made.
package cn.jpush.android.api;

public class JPushMessage {
}
