/*
 * Robolectric tests of HttpUtils and LogWrapper. setUp starts the local server and builds a
 * URLHolder for its /mpx/syncApp path, with the app's package as appId. The tests read that same
 * answer as JSON, as a string and as a stream, then post a file, and finally check the empty-body,
 * no-network and logging cases.
 */
package dk.tallazo.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Scanner;

import com.sun.net.httpserver.HttpServer;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final URLHolder holder = new URLHolder();

	@Before
	public void setUp() throws Exception {
		LocalServer.start();
		holder.setProtocol("http");
		holder.setHost("localhost");
		holder.setPort(LocalServer.PORT);
		holder.setPath("/mpx/syncApp");
		holder.putParameter("appId", ctx.getPackageName());
	}

	// L1: the stand-in gzips every answer, as HttpUtils asks it to, so each parse below also
	// shows the gzip decoding.
	@Test
	public void getsJsonStringAndStreamByGetAndPostWithAFile() throws Exception {
		// The sync answer's constants carry splashExposureTimeSecs "2", the same value the
		// launcher test relies on.
		JSONObject json = HttpUtils.getJSONObjectFromURLHolder(ctx, holder);
		assertEquals("2", json.getJSONObject("constants").getString("splashExposureTimeSecs"));
		assertEquals(json.toString(), new JSONObject(HttpUtils.getUrlResponseByURLHolder(ctx, holder)).toString());
		// The stream must still be open after the request has ended.
		InputStream in = HttpUtils.getResponseStream(ctx, holder.toString(), null, HttpUtils.TIMEOUT);
		assertEquals(json.toString(), new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).toString());

		File file = File.createTempFile("device", ".json");
		FileWriter writer = new FileWriter(file);
		writer.write("{\"deviceId\":\"posted\",\"model\":\"Pixel\"}");
		writer.close();
		holder.setPath("/mpx/initDeviceApp");
		// The request goes to /mpx/initDeviceApp with the holder's parameters and a map whose
		// "device" value is the written file. The answer is expected to carry the file's model
		// field back.
		String response = HttpUtils.getUrlResponse(ctx, "localhost", LocalServer.PORT, holder.getPath(), holder.getNameValuePairList(),
				Collections.<String, Object>singletonMap("device", file), HttpUtils.TIMEOUT, HttpUtils.ENCODING_DEFAULT);
		assertEquals("Pixel", new JSONObject(response).getString("model"));
	}

	// A 204 answer has no body.
	@Test
	public void answerWithoutBodyGivesNull() throws Exception {
		// A JDK HttpServer bound to loopback port 0 gets a free port from the system.
		// sendResponseHeaders with length -1 sends the 204 with no body.
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		empty.start();
		try {
			assertNull(HttpUtils.getUrlResponse(ctx, "127.0.0.1", empty.getAddress().getPort(), "/none", holder.getNameValuePairList(), HttpUtils.TIMEOUT));
		} finally {
			empty.stop(0);
		}
	}

	@Test(expected = NoConnectionException.class)
	public void noNetworkThrowsNoConnection() throws Exception {
		// With no active network set, the call is expected to throw NoConnectionException before
		// any request is made.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HttpUtils.getUrlResponseByURLHolder(ctx, holder);
	}

	// L10
	@Test
	public void logsOnlyInDebuggableBuilds() {
		ApplicationInfo info = ctx.getApplicationInfo();
		// initLogger reads the debuggable flag at the time it is called, so it is called again
		// after each change of the flag. Only the message logged while the flag was set reaches
		// the log.
		info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		LogWrapper.initLogger(ctx);
		LogWrapper.i("L10", "release");
		info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		LogWrapper.initLogger(ctx);
		LogWrapper.i("L10", "debug");
		assertEquals(1, ShadowLog.getLogsForTag("L10").size());
		assertTrue(ShadowLog.getLogsForTag("L10").get(0).msg.equals("debug"));
	}
}
