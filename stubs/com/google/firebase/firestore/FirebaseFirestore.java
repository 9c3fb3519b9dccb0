/*
 * Replacement for Cloud Firestore's Android client (com.google.firebase.firestore), which is not
 * served here: a small working database in memory, one per application (so one per process on a
 * device), with no network and no persistence between runs.
 */
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public class FirebaseFirestore {

    private static FirebaseFirestore mInstance;

    private final Application mApplication;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Every stored document by its full path, such as users/u1/entries/e1.
    private final Map<String, HashMap<String, Object>> mDocuments = new HashMap<>();
    // Each watcher reads what its listener sees and delivers it when it has changed.
    private final List<Runnable> mWatchers = new ArrayList<>();

    private FirebaseFirestore(Application application) {
        mApplication = application;
    }

    public static synchronized FirebaseFirestore getInstance() {
        Application application = ActivityThread.currentApplication();
        if (mInstance == null || mInstance.mApplication != application) {
            mInstance = new FirebaseFirestore(application);
        }
        return mInstance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /**
     * Runs the function at once; its updates are held back and applied together when it returns,
     * or not at all when it throws or updates a missing document.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        try {
            Transaction transaction = new Transaction();
            TResult result = function.apply(transaction);
            transaction.commit();
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    HashMap<String, Object> read(String path) {
        return (HashMap<String, Object>) copy(mDocuments.get(path));
    }

    /**
     * Stores the document, or removes it for null data, and wakes every listener.
     */
    void write(String path, HashMap<String, Object> data) {
        if (data == null) {
            mDocuments.remove(path);
        } else {
            mDocuments.put(path, data);
        }
        for (Runnable watcher : mWatchers) {
            post(watcher);
        }
    }

    /**
     * The ids of the documents directly in a collection.
     */
    List<String> documentIds(String collectionPath) {
        List<String> ids = new ArrayList<>();
        for (String path : mDocuments.keySet()) {
            if (path.startsWith(collectionPath + "/") && path.indexOf('/', collectionPath.length() + 1) < 0) {
                ids.add(path.substring(collectionPath.length() + 1));
            }
        }
        return ids;
    }

    /**
     * The listener gets the current snapshot, and again after each write that changes what it
     * sees, always posted on the main thread, until the registration is removed.
     */
    <T> ListenerRegistration listen(Supplier<T> read, Function<T, Object> content, EventListener<T> listener) {
        Runnable watcher = new Runnable() {
            private boolean mDelivered;
            private Object mSeen;

            @Override
            public void run() {
                T snapshot = read.get();
                Object seen = content.apply(snapshot);
                if (mDelivered && Objects.equals(seen, mSeen)) return;
                mDelivered = true;
                mSeen = seen;
                listener.onEvent(snapshot, null);
            }
        };
        mWatchers.add(watcher);
        post(watcher);
        return () -> mWatchers.remove(watcher);
    }

    private void post(Runnable watcher) {
        mMainHandler.post(() -> {
            if (mWatchers.contains(watcher)) watcher.run();
        });
    }

    /**
     * A fresh copy as Firestore keeps values: whole numbers as Long, other numbers as Double,
     * maps as HashMap and lists as ArrayList, at every depth.
     */
    static Object copy(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        return value;
    }

    /**
     * The value to store where current is: a FieldValue works on current; with merge, a map is
     * merged into a current map at every depth; anything else replaces it.
     */
    static Object apply(Object current, Object value, boolean merge) {
        if (value instanceof FieldValue) {
            return ((FieldValue) value).applyTo(current);
        }
        if (value instanceof Map) {
            HashMap<String, Object> result = (merge && current instanceof Map) ? (HashMap<String, Object>) copy(current) : new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = (String) entry.getKey();
                result.put(key, apply(result.get(key), entry.getValue(), merge));
            }
            return result;
        }
        return copy(value);
    }

}
