package com.cyreren.mehrab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: startService intents reach the real services'
 * onStartCommand, bindService hands out the real service's binder, and the main looper runs.
 */
final class Host {

    private static final Map<String, Service> services = new HashMap<>();
    /** Robolectric lists bindService intents among the started ones; these are only bound. */
    private static final List<Intent> bindOnly = new ArrayList<>();
    /** An intent both started and bound (playTrack's) is listed twice; it is delivered once. */
    private static final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int startId;

    private Host() {
    }

    static void install() {
        // Each test is a new process: no singleton or static state of the last one remains.
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(AudioCacheService.class, "cacheMaps");
        Audio626550_PlaylistManager.setCurrentPlaylist(null);
        services.clear();
        bindOnly.clear();
        delivered.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        bindOnly.add(bindable(shadow, new Intent("com.cyreren.mehrab.audio.action.START", null, app, AudioService.class)));
        bindable(shadow, new Intent("com.cyreren.mehrab.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bindable(shadow, new Intent(app, AudioCacheService.class)));
    }

    private static void resetStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static Intent bindable(ShadowApplication shadow, Intent intent) {
        Service service = service(intent.getComponent());
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        return (T) service(new ComponentName(RuntimeEnvironment.getApplication(), cls));
    }

    private static Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> cls =
                        Class.forName(name.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(cls).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /**
     * Delivers the started services' intents and runs the main looper, until nothing moves for a
     * while (background threads included) or five seconds pass.
     */
    static void run() {
        pump(null, 5000);
    }

    /**
     * Like run, but goes on until done holds or the time is up; false when done never held.
     */
    static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        return pump(done, timeoutMillis);
    }

    private static boolean pump(BooleanSupplier done, long timeoutMillis) {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            boolean moved = false;
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                if (intent.getComponent() != null && !isBindOnly(intent) && delivered.add(intent)) {
                    service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
                    moved = true;
                }
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                moved = true;
            }
            main.idle();
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            quiet = moved ? 0 : quiet + 1;
            if (done == null && quiet > 20) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done != null && done.getAsBoolean();
    }

    /** An intent with this action that a service was started with, or null. */
    static Intent startedWith(String action) {
        for (Intent intent : delivered) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The row at position, laid out on a screen tall enough for every row to be bound. */
    static View row(Audio626550 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The groups of the context menu that a long press on the row opens. */
    static List<Integer> menuGroups(Audio626550 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Long-presses the row and picks its menu entry of the group; false when none is offered. */
    static boolean select(Audio626550 activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                run();
                return true;
            }
        }
        return false;
    }

    static Audio626550 launch() {
        Audio626550 activity = Robolectric.buildActivity(Audio626550.class).setup().get();
        run();
        return activity;
    }
}
