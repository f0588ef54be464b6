/*
 * Checks four rules of the API layer: how the response parser treats status codes; when the retry
 * policy resends, holds back or gives up; that a rejected answer disables the address used; and
 * that a request made offline is sent again when the network returns. A dynamic proxy logs every
 * listener call in calls, so assertions compare exact call sequences. sent gives how many times a
 * command reached the test server.
 */
package net.jalrono.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import btssapp.vpn.vpnfree.App;
import btssapp.vpn.vpnfree.AppTest;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jalrono.api.client.ApiClient;
import net.jalrono.api.client.ApiHandler;
import net.jalrono.api.model.ApiCommand;
import net.jalrono.api.model.Request;
import net.jalrono.api.response.ResponseHandler;
import net.jalrono.api.response.ResponseParser;
import net.jalrono.auth.TokenListener;
import net.jalrono.connection.ConnectionListener;
import net.jalrono.server.ServerEntry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class ApiRulesTest extends AppTest {
  private final List<String> calls = new ArrayList<>();
  /** Records each listener call as its name and arguments. */
  private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {TokenListener.class, ConnectionListener.class, ResponseHandler.class},
      (proxy, method, args) -> {
        // A call such as onTokenReceived("t1", 600) is logged as onTokenReceived[t1, 600].
        calls.add(method.getName() + Arrays.toString(args));
        // Listener methods that return boolean get false, and all others get null.
        return method.getReturnType() == boolean.class ? false : null;
      });

  @Test
  public void parserHandlesStatusCodes() {
    boot();
    ResponseParser parser = new ResponseParser();
    Request renew = new Request(ApiService.tokenRenew);
    // A token answer that includes an expiry is accepted and passed on to onTokenReceived.
    assertTrue(parser.handleResponse(renew, 200, "{\"response\": {\"token\": \"t1\", \"expire\": 600}}", (Callback) listener));
    // Without expire the answer is refused and nothing is logged, as the list check below
    // confirms.
    assertFalse(parser.handleResponse(renew, 200, "{\"response\": {\"token\": \"t1\"}}", (Callback) listener));
    // For a token renewal, 528 is accepted and only reported through onErrorCode.
    assertTrue(parser.handleResponse(renew, 528, "", (Callback) listener));
    assertEquals(Arrays.asList("onTokenReceived[t1, 600]", "onErrorCode[528]"), calls);

    Request free = new Request(ApiService.connectionsFree);
    free.attempts = 7;
    // For connections-free, 528 is refused: attempts is reset to 0 and a token renewal is sent,
    // after which the app is logged in again.
    assertFalse(parser.handleResponse(free, 528, "", (Callback) listener));
    assertEquals(0, free.attempts);
    waitFor(() -> App.getInstance().isLoggedIn());
    assertEquals(1, sent("token-renew"));

    // 534 is accepted and causes a second token renewal.
    assertTrue(parser.handleResponse(free, 534, "", (Callback) listener));
    waitFor(() -> sent("token-renew") == 2);

    calls.clear();
    // 530 is reported through onConnectionsFreeError, while 404 is refused and nothing is logged.
    assertTrue(parser.handleResponse(free, 530, "", (Callback) listener));
    assertFalse(parser.handleResponse(free, 404, "", (Callback) listener));
    assertEquals(Arrays.asList("onConnectionsFreeError[530]"), calls);
  }

  @Test
  public void retryPolicyParksEveryFifthAttemptAndGivesUpAt25() throws Exception {
    // retryPolicy is private, so it is read by reflection from the app's ApiService.
    Field field = ApiService.class.getDeclaredField("retryPolicy");
    field.setAccessible(true);
    ApiHandler.ResultCallback policy = (ApiHandler.ResultCallback) field.get(App.getApi());
    final List<Request> sent = new ArrayList<>();
    // Records requests instead of sending them, so each decision of the policy can be counted.
    ApiHandler transport = new ApiHandler() {
      @Override
      public void fetch(String url, ApiCallback apiCallback) {
      }

      @Override
      public void send(Request request, ResponseHandler handler, Callback completion) {
        sent.add(request);
      }
    };
    Request request = new Request(ApiService.register);
    request.attempts = 3;
    // With attempts at 3, a failure is resent at once.
    policy.onResult(false, request, transport, (ResponseHandler) listener, null);
    assertEquals(1, sent.size());
    // The next failure is not sent at once but held on the main looper; idling that looper for ten
    // seconds releases the send.
    policy.onResult(false, request, transport, (ResponseHandler) listener, null);
    assertEquals(1, sent.size());
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    assertEquals(2, sent.size());

    // At 24 attempts the next failure gives up: nothing is sent, and handleFailure receives the
    // request, code 0 and null.
    request.attempts = 24;
    policy.onResult(false, request, transport, (ResponseHandler) listener, null);
    assertEquals(2, sent.size());
    assertEquals(Arrays.asList("handleFailure[" + request + ", 0, null]"), calls);
  }

  @Test
  public void rejectedAnswerDisablesTheAddressAndRetriesAtOnce() {
    boot();
    // Taken before sending, because the rejection lowers this address and getBestUri would then
    // return another one.
    ServerEntry address = App.getUriStore().getBestUri();
    final List<Boolean> results = new ArrayList<>();
    // Collects only the noInternet flag passed to the result callback.
    ApiClient client = new ApiClient((noInternet, r, t, h, cb) -> results.add(noInternet));
    // The test server never answers command gone with 200, so the answer is rejected.
    client.send(new Request(new ApiCommand(99, "gone", ApiCommand.HttpMethod.GET, ApiCommand.Access.PUBLIC,
        ApiCommand.Scope.EXTERNAL)), new ResponseParser(), null);
    waitFor(() -> results.size() == 1);
    assertEquals(Arrays.asList(false), results);
    // A rejected answer drops the address's rating to Integer.MIN_VALUE, and the callback does not
    // report it as a lack of internet.
    assertEquals(Integer.MIN_VALUE, address.getRating());
  }

  @Test
  public void offlineRequestsWaitForTheNetwork() throws Exception {
    boot();
    Application app = RuntimeEnvironment.getApplication();
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    NetworkInfo network = manager.getActiveNetworkInfo();
    // Removes the active network, keeping the old NetworkInfo so it can be restored later.
    shadowOf(manager).setActiveNetworkInfo(null);
    App.getApi().getIp((Callback) listener);
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    // Gives work off the main thread time to run, so a resend made while offline would show in the
    // count.
    Thread.sleep(200);
    // While offline, the ip request reaches the server only once.
    assertEquals(1, sent("ip"));

    shadowOf(manager).setActiveNetworkInfo(network);
    // After the network is restored, the connectivity broadcast makes the app send the ip request
    // again; its answer is the single listener call awaited.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    waitFor(() -> calls.size() == 1);
    assertEquals(2, sent("ip"));
  }
}
