/*
 * Screen that the connection notification opens. It shows the connection manager's status text as
 * read when the activity is created and does not update afterwards.
 */
package net.jalrono.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import btssapp.vpn.vpnfree.App;

/**
 * Opened from the connection notification: shows the connection's status.
 */
public class NotificationActivity extends Activity {

  public static PendingIntent createPendingIntent(Context context) {
    Intent intent = new Intent(context, NotificationActivity.class);
    // Request code 0 and no extras, so every call yields the same immutable PendingIntent.
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView view = new TextView(this);
    view.setText(App.getConnectionManager().getStatusText());
    setContentView(view);
  }
}
