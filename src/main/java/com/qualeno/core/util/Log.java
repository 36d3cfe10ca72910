/*
 * Static logging facade that forwards each call to a pluggable Delegate at five levels, v, d, i, w
 * and e, each with and without a Throwable. Until DELEGATE is assigned, every call is dropped
 * without output, so when it is set decides which messages are kept.
 */
package com.qualeno.core.util;

public final class Log
{
    /**
     * Public mutable hook, read without synchronisation on each call; assigning null turns logging
     * off again.
     */
    public static Log.Delegate DELEGATE;

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private Log() { }

    public static void v(String message, Object... optionalArguments) {
        // The null check runs per call, so a delegate swapped at runtime takes effect on the next
        // message.
        if (DELEGATE != null) {
            DELEGATE.v(message, optionalArguments);
        }

    }

    /**
     * Throwable overloads pass the exception first, matching the parameter order of Delegate.
     */
    public static void v(Throwable exception, String message, Object... optionalArguments) {
        if (DELEGATE != null) {
            DELEGATE.v(exception, message, optionalArguments);
        }

    }

    public static void d(String message, Object... optionalArguments) {
        if (DELEGATE != null) {
            DELEGATE.d(message, optionalArguments);
        }

    }

    public static void d(Throwable exception, String message, Object... optionalArguments) {
        if (DELEGATE != null) {
            DELEGATE.d(exception, message, optionalArguments);
        }

    }

    public static void i(String message, Object... optionalArguments) {
        if (DELEGATE != null) {
            DELEGATE.i(message, optionalArguments);
        }

    }

    public static void i(Throwable exception, String message, Object... optionalArguments) {
        if (DELEGATE != null) {
            DELEGATE.i(exception, message, optionalArguments);
        }

    }

    public static void w(String message, Object... optionalArguments) {
        if (DELEGATE != null) {
            DELEGATE.w(message, optionalArguments);
        }

    }

    public static void w(Throwable exception, String message, Object... optionalArguments) {
        if (DELEGATE != null) {
            DELEGATE.w(exception, message, optionalArguments);
        }

    }

    public static void e(String message, Object... optionalArguments) {
        if (DELEGATE != null) {
            DELEGATE.e(message, optionalArguments);
        }

    }

    public static void e(Throwable exception, String message, Object... optionalArguments) {
        if (DELEGATE != null) {
            DELEGATE.e(exception, message, optionalArguments);
        }

    }

    /**
     * Implementations receive message and optionalArguments untouched; any formatting of the
     * arguments into the message is left to them.
     */
    public interface Delegate {
        void v(Throwable exception, String message, Object... optionalArguments);

        void v(String message, Object... optionalArguments);

        void d(Throwable exception, String message, Object... optionalArguments);

        void d(String message, Object... optionalArguments);

        void i(Throwable exception, String message, Object... optionalArguments);

        void i(String message, Object... optionalArguments);

        void w(Throwable exception, String message, Object... optionalArguments);

        void w(String message, Object... optionalArguments);

        void e(Throwable exception, String message, Object... optionalArguments);

        void e(String message, Object... optionalArguments);
    }
}
