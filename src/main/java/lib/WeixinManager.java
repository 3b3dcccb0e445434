/*
 * Wraps the WeChat open SDK as a lazily created singleton for sharing images, web pages and emoji
 * to a chat or the timeline. regWeixin creates the IWXAPI handle and registers the app id. Each
 * send method then builds a WXMediaMessage, wraps it in a SendMessageToWX.Req with a scene and a
 * millisecond transaction string, records a code in lastMessage and hands the request to the
 * handle. getWeixinVersion works separately, through the package manager.
 */
package lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import fentetix.com.masaike.R;
import fentetix.com.masaike.UIApplication;

public class WeixinManager {
	private static WeixinManager instance = null;
	
	public static WeixinManager sharedManager(){
        // The outer test skips locking once the instance exists; the inner test stops two threads
        // that both passed the first from building two instances.
        if (instance == null) {
        	synchronized (WeixinManager.class) {
        		if (instance == null) {
        			instance = new WeixinManager();
				}
			}
        }
        return instance;
	}
	
	private WeixinManager() {
		
	}
	
	public void regWeixin(Context context){
		// Must run before any send method, because the image and web senders call mWeixin without
		// a null check.
		mWeixin = WXAPIFactory.createWXAPI(context, UIApplication.Weixin_AppId,true);
		mWeixin.registerApp(UIApplication.Weixin_AppId);
	}
	
	
//-----------------------------------------------------
// interfaces
//-----------------------------------------------------	
	public static String getWeixinVersion(Context context) {
		String weixinPkgName = "com.tencent.mm";
		String weixinVersion = null;
		try {
			// Any failure, such as WeChat not being installed, yields null instead of a version
			// name.
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(weixinPkgName, 0);
			weixinVersion = packageInfo.versionName;
		} catch (Throwable e) {
			weixinVersion = null;
		}
		return weixinVersion;
	}

	public boolean isWeixinInstalled() {
		if (mWeixin == null)
			return false;
		// False both when the SDK handle was never created and when WeChat is not installed.
		return mWeixin.isWXAppInstalled();
	}
	
	public void sendImageReqToWeixin(String file, byte[] thumb,
			String title, String description) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.thumbData = thumb;
		msg.title = title;
		msg.description = description;
		WXImageObject mobj = new WXImageObject();
		mobj.imagePath = file;//	图片路径
		msg.mediaObject = mobj;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		// The transaction is the current time in milliseconds, so two requests made within the
		// same millisecond share one.
		req.transaction = String.valueOf(System.currentTimeMillis()); 
		
		// Records the kind of the last request as a public code: 210 here, 211 for the timeline
		// image, 201 for the web page.
		lastMessage = 210;
		mWeixin.sendReq(req);
	}
	
	public void sendImageReqToSquare(String file, byte[] thumb,
			String title, String description) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.thumbData = thumb;
		msg.title = title;
		msg.description = description;
		WXImageObject mobj = new WXImageObject();
		mobj.imagePath = file;//	图片路径
		msg.mediaObject = mobj;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		req.transaction = String.valueOf(System.currentTimeMillis()); 
		
		lastMessage = 211;
		mWeixin.sendReq(req);
	}
		
	public void sendWebReqToWeixin(String url, byte[] thumbContent, String title,
			String description) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.thumbData = thumbContent;
		msg.title = title;
		msg.description = description;
		WXWebpageObject wmobj = new WXWebpageObject();
		wmobj.webpageUrl = url;//	URL
		msg.mediaObject = wmobj;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		req.transaction = String.valueOf(System.currentTimeMillis()); 
		
		lastMessage = 201;
		mWeixin.sendReq(req);
	}
	
	public void sendEmotionToWeixin(boolean square, String localFile) {
		WXMediaMessage msg = new WXMediaMessage();

		// The decoded bitmap serves as the thumbnail, while the same file path is attached as the
		// emoji.
		Bitmap contentBmp = BitmapFactory.decodeFile(localFile);
		msg.setThumbImage(contentBmp);

		// 设置数据
		WXEmojiObject emojiObj = new WXEmojiObject();
		emojiObj.setEmojiPath(localFile);
		msg.mediaObject = emojiObj;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		// Only the square case sets a scene; otherwise the request keeps whatever scene Req starts
		// with, and the code becomes 402.
		if (square) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			lastMessage = 401;
		} else {
			lastMessage = 402;
		}
		req.transaction = String.valueOf(System.currentTimeMillis()); 
		
		// lastMessage is updated even when no handle exists and nothing is sent.
		if (mWeixin != null)
			mWeixin.sendReq(req);
	}
	
	public void sendWebRequestToWeixin(boolean square, String url) {
		WXMediaMessage msg = new WXMediaMessage();
		// The thumbnail, title and description are fixed; only the URL and the scene vary per
		// call.
		Bitmap thumbBmp = BitmapFactory.decodeResource(UIApplication.getApp().getResources(), R.drawable.ic_launcher);
		msg.setThumbImage(thumbBmp);
		msg.title = "疯狂猜电影";
		msg.description = "这个电影略有些眼熟，谁能帮我猜一下";
		WXWebpageObject wmobj = new WXWebpageObject();
		wmobj.webpageUrl = url;//	URL
		msg.mediaObject = wmobj;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		if (square) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			lastMessage = 401;
		} else {
			lastMessage = 402;
		}
		req.transaction = String.valueOf(System.currentTimeMillis()); 
		
		if (mWeixin != null)
			mWeixin.sendReq(req);
	}
	
	private String buildTransaction(final String type) {
		// With type "img" at 1000 ms this gives "img1000"; a null type gives just "1000".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Null until regWeixin runs; it is public, so other code can use the handle directly.
	 */
	public IWXAPI mWeixin;
	public int lastMessage;

	public void openWXApp() {
		// Does nothing when regWeixin has not run.
		if (mWeixin != null) {
			mWeixin.openWXApp();
		}
	}
}
