/*
 * Displays a failure message passed in the launch intent, as a single text view.
 */
package net.jalrono.connection.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows why the VPN's TUN interface failed.
 */
public class TunErrorActivity extends Activity {
  private static final String EXTRA_MESSAGE = "message";

  public static void start(Context context, String message) {
    Intent intent = new Intent(context, TunErrorActivity.class);
    intent.putExtra(EXTRA_MESSAGE, message);
    // Needed because callers may pass a non-activity context such as the application, which
    // Android allows only with a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView view = new TextView(this);
    view.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
    setContentView(view);
  }
}
