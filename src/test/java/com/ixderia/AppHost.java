package com.ixderia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixderia.dotsandco.LaunchActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The app as Android and Unity host it: LaunchActivity started, the Unity messages it sends
 * recorded, and the singletons of an earlier test in the same sandbox dropped.
 */
public final class AppHost {
    public final List<String> unity = new CopyOnWriteArrayList<>();
    public final ActivityController<LaunchActivity> controller;
    public final LaunchActivity activity;

    private static final String[][] STATICS = {
            {"com.ixderia.sgsdk.tgsdklib.TGSDK", "instance"},
            {"com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD", "instance"},
            {"com.ixderia.dotsandco.pluspay.PlusPayHelper", "instance"},
            {"mobi.oneway.sdk.OnewaySdk", "inited"},
            {"com.centrixlink.SDK.Centrixlink", "instance"},
            {"com.yomob.tgsdklib.TGADSDK", "instance"},
    };

    private static final PrintStream CONSOLE = System.out;

    public AppHost() {
        for (String[] entry : STATICS) {
            try {
                Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public synchronized void write(int b) {
                CONSOLE.write(b);
                if (b != '\n') {
                    line.append((char) b);
                } else {
                    if (line.indexOf("[Unity] ") == 0) {
                        unity.add(line.substring(8));
                    }
                    line.setLength(0);
                }
            }
        }, true));
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a Unity message starting with the given text, e.g. "TGSDK.initSDK(". */
    public String awaitUnity(String prefix) {
        await(prefix, () -> unity.stream().anyMatch(m -> m.startsWith(prefix)));
        return unity.stream().filter(m -> m.startsWith(prefix)).findFirst().get();
    }

    /** Waits until the server has received a counter of this id; gives the metadata of each. */
    public static List<JSONObject> awaitCounter(StubServer server, String counterId) {
        await("counter " + counterId, () -> !server.counters(counterId).isEmpty());
        return server.counters(counterId);
    }
}
