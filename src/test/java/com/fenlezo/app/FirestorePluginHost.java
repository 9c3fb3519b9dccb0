/*
 * Loads the real FirestorePlugin under Robolectric and feeds it script lines one at a time. Every
 * outcome is recorded as a text line: "resolve" or "reject" for a plug-in call, "event" for what
 * the plug-in emits, "server" for a stored document, and "error" for an exception. A line is split
 * into a command word and the rest. A few commands act on auth, the store, the device id or local
 * files directly, and every other command calls a @PluginMethod by name. After each line the main
 * looper is idled, so tasks and listeners have delivered before the next line or assertion runs.
 * Tests use start, run, last, lines and server; runScript reads a whole file named by the "script"
 * system property.
 */
package com.fenlezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The example host: does Capacitor's part. It loads the real FirestorePlugin under Robolectric and
 * runs a script of calls, one line at a time, printing each outcome:
 *
 * mvn -q test -Dtest=FirestorePluginHost -Dscript=example/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class FirestorePluginHost {

    /** Ann, signed in as u1 with a verified email; a line that tests share. */
    static final String SIGN_IN = "signIn {\"uid\":\"u1\",\"email\":\"ann@example.org\",\"displayName\":\"Ann\",\"emailVerified\":true,\"anonymous\":false}";
    /**
     * A shared initProfile line that asks for a trial of 21 days.
     */
    static final String INIT_PROFILE = "initProfile {\"needsTrial\":true,\"defaultClockFace\":true,\"trialLength\":21}";

    /**
     * Tests may clear this list through lines() to look only at output produced after that point.
     */
    private final List<String> mOutput = new ArrayList<>();
    /**
     * Only runScript sets this, so output stays quiet during unit tests.
     */
    private boolean mEcho;
    /**
     * The command of the line being run, used to tag error lines. It is "load" until the first
     * run, so a failure during start() reads "error load ...".
     */
    private String mLabel = "load";
    private FirestorePlugin mPlugin;

    @Test
    public void runScript() throws Exception {
        // Echo is turned on before start(), so events emitted while the plug-in loads are printed
        // too.
        mEcho = true;
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            run(line);
        }
    }

    /**
     * Creates the plug-in, hands it the application as its context and loads it.
     */
    public FirestorePluginHost start() throws Exception {
        // The singleton lives for the whole process, so a client id set by an earlier test would
        // otherwise send reads and writes to that client's document.
        FirestoreSingleton.getInstance().setClientId(null);
        mPlugin = new FirestorePlugin();
        // Each event the plug-in emits is recorded as "event <name> <data>".
        mPlugin.setHost(RuntimeEnvironment.getApplication(), (eventName, data) -> print("event " + eventName + " " + data));
        mPlugin.load();
        // Idling here delivers the plug-in's load-time events before start() returns; ProfileTest
        // checks for these.
        idle();
        return this;
    }

    /**
     * Runs one script line, then idles the main looper so that tasks and listeners deliver.
     */
    public FirestorePluginHost run(String line) {
        line = line.trim();
        // Blank lines and # comments return before idling and leave mLabel unchanged.
        if (line.isEmpty() || line.startsWith("#")) return this;
        // Splits at the first space only. "getEntry {'id':'e1'}" gives the command getEntry and
        // the rest {'id':'e1'}.
        String[] words = line.split(" ", 2);
        String rest = (words.length > 1) ? words[1].trim() : "";
        mLabel = words[0];
        try {
            perform(words[0], rest);
        } catch (Throwable t) {
            error(t);
        }
        // The looper is idled even after a failure, because work the line queued may still be due.
        idle();
        return this;
    }

    /**
     * Every line printed so far, in order.
     */
    public List<String> lines() {
        return mOutput;
    }

    /**
     * The JSON of the last line that starts with the prefix and a space, or null.
     */
    public JSONObject last(String prefix) throws JSONException {
        // Scans from the end, so the newest match wins. The added space stops "event profile" from
        // matching a longer name. The remainder must be a JSON object: "server users/u2 missing"
        // leaves "missing", which makes the JSONObject constructor throw.
        for (int i = mOutput.size() - 1; i >= 0; i--) {
            if (mOutput.get(i).startsWith(prefix + " ")) return new JSONObject(mOutput.get(i).substring(prefix.length() + 1));
        }
        return null;
    }

    /**
     * The stored document at the path, read with a serverGet line.
     */
    public JSONObject server(String path) throws JSONException {
        // Running first makes this read the newest "server <path>" line. For a missing document
        // that line ends in "missing", so this call throws rather than returning null.
        return run("serverGet " + path).last("server " + path);
    }

    private void perform(String command, String rest) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // For serverSet, pathAndRest[0] is the document path and pathAndRest[1] is the JSON. For
        // other commands, "path" is just the first word of the rest.
        String[] pathAndRest = rest.split(" ", 2);
        String path = pathAndRest[0];
        switch (command) {
            case "signIn":
                JSONObject user = new JSONObject(rest);
                FirebaseAuth.getInstance().signIn(new FirebaseUser(user.getString("uid"), user.optString("email", null),
                        user.optString("displayName", null), user.optBoolean("emailVerified"), user.optBoolean("anonymous")));
                break;
            case "signOut":
                FirebaseAuth.getInstance().signOut();
                break;
            case "serverSet":
                // Writes the store directly, bypassing the plug-in's methods. The JSON goes
                // through the plug-in's own map converter first.
                document(db, path).set(mPlugin.convertJSONObjectToHashmap(new JSONObject(pathAndRest[1])));
                break;
            case "serverGet":
                // An odd number of segments is a collection. "users/u1/entries" has 3 and prints
                // one line per document, while "users/u1" has 2 and prints one document.
                if (path.split("/").length % 2 == 1) {
                    List<DocumentSnapshot> documents = db.collection(path).get().getResult().getDocuments();
                    if (documents.isEmpty()) print("server " + path + " missing");
                    for (DocumentSnapshot document : documents) {
                        print("server " + path + "/" + document.getId() + " " + new JSONObject(document.getData()));
                    }
                } else {
                    DocumentSnapshot document = document(db, path).get().getResult();
                    print("server " + path + (document.exists() ? " " + new JSONObject(document.getData()) : " missing"));
                }
                break;
            case "androidId":
                // The rest is the id itself. "androidId device-1" stores device-1 as ANDROID_ID.
                Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, rest);
                break;
            case "localFile":
                // The path is relative to the app's files directory. "localFile images/e1.jpg jpeg
                // bytes" writes "jpeg bytes" to files/images/e1.jpg, creating images/ first; with
                // no text after the path, the file is written empty.
                File file = new File(application.getFilesDir(), path);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), (pathAndRest.length > 1 ? pathAndRest[1] : "").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                // Any other word is taken as a plug-in method. An empty rest gives empty options.
                call(command, rest.isEmpty() ? new JSObject() : new JSObject(rest));
        }
    }

    private static DocumentReference document(FirebaseFirestore db, String path) {
        // Splits at the last slash. "users/u1/entries/e1" gives the collection "users/u1/entries"
        // and the document "e1".
        return db.collection(path.substring(0, path.lastIndexOf('/'))).document(path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * Calls a plug-in method as Capacitor does: only one that carries @PluginMethod.
     */
    private void call(String method, JSObject options) throws Exception {
        // getMethod finds only public methods that take exactly one PluginCall. Any other name
        // throws NoSuchMethodException, which run() records as an error line.
        Method pluginMethod = FirestorePlugin.class.getMethod(method, PluginCall.class);
        if (!pluginMethod.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(method + " is not a @PluginMethod");
        }
        // The resolve and reject lines carry the method name, which is what last("resolve
        // <method>") looks for.
        PluginCall call = new PluginCall(options, new PluginCall.Receiver() {
            @Override
            public void resolve(JSObject data) {
                print("resolve " + method + " " + data);
            }

            @Override
            public void reject(String message) {
                print("reject " + method + " " + message);
            }
        });
        try {
            pluginMethod.invoke(mPlugin, call);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflection wrapper lets the error line name the plug-in's own
            // exception class and message.
            error(e.getCause());
        }
    }

    /**
     * Runs what is due on the main looper; an exception out of a listener is printed and the rest
     * still runs.
     */
    private void idle() {
        // If a queued task throws, the error is recorded and idling starts again, so the remaining
        // queued work still runs. The loop ends after the first pass that completes without
        // throwing.
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (Throwable t) {
                error(t);
            }
        }
    }

    private void error(Throwable t) {
        // Lines take the form "error <label> <ExceptionClass>: <message>". EntriesTest checks that
        // no line starts with "error".
        print("error " + mLabel + " " + t.getClass().getSimpleName() + ": " + t.getMessage());
    }

    private void print(String line) {
        mOutput.add(line);
        if (mEcho) System.out.println(line);
    }

}
