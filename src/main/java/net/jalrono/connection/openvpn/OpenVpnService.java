/*
 * Runs one tunnel at a time as an Android service. Each start command begins a new numbered run
 * and closes the previous link. A background thread checks the key file, connects with a 5000 ms
 * timeout, walks the phases, and then waits for the link to end. Every report goes through the
 * main thread and is dropped when its run number is no longer the latest, which lets dropLink, a
 * new start or onDestroy silence an older run's late messages. link and run are guarded by the
 * class lock.
 */
package net.jalrono.connection.openvpn;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import btssapp.vpn.vpnfree.App;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.jalrono.connection.OpenVpnConnector;

/**
 * Stand-in for the native OpenVPN engine, which is not rebuilt here. It checks the profile's
 * certificate or key file, opens a TCP link to the profile's host and port, and reports the
 * engine's phases, and the link's end, to ConnectionManager.vpnCallback on the main thread.
 */
public class OpenVpnService extends Service {
  public static final String EXTRA_PROFILE = "profile";
  private static final String[] PHASES = {"AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED"};
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  // The running link and its run number: a report of an older run is dropped.
  private static Socket link;
  private static int run;

  public interface Listener {
    void onDisconnected();
    void onStateChanged(String phase);
    void onError(Throwable e);
    void onAntiDpiRequired();
    void onCertificateInvalid();
    void onResetRequired();
  }

  private static synchronized int newRun() {
    if (link != null) {
      try {
        link.close();
      } catch (IOException ignored) {
      }
      link = null;
    }
    // Example: with run 3 live, a new start closes its socket and returns 4. Run 3's thread then
    // fails its read, and its report(3, null) is discarded.
    return ++run;
  }

  /** Drops the running link at once and reports it. */
  public static void dropLink() {
    // The number is taken first, so the disconnect report belongs to the newest run. It is dropped
    // only if yet another run starts before delivery.
    report(newRun(), null);
  }

  /** Reports a phase, or the end of the link when phase is null, unless a newer run began. */
  private static void report(final int id, final String phase) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (OpenVpnService.class) {
          if (id != run) {
            return;
          }
        }
        if (phase == null) {
          App.getConnectionManager().vpnCallback.onDisconnected();
        } else {
          App.getConnectionManager().vpnCallback.onStateChanged(phase);
        }
      }
    });
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final OpenVpnConnector.Profile profile = (OpenVpnConnector.Profile) intent.getSerializableExtra(EXTRA_PROFILE);
    // A certificate profile checks its own file; a key profile checks the shared pre-shared key
    // file.
    final String keyPath = profile.certPath != null ? profile.certPath : OpenVpnConnector.getPreSharedKeyPath(this);
    final int id = newRun();

    new Thread(new Runnable() {
      @Override
      public void run() {
        File key = new File(keyPath);
        if (!key.exists() || key.length() == 0) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              // Posted directly, without the run check, so it arrives even if a newer run has
              // begun; the null report after it is still checked.
              App.getConnectionManager().vpnCallback.onCertificateInvalid();
            }
          });
          report(id, null);
          return;
        }

        report(id, "WAIT");
        Socket socket = new Socket();
        try {
          socket.connect(new InetSocketAddress(profile.host, Integer.parseInt(profile.port)), 5000);
          synchronized (OpenVpnService.class) {
            // A run that was superseded during the connect closes its socket and reports nothing,
            // leaving the state to the newer run.
            if (id != run) {
              socket.close();
              return;
            }
            link = socket;
          }
          for (String phase : PHASES) {
            report(id, phase);
          }
          while (socket.getInputStream().read() >= 0) {
            // the link stays up until the other end or dropLink closes it
          }
        } catch (IOException | NumberFormatException ignored) {
        }
        try {
          socket.close();
        } catch (IOException ignored) {
        }
        report(id, null);
      }
    }).start();

    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    dropLink();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
