/*
 * Exercises the share calls of WeixinManager. The first test keeps the real SDK with no
 * com.tencent.mm package installed, so every call has to return without throwing. It then installs
 * that package to read its version. The second test swaps mWeixin for a proxy that logs method
 * names and captures each sendReq request, so it can check each share's scene, texts, media object
 * and lastMessage code.
 */
package lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import fentetix.com.masaike.R;
import fentetix.com.masaike.UIApplication;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeixinManagerTest {
	private static final int TIMELINE = SendMessageToWX.Req.WXSceneTimeline;
	private final UIApplication app = UIApplication.getApp();
	private final WeixinManager weixin = WeixinManager.sharedManager();
	private final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Copies the launcher drawable into the cache directory so that shares get a real file path;
	 * REPLACE_EXISTING lets repeated calls overwrite it.
	 */
	private String image() throws Exception {
		File file = new File(app.getCacheDir(), "image.png");
		Files.copy(app.getResources().openRawResource(R.drawable.ic_launcher), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file.getPath();
	}

	/**
	 * Checks the newest captured request against the expected lastMessage code, scene and texts,
	 * then returns its message for media checks.
	 */
	private WXMediaMessage sent(int lastMessage, int scene, String title, String description) {
		assertEquals(lastMessage, weixin.lastMessage);
		SendMessageToWX.Req req = sent.get(sent.size() - 1);
		assertEquals(scene, req.scene);
		assertEquals(title, req.message.title);
		assertEquals(description, req.message.description);
		return req.message;
	}

	@Test
	public void withoutWeixinTheSdkSendsNothing() throws Exception {
		weixin.regWeixin(app);
		// With no com.tencent.mm package, the install check is false and no version is found.
		assertFalse(weixin.isWeixinInstalled());
		assertNull(WeixinManager.getWeixinVersion(app));
		weixin.sendImageReqToWeixin(image(), null, "title", "text");
		weixin.sendImageReqToSquare(image(), null, "title", "text");
		weixin.sendWebReqToWeixin("http://example.com/", null, "title", "text");
		weixin.sendEmotionToWeixin(true, image());
		weixin.sendWebRequestToWeixin(true, "http://example.com/");
		weixin.openWXApp();

		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.versionName = "8.0.50";
		// Installing a PackageInfo in the shadow package manager makes the version lookup see it.
		shadowOf(app.getPackageManager()).installPackage(info);
		assertEquals("8.0.50", WeixinManager.getWeixinVersion(app));
	}

	@Test
	public void eachShareBuildsItsRequest() throws Exception {
		weixin.mWeixin = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					if (method.getName().equals("sendReq")) {
						sent.add((SendMessageToWX.Req) args[0]);
					}
					// Boolean-returning methods get Boolean.TRUE, since unboxing a null return
					// would throw; all other methods get null.
					return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});
		int chat = new SendMessageToWX.Req().scene;
		String image = image();
		byte[] thumb = { 1, 2 };

		weixin.sendImageReqToWeixin(image, thumb, "title", "text");
		// An image share to a chat uses scene WXSceneSession and code 210, and passes the caller's
		// thumbnail array itself.
		WXMediaMessage msg = sent(210, SendMessageToWX.Req.WXSceneSession, "title", "text");
		assertSame(thumb, msg.thumbData);
		assertEquals(image, ((WXImageObject) msg.mediaObject).imagePath);

		weixin.sendImageReqToSquare(image, thumb, "title", "text");
		assertEquals(image, ((WXImageObject) sent(211, TIMELINE, "title", "text").mediaObject).imagePath);

		weixin.sendWebReqToWeixin("http://example.com/a", thumb, "title", "text");
		assertEquals("http://example.com/a", ((WXWebpageObject) sent(201, TIMELINE, "title", "text").mediaObject).webpageUrl);

		// Emoji shares carry no title or description but do carry a non-empty thumbnail of their
		// own. true goes to the timeline with 401; false goes to the default scene with 402.
		weixin.sendEmotionToWeixin(true, image);
		msg = sent(401, TIMELINE, null, null);
		assertTrue(msg.thumbData.length > 0);
		assertEquals(image, ((WXEmojiObject) msg.mediaObject).emojiPath);
		weixin.sendEmotionToWeixin(false, image);
		sent(402, chat, null, null);

		// This share fills in a fixed title, description and thumbnail; lastMessage is expected to
		// be 402 again.
		weixin.sendWebRequestToWeixin(false, "http://example.com/b");
		msg = sent(402, chat, "疯狂猜电影", "这个电影略有些眼熟，谁能帮我猜一下");
		assertTrue(msg.thumbData.length > 0);
		assertEquals("http://example.com/b", ((WXWebpageObject) msg.mediaObject).webpageUrl);

		// openWXApp is checked only as the last method the proxy saw.
		weixin.openWXApp();
		assertEquals("openWXApp", calls.get(calls.size() - 1));
	}
}
