/*
 * Complete when built, unlike Play services' abstract Task, which completes later.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play services' Task, which is not served here: a finished task whose listeners run
 * on the main thread.
 */
public class Task<T> {
  private final boolean successful;

  public Task(boolean successful) {
    this.successful = successful;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        listener.onComplete(Task.this);
      }
    });
    return this;
  }
}
