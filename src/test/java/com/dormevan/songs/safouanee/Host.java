package com.dormevan.songs.safouanee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the system's part under Robolectric: binds and runs the services the app starts, and waits
 * for the app's background threads.
 */
final class Host
{
  static Application app()
  {
    return RuntimeEnvironment.getApplication();
  }

  /** Drops what a test left in the app's and the support library's statics. */
  static void reset() throws Exception
  {
    for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"), AudioCacheService.class.getDeclaredField("cacheMaps"),
      ConnectionChecker.class.getDeclaredField("context") })
    {
      field.setAccessible(true);
      field.set(null, null);
    }
    Audio573050_PlaylistManager.setCurrentPlaylist(null);
  }

  static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void await(BooleanSupplier done) throws InterruptedException
  {
    for (int i = 0; (i < 500) && !done.getAsBoolean(); i++)
    {
      Thread.sleep(10);
      idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Builds the service that the intent names and hands it the intent; an IntentService's work
   * runs on this thread.
   */
  static Service run(Intent intent) throws Exception
  {
    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    Service service = Robolectric.buildService(type, intent).create().get();
    if (service instanceof IntentService)
    {
      Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
      handle.setAccessible(true);
      handle.invoke(service, intent);
    }
    else
    {
      service.onStartCommand(intent, 0, 1);
    }
    idle();
    return service;
  }

  /** Runs every service started so far, and those that they start in turn. */
  static void runStarted() throws Exception
  {
    idle();
    for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
    {
      // Robolectric lists a bind with the started services; start() has answered it.
      if (!AudioCacheService.class.getName().equals(intent.getComponent().getClassName()))
      {
        run(intent);
      }
    }
  }

  /** Starts the screen, with AudioCacheService bound as the system would bind it. */
  static ActivityController<Audio573050> start()
  {
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
    return Robolectric.buildActivity(Audio573050.class).setup();
  }

  /** Collects the local broadcasts of the given actions. */
  static List<Intent> record(String... actions)
  {
    final List<Intent> got = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions)
    {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        got.add(intent);
      }
    }, filter);
    return got;
  }

  /** An HTTP server on 127.0.0.1 at a free port, answering each path with its type and bytes. */
  static HttpServer serve(Object... pathTypeBytes) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    for (int i = 0; i < pathTypeBytes.length; i += 3)
    {
      final String type = (String) pathTypeBytes[i + 1];
      final byte[] body = (byte[]) pathTypeBytes[i + 2];
      server.createContext((String) pathTypeBytes[i], exchange -> {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head)
        {
          exchange.getResponseBody().write(body);
        }
        exchange.close();
      });
    }
    server.start();
    return server;
  }

  static String url(HttpServer server, String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
