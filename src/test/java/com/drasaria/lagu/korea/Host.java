package com.drasaria.lagu.korea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: creates the services that the screens
 * start and bind, hands them their intents, serves stubs/media on localhost:8642 as the media
 * stand-in does, mounts external storage and gives every track to the player as a one-second
 * sound.
 */
final class Host implements AutoCloseable {
	/**
	 * Every track lasts one second in the player, through the media info provider below.
	 */
	static final int TRACK_MILLIS = 1000;
	static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio485443.class, Audio485448.class,
			Audio522400.class, Audio572889.class);
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<String, Service>();
	/** Intents that the screens only bind with; Robolectric lists them as started too. */
	private final List<Intent> bindOnly = new ArrayList<Intent>();
	private final HttpServer media;
	/** Paths of the media stand-in that answer 404, and how often each path was asked for. */
	final Set<String> missing = new HashSet<String>();
	final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	/** Paths whose answer waits until they are taken out of this set. */
	final Set<String> held = ConcurrentHashMap.newKeySet();

	Host() throws Exception {
		// Each host is a new process: no local broadcast receivers and no cache map are left.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");

		broadcasts.setAccessible(true);
		// Clearing the singleton drops receivers that an earlier host registered.
		broadcasts.set(null, null);
		AudioCacheService.registerMap("audio_cache.dat", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports TRACK_MILLIS as its duration, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// START and the cache intent are bind-only, so run() skips them; PLAY is also delivered
		// when started.
		bindOnly.add(bindable(new Intent("com.drasaria.lagu.korea.audio.action.START", null, app, AudioService.class)));
		bindable(new Intent("com.drasaria.lagu.korea.audio.action.PLAY", null, app, AudioService.class));
		bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
		media = serve();
	}

	/** Serves stubs/media, unless the media stand-in already does. */
	private HttpServer serve() throws IOException {
		HttpServer media;

		try {
			media = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
		} catch (BindException e) {
			// The port is taken, so another server already answers there; close() then skips
			// stopping it.
			return null;
		}

		media.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File("stubs/media" + path);
			// A missing file or a path in missing gives an empty body, which is answered 404.
			byte[] body = file.isFile() && !missing.contains(path) ? Files.readAllBytes(file.toPath()) : new byte[0];

			// Counted before any hold, so a test sees the request while its answer waits.
			hits.merge(path, 1, Integer::sum);

			// Polled every 10 ms; an interrupt ends the exchange without an answer.
			while (held.contains(path)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}

			exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".html") ? "text/html" : "audio/wav");
			// -1 sends no body with a 404; a 200 declares the exact length.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		media.start();

		return media;
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> type) {
		// One instance per service class per host, created on first use.
		return (S)services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
	}

	private Intent bindable(Intent intent) {
		Class<? extends Service> type;

		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}

		// Binds now, so a later bindService with this intent gets this binder.
		IBinder binder = service(type).onBind(intent);

		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), binder);

		return intent;
	}

	/**
	 * Hands every started intent to its service, until the app has nothing more to do. A worker
	 * service's work takes a while, so a cancel started beside it is taken first, as Android's
	 * main thread would.
	 */
	void run() throws Exception {
		// At most 200 rounds, so services that keep starting each other cannot loop forever.
		for (int round = 0; round < 200; round++) {
			ShadowLooper.idleMainLooper();

			List<Intent> started = new ArrayList<Intent>();

			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				// filterEquals compares action, data, type, component and categories, not extras.
				if (bindOnly.stream().noneMatch(intent::filterEquals)) {
					// CANCEL intents go to the front; the rest keep their start order.
					started.add(String.valueOf(intent.getAction()).endsWith(".CANCEL") ? 0 : started.size(), intent);
				}
			}

			if (started.isEmpty()) {
				return;
			}

			for (Intent intent : started) {
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));

				// An IntentService's work runs here synchronously through onHandleIntent; a CANCEL
				// and other services' intents go through onStartCommand.
				if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
					Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);

					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					// The round number serves as the start id.
					service.onStartCommand(intent, 0, round);
				}

				ShadowLooper.idleMainLooper();
			}
		}
	}

	/** Opens a screen as the start screen does, once the app has settled. */
	<A extends Activity> ActivityController<A> open(Class<A> screen) throws Exception {
		ActivityController<A> controller = Robolectric.buildActivity(screen).setup();

		run();

		return controller;
	}

	/** The row views of a screen's track list. */
	static View row(Activity screen, int position) {
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);

		// A fixed 480x800 layout creates the row views; a row outside it has no view holder, and
		// this throws.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The groups of the track menu that a screen builds for a row. */
	static List<Integer> menu(PlaylistAdapter.ContextMenuListener screen, int position) {
		List<Integer> groups = new ArrayList<Integer>();

		screen.onCreateItemContextMenu((ContextMenu)Proxy.newProxyInstance(Host.class.getClassLoader(),
				new Class[]{ ContextMenu.class }, (proxy, method, args) -> {
					// Only add(groupId, itemId, order, title) records a group; every call returns
					// null.
					if (method.getName().equals("add") && args.length == 4) {
						groups.add((Integer)args[0]);
					}

					return null;
				}), position);

		return groups;
	}

	/** An entry of a row's track menu. */
	static RoboMenuItem entry(int group, int position) {
		// The item id carries the row position, the group id the action.
		RoboMenuItem item = new RoboMenuItem(position);

		item.setGroupId(group);

		return item;
	}

	/** Chooses an entry of a row's track menu. */
	void choose(Activity screen, int group, int position) throws Exception {
		screen.onContextItemSelected(entry(group, position));
		run();
	}

	/** Runs the app until the condition holds, as work on other threads finishes. */
	void await(BooleanSupplier condition) throws Exception {
		// Gives up after 250 tries of 20 ms plus a run each, without failing; the caller asserts
		// afterwards.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			run();
		}
	}

	/** Lets time pass on the main thread, as a playing track needs. */
	void pass(int millis) throws Exception {
		// Advances the main looper clock, so messages due within millis run.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		run();
	}

	@Override
	public void close() {
		// Releasing held paths lets their waiting handler loops end.
		held.clear();
		if (media != null) {
			media.stop(0);
		}

		// Services are destroyed only after the server has stopped.
		services.values().forEach(Service::onDestroy);
	}
}
