// Stand-in for firebase-messaging's RemoteMessage: the data message, taken from the string extras of
// the intent that started FirebaseMessagingService.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();

  public RemoteMessage(Bundle extras) {
    for (String k : extras.keySet()) {
      Object v = extras.get(k);
      // Keeps every string extra; the real getData leaves out reserved keys such as from.
      if (v instanceof String) data.put(k, (String) v);
    }
  }

  public Map<String, String> getData() { return data; }
}
