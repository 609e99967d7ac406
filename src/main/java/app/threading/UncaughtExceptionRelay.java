/*
 * Passes an uncaught throwable to the thread's uncaught-exception pre-handler, but only on API 26
 * and 27; on other levels handleUncaught returns without doing anything. The getter on Thread is
 * looked up by reflection once and cached in _preHandler. The instance itself in that field means
 * "not looked up yet", so a cached null can mean "looked up and absent" and is not retried.
 */
package app.threading;

import android.os.Build;

import errorhandling.ExceptionKeys;

import elements.ContextElement;
import elements.ExceptionHandlerElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtExceptionRelay
        extends ContextElement
        implements ExceptionHandlerElement {
    // Holds this instance until the lookup has run, then the resolved method or null
    private volatile Object _preHandler;

    public UncaughtExceptionRelay() {
        super(ExceptionKeys.KEY);
        this._preHandler = this;
    }

    // handleUncaught(throwable: Throwable): Unit
    public final void handleUncaught(Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        int i = Build.VERSION.SDK_INT;
        if (26 <= i && i < 28) {
            Object object = this._preHandler;
            Method method;
            if (object != this) {
                method = (Method) object;
            } else {
                Method method2 = null;
                try {
                    Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                    // The getter is later invoked with a null receiver and no arguments, so only a
                    // public static method is accepted; any other result of the lookup is cached
                    // as null.
                    if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
                        method2 = declaredMethod;
                    }
                } catch (Throwable th) {
                    // Pre-handler lookup is unavailable; remember the absence
                }
                method = method2;
                // Two threads may both run the lookup before this store lands; they compute the
                // same value, so only the work is repeated.
                this._preHandler = method;
            }
            // When there is no getter, it returns null, or it returns something that is not an
            // UncaughtExceptionHandler, the throwable is not passed anywhere.
            Object invoke = (method != null ? method.invoke(null, new Object[0]) : null);
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
            if (invoke instanceof Thread.UncaughtExceptionHandler) {
                uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler)invoke;
            }
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), throwable);
                return;
            }
            return;
        }
    }
}
