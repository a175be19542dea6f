/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging).
 * The real service needs Google's servers and the maker's project configuration; this one
 * only hands out a push token made on this device, as MainActivity asks for it.
 */
package com.google.firebase.messaging;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {

	private static FirebaseMessaging sInstance;

	private final String mToken = UUID.randomUUID().toString().replace("-", "");

	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseMessaging();
		}
		return sInstance;
	}

	public Task<String> getToken() {
		return new Task<String>(mToken);
	}
}
