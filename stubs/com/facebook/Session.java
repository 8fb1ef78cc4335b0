/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook), a sign-in service that cannot be had
 * here. There is no login screen: opening a session signs in the account that the run or a test
 * sets with setAccount, granting the permissions asked for; with no account set, every sign-in
 * fails with CLOSED_LOGIN_FAILED. Callbacks run at once, on the caller's thread.
 */
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static String accountId;
	private static String accountName;
	private static String accountToken;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private String accessToken;
	private StatusCallback callback;

	/**
	 * The account that signing in opens, as the run or a test sets it; null clears it.
	 */
	public static void setAccount(String id, String name, String token) {
		accountId = id;
		accountName = name;
		accountToken = token;
	}

	static String accountId() {
		return accountId;
	}

	static String accountName() {
		return accountName;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		// Ignores allowLoginUI and opens for publish. The SDK opens for read and shows no login
		// when allowLoginUI is false.
		session.openForPublish(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void openForPublish(OpenRequest request) {
		callback = request.callback;
		if (accountToken == null) {
			change(SessionState.CLOSED_LOGIN_FAILED);
			return;
		}
		accessToken = accountToken;
		permissions.addAll(request.permissions);
		change(SessionState.OPENED);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		addPermissions(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		addPermissions(request);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		change(SessionState.CLOSED);
	}

	private void addPermissions(NewPermissionsRequest request) {
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		change(SessionState.OPENED_TOKEN_UPDATED);
	}

	private void change(SessionState newState) {
		state = newState;
		if (callback != null) {
			callback.call(this, state, null);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private final List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions.addAll(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		/**
		 * The audience is ignored.
		 */
		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}
	}
}
