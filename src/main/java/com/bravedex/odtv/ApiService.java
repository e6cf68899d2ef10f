/*
 * Wraps the app's server API calls (sign-in, channel list, program guide, live and catchup
 * playback URLs, favorites) so none of them block the caller's thread. onHandleIntent runs on the
 * IntentService worker thread, and it is the only place that sets and clears the per-kind guard
 * fields. The net thread does only the HTTP call and JSON parsing, with GsonManager. A failed call
 * is reported to ACRA and turned into a null result, never an exception. The response handlers
 * turn a null result or a positive error code into a message on ODTVApp.globalHandler. They pass
 * login, channel-list, playback and favorite results on to LoginActivity, MainActivity,
 * PlayerActivity or MainActivity.updateFavorites.
 */
package com.bravedex.odtv;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.util.Log;

import com.bravedex.odtv.apimeta.BaseServerResponse;
import com.bravedex.odtv.apimeta.ChannelListResponse;
import com.bravedex.odtv.apimeta.ChannelMeta;
import com.bravedex.odtv.apimeta.EpgResponse;
import com.bravedex.odtv.apimeta.ErrorMeta;
import com.bravedex.odtv.apimeta.FavoriteResponse;
import com.bravedex.odtv.apimeta.LoginResponse;
import com.bravedex.odtv.apimeta.PlaybackResponse;
import com.bravedex.odtv.apimeta.ProgramMeta;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.acra.ACRA;

/**
 * Each operation is a round trip. A static starter sends an ACTION_* intent here, and the handler
 * posts a runnable on the shared net thread. The runnable makes the blocking call and sends the
 * parsed result back to this service as a SERVICE_ACTION_* intent. The response handler then stops
 * the net thread unless more requests are queued, reports errors and forwards the result.
 */
public class ApiService extends IntentService {

	/**
	 * Log tag for Log.wtf in maybeError.
	 */
	private static final String TAG = "ApiService";

	/**
	 * Request codes keep each reply kind's PendingIntent apart. With FLAG_UPDATE_CURRENT, a new
	 * reply of the same kind replaces the extras of an existing one rather than creating a second.
	 */
	private static final int REQUEST_CODE_LOGIN = -1567644279;
	private static final int REQUEST_CODE_GET_CHANNEL_LIST = 1471878819;
	private static final int REQUEST_CODE_GET_EPG = 611181235;
	/**
	 * Shared by live and catchup replies, which also share SERVICE_ACTION_PLAY. Both runnables
	 * therefore build the same PendingIntent identity and differ only in their extras.
	 */
	private static final int REQUEST_CODE_PLAY = 1889209588;
	private static final int REQUEST_CODE_FAVORITE = 811754332;

	/**
	 * Reply actions that the net-thread runnables send back to this service; onHandleIntent routes
	 * them to the handle*Response methods.
	 */
	private static final String SERVICE_ACTION_LOGIN = "com.bravedex.odtv.action.service.LOGIN";
	private static final String SERVICE_ACTION_GET_CHANNEL_LIST = "com.bravedex.odtv.action.service.GET_CHANNEL_LIST";
	private static final String SERVICE_ACTION_GET_EPG = "com.bravedex.odtv.action.service.GET_EPG";
	private static final String SERVICE_ACTION_PLAY = "com.bravedex.odtv.action.service.PLAY";
	private static final String SERVICE_ACTION_FAVORITE = "com.bravedex.odtv.action.service.FAVORITE";

	/**
	 * Request actions set by the static starters. ACTION_GET_CHANNEL_LIST is also reused as the
	 * action of the intent delivered to MainActivity.
	 */
	public static final String ACTION_GET_CHANNEL_LIST = "com.bravedex.odtv.action.GET_CHANNEL_LIST";
	private static final String ACTION_GET_EPG = "com.bravedex.odtv.action.GET_EPG";
	private static final String ACTION_PLAY_CHANNEL = "com.bravedex.odtv.action.PLAY_CHANNEL";
	private static final String ACTION_PLAY_CATCHUP = "com.bravedex.odtv.action.PLAY_CATCHUP";
	public static final String ACTION_FAVORITE_RESULT = "com.bravedex.odtv.action.FAVORITE_RESULT";

	/**
	 * Package-visible because the login reply to LoginActivity also uses this action.
	 */
	static final String ACTION_LOGIN = "com.bravedex.odtv.action.LOGIN";
	private static final String ACTION_FAV_GET = "com.bravedex.odtv.action.FAV_GET";
	private static final String ACTION_FAV_ADD = "com.bravedex.odtv.action.FAV_ADD";
	private static final String ACTION_FAV_REM = "com.bravedex.odtv.action.FAV_REM";

