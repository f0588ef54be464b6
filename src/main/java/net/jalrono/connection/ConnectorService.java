/*
 * Android foreground service that keeps a VPN connection going and shows it in a notification.
 * start() asks for an API-driven connect, stop() sends a stop action, a widget tap toggles, and
 * any other start intent connects. It listens for StateEvent and ServersLoaded: each DISCONNECTED
 * triggers another connect, which is counted until CONNECTED resets the count. A server list that
 * arrives while disconnected also starts a connect. Destroying the service disconnects the
 * manager.
 */
package net.jalrono.connection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import btssapp.vpn.vpnfree.App;
import btssapp.vpn.vpnfree.R;

import net.jalrono.connection.model.ConnectionSession;
import net.jalrono.ui.NotificationActivity;
import net.jalrono.utils.Events;
import net.jalrono.utils.NetworkState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectorService extends Service {
  private static final String TAG = ConnectorService.class.getSimpleName();
  private static final String CHANNEL_ID = "vpn";
  /**
   * Counts connects since the last CONNECTED. The fourth one stops the service instead.
   */
  private int connectAttempts;

  public static void start(Context context) {
    Intent intent = new Intent(context, ConnectorService.class);
    // This extra makes onStartCommand pass viaApi as true, so the API is told before connecting.
    intent.putExtra("call_api_connection_start", true);
    context.startService(intent);
  }

  public static void stop(Context context) {
    Intent intent = new Intent(context, ConnectorService.class);
    // The stop goes through onStartCommand, so the service ends itself with stopSelf.
    intent.setAction("het.jalrono.action.STOP_CONNECTOR_VPN_SERVICE");
    context.startService(intent);
  }

  /**
   * Builds the ongoing foreground notification, which opens NotificationActivity when tapped.
   */
  private Notification buildNotification(String contentText) {
    return new Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_notification)
        .setOngoing(true)
        .setTicker(contentText)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(contentText)
        .setContentIntent(NotificationActivity.createPendingIntent(this))
        .setWhen(System.currentTimeMillis())
        .build();
  }

  private void cancelNotification() {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Id 1919 is the error notification that showError posts.
    manager.cancel(1919);
  }

  private void showError(int reason) {
    Notification notification = new Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_notification)
        .setOngoing(true)
        .setTicker(String.format("%s: %s", getString(R.string.connection_error), getString(reason)))
        .setContentTitle(getString(R.string.connection_error))
        .setContentText(getString(reason))
        .setContentIntent(NotificationActivity.createPendingIntent(this))
        .setWhen(System.currentTimeMillis())
        .build();

    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The old error is cancelled before posting, so only the latest reason is shown.
    manager.cancel(1919);
    manager.notify(1919, notification);
  }

  /**
   * Only CONNECTING and CONNECTED, with an existing session, update foreground notification 1943.
   * Other states leave it as it was.
   */
  private void updateNotification(ConnectionManager.ConnectionState newState) {
    ConnectionSession session = App.getConnectionManager().getCurrentSession();

    if (session != null) {
      final String text;

      switch (newState) {
        case CONNECTING:
          text = String.format(getString(R.string.connecting_to), session.displayName);
          break;
        case CONNECTED:
          text = session.displayName;
          break;
        default:
          text = null;
          break;
      }

      if (text != null) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1943, buildNotification(text));
      }
    }
  }

  /**
   * With no network, this shows an error and stops. On AVAILABLE it counts the attempt and stops
   * on the fourth in a row. On NO_COUNTRIES it shows an error and stops. NO_DATA and NO_CERT do
   * nothing and wait for ServersLoaded to call again.
   */
  private void connect(boolean viaApi) {
    if (!NetworkState.isConnected(this)) {
      showError(R.string.no_internet);
      stopSelf();
    } else {
      switch (App.getConnectionManager().getServerStatus()) {
        case AVAILABLE:
          connectAttempts++;

          if (connectAttempts > 3) {
            stopSelf();
          } else {
            App.getConnectionManager().connect(viaApi);
            // Clears any earlier error notification once a new attempt has begun.
            cancelNotification();
          }
          break;
        case NO_COUNTRIES:
          showError(R.string.cannot_connect_country);
          stopSelf();
          break;
        default:
          break;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is ignored. With START_NOT_STICKY, the service is not restarted after being
    // killed.
    if (intent != null) {
      if ("het.jalrono.action.STOP_CONNECTOR_VPN_SERVICE".equals(intent.getAction())) {
        stopSelf();
      } else if ("het.jalrono.action.WIDGET_TAP".equals(intent.getAction())) {
        // A widget tap toggles: it stops the service when not disconnected, and connects
        // otherwise.
        if (App.getConnectionManager().getState() != ConnectionManager.ConnectionState.DISCONNECTED) {
          stopSelf();
        } else {
          connect(false);
        }
      } else {
        connect(intent.getBooleanExtra("call_api_connection_start", false));
      }
    }

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    Events.register(this);
    // The channel must exist before startForeground posts a notification on it. Low importance
    // keeps it quiet.
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

    Notification notification = buildNotification(getString(R.string.connecting));
    startForeground(1943, notification);
  }

  @Override
  public void onDestroy() {
    // Unregistering first keeps the DISCONNECTED event caused by the disconnect below from
    // starting a new connect.
    Events.unregister(this);
    App.getConnectionManager().disconnect();

    stopForeground(true);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ConnectionManager.StateEvent event) {
    updateNotification(event.state);

    switch (event.state) {
      case DISCONNECTED:
        // Each drop starts another counted attempt without the API start call.
        connect(false);
        break;
      case CONNECTED:
        connectAttempts = 0;
        break;
    }
  }

  @Subscribe
  public void onEvent(ConnectionManager.ServersLoaded ev) {
    if (App.getConnectionManager().getState() == ConnectionManager.ConnectionState.DISCONNECTED) {
      connect(false);
    }
  }
}
