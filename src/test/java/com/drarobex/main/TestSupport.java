package com.drarobex.main;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Shadows;

import stubs.ApiServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the tests share: the main looper, waiting for the app's threads, counting its API requests, a restart of singletons, finding views. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many requests the app has sent to the API path so far. */
    public static long apiRequests(ApiServer server) {
        return server.requests().stream().filter("POST /api"::equals).count();
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Drops the singletons, so the next getInstance() reads its store anew, as after a restart. */
    public static void forget(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The first view below root (root included) that matches, or null. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the view out on a phone-sized screen, so that lists make their rows. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
