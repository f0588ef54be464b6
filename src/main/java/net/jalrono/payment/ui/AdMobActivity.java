/*
 * Shows a text-only screen before a held-back connect. When the screen really finishes, it asks
 * the connection manager to recheck the status, which lets the waiting connect continue.
 */
package net.jalrono.payment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import btssapp.vpn.vpnfree.App;
import btssapp.vpn.vpnfree.R;

/**
 * Stand-in for the AdMob ad shown before a connect that the server holds back: ads are not
 * rebuilt here, so this is a placeholder screen. Closing it lets the connect go on.
 */
public class AdMobActivity extends Activity {

  public static void start(Context context) {
    Intent intent = new Intent(context, AdMobActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView view = new TextView(this);
    view.setText(R.string.ad_placeholder);
    setContentView(view);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Skipped when the activity is only being recreated, as on rotation, so the status check runs
    // once, on a real close.
    if (isFinishing()) {
      App.getConnectionManager().refreshStatus();
    }
  }
}
