/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook): the Graph API "me" request. It answers
 * from the stand-in's signed-in account: the user when the session is open, else an error. The
 * answer is posted to the main thread, as the SDK delivers it.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Returns void, unlike the SDK, whose executeAsync returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		final boolean open = session != null && session.isOpened();
		final String id = Session.accountId();
		final String name = Session.accountName();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (open) {
					callback.onCompleted(new GraphUser() {
						public String getId() {
							return id;
						}

						public String getName() {
							return name;
						}
					}, new Response(null));
				} else {
					callback.onCompleted(null, new Response(new IllegalStateException("Session is not open")));
				}
			}
		});
	}
}
