/*
 * Builds a Handler on a given Looper whose messages are asynchronous, so sync barriers on that
 * looper do not hold them back. On API 28 and up it reflectively calls Handler.createAsync. Below
 * that it uses the hidden three-argument constructor, or a plain Handler if that constructor is
 * absent. Reflection errors are rethrown unchecked.
 */
package app.threading;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import kotlin.Result;

import java.lang.reflect.Constructor;

public abstract class MainHandlerFactory {
    private static volatile Choreographer choreographer;

    // createMainHandler(looper: Looper): Handler
    public static final Handler createMainHandler(Looper looper) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                return (Handler) Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
            }
            Constructor<Handler> constructor;
            try {
                constructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class);
            } catch (NoSuchMethodException e) {
                // Async constructor not available; fall back to a plain handler
                return new Handler(looper);
            }
            // The null is the Callback and TRUE is the async flag.
            return constructor.newInstance(looper, null, Boolean.TRUE);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        Object obj;
        try {
            // A failure while building the main-looper handler is caught as a Result.Failure and
            // turned into null, so it cannot break class initialization.
            obj = new AsyncMainHandler(createMainHandler(Looper.getMainLooper()), false);
        } catch (Throwable th) {
            obj = new Result.Failure(th);
        }

        AsyncMainHandler handler = (AsyncMainHandler) (obj instanceof Result.Failure ? null : obj);
    }
}
