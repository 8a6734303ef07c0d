/*
 * Sends tag writes (POST) and tag reads (GET) for this install's player ID to the profile server.
 * The public methods build the URL on the caller's thread, which also loads Configuration and
 * creates the player ID if needed. send then queues the HTTP call on one background thread and
 * posts the outcome to the main looper, mapping ServerException to SERVER_ERROR and every other
 * exception, JSON errors included, to NETWORK_UNAVAILABLE.
 */
package com.zalvovan;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.unity.NMGUnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player's profile tags, kept on the SDK's profile server (Configuration's profileServerUrl)
 * per player ID and, for character tags, per character ID. Answers arrive on the main thread; a
 * null listener gets none.
 */
public class Profile {
	private static final String TAG = Profile.class.getSimpleName();
	private static final String PREFERENCES = "ZalvovanS.Profile";
	private static final String KEY_PLAYER_ID = "playerID";
	private static final String KEY_CHARACTER_ID = "characterID";

	/**
	 * One worker thread, so requests reach the server one at a time in the order they were made.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface SetTagListener {
		void onReceived(Result result);
	}

	public interface RequestMyTagListener {
		void onReceived(Result result, List<String> tagList);
	}

	private static SharedPreferences preferences() {
		return NMGUnityPlayer.getCurrentActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Created on first use and kept in the app's preferences from then on.
	 */
	private static synchronized String getPlayerID() {
		// Synchronized so two first calls cannot each create and store a different ID; apply
		// writes in the background, but later reads in this process already see the new value.
		String playerID = preferences().getString(KEY_PLAYER_ID, null);
		if (playerID == null) {
			// A random UUID with dashes removed and letters uppercased: 32 hex digits such as
			// 123E4567E89B12D3A456426614174000.
			playerID = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			preferences().edit().putString(KEY_PLAYER_ID, playerID).apply();
		}
		return playerID;
	}

	/**
	 * The character the player plays now; kept beside the player ID.
	 */
	public static void setCharacterID(String characterID) {
		preferences().edit().putString(KEY_CHARACTER_ID, characterID).apply();
	}

	public static void setTag(String tag, SetTagListener listener) {
		setTag(tag, null, listener);
	}

	public static void setTag(String tag, String characterID, final SetTagListener listener) {
		// The tag goes in as a query parameter, encoded by Uri.Builder; without a character ID the
		// URL carries only playerId.
		send("POST", tagsUri(getPlayerID(), characterID).appendQueryParameter("tag", tag), listener == null ? null : new Answer() {
			@Override
			public void onAnswer(Result result, List<String> tagList) {
				listener.onReceived(result);
			}
		});
	}

	public static void requestMyTag(RequestMyTagListener listener) {
		requestMyTag(null, listener);
	}

	public static void requestMyTag(String characterID, final RequestMyTagListener listener) {
		send("GET", tagsUri(getPlayerID(), characterID), listener == null ? null : new Answer() {
			@Override
			public void onAnswer(Result result, List<String> tagList) {
				listener.onReceived(result, tagList);
			}
		});
	}

	private interface Answer {
		void onAnswer(Result result, List<String> tagList);
	}

	/**
	 * Sends the request off the main thread, then hands the result, and the tags a GET answers
	 * with, to the main thread.
	 */
	private static void send(final String method, final Uri.Builder uri, final Answer answer) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Result result;
				// Listeners always get this list, never null; it stays empty for POST.
				final List<String> tagList = new ArrayList<>();
				try {
					String body = request(method, uri.toString());
					if (method.equals("GET")) {
						// A GET body such as {"tags":["a","b"]} yields ["a","b"]; a body without a
						// tags array throws JSONException, which is reported as
						// NETWORK_UNAVAILABLE.
						JSONArray tags = new JSONObject(body).getJSONArray("tags");
						for (int i = 0; i < tags.length(); i++)
							tagList.add(tags.getString(i));
					}
					result = new Result(Result.SUCCESS, "Success");
				} catch (Exception e) {
					result = failure(e);
				}
				final Result answered = result;
				// With no listener the request still runs; its outcome is only logged, and only on
				// failure.
				if (answer != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							answer.onAnswer(answered, tagList);
						}
					});
				}
			}
		});
	}

	private static Uri.Builder tagsUri(String playerID, String characterID) {
		Uri.Builder builder = Uri.parse(Configuration.getProfileServerUrl()).buildUpon().appendPath("tags")
				.appendQueryParameter("playerId", playerID);
		if (characterID != null)
			builder.appendQueryParameter("characterId", characterID);
		return builder;
	}

	/**
	 * An HTTP 404 becomes SERVER_ERROR with the message HTTP 404; a timeout or unreachable host
	 * becomes NETWORK_UNAVAILABLE, with a null exception message turned into the text null.
	 */
	private static Result failure(Exception e) {
		Log.e(TAG, "profile server: " + e);
		if (e instanceof ServerException)
			return new Result(Result.SERVER_ERROR, e.getMessage());
		return new Result(Result.NETWORK_UNAVAILABLE, String.valueOf(e.getMessage()));
	}

	private static class ServerException extends Exception {
		ServerException(String message) {
			super(message);
		}
	}

	private static String request(String method, String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			// Five-second limits for connecting and for each read; exceeding either throws an
			// IOException subclass, reported as NETWORK_UNAVAILABLE.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			int status = connection.getResponseCode();
			// Only 200 counts; even 201 or 204 raise ServerException, and getResponseCode itself
			// throws IOException when no response arrives.
			if (status != HttpURLConnection.HTTP_OK)
				throw new ServerException("HTTP " + status);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, n);
				// The body is decoded as UTF-8 whatever charset the response declares.
				return bytes.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}
}