	/**
	 * Intent extra keys. EXTRA_SID carries the session token that every call except sign-in sends
	 * in the SESSION_TOKEN_HEADER header.
	 */
	private static final String EXTRA_PASSWORD = "com.bravedex.odtv.extra.PASSWORD";
	public static final String EXTRA_SID = "com.bravedex.odtv.extra.SID";
	private static final String EXTRA_ACCOUNT = "com.bravedex.odtv.extra.ACCOUNT";
	private static final String EXTRA_CHANNEL = "com.bravedex.odtv.extra.CHANNEL";
	public static final String EXTRA_PROGRAM = "com.bravedex.odtv.extra.PROGRAM";
	private static final String EXTRA_PIN = "com.bravedex.odtv.extra.PIN";
	/**
	 * Key under which a parsed response, or null on failure, travels both back to this service and
	 * on to the activities.
	 */
	static final String SERVICE_EXTRA_SERVER_RESPONSE = "com.bravedex.odtv.extra.service.SERVER_RESPONSE";
	/**
	 * Name of the HTTP header that carries the session token.
	 */
	private static final String SESSION_TOKEN_HEADER = "oms-client";

	/**
	 * While one of these fields holds a runnable, further requests of the same kind are ignored;
	 * the response handler clears it. All three favorite actions share one field.
	 */
	private ChannelListRunnable mChannelListRunnable;
	private EpgRunnable mEpgRunnable;
	private ChannelPlaybackRunnable mChannelPlaybackRunnable;
	/**
	 * Live and catchup playback have separate guards, so one of each can be in flight.
	 * handleChannelPlaybackResponse tells their replies apart by whether the program extra is
	 * null.
	 */
	private CatchupPlaybackRunnable mCatchupPlaybackRunnable;
	/**
	 * Set in handleActionLogin and cleared in handleLoginResponse, both on the service worker
	 * thread.
	 */
	private LoginRunnable mLoginRunnable;
	private FavoriteRunnable mFavoriteRunnable;


	/**
	 * Chooses the HTTP method and URL in blockedFavorite. GET lists favorites and needs no
	 * channel; ADD and REM post to a channel-specific URL.
	 */
	public enum FavAction {
		GET, ADD, REM
	}

	/**
	 * Null whenever no net thread is running. Callers must run ensureNetworkThread before posting
	 * to it.
	 */
	public static Handler mNetHandler;

	/**
	 * Recreated on demand after each suspend, so its looper lives only while requests are pending.
	 */
	private static NetThread mNetThread;

	/**
	 * The name is used for the IntentService worker thread, which handles one intent at a time.
	 */
	public ApiService() {
		super("ApiService");
	}

	/**
	 * Fires a PendingIntent. If it was cancelled, the stack trace is printed and the result it
	 * carried is dropped, with no further reporting.
	 */
	private static void sendPendingSilently(PendingIntent pi) {
		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Treats a null response as a network failure and any error code above zero as a server error;
	 * zero or below counts as success. The format prints the code before the message, e.g. "Error
	 * response from server 401 denied". For null it prints code 0 and an empty message, while
	 * NET_ERROR's code is what goes to the global handler.
	 */
	private static void maybeError(BaseServerResponse r) {
		if (r == null || r.error.code > 0) {
			Log.wtf(TAG, String.format(Locale.ENGLISH,
					"Error response from server %2$d %1$s",
					r != null ? r.error.message : "",
					r != null ? r.error.code : 0));
			if (r == null) {
				ODTVApp.globalHandler.sendEmptyMessage(ErrorMeta.Reason.NET_ERROR
						.getCode());
			} else {
				ODTVApp.globalHandler.sendEmptyMessage(r.error.code);
			}
		}
	}

	/**
	 * Creates the thread and its handler lazily. getLooper() waits until the started thread has
	 * its looper, so the handler is bound to a running looper. The main thread, the service's
	 * worker and the net thread itself start and stop it, so the three methods share one lock.
	 */
	public static synchronized void ensureNetworkThread() {
		// start() must run before getLooper() below, or getLooper() would return null.
		if (mNetThread == null) {
			mNetThread = new NetThread();
			mNetThread.start();
		}
		if (mNetHandler == null) {
			mNetHandler = new Handler(mNetThread.getLooper());
		}
	}

	/**
	 * Drops every queued request without a reply before asking the looper to quit. A runnable that
	 * is already running still finishes and still sends its reply.
	 */
	public static synchronized void suspendNetworkThread() {
		if (mNetHandler != null) {
			mNetHandler.removeCallbacksAndMessages(null);
			mNetHandler = null;
		}
		if (mNetThread != null) {
			mNetThread.quitSafely();
			mNetThread = null;
		}
	}

	/**
	 * Called from each response handler on the service worker thread. hasMessages(0) decides
	 * whether other work is still queued. If nothing is, the handler and thread are cleared, and
	 * the next request starts a fresh thread through ensureNetworkThread.
	 */
	public static synchronized void maybeSuspendNetworkThread() {
		if (mNetHandler == null) return;
		boolean hasMessages = mNetHandler.hasMessages(0);
		ODTVApp.TRACE(String.format("handler has more messages? %b", hasMessages));
		if (!hasMessages) {
			mNetHandler.removeCallbacksAndMessages(null);
			mNetHandler = null;
			if (mNetThread != null) {
				mNetThread.quitSafely();
				mNetThread = null;
			}
		}
	}

	/**
	 * Requests a sign-in; the result is delivered to {@link LoginActivity}.
	 *
	 * @param context a Context
	 * @param account user login
	 * @param password user password
	 */
	public static void startLogin(Context context, String account,
								  String password) {
		// An explicit component makes the intent reach this service even though the action string
		// is private to it.
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_LOGIN);
		intent.putExtra(EXTRA_ACCOUNT, account);
		intent.putExtra(EXTRA_PASSWORD, password);
		context.startService(intent);
	}

