/*
 * Loads a native library once per process, first with System.loadLibrary. If that fails,
 * ApkLibInstaller copies the library from the APK into a private lib directory, and the copy is
 * loaded by absolute path. A static map records each library's state, so calls after a success
 * return at once and concurrent first loads serialise on a per-library lock object. Problems are
 * reported through an ITracer, by default one that writes to Logcat.
 */
package com.jalrovik.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

public class SoLoader {
    /**
     * States are compared by identity, so only these exact objects count as installing or success.
     */
    private static final Object STATE_INSTALLING = "install-ing";
    private static final Object STATE_SUCCESS = "install-succ";
    private static final String LIB_DIR = "lib";

    private static volatile ITracer sDefTracer = null;
    /**
     * Per-library state: absent means never tried, a lock string means idle or failed before, and
     * otherwise it holds one of the two state objects.
     */
    private static volatile Map<String, Object> loadedLibraries = null;

    /**
     * Deletes files in the lib directory whose names start with the mapped name, keeping the
     * target unless deleteAll is set. For example, with version "2", libfoo.so.2 stays while
     * libfoo.so.1 and libfoo.so go.
     */
    private static void cleanupOldLibFiles(Context context, final String libraryName,
                                           String version, boolean deleteAll) {
        File dir = getWorkaroundLibDir(context);
        File targetFile = getWorkaroundLibFile(context, libraryName, version);
        final String fileName = SystemLibLoader.mapLibraryName(libraryName);
        File[] oldFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(fileName)) {
                    return true;
                }
                return false;
            }
        });
        if (oldFiles == null) {
            return;
        }

        for (File file : oldFiles) {
            if (deleteAll) {
                file.delete();
            } else {
                if (!file.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
                    file.delete();
                }
            }
        }
    }

    private static File getWorkaroundLibDir(Context context) {
        return context.getDir(LIB_DIR, Context.MODE_PRIVATE);
    }

    private static File getWorkaroundLibFile(Context context, String libraryName, String version) {
        String fileName = SystemLibLoader.mapLibraryName(libraryName);
        if (TextUtils.isEmpty(version)) {
            return new File(getWorkaroundLibDir(context), fileName);
        } else {
            return new File(getWorkaroundLibDir(context), fileName + "." + version);
        }
    }

    public static boolean loadLibrary(Context context, String libraryName, String version, ITracer tracer) {
        if (TextUtils.isEmpty(libraryName)) {
            throw new IllegalArgumentException("Trying to load null library");
        }

        synchronized (SoLoader.class) {
            if (loadedLibraries == null) {
                loadedLibraries = new HashMap<>();
            }
        }

        tracer = (tracer != null) ? tracer : makeDefaultTracer();
        Object stub = null;
        synchronized (SoLoader.class) {
            Object state = loadedLibraries.get(libraryName);
            // Any caller, including a tracer callback on the loading thread, that finds a load in
            // progress gets false at once instead of waiting.
            if (state == STATE_INSTALLING) {
                if (tracer != null) {
                    tracer.trace(ITracer.WARN, "install " + libraryName
                            + " deepLoop, cannot load the same library in ITracer callback!!");
                }
                return false;
            } else if (state == STATE_SUCCESS) {
                return true;
            } else if (state == null) {
                // The lock string is created once per library and kept after failures, so retries
                // synchronise on the same object.
                stub = libraryName + "#lock";
                loadedLibraries.put(libraryName, stub);
            } else {
                stub = state;
            }
        }
        boolean result = false;
        synchronized (stub) {
            synchronized (SoLoader.class) {
                Object state = loadedLibraries.get(libraryName);
                // Checked again because another thread may have finished loading while this one
                // waited on the lock.
                if (state == STATE_SUCCESS) {
                    return true;
                }
                loadedLibraries.put(libraryName, STATE_INSTALLING);
            }
            try {
                result = loadLibraryInner(context, libraryName, version, tracer);
            } finally {
                synchronized (SoLoader.class) {
                    // On failure, or an exception from the inner load, the lock string goes back
                    // so a later call can retry.
                    loadedLibraries.put(libraryName, result ? STATE_SUCCESS : stub);
                }
            }
        }
        return result;
    }

    private static boolean loadLibraryInner(Context context, String libraryName, String version,
                                            ITracer tracer) {
        try {
            SystemLibLoader.loadLibrary(libraryName);
            return true;
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
            if (tracer != null) {
                tracer.trace(ITracer.WARN, "Fail to load " + libraryName + " normally:" + error.getMessage());
            }
            if (context == null) {
                if (tracer != null) {
                    tracer.trace(ITracer.ERROR, "Fail to install " + libraryName
                            + " to Workaround: Context is Null");
                }
                return false;
            }
            File libFile = getWorkaroundLibFile(context, libraryName, version);
            // An existing file is loaded as is; otherwise stale versions are removed and the
            // library is installed. An install error is only traced, and the following loadPath
            // then reports the failure.
            if (!libFile.exists()) {
                cleanupOldLibFiles(context, libraryName, version, false);
                try {
                    ApkLibInstaller.installLibrary(context, SystemLibLoader.supportedAbis(),
                            SystemLibLoader.mapLibraryName(libraryName), libFile, tracer);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    if (tracer != null) {
                        tracer.trace(ITracer.ERROR, "install " + libraryName + " to Workaround error:"
                                + throwable.getMessage());
                    }
                }
            }

            try {
                SystemLibLoader.loadPath(libFile.getAbsolutePath());
                if (tracer != null) {
                    tracer.trace(ITracer.WARN, "install " + libraryName + " loadPath success");
                }
                return true;
            } catch (UnsatisfiedLinkError error2) {
                error2.printStackTrace();
                if (tracer != null) {
                    tracer.trace(ITracer.ERROR, "install " + libraryName + " loadPath failed:"
                            + error2.getMessage());
                }
                return false;
            }
        }
    }

    private static ITracer makeDefaultTracer() {
        // Created lazily under the class lock; levels other than INFO, WARN and ERROR are dropped.
        if (sDefTracer == null) {
            synchronized (SoLoader.class) {
                if (sDefTracer == null) {
                    sDefTracer = new ITracer() {
                        @Override
                        public void trace(int level, String info) {
                            switch (level) {
                                case INFO:
                                    Log.d("SoLoader", info);
                                    break;
                                case WARN:
                                    Log.w("SoLoader", info);
                                    break;
                                case ERROR:
                                    Log.e("SoLoader", info);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                }
            }
        }
        return sDefTracer;
    }

    public interface ITracer {
        int INFO = 0;

        int WARN = 1;

        int ERROR = 2;

        void trace(int level, String s);
    }
}
