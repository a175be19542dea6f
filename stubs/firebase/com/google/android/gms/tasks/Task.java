/*
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks),
 * with what MainActivity calls: a task that has already completed with its result.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

	private final TResult mResult;

	public Task(TResult result) {
		mResult = result;
	}

	public boolean isSuccessful() {
		return mResult != null;
	}

	public TResult getResult() {
		return mResult;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}
}