	/**
	 * Blocking sign-in on the calling thread. Sends a multipart form with the credentials and
	 * fixed device fields, then parses a LoginResponse. It returns null if the HTTP status is not
	 * successful, the body is empty, or an IOException or NullPointerException occurs; each of
	 * these is reported silently to ACRA. Package-visible, so it must not be called on the main
	 * thread.
	 */
	static LoginResponse blockedSignIn(String login, String pass) {
		LoginResponse result = null;
		OkHttpClient client = new OkHttpClient();
		RequestBody bodyPost = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("login", login)
				.addFormDataPart("password", pass)
				.addFormDataPart("device", "android")
				.addFormDataPart("mac", "02:00:00:00:00:00")
				.build();
		Request request = new Request.Builder()
				.url(UrlBinder.getAuthUrl())
				.post(bodyPost)
				.build();
		// try-with-resources closes the response, and the inner one closes the body, even when a
		// thrown exception skips parsing.
		try (Response response = client.newCall(request).execute()) {
			if (response != null && response.isSuccessful()) {
				try (ResponseBody body = response.body()) {
					String json = body.string();
					// An empty body is turned into an IOException so it takes the same
					// report-and-return-null path as a failed request.
					if (json == null || json.isEmpty())
						throw new IOException("FAIL. wrong api response body");
					result = GsonManager.fromJson(json, LoginResponse.class);
				} // body close
			} else {
				throw new IOException("FAIL. api request execution");
			}
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		} // response close
		return result;
	}

