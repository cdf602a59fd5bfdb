// Stand-in for the Firebase Messaging client (firebase-messaging), whose token comes from Google Play
// services and Google's push servers, which can't be had here. It issues a token of its own, one for
// the process, through the real play-services-tasks Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private final String token = UUID.randomUUID().toString();

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  /**
   * Completes at once with a random token made for this process; the real client obtains its token
   * from Firebase's servers.
   */
  public Task<String> getToken() { return Tasks.forResult(token); }
}
