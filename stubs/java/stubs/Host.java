/*
 * The host's part of running the app under Robolectric, which stands in for the phone: the main
 * looper runs while the stand-ins answer on their threads, and a service that the app starts is
 * created, as Android would do and Robolectric does not.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.zalnelor.chat_invisible.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

public class Host {
    /** Runs the main looper for about ms milliseconds of real and of looper time. */
    public static void idle(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until done holds, for 20 seconds at most; says whether it held. */
    public static boolean idleUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle(20))
            if (done.call())
                return true;
        return false;
    }

    /** Launches MainActivity, as the launcher icon does, and signs in as that seed user. */
    public static ActivityController<MainActivity> launch(VkApiStub api, long user) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SignInStub.answer(main.get(), api, user);
        return main;
    }

    /** Creates the service that the app started last, if it is of that class. */
    public static <T extends Service> T startedService(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            return null;
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
