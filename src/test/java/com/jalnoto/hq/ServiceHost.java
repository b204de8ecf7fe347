/*
 * Starts the app's services under Robolectric and drives them as the system would, for tests that
 * rely on them running. The constructor makes the audio and cache services bindable, and service
 * creates each service on first use and keeps it under its class name. settleUntil then loops: it
 * delivers queued start intents to onStartCommand, skipping those recorded by bindable, idles the
 * main looper and polls the condition until it holds or time runs out.
 */
package com.jalnoto.hq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: Robolectric only records started and bound
 * services, so this host creates each service once, hands its real binder to bindService, delivers
 * every started-service intent to onStartCommand and runs the main looper, as the system would.
 * ShadowMediaPlayer stands in for the device's decoder: every data source is a two-minute track.
 */
final class ServiceHost {

	/**
	 * Whose shadow records the started-service queue and the bind mappings.
	 */
	private final Application app;
	/**
	 * Keyed by class name, so bindable, service and settleUntil all reach the one instance.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/** Robolectric also records bindService intents as started services: those are not delivered. */
	private final List<Intent> bindIntents = new ArrayList<>();
	/**
	 * Increases before each delivery, so the first onStartCommand gets id 1 and later ones 2, 3
	 * and so on.
	 */
	private int startId;

	ServiceHost(Application app) {
		this.app = app;
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		// The constructor registers these, so both services are created and their binders fetched
		// before any test code runs.
		bindable(new Intent("com.jalnoto.hq.audio.action.START", null, app, AudioService.class));
		bindable(new Intent(app, AudioCacheService.class));
	}

	/** bindService with an intent equal to {@code intent} gets the service's own binder. */
	void bindable(Intent intent) {
		// onBind is called once here, so every later bindService with an equal intent receives
		// that same binder.
		Service service = service(intent.getComponent().getClassName());
		// Recorded so that settleUntil can tell this intent apart from a real start.
		bindIntents.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		return (T) service(cls.getName());
	}

	private Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				// create() runs onCreate once; later lookups return the cached instance without
				// creating it again.
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/** Delivers the started-service intents and runs the main looper until {@code done} or the timeout. */
	boolean settleUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			Intent intent;
			// Drains the whole queue on every pass, so intents started by looper work in one pass
			// are delivered in the next.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				ComponentName component = intent.getComponent();
				// Intents without a component are dropped; filterEquals compares action, data,
				// type, class and categories but not extras.
				if (component != null && !isBindIntent(intent)) {
					service(component.getClassName()).onStartCommand(intent, 0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			// Checked only after done, so a condition met on the last pass still returns true, and
			// even a zero timeout runs one full pass.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Pauses so that background threads in the services can progress between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and gives up as on a timeout.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	private boolean isBindIntent(Intent intent) {
		for (Intent bind : bindIntents) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/** Runs started services and the main looper for {@code millis}. */
	void settle(long millis) {
		// With a condition that never holds, this always runs until the time is up.
		settleUntil(() -> false, millis);
	}
}
