// Stand-in for firebase-messaging's FirebaseMessagingService. Google Play services, which can't be
// had here, hands a push over by starting this service with the data message as the intent's extras;
// here whoever starts it does. As in the real one, the message is handled off the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  @Override public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    new Thread(() -> {
      // Any started intent with extras counts as a message here; the real service checks the
      // intent's action first.
      if (intent != null && intent.getExtras() != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
      stopSelf(startId);
    }).start();
    return START_NOT_STICKY;
  }

  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}
}
