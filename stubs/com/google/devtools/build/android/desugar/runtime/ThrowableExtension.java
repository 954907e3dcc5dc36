// Stand-in for com.google.devtools.build.android.desugar.runtime.ThrowableExtension (the desugar runtime, not served).
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
