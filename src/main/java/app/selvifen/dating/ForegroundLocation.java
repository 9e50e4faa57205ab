/*
 * Runs one location request at a time, asks every enabled provider at once, and delivers the first
 * fix that NearbyMap.approximate can coarsen, or null. A request registers a timeout plus
 * per-provider cancellation signals or a listener, all on the main looper or executor. complete
 * lets only the request still held in current deliver, and cancel releases everything before the
 * consumer runs.
 */
package app.selvifen.dating;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Requests a single location fix and hands back only a coarsened point.
 */
final class ForegroundLocation {
  private static final long TIMEOUT_MS = 9_000;

  private final Context context;
  private final LocationManager manager;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Request current;

  ForegroundLocation(Context context) {
    this.context = context;
    manager = context.getSystemService(LocationManager.class);
  }

  boolean isPermitted() {
    return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Delivers one coarsened point, or null when permission or a location service is missing, no
   * provider can be asked, a provider is disabled, or no fix arrives before the timeout.
   */
  void start(Consumer<NearbyMap.Point> consumer) {
    // A superseded request is released silently; its consumer is never called.
    cancel();
    if (manager == null || !isPermitted()) {
      consumer.accept(null);
      return;
    }
    // current is assigned before start so that a synchronous complete(null) inside start passes
    // the current == this check.
    current = new Request(consumer);
    current.start();
  }

  boolean cancel() {
    Request request = current;
    if (request == null) {
      return false;
    }
    current = null;
    request.release();
    return true;
  }

  private final class Request {
    private final Consumer<NearbyMap.Point> result;
    private final List<CancellationSignal> signals = new ArrayList<>();
    private LocationListener legacy;
    /**
     * The timeout delivers null through complete, which ignores it if the request already
     * finished.
     */
    private final Runnable timeout = () -> complete(null);

    private Request(Consumer<NearbyMap.Point> result) {
      this.result = result;
    }

    private void start() {
      main.postDelayed(timeout, TIMEOUT_MS);
      List<String> providers = new ArrayList<>();
      // The fused provider is added from S and GPS only from R, so before R the list holds just
      // the network provider and a single legacy field is enough.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        providers.add(LocationManager.FUSED_PROVIDER);
      }
      providers.add(LocationManager.NETWORK_PROVIDER);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        providers.add(LocationManager.GPS_PROVIDER);
      }
      for (String provider : providers) {
        // Failures are caught per provider so that one rejected provider does not stop the others.
        try {
          if (!manager.isProviderEnabled(provider)) {
            continue;
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CancellationSignal signal = new CancellationSignal();
            manager.getCurrentLocation(
                provider, signal, context.getMainExecutor(), this::received);
            signals.add(signal);
          } else {
            LocationListener listener = new LocationListener() {
              @Override public void onLocationChanged(Location location) {
                received(location);
              }
              @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
              @Override public void onProviderEnabled(String provider) {}
              @Override public void onProviderDisabled(String provider) {
                complete(null);
              }
            };
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            legacy = listener;
          }
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
      }
      // When no provider could be asked, null is delivered synchronously before start returns.
      if (signals.isEmpty() && legacy == null) {
        complete(null);
      }
    }

    private void received(Location location) {
      // getCurrentLocation can report null when it has no fix; the request keeps waiting for other
      // providers or the timeout.
      if (location == null) {
        return;
      }
      NearbyMap.Point coarse = NearbyMap.approximate(
          location.getLatitude(), location.getLongitude());
      // A point that approximate rejects is ignored in the same way.
      if (coarse != null) {
        complete(coarse);
      }
    }

    private void complete(NearbyMap.Point point) {
      // Later callbacks from other providers or the timeout find current changed and do nothing.
      if (current != this) {
        return;
      }
      // cancel clears current and releases resources before the consumer runs, so the consumer may
      // call start again.
      cancel();
      result.accept(point);
    }

    private void release() {
      main.removeCallbacks(timeout);
      for (CancellationSignal signal : signals) {
        signal.cancel();
      }
      if (legacy != null) {
        manager.removeUpdates(legacy);
      }
    }
  }
}