	/**
	 * Goes through ACTION_FAV_GET, so the result is sent to MainActivity.updateFavorites through
	 * handleFavoriteResponse.
	 */
	public static void getFavorites(Context context, String sessionToken) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_FAV_GET);
		intent.putExtra(EXTRA_SID, sessionToken);
		context.startService(intent);
	}

	public static void getChannelList(Context context,
								String sessionToken) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_GET_CHANNEL_LIST);
		intent.putExtra(EXTRA_SID, sessionToken);
		context.startService(intent);
	}

	/**
	 * The channel must be a ChannelMeta, because the EPG path casts the extra back to that type.
	 */
	public static void getEpg(Context context,
								String sessionToken,
								Parcelable channel) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_GET_EPG);
		intent.putExtra(EXTRA_SID, sessionToken);
		intent.putExtra(EXTRA_CHANNEL, channel);
		context.startService(intent);
	}

	/**
	 * Blocking fetch of the program guide for one channel between timeStart and timeEnd. The
	 * values go into the URL path unchanged, in whatever unit the server expects. If building the
	 * URL throws a NullPointerException (a null channelMeta, for instance), it returns null
	 * without an ACRA report.
	 */
	static EpgResponse blockedEpg(String SID,
								  ChannelMeta channelMeta,
								  long timeStart, long timeEnd) {
		EpgResponse r = null;
		OkHttpClient nethttp = new OkHttpClient();
		Request request;
		try {
			String epgUrl = UrlBinder.getEpgUrlRange(channelMeta, timeStart,
					timeEnd);
			// The Cache-Control header asks for a response no older than five minutes.
			request = new Request.Builder()
					.url(epgUrl)
					.cacheControl(new CacheControl.Builder()
							.maxAge(5, TimeUnit.MINUTES).build())
					.header(SESSION_TOKEN_HEADER, SID)
					.get()
					.build();
		} catch (NullPointerException ignored) { return null; }
		try (Response response = nethttp.newCall(request).execute()) {
			if (response != null && response.isSuccessful()) {
				try (ResponseBody body = response.body()) {
					String json = body.string();
					if (json == null || json.isEmpty())
						throw new IOException("FAIL. wrong api response body");
					r = GsonManager.fromJson(json, EpgResponse.class);
					// Programs are sorted with ProgramMeta.ProgramComparator. r is assigned before
					// the sort, so a null epg list makes the sort throw, and the exception is
					// reported, but the unsorted response is still returned.
					Collections.sort(r.epg, new ProgramMeta.ProgramComparator());
				} // body close
			} else {
				throw new IOException("FAIL. api request execution");
			}
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		} // response close
		return r;
	}

	/**
	 * pinCode must not be null, because toString() is called on it here. playCatchup, by contrast,
	 * accepts null.
	 */
	public static void playChannel(Context context,
									 String sessionToken,
									 Parcelable channel,
									 CharSequence pinCode) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_PLAY_CHANNEL);
		intent.putExtra(EXTRA_SID, sessionToken);
		intent.putExtra(EXTRA_CHANNEL, channel);
		intent.putExtra(EXTRA_PIN, pinCode.toString());
		context.startService(intent);
	}

	/**
	 * Asks the server for a live stream URL. The PIN goes into the query string through UrlBinder,
	 * and the parsed PlaybackResponse carries the url later opened by PlayerActivity. It returns
	 * null on URL-building, network or parse failure.
	 */
	private static PlaybackResponse blockedChannelPlayback(String SID,
									ChannelMeta channelMeta,
									String pinCode) {
		PlaybackResponse r = null;
		OkHttpClient nethttp = new OkHttpClient();
		Request request;
		try {
			String playUrl = UrlBinder.getPlayChannelUrl(channelMeta, pinCode);
			request = new Request.Builder()
					.url(playUrl)
					.header(SESSION_TOKEN_HEADER, SID)
					.get()
					.build();
		} catch (NullPointerException ignored) { return null; }
		try (Response response = nethttp.newCall(request).execute()) {
			if (response != null && response.isSuccessful()) {
				try (ResponseBody body = response.body()) {
					String json = body.string();
					if (json == null || json.isEmpty())
						throw new IOException("FAIL. wrong api response body");
					r = GsonManager.fromJson(json, PlaybackResponse.class);
				} // body close
			} else {
				throw new IOException("FAIL. api request execution");
			}
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		} // response close
		return r;
	}

	/**
	 * A null pinCode is stored as a null extra and reaches the URL builder as null.
	 */
	public static void playCatchup(Context context,
								   String sessionToken,
								   Parcelable program,
								   CharSequence pinCode) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_PLAY_CATCHUP);
		intent.putExtra(EXTRA_SID, sessionToken);
		intent.putExtra(EXTRA_PROGRAM, program);
		intent.putExtra(EXTRA_PIN, pinCode != null ? pinCode.toString() : null);
		context.startService(intent);
	}

	/**
	 * Same as blockedChannelPlayback, except that it uses the program's id and the catchup URL.
	 */
	private static PlaybackResponse blockedCatchupPlayback(String SID,
													   ProgramMeta programMeta,
													   String pinCode) {
		PlaybackResponse r = null;
		OkHttpClient nethttp = new OkHttpClient();
		Request request;
		try {
			String playUrl = UrlBinder.getPlayCatchupUrl(programMeta, pinCode);
			request = new Request.Builder()
					.url(playUrl)
					.header(SESSION_TOKEN_HEADER, SID)
					.get()
					.build();
		} catch (NullPointerException ignored) { return null; }
		try (Response response = nethttp.newCall(request).execute()) {
			if (response != null && response.isSuccessful()) {
				try (ResponseBody body = response.body()) {
					String json = body.string();
					if (json == null || json.isEmpty())
						throw new IOException("FAIL. wrong api response body");
					r = GsonManager.fromJson(json, PlaybackResponse.class);
				} // body close
			} else {
				throw new IOException("FAIL. api request execution");
			}
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		} // response close
		return r;
	}

	/**
	 * The result reaches MainActivity.updateFavorites through the shared favorite guard. While any
	 * favorite call is in flight, this request is dropped.
	 */
	public static void addFavorite(Context context,
								   String sessionToken,
								   Parcelable channel) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_FAV_ADD);
		intent.putExtra(EXTRA_SID, sessionToken);
		intent.putExtra(EXTRA_CHANNEL, channel);
		context.startService(intent);
	}

	public static void remFavorite(Context context,
								   String sessionToken,
								   Parcelable channel) {
		Intent intent = new Intent(context, ApiService.class);
		intent.setAction(ACTION_FAV_REM);
		intent.putExtra(EXTRA_SID, sessionToken);
		intent.putExtra(EXTRA_CHANNEL, channel);
		context.startService(intent);
	}

	/**
	 * Stops the net thread unless other requests are queued behind this one. updateFavorites is
	 * called even when result is null.
	 */
	private void handleFavoriteResponse(FavoriteResponse result) {
		mFavoriteRunnable = null;
		maybeSuspendNetworkThread();
		maybeError(result);
		MainActivity.updateFavorites(result);
	}

	/**
	 * Clears the guard and reports errors only; the EPG result itself goes no further.
	 */
	private void handleEpgResponse(EpgResponse result) {
		mEpgRunnable = null;
		maybeSuspendNetworkThread();
		maybeError(result);
	}

	/**
	 * Runs on the net thread. The session header is set before the switch, so every branch sends
	 * it. Each enum case sets a URL, so build() always has one. ADD and REM post an empty body
	 * with no content type; GET needs no channel and receives null.
	 */
	private FavoriteResponse blockedFavorite(String SID, FavAction action,
											 ChannelMeta channel) {
		FavoriteResponse result = null;
		OkHttpClient client = new OkHttpClient();

		Request.Builder builder = new Request.Builder().header(SESSION_TOKEN_HEADER, SID);
		switch (action) {
			case ADD:
				builder.url(UrlBinder.getFavAddUrl(channel))
						.post(RequestBody.create(null, new byte[0]));
				break;
			case REM:
				builder.url(UrlBinder.getFavRemoveUrl(channel))
						.post(RequestBody.create(null, new byte[0]));
				break;
			case GET:
				builder.url(UrlBinder.getFavListUrl())
						.get();
				break;
			default: break;
		}
		Request request = builder.build();
		try (Response response = client.newCall(request).execute()) {
			if (response != null && response.isSuccessful()) {
				try (ResponseBody body = response.body()) {
					String json = body.string();
					if (json == null || json.isEmpty())
						throw new IOException("FAIL. wrong api response body");
					result = GsonManager.fromJson(json, FavoriteResponse.class);
				} // body close
			} else {
				throw new IOException("FAIL. api request execution");
			}
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(e);
		} // response close
		return result;
	}

	/**
	 * While a live playback request is in flight, further play requests are dropped. Catchup has
	 * its own guard.
	 */
	private void handleActionPlayChannel(String SID, ChannelMeta channel, String pinCode) {
		if (mChannelPlaybackRunnable != null) return;
		ensureNetworkThread();
		mChannelPlaybackRunnable = new ChannelPlaybackRunnable(SID, channel, pinCode);
		mNetHandler.post(mChannelPlaybackRunnable);
	}

	private void handleActionPlayCatchup(String SID, ProgramMeta program, String pinCode) {
		if (mCatchupPlaybackRunnable != null) return;
		ensureNetworkThread();
		mCatchupPlaybackRunnable = new CatchupPlaybackRunnable(SID, program, pinCode);
		mNetHandler.post(mCatchupPlaybackRunnable);
	}

	/**
	 * A null or error result opens nothing. program is only set for catchup; for live channels this
	 * extra is null.
	 */
	private void handleChannelPlaybackResponse(PlaybackResponse result,
											   ProgramMeta program) {
		// Live replies carry no program extra, so null selects the live guard. Clearing the wrong
		// guard would block later requests of the other kind.
		if (program == null) mChannelPlaybackRunnable = null; else mCatchupPlaybackRunnable = null;
		maybeSuspendNetworkThread();
		maybeError(result);
		final Context context = getApplicationContext();
		// PlayerActivity starts only when a result exists with error code zero or below. The
		// custom action and the server's URL as data tell it what to play.
		if (result != null && result.error.code <= 0 && context != null) {
			Intent intent = new Intent(context, PlayerActivity.class);
			intent.setData(Uri.parse(result.url))
					.setAction("com.bravedex.odtv.exoplayer.action.VIEW")
					.putExtra(EXTRA_PROGRAM, program);
			// getActivity is used so the player can be launched from the service context.
			PendingIntent pi = PendingIntent.getActivity(context,
					REQUEST_CODE_PLAY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sendPendingSilently(pi);
		}
	}

	private void handleActionGetEpg(String sessionToken, ChannelMeta channel,
									long timeStart, long timeEnd) {
		// Same single-in-flight rule as the other handle* methods. The posted runnable later sends
		// SERVICE_ACTION_GET_EPG back to this service.
		if (mEpgRunnable != null) return;
		ensureNetworkThread();
		mEpgRunnable = new EpgRunnable(sessionToken, channel, timeStart, timeEnd);
		mNetHandler.post(mEpgRunnable);
	}

	private void handleActionLogin(String account, String password) {
		if (mLoginRunnable != null) return;
		ensureNetworkThread();
		mLoginRunnable = new LoginRunnable(account, password);
		mNetHandler.post(mLoginRunnable);
	}

	/**
	 * The reply goes to LoginActivity even when result is null, so that activity must handle a
	 * null response extra.
	 */
	private void handleLoginResponse(LoginResponse result) {
		mLoginRunnable = null;
		maybeSuspendNetworkThread();
		maybeError(result);
		final Intent intent = new Intent(ACTION_LOGIN);
		final Context context = getApplicationContext();
		intent.setComponent(new ComponentName(context, LoginActivity.class));
		intent.putExtra(SERVICE_EXTRA_SERVER_RESPONSE, result);
		PendingIntent pi = PendingIntent.getActivity(context,
				LoginActivity.REQUEST_CODE_LOGIN_ACTION, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		sendPendingSilently(pi);
	}

	/**
	 * A second channel-list request is ignored until handleChannelListResponse clears the guard.
	 */
	private void handleActionGetChannelList(String sessionToken) {
		if (mChannelListRunnable != null) return;
		ensureNetworkThread();
		mChannelListRunnable = new ChannelListRunnable(sessionToken);
		mNetHandler.post(mChannelListRunnable);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent can arrive when the system redelivers or restarts the service; it is
		// ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOGIN.equals(action)) {
				final String account = intent.getStringExtra(EXTRA_ACCOUNT);
				final String password = intent.getStringExtra(EXTRA_PASSWORD);
				handleActionLogin(account, password);
			} else if (SERVICE_ACTION_LOGIN.equals(action)) {
				final LoginResponse result = intent.getParcelableExtra(
						SERVICE_EXTRA_SERVER_RESPONSE);
				handleLoginResponse(result);
			} else if (ACTION_GET_CHANNEL_LIST.equals(action)) {
				final String sessionToken = intent.getStringExtra(EXTRA_SID);
				handleActionGetChannelList(sessionToken);
			} else if (SERVICE_ACTION_GET_CHANNEL_LIST.equals(action)) {
				final ChannelListResponse result = intent.getParcelableExtra(
						SERVICE_EXTRA_SERVER_RESPONSE);
				final String sessionToken = intent.getStringExtra(EXTRA_SID);
				handleChannelListResponse(result, sessionToken);
			} else if (ACTION_GET_EPG.equals(action)) {
				// EPG requests are not handled here
			} else if (SERVICE_ACTION_GET_EPG.equals(action)) {
				final EpgResponse result = intent.getParcelableExtra(
						SERVICE_EXTRA_SERVER_RESPONSE);
				handleEpgResponse(result);
			} else if (ACTION_PLAY_CHANNEL.equals(action)) {
				final ChannelMeta channel = intent.getParcelableExtra(EXTRA_CHANNEL);
				final String SID = intent.getStringExtra(EXTRA_SID);
				final String pin = intent.getStringExtra(EXTRA_PIN);
				handleActionPlayChannel(SID, channel, pin);
			} else if (ACTION_PLAY_CATCHUP.equals(action)) {
				final ProgramMeta program = intent.getParcelableExtra(EXTRA_PROGRAM);
				final String SID = intent.getStringExtra(EXTRA_SID);
				final String pin = intent.getStringExtra(EXTRA_PIN);
				handleActionPlayCatchup(SID, program, pin);
			} else if (SERVICE_ACTION_PLAY.equals(action)) {
				final PlaybackResponse result = intent.getParcelableExtra(
						SERVICE_EXTRA_SERVER_RESPONSE);
				final ProgramMeta program = intent.getParcelableExtra(EXTRA_PROGRAM);
				handleChannelPlaybackResponse(result, program);
			} else if (ACTION_FAV_GET.equalsIgnoreCase(action)) {
				final String SID = intent.getStringExtra(EXTRA_SID);
				handleActionGetFavorites(SID);
			} else if (ACTION_FAV_ADD.equalsIgnoreCase(action)) {
				final ChannelMeta channel = intent.getParcelableExtra(EXTRA_CHANNEL);
				final String SID = intent.getStringExtra(EXTRA_SID);
				handleActionAddFavorites(SID, channel);
			} else if (ACTION_FAV_REM.equalsIgnoreCase(action)) {
				final ChannelMeta channel = intent.getParcelableExtra(EXTRA_CHANNEL);
				final String SID = intent.getStringExtra(EXTRA_SID);
				handleActionRemoveFavorites(SID, channel);
			} else if (SERVICE_ACTION_FAVORITE.equalsIgnoreCase(action)) {
				final FavoriteResponse result = intent.getParcelableExtra(
						SERVICE_EXTRA_SERVER_RESPONSE);
				handleFavoriteResponse(result);
			}
		}
	}

	/**
	 * Inner class so that run() can reach the service's getApplicationContext(); it runs on the
	 * net thread.
	 */
	class LoginRunnable implements Runnable {

		final String mLogin;
		final String mPass;

		LoginRunnable(String account, String password) {
			mLogin = account;
			mPass = password;
		}

		@Override
		public void run() {
			// Blocks the net thread until sign-in finishes or fails. A failure yields null, which
			// is still sent back.
			LoginResponse result = blockedSignIn(mLogin, mPass);
			final Intent intent = new Intent(SERVICE_ACTION_LOGIN);
			final Context context = getApplicationContext();
			intent.setComponent(new ComponentName(context, ApiService.class));
			intent.putExtra(SERVICE_EXTRA_SERVER_RESPONSE, result);
			PendingIntent pi = PendingIntent.getService(context,
					REQUEST_CODE_LOGIN, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sendPendingSilently(pi);
		}
	}

	/**
	 * The session token rides along so MainActivity receives it together with the list.
	 */
	private void handleChannelListResponse(ChannelListResponse result,
										   String sessionToken) {
		// The guard is cleared before anything else, so a later request is accepted even if
		// forwarding fails.
		mChannelListRunnable = null;
		maybeSuspendNetworkThread();
		maybeError(result);
		final Intent intent = new Intent(ACTION_GET_CHANNEL_LIST);
		Context context = getApplicationContext();
		intent.setComponent(new ComponentName(context, MainActivity.class));
		intent.putExtra(SERVICE_EXTRA_SERVER_RESPONSE, result);
		intent.putExtra(EXTRA_SID, sessionToken);
		PendingIntent pi = PendingIntent.getActivity(context,
				REQUEST_CODE_GET_CHANNEL_LIST, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		sendPendingSilently(pi);
	}


	/**
	 * A single runnable type serves all three FavAction values. Its reply carries no action, so
	 * handleFavoriteResponse handles GET, ADD and REM results the same way.
	 */
	class FavoriteRunnable implements Runnable {

		final String SID;
		final ChannelMeta mChannel;
		final FavAction mAction;

		FavoriteRunnable(String SID, ChannelMeta channel, FavAction action) {
			this.SID = SID;
			mChannel = channel;
			mAction = action;
		}

		@Override
		public void run() {
			FavoriteResponse result = blockedFavorite(SID, mAction, mChannel);
			final Intent intent = new Intent(SERVICE_ACTION_FAVORITE);
			final Context context = getApplicationContext();
			intent.setComponent(new ComponentName(context, ApiService.class));
			intent.putExtra(SERVICE_EXTRA_SERVER_RESPONSE, result);
			PendingIntent pi = PendingIntent.getService(context, REQUEST_CODE_FAVORITE,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sendPendingSilently(pi);
		}
	}

	// favorites
	private void handleActionGetFavorites(String sessionToken) {
		// Any favorite call in flight blocks all three favorite actions, not just one of the same
		// kind.
		if (mFavoriteRunnable != null) return;
		ensureNetworkThread();
		mFavoriteRunnable = new FavoriteRunnable(sessionToken, null, FavAction.GET);
		mNetHandler.post(mFavoriteRunnable);
	}
	private void handleActionAddFavorites(String sessionToken, ChannelMeta channel) {
		if (mFavoriteRunnable != null) return;
		ensureNetworkThread();
		mFavoriteRunnable = new FavoriteRunnable(sessionToken, channel, FavAction.ADD);
		mNetHandler.post(mFavoriteRunnable);
	}
	private void handleActionRemoveFavorites(String sessionToken, ChannelMeta channel) {
		if (mFavoriteRunnable != null) return;
		ensureNetworkThread();
		mFavoriteRunnable = new FavoriteRunnable(sessionToken, channel, FavAction.REM);
		mNetHandler.post(mFavoriteRunnable);
	}

	/**
	 * Carries one EPG range request onto the net thread. Its reply also includes the session
	 * token.
	 */
	class EpgRunnable implements Runnable {

		final String SID;
		final ChannelMeta channel;
		final long start;
		final long end;

		EpgRunnable(String SID, ChannelMeta channel, long timeStart,
					long timeEnd) {
			this.SID = SID;
			this.channel = channel;
			start = timeStart;
			end = timeEnd;
		}

		@Override
		public void run() {
			EpgResponse result = blockedEpg(SID, channel, start, end);
			final Intent intent = new Intent(SERVICE_ACTION_GET_EPG);
			final Context context = getApplicationContext();
			intent.setComponent(new ComponentName(context, ApiService.class));
			intent.putExtra(SERVICE_EXTRA_SERVER_RESPONSE, result);
			intent.putExtra(EXTRA_SID, SID);
			PendingIntent pi = PendingIntent.getService(context,
					REQUEST_CODE_GET_EPG, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sendPendingSilently(pi);
		}
	}

	/**
	 * The program is sent back with the reply. Its non-null value is how the response handler
	 * recognizes catchup.
	 */
	class CatchupPlaybackRunnable implements Runnable {

		final String SID;
		final ProgramMeta program;
		final String pin;

		CatchupPlaybackRunnable(String SID, ProgramMeta program, String pin) {
			this.SID = SID;
			this.program = program;
			this.pin = pin;
		}

		@Override
		public void run() {
			PlaybackResponse result = blockedCatchupPlayback(SID, program, pin);
			final Intent intent = new Intent(SERVICE_ACTION_PLAY);
			final Context context = getApplicationContext();
			intent.setComponent(new ComponentName(context, ApiService.class));
			intent.putExtra(SERVICE_EXTRA_SERVER_RESPONSE, result);
			intent.putExtra(EXTRA_SID, SID);
			intent.putExtra(EXTRA_PROGRAM, program);
			PendingIntent pi = PendingIntent.getService(context,
					REQUEST_CODE_PLAY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sendPendingSilently(pi);
		}
	}

	/**
	 * Sends no program extra, so the response handler treats the reply as live playback.
	 */
	class ChannelPlaybackRunnable implements Runnable {

		final String SID;
		final ChannelMeta channel;
		final String pin;

		ChannelPlaybackRunnable(String SID, ChannelMeta channel, String pin) {
			this.SID = SID;
			this.channel = channel;
			this.pin = pin;
		}

		@Override
		public void run() {
			PlaybackResponse result = blockedChannelPlayback(SID, channel, pin);
			final Intent intent = new Intent(SERVICE_ACTION_PLAY);
			final Context context = getApplicationContext();
			intent.setComponent(new ComponentName(context, ApiService.class));
			intent.putExtra(SERVICE_EXTRA_SERVER_RESPONSE, result);
			intent.putExtra(EXTRA_SID, SID);
			PendingIntent pi = PendingIntent.getService(context,
					REQUEST_CODE_PLAY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sendPendingSilently(pi);
		}
	}

	/**
	 * Unlike the other runnables, it makes its HTTP call inline instead of through a blocked*
	 * helper.
	 */
	class ChannelListRunnable implements Runnable {

		private final String SID;

		ChannelListRunnable(String sessionToken) {
			SID = sessionToken;
		}

		@Override
		public void run() {
			ChannelListResponse result = null;
			OkHttpClient nethttp = new OkHttpClient();
			Request request = new Request.Builder()
					.url(UrlBinder.getChannelsUrl())
					.header(SESSION_TOKEN_HEADER, SID)
					.get()
					.build();
			// The outer finally sends the reply even when an exception other than the two caught
			// types escapes. That way the guard field still gets cleared, with a null result.
			try {
				try (Response response = nethttp.newCall(request).execute()) {
					if (response != null && response.isSuccessful()) {
						try (ResponseBody body = response.body()) {
							String json = body.string();
							if (json == null || json.isEmpty())
								throw new IOException("FAIL. wrong api response body");
							result = GsonManager.fromJson(json, ChannelListResponse.class);
						} // body close
					} else {
						throw new IOException("FAIL. api request execution");
					}
				} catch (IOException | NullPointerException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
				} // response close
			} finally {
				Intent intent = new Intent(SERVICE_ACTION_GET_CHANNEL_LIST);
				Context context = getApplicationContext();
				intent.setComponent(new ComponentName(context, ApiService.class));
				intent.putExtra(SERVICE_EXTRA_SERVER_RESPONSE, result);
				intent.putExtra(EXTRA_SID, SID);
				PendingIntent pi = PendingIntent.getService(context,
						REQUEST_CODE_GET_CHANNEL_LIST, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				sendPendingSilently(pi);
			}
		}
	}

	/**
	 * Builds absolute endpoint URLs from a base address. The base is read once from the system
	 * property "odtv.mw", with a default built in. Locale.ENGLISH keeps numbers formatted with
	 * ASCII digits.
	 */
	private abstract static class UrlBinder {
		/**
		 * Resolved at class load; changing the property afterwards has no effect.
		 */
		private static final String URL_MW = System.getProperty("odtv.mw", "https://mw.tv-provider.example");
		private static final String URL_PART_LOGIN = "/api/v1/auth";
		private static final String URL_PART_CHANNELS = "/api/v1/channels_with_epg";
		private static final String URL_PART_EPG = "/api/v1/epg/%1$s";
		/**
		 * Path segments are id, start and end, in that order. For example, id 42, start 100 and
		 * end 200 give "/api/v1/epg/42/100/200/".
		 */
		private static final String URL_PART_EPG_DAY = "/api/v1/epg/%1$s/%2$d/%3$d/";
		private static final String URL_PART_PLAY_CHANNEL = "/api/v1/channel_url/%1$s?pin=%2$s";
		private static final String URL_PART_PLAY_CATCHUP = "/api/v1/catchup_url/%1$s?pin=%2$s";
		private static final String URL_PART_FAV_GET = "/api/v1/channel_fav";
		private static final String URL_PART_FAV_ADD = "/api/v1/channel_fav/add/%1$s";
		private static final String URL_PART_FAV_REM = "/api/v1/channel_fav/remove/%1$s";

		// default epg
		static String getEpgUrl(ChannelMeta channel) {
			return String.format(Locale.ENGLISH, URL_MW + URL_PART_EPG, channel.id);
		}
		// epg for channel and period
		static String getEpgUrlRange(ChannelMeta channel, long timeStart, long timeEnd) {
			return String.format(Locale.ENGLISH, URL_MW + URL_PART_EPG_DAY, channel.id, timeStart, timeEnd);
		}
		// live channel playback
		static String getPlayChannelUrl(ChannelMeta channel, String pinCode) {
			// The PIN is percent-encoded with Uri.encode, so a PIN of "12 3" becomes "pin=12%203".
			return String.format(Locale.ENGLISH, URL_MW + URL_PART_PLAY_CHANNEL, channel.id, Uri.encode(pinCode));
		}
		static String getPlayCatchupUrl(ProgramMeta program, String pinCode) {
			return String.format(Locale.ENGLISH, URL_MW + URL_PART_PLAY_CATCHUP, program.id, Uri.encode(pinCode));
		}

		// favorites
		static String getFavAddUrl(ChannelMeta channel) {
			return String.format(Locale.ENGLISH, URL_MW + URL_PART_FAV_ADD, channel.id);
		}
		static String getFavRemoveUrl(ChannelMeta channel) {
			return String.format(Locale.ENGLISH, URL_MW + URL_PART_FAV_REM, channel.id);
		}
		static String getFavListUrl() {
			return URL_MW + URL_PART_FAV_GET;
		}

		// auth
		static String getAuthUrl() {
			return URL_MW + URL_PART_LOGIN;
		}
		// channels
		static String getChannelsUrl() {
			return URL_MW + URL_PART_CHANNELS;
		}
	}

	/**
	 * Named HandlerThread that hosts every network runnable. ensureNetworkThread starts it, and
	 * the suspend methods quit it safely.
	 */
	public static class NetThread extends HandlerThread {
		NetThread() {
			super("ApiNetThread");
		}
	}
}
