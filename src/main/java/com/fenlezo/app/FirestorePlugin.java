/*
 * Bridges the JavaScript side of a Capacitor app to Firebase Auth, Firestore, Storage and
 * Analytics. It offers two kinds of plugin methods. One-shot reads and writes settle their
 * PluginCall from a task callback. Listener setups register Firestore snapshot listeners, keep
 * them by name in mActiveListeners, and push each new result to JavaScript as a named event
 * through notifyListeners. An auth state change removes those registrations, sends empty clients
 * and dietitians lists, and rebuilds the per-user listeners. Fields such as mProfile, mRecipes,
 * mSymptomScores, mPeriod and mSmart keep the latest pushed data so getters can answer at once,
 * and failures are reported to Sentry rather than thrown.
 */
package com.fenlezo.app;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.sentry.Sentry;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin()
public class FirestorePlugin extends Plugin {

    /**
     * Defaults hold until initProfile or setOnboarding overwrite them: "o" matches the dataSource
     * default in getEmptyProfile, and a trial of 21 days with mNeedsTrial true is what
     * setNewProfile uses if the profile listener needs to create a subscription before JavaScript
     * has sent its own values.
     */
    public FirestorePlugin() throws JSONException {
        generalSnapshotFound = false;
        mDataSource = "o";
        mProfileInitialized = false;
        mNeedsTrial = true;
        mDefaultClockFace = true;
        mTrialLength = 21;
        Sentry.addBreadcrumb("load FirestorePlugin");
    }

    /**
     * Runs once when Capacitor loads the plugin, before any plugin method is called, so the
     * Firebase handles assigned here are in place for them. FirebaseAuth also calls a newly added
     * state listener with the current state, so the per-user listeners are built at startup as
     * well as on each later sign-in or sign-out.
     */
    @Override
    public void load() {

        Sentry.addBreadcrumb("FirestorePlugin load method");

        super.load();

        // Seeds the cached object with an empty "smart" array so getSmart returns a well-formed
        // result before the smart recommendations listener has delivered anything.
        mSmart.put("smart", new JSArray());

        mFirestoreSingleton = FirestoreSingleton.getInstance();

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        mAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                // The general listener reads a shared document that does not depend on the user,
                // so it is dropped on sign-out but kept when one signed-in user changes to
                // another.
                if(mGeneralListener != null && currentUser == null) mGeneralListener.remove();
                // if we do not remove the old listeners, then we will still capture old clients
                Sentry.addBreadcrumb("removing listeners because auth state changed");
                // Empty clients and dietitians events go out first, so the interface drops the
                // previous user's links before any listener for the new user reports.
                JSArray clients = new JSArray();
                JSObject newClients = new JSObject();
                newClients.put("clients", clients);
                notifyListeners("clients", newClients);
                JSObject dietitians = new JSObject();
                JSArray dietitiansArray = new JSArray();
                dietitians.put("dietitians", dietitiansArray);
                notifyListeners("dietitians", dietitians);
                // Registrations are removed but their names stay in mActiveListeners; the
                // containsKey checks for "mClients" and "mDietitians" further down rely on those
                // surviving names to rebuild a clients or dietitians listener that JavaScript had
                // started before the change.
                for(ListenerRegistration listener : mActiveListeners.values()) {
                    listener.remove();
                }
                Sentry.addBreadcrumb("removed listeners because auth state changed");
                // The profile listener is rebuilt only after initProfile has run, because
                // initProfile supplies the trial settings and default clock face that the listener
                // uses when it builds or creates a profile.
                if(mProfileInitialized) {

                    setupProfileListener();
                }

                // These listeners are rebuilt on every auth change without a prior start from
                // JavaScript; each one handles a missing user document itself, by pushing an empty
                // result or by returning without registering.
                setupRecipeListener();
                setupRemindersListener();

                setupSmartRecommendationsListener();

                uploadImageQueueToFirebaseStorage();

                if (mActiveListeners.containsKey("mClients")) {

                    setupClientsListener();

                }
                if (mActiveListeners.containsKey("mDietitians")) {

                    setupDietitiansListener();

                }
            }
        });

        Sentry.addBreadcrumb("FirestorePlugin finished load method");

    }

    /**
     * Stops every registered listener before a sign-out. The names stay in the map, which is what
     * lets the auth listener rebuild the clients and dietitians listeners for whoever signs in
     * next.
     */
    @PluginMethod()
    public void prepareForLogout(PluginCall call) {

        for(ListenerRegistration listener : mActiveListeners.values()) {
            listener.remove();
        }

        call.success();

    }

    private static String capitalizeFirstLetter(String original) {
        if(original.equals("Depression"))
            return "Depres\u00adsion";
        else if(original.equals("constipation")) {
            return "Constipa\u00adtion";
        }
        else return String.valueOf(original.charAt(0)).toUpperCase() + original.substring(1);
    }

    /**
     * Resolves a "rec__" food code to a display name. For "rec__id__AbC" the nine-character prefix
     * is cut to "AbC" and compared case-insensitively with the id of each cached recipe in
     * mRecipes; a hit returns that recipe's name. With no hit, for example before the recipe
     * listener has delivered, it reports to Sentry and returns "Custom recipe". Any other "rec__"
     * code just drops five characters, so "rec__soup" gives "soup".
     */
    private String getRecipeName(String origFood) throws JSONException {
        if(origFood.startsWith("rec__id__")) {
            String id = origFood.substring(9);
            // The conversion turns each cached recipe JSObject into a HashMap, so the loop can
            // read its "id" and "name" keys, which convertDocToRecipe always writes.
            ArrayList recipes = convertJSArrayToArrayList(mRecipes);
            for (Object _recipe : recipes) {
                HashMap recipe = (HashMap) _recipe;
                if (recipe.get("id").toString().toLowerCase().equals(id.toLowerCase())) {
                    return (String) recipe.get("name");
                }
            }
            Sentry.captureMessage("java did not find recipe name " + id + " " + origFood);
            return "Custom recipe";
        }
        else {
            return origFood.substring(5);
        }
    }

    /**
     * Both branches strip the same prefixes and differ only in the final capitalization:
     * "oth__rice" gives "rice", or "Rice" when capitalize is true, while "rec__" codes go through
     * getRecipeName and unprefixed names pass through unchanged.
     */
    private String displayFood(String origFood, Boolean capitalize) throws JSONException {

        String food;

        if(capitalize) {

            if(origFood.startsWith("rec__")) {
                food = getRecipeName(origFood);
            }
            else if(origFood.startsWith("oth__") || origFood.startsWith("med__")) {
                food = origFood.substring(5);
            }
            else {
                food = origFood;
            }

            return capitalizeFirstLetter(food);

        }

        else {
            if(origFood.startsWith("rec__")) {
                food = getRecipeName(origFood);
            }
            else if(origFood.startsWith("oth__") || origFood.startsWith("med__")) {
                food = origFood.substring(5);
            }
            else {
                food = origFood;
            }

            return food;
        }


    }

    /**
     * Firestore hands numbers back as Long or Double, and this widens either to double. Null
     * becomes 0.0 with a Sentry message instead of throwing; a value that is not a Number throws
     * ClassCastException.
     */
    private static double getDouble(final Object obj) {

        if(obj == null) {
            Sentry.captureMessage("null passed to getDouble");
            return 0.0;
        }

        return ((Number)obj).doubleValue();
    }

    /**
     * Builds one recommendation from a document whose scores are stored as fields named source +
     * "_" + symptom; with the caller defaults "o" and "_Overall" the field is "o__Overall". A
     * missing score returns null, reported to Sentry unless noError is true, or with doReturn true
     * is taken as 0.0. In that case the header reads "Good", but "score" still copies the raw
     * field and stays null. storeRaw copies every document field under "raw".
     */
    private JSObject convertDocToRecommendation(DocumentSnapshot doc, String source, String symptom, Boolean storeRaw, Boolean noError, Boolean doReturn) throws JSONException {
        Map<String, Object> docData = doc.getData();
        String food = (doc.get("food") != null) ? (String) doc.get("food") : doc.getId();
        Object value = docData.get(source + "_" + symptom);
        if(value == null) {
            if(doReturn) {
                value = 0.0;
            }
            else {
                if(!noError) {Sentry.captureMessage("null value " + food + " " + source + " " + symptom);}
                return null;
            }
        }

        JSObject item = new JSObject();
        item.put("id", doc.getId());
        item.put("food", (docData.get("food") != null) ? docData.get("food") : doc.getId());
        item.put("symptom", symptom);
        item.put("score", docData.get(source + "_" + symptom));
        // The header capitalizes the document id and judges only the sign: id "coffee" with 0.4
        // gives "Coffee: Bad for you", and with -0.2 or 0 gives "Coffee: Good for you".
        item.put("header", String.valueOf(doc.getId().charAt(0)).toUpperCase() + doc.getId().substring(1) + ": " + ((getDouble(value) > 0) ? "Bad" : "Good") + " for you");
        item.put("text", "");
        item.put("source", "");
        item.put("lastConsumed", doc.get("_LastConsumed"));
        item.put("numEntries", doc.get("_NumEntries"));

        JSArray contains;

        // Without a "_Contains" list the item is taken to contain only itself, so "contains" is a
        // one-element array holding the document id.
        if(doc.contains("_Contains")) {

            ArrayList containsArrayList = (ArrayList)doc.get("_Contains");
            contains = convertArrayListToJSArray(containsArrayList);

        }
        else {

            contains = new JSArray();
            contains.put(doc.getId());

        }

        item.put("contains", contains);

        if(storeRaw) {
            JSObject raw = new JSObject();
            for (Map.Entry<String, Object> entry : doc.getData().entrySet()) {
                raw.put(entry.getKey(), entry.getValue());
            }
            item.put("raw", raw);
        }

        return item;

    }

    /**
     * Only hands the id to the singleton and resolves; listeners already attached are not rebuilt
     * by this method, so callers start again whatever listeners should follow the new client.
     */
    @PluginMethod()
    public void setClient(PluginCall call) {

        String clientPublicId  = call.getString("clientId");

        mFirestoreSingleton.setClientId(clientPublicId);

        call.resolve();

    }

    /**
     * Reads the shared recommendations collection from the database root rather than from the
     * user's document. doReturn is true, so a document without the requested score still resolves,
     * with 0 behind its header. ifExists turns a missing document into an empty resolve instead of
     * a rejection and a Sentry report.
     */
    @PluginMethod()
    public void getCommunityRecommendation(PluginCall call) {

        mFirestoreSingleton.getDB()
                .collection("recommendations")
                .document(call.getString("food_master"))
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                String source = call.getString("source", "o");
                                String symptom = call.getString("symptom", "_Overall");

                                try {
                                    JSObject item = convertDocToRecommendation(document, source, symptom, true, false, true);
                                    if(item == null) {
                                        if(call.getBoolean("ifExists")) {
                                            call.resolve();
                                        }
                                        else {
                                            call.reject("null community recommendation");
                                        }
                                    }
                                    else {
                                        call.resolve(item);
                                    }
                                } catch(Exception e) {
                                    e.printStackTrace();
                                    Sentry.captureException(e);
                                    call.reject("getCommunityRecommendation " + e.getLocalizedMessage());
                                }
                            } else {
                                if(call.getBoolean("ifExists")) {
                                    call.resolve();
                                }
                                else {
                                    Sentry.captureMessage("getCommunityRecommendation no document " + call.getString("food_master"));
                                    call.reject("getCOmmunityRecommendation no document");
                                }
                            }
                        } else {
                            Sentry.captureMessage("getCommunityREcommendation failed");
                            Sentry.captureException(task.getException());
                            call.reject("getCommunityRecommendation " + task.getException().getLocalizedMessage());
                        }
                    }
                });

    }

    /**
     * Per-user counterpart of getCommunityRecommendation. doReturn is false, so a document lacking
     * the source_symptom field gives null. ifExists is also passed as noError, so a caller that
     * expects misses gets an empty resolve without Sentry noise, while other callers get a
     * rejection.
     */
    @PluginMethod()
    public void getRecommendation(PluginCall call) {

        mFirestoreSingleton.getUserIdDoc().collection("recommendations")
                .document(call.getString("food_master"))
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            Boolean ifExists = call.getBoolean("ifExists");
                            if (document.exists()) {
                                String source = call.getString("source", "o");
                                String symptom = call.getString("symptom", "_Overall");

                                try {
                                    JSObject item = convertDocToRecommendation(document, source, symptom, true, ifExists, false);
                                    if(item == null) {
                                        if (ifExists) {
                                            call.resolve();
                                        } else {
                                            call.reject("null recommendation");
                                        }
                                    }
                                    else {
                                        call.resolve(item);
                                    }
                                } catch(Exception e) {
                                    e.printStackTrace();
                                    Sentry.captureException(e);
                                    call.reject("getRecommendation " + e.getLocalizedMessage());
                                }
                            } else {
                                if (ifExists) {
                                    call.resolve();
                                } else {
                                    Sentry.captureMessage("getRecommendation no document " + call.getString("food_master"));
                                    call.reject("getRecommendation no document");
                                }
                            }
                        } else {
                            Sentry.captureMessage("getREcommendation failed");
                            Sentry.captureException(task.getException());
                            call.reject("getRecommendation " + task.getException().getLocalizedMessage());
                        }
                    }
                });

    }

    /**
     * Each of the six analysis maps is converted on its own; an absent field reaches
     * convertHashMapToJSObject as null and becomes an empty object, so JavaScript always receives
     * all six keys.
     */
    @PluginMethod()
    public void getAnalysis(PluginCall call) {

        mFirestoreSingleton.getUserIdDoc().collection("analysis")
                .document(call.getString("food"))
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {

                                JSObject item = new JSObject();

                                item.put("recent", convertHashMapToJSObject((HashMap)document.get("recent")));
                                item.put("anti_recent", convertHashMapToJSObject((HashMap)document.get("anti_recent")));
                                item.put("anti_representative", convertHashMapToJSObject((HashMap)document.get("anti_representative")));
                                item.put("representative", convertHashMapToJSObject((HashMap)document.get("representative")));
                                item.put("average", convertHashMapToJSObject((HashMap)document.get("average")));
                                item.put("anti_average", convertHashMapToJSObject((HashMap)document.get("anti_average")));

                                call.success(item);

                            } else {
                                Sentry.captureMessage("getAnalysis no document " + call.getString("food"));
                                call.reject("getAnalysis no document");
                            }
                        } else {
                            Sentry.captureMessage("getAnalysis failed");
                            Sentry.captureException(task.getException());
                            call.reject("getAnalysis " + task.getException().getLocalizedMessage());
                        }
                    }
                });

    }

    /**
     * Firestore update changes only the listed fields and fails when the document does not exist;
     * that failure rejects the call with the task's message.
     */
    @PluginMethod()
    public void updateUserFirestoreFieldCollectionDoc(PluginCall call) throws JSONException {

        HashMap<String, Object> data = convertJSONObjectToHashmap(call.getObject("data"));
        mFirestoreSingleton.getUserIdDoc().collection(call.getString("collection")).document(call.getString("docId")).update(data).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.isSuccessful()) call.resolve();
                else {
                    Sentry.captureMessage("updateUserFirestoreFieldCollectionDoc failed");
                    Sentry.captureException(task.getException());
                    call.reject("updateUserFirestoreFieldCollectionDoc " + task.getException().getLocalizedMessage());
                }
            }
        });

    }

    /**
     * set without merge options replaces the whole document, so fields not present in "data" are
     * lost; updateUserFirestoreFieldCollectionDoc is the method that keeps them.
     */
    @PluginMethod()
    public void addUserFirestoreFieldCollectionDoc(PluginCall call) throws JSONException {

        HashMap<String, Object> data = convertJSONObjectToHashmap(call.getObject("data"));
        mFirestoreSingleton.getUserIdDoc().collection(call.getString("collection")).document(call.getString("docId")).set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.isSuccessful()) call.resolve();
                else {
                    Sentry.captureMessage("addUserFirestoreFieldCollectionDoc failed");
                    Sentry.captureException(task.getException());
                    call.reject("addUserFirestoreFieldCollectionDoc " + task.getException().getLocalizedMessage());
                }
            }
        });

    }

    /**
     * Merges a single object-valued field into the document from getTrueUserIdDoc, not
     * getUserIdDoc as most writers here use; the nested JSObject is first converted to plain maps
     * and lists that Firestore can store.
     */
    @PluginMethod()
    public void profileSetField(PluginCall call) throws JSONException {

        HashMap<String, Object> setData = new HashMap<>();
        setData.put(call.getString("field"), convertJSObjectToHashmap(call.getObject("val")));
        mFirestoreSingleton.getTrueUserIdDoc().set(setData, SetOptions.merge());

    }

    /**
     * Same merge for a string value. This variant alone checks for a missing document reference,
     * reporting the field and value to Sentry instead of writing.
     */
    @PluginMethod()
    public void profileSetStringField(PluginCall call) {

        HashMap<String, Object> setData = new HashMap<>();
        setData.put(call.getString("field"), call.getString("val"));
        if(mFirestoreSingleton.getTrueUserIdDoc() == null) {
            Sentry.captureMessage("null userDoc in profileSetStringField for " + call.getString("field") + " " + call.getString("val"));
        }
        else {
            mFirestoreSingleton.getTrueUserIdDoc().set(setData, SetOptions.merge());
        }

    }

    /**
     * call.getInt gives null when "val" is absent, and that null is written, so the field is set
     * to null rather than left unchanged.
     */
    @PluginMethod()
    public void profileSetIntField(PluginCall call) {

        HashMap<String, Object> setData = new HashMap<>();
        setData.put(call.getString("field"), call.getInt("val"));
        mFirestoreSingleton.getTrueUserIdDoc().set(setData, SetOptions.merge());

    }

    /**
     * Boolean counterpart of profileSetIntField; an absent "val" writes null the same way.
     */
    @PluginMethod()
    public void profileSetBooleanField(PluginCall call) {

        HashMap<String, Object> setData = new HashMap<>();
        setData.put(call.getString("field"), call.getBoolean("val"));
        mFirestoreSingleton.getTrueUserIdDoc().set(setData, SetOptions.merge());

    }

    /**
     * One document per symptom holds a "history" array; convertArrayListToJSArray turns a missing
     * array into an empty one, so an existing document without history still resolves.
     */
    @PluginMethod()
    public void getConditionHistory(PluginCall call) {

        mFirestoreSingleton.getUserIdDoc().collection("condition_history").document(call.getString("symptom")).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {

                        JSObject item = new JSObject();

                        item.put("history", convertArrayListToJSArray((ArrayList)document.get("history")));

                        call.success(item);

                    } else {
                        Sentry.captureMessage("getConditionHistory no document " + call.getString("symptom"));
                        call.reject("getConditionHistory no document");
                    }
                } else {
                    Sentry.captureMessage("getCondtionHistory failed");
                    Sentry.captureException(task.getException());
                    call.reject("getConditionHistory " + task.getException().getLocalizedMessage());
                }
            }
        });

    }

    /**
     * Resets the request counter and stamps the reset time in one merged write, so other fields of
     * the user document are kept.
     */
    @PluginMethod()
    public void clearRequestRate(PluginCall call) {

        Map<String, Object> item = new HashMap<>();
        item.put("requestRate", 0);

        /* drop the seconds and milliseconds*/
        Calendar nextDate = Calendar.getInstance();
        nextDate.set(Calendar.MILLISECOND, 0);
        // SimpleDateFormat without a time zone formats device local time; the quoted 'Z' is a
        // literal character, not an offset, so the string ends in "Z" whatever the zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        String localIsoStringMinutes = dateFormat.format(nextDate.getTime());

        item.put("requestRateDate", localIsoStringMinutes);
        mFirestoreSingleton.getUserIdDoc().set(item, SetOptions.merge());

        call.success();

    }

    /**
     * Lower-cases the food before using it as the document id, so "Apple" and "apple" read the
     * same history document.
     */
    @PluginMethod()
    public void getFoodHistory(PluginCall call) {

        mFirestoreSingleton.getUserIdDoc().collection("food_history").document(call.getString("food").toLowerCase()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {

                        JSObject item = new JSObject();

                        item.put("history", convertArrayListToJSArray((ArrayList)document.get("history")));

                        call.success(item);
                    }
                    else {
                        Sentry.captureMessage("no doc getFoodHistory");
                        call.reject("getFoodHistory no doc");
                    }
                }
                else {
                    Sentry.captureMessage("getFoodHistory failed");
                    Sentry.captureException(task.getException());
                    call.reject("getFoodHistory " + task.getException().getLocalizedMessage());
                }
            }
        });

    }

    /**
     * Answers with whatever mSmart holds at once, which may still be the empty seed, and newer
     * data arrives later as "smart" events. A listener is started only when none is registered, as
     * when there was no user document during the last auth change.
     */
    @PluginMethod()
    public void getSmart(PluginCall call) {

        call.success(mSmart);

        if (!mActiveListeners.containsKey("mSmartRecommendations")) {

            setupSmartRecommendationsListener();
        }

    }

    /**
     * Splits the user's recommendations into two live top lists on the field orderString. Scores
     * at or below zero are sorted ascending and the rest descending; with scores -0.5, -0.1, 0,
     * 0.3 and 0.8, numGoodResults 2 and numBadResults 1, the good list is [-0.5, -0.1] and the bad
     * list is [0.8]. Old registrations are removed first, and put replaces them under the same
     * names.
     */
    private void setupRecommendationsListener(String orderString, long numGoodResults, long numBadResults, String source, String symptom) {

        // First, clean up existing listener
        if (mActiveListeners.containsKey("mGoodRecommendations")) {
            mActiveListeners.get("mGoodRecommendations").remove();
        }
        if (mActiveListeners.containsKey("mBadRecommendations")) {
            mActiveListeners.get("mBadRecommendations").remove();
        }

        // good foods... start with most negative..., up to 0
        FieldPath fieldPath = FieldPath.of(orderString);

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        // With no user document both old listeners have already been removed and nothing replaces
        // them, so neither list gets further events until this is called again with a user.
        if(userDoc == null) {
            Sentry.captureMessage("null userDoc in setupRecommendationsListener");
        }
        else {

            mActiveListeners.put("mGoodRecommendations", userDoc.collection("recommendations")
                    .whereLessThanOrEqualTo(fieldPath, 0)
                    .orderBy(fieldPath, Query.Direction.ASCENDING)
                    .limit(numGoodResults)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                Sentry.captureMessage("setupRecommendationsListener");
                                Sentry.captureException(e);
                            } else {
                                JSArray goodRecommendationsArray = new JSArray();
                                // A document lacking the source_symptom field makes
                                // convertDocToRecommendation return null for it, because doReturn
                                // is false here.
                                for (QueryDocumentSnapshot doc : snapshots) {
                                    try {
                                        goodRecommendationsArray.put(convertDocToRecommendation(doc, source, symptom, true, false, false));
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // A fresh object is built on each event, so the cached field
                                // always holds the latest snapshot and never merges with earlier
                                // ones.
                                mGoodRecommendations = new JSObject();
                                mGoodRecommendations.put("recommendations", goodRecommendationsArray);
                                // A failed push is retried once; if the retry also fails it is
                                // only reported, and the next snapshot event will try again with
                                // new data.
                                try {
                                    notifyListeners("goodRecommendations", mGoodRecommendations);
                                } catch (Exception e1) {
                                    Sentry.captureMessage("notifyListeners goodRecommendations failed, retrying...");
                                    Sentry.captureException(e1);
                                    // one retry
                                    try {
                                        notifyListeners("goodRecommendations", mGoodRecommendations);
                                    } catch (Exception e2) {
                                        Sentry.captureMessage("notifyListeners goodRecommendations failed, retrying...");
                                        Sentry.captureException(e2);
                                    }
                                }
                            }
                        }
                    }));

            // The bad query does the same work for positive scores; unlike the good list, a failed
            // push here is reported without a retry.
            mActiveListeners.put("mBadRecommendations", mFirestoreSingleton.getUserIdDoc().collection("recommendations")
                    .whereGreaterThan(fieldPath, 0)
                    .orderBy(fieldPath, Query.Direction.DESCENDING)
                    .limit(numBadResults)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                Sentry.captureMessage("setupRecommendationsListener");
                                Sentry.captureException(e);
                            } else {
                                JSArray badRecommendationsArray = new JSArray();
                                for (QueryDocumentSnapshot doc : snapshots) {
                                    try {
                                        badRecommendationsArray.put(convertDocToRecommendation(doc, source, symptom, true, false, false));
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                mBadRecommendations = new JSObject();
                                mBadRecommendations.put("recommendations", badRecommendationsArray);
                                try {
                                    notifyListeners("badRecommendations", mBadRecommendations);
                                } catch (Exception e1) {
                                    Sentry.captureMessage("notifyListeners bad");
                                    Sentry.captureException(e1);
                                }
                            }
                        }
                    }));

        }
    }

    /**
     * Lists the clients linked to the signed-in user: link documents whose dietitianEmail equals
     * that user's email, each converted by convertDocToClient and pushed as a "clients" event.
     */
    private void setupClientsListener() {

        FirebaseUser user = mAuth.getCurrentUser();

        if (mActiveListeners.containsKey("mClients")) {
            mActiveListeners.get("mClients").remove();
        }

        // A signed-out user or one with an unverified email gets a single empty list and no
        // "mClients" entry, so a later startClientsListener call tries again.
        if(user != null && user.isEmailVerified()) {

            String userEmail = user.getEmail();

            mActiveListeners.put("mClients", mFirestore.collection("links")
                    .whereEqualTo("dietitianEmail", userEmail)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                            // On a listener error nothing is pushed, so JavaScript keeps the last
                            // list it received.
                            if (e != null) {
                                Sentry.captureMessage("runClientsListener");
                                Sentry.captureException(e);
                                return;
                            }

                            JSArray clientArray = new JSArray();
                            for (QueryDocumentSnapshot doc : snapshots) {
                                clientArray.put(convertDocToClient(doc));
                            }

                            JSObject item = new JSObject();
                            item.put("clients", clientArray);

                            try {
                                notifyListeners("clients", item);
                            }
                            catch(Exception e1) {
                                Sentry.captureMessage("notifyListeners clients failed, retrying...");
                                Sentry.captureException(e1);
                                // one retry
                                try {
                                    notifyListeners("clients", item);
                                }
                                catch(Exception e2) {
                                    Sentry.captureMessage("notifyListeners clients failed, retrying...");
                                    Sentry.captureException(e2);
                                }
                            }

                        }
                    }));
        }

        else {
            // notify of empty clients list
            JSArray clientArray = new JSArray();
            JSObject item = new JSObject();
            item.put("clients", clientArray);
            notifyListeners("clients", item);
        }

    }

    /**
     * Shared by the clients and dietitians listeners because both read the same link documents;
     * linkId is the document id, which shareWithDietitian builds as the client's uid, a hyphen and
     * the dietitian's email, and removeLink expects it back.
     */
    private JSObject convertDocToClient(QueryDocumentSnapshot doc) {

        JSObject item = new JSObject();
        item.put("linkId", doc.getId());
        item.put("clientEmail", doc.get("clientEmail"));
        item.put("clientId", doc.get("clientId"));
        item.put("clientName", doc.get("clientName"));
        item.put("dietitianEmail", doc.get("dietitianEmail"));
        item.put("dietitianName", doc.get("dietitianName"));
        return item;

    }

    /**
     * Mirror of setupClientsListener from the client's side: link documents whose clientEmail is
     * the signed-in user's verified email, pushed as "dietitians".
     */
    private void setupDietitiansListener() {

        FirebaseUser user = mAuth.getCurrentUser();

        if (mActiveListeners.containsKey("mDietitians")) {
            mActiveListeners.get("mDietitians").remove();
        }

        if (user != null && user.isEmailVerified()) {

            String userEmail = user.getEmail();
            mActiveListeners.put("mDietitians", mFirestore.collection("links")
                    .whereEqualTo("clientEmail", userEmail)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                            if (e != null) {
                                Sentry.captureMessage("runDietitiansListener " + userEmail);
                                Sentry.captureException(e);
                                return;
                            }

                            JSArray dietitiansArray = new JSArray();
                            for (QueryDocumentSnapshot doc : snapshots) {
                                dietitiansArray.put(convertDocToClient(doc));
                            }

                            JSObject item = new JSObject();
                            item.put("dietitians", dietitiansArray);

                            try {
                                notifyListeners("dietitians", item);
                            } catch (Exception e1) {
                                Sentry.captureMessage("notifyListeners dietitians failed, retrying...");
                                Sentry.captureException(e1);
                                // one retry
                                try {
                                    notifyListeners("dietitians", item);
                                } catch (Exception e2) {
                                    Sentry.captureMessage("notifyListeners dietitians failed, retrying...");
                                    Sentry.captureException(e2);
                                }
                            }
                        }
                    }));

        }

        else {
            // notify listeners of empty dietitians
            JSArray dietitiansArray = new JSArray();
            JSObject item = new JSObject();
            item.put("dietitians", dietitiansArray);
            notifyListeners("dietitians", item);

        }

    }

    /**
     * Starts the clients listener only if none is registered, so repeated calls from JavaScript do
     * not stack registrations; the call resolves before any data arrives as a "clients" event.
     */
    @PluginMethod()
    public void startClientsListener(PluginCall call) {

        if (!mActiveListeners.containsKey("mClients")) {

            setupClientsListener();

        }
        call.resolve();

    }

    /**
     * Idempotent start for the dietitians listener, with the same reasoning as
     * startClientsListener.
     */
    @PluginMethod()
    public void startDietitiansListener(PluginCall call) {

        if (!mActiveListeners.containsKey("mDietitians")) {

            setupDietitiansListener();

        }
        call.resolve();

    }

    /**
     * Follows one food's document in the shared correlations collection, keyed by the lower-cased
     * food name. The call is captured, so every later event labels its correlations with the food
     * name exactly as JavaScript sent it. Calling again replaces the earlier food's listener.
     */
    @PluginMethod()
    public void updateCorrelationsListener(PluginCall call) {

        if (mActiveListeners.containsKey("mCorrelations")) {
            mActiveListeners.get("mCorrelations").remove();
        }

        mActiveListeners.put("mCorrelations", mFirestore.collection("correlations")
                .document(call.getString("food").toLowerCase())
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot doc, @Nullable FirebaseFirestoreException e) {
                        JSObject item = new JSObject();
                        if (e != null) {
                            Log.w("", "Listen failed.", e);
                            Sentry.captureMessage("correlations issue " + e.getLocalizedMessage());
                            Sentry.captureException(e);
                        }
                        else {
                            // A missing document pushes empty contains and correlations arrays, so
                            // the interface clears the previous food's data instead of showing it.
                            if (doc != null && doc.exists()) {
                                Map<String, Object> docData = doc.getData();

                                JSArray contains = new JSArray();
                                // The "_contains" key holds the food's component list, and the
                                // loop below skips it so that every other key is handled as a
                                // symptom.
                                if(docData.containsKey("_contains")) {
                                    ArrayList<String> containsArrayList = (ArrayList<String>) docData.get("_contains");
                                    for (String food : containsArrayList) {
                                        contains.put(food);
                                    }
                                }

                                String food = call.getString("food");

                                JSArray correlationsArray = new JSArray();
                                for(String symptom : docData.keySet()) {
                                    if(symptom.equals("_contains")) {
                                        continue;
                                    }
                                    correlationsArray.put(convertDataToCorrelation(docData, food, symptom));
                                }
                                item.put("contains", contains);
                                item.put("correlations", correlationsArray);
                                notifyListeners("correlations", item);
                            }
                            else {
                                item.put("contains", new JSArray());
                                item.put("correlations", new JSArray());
                                notifyListeners("correlations", item);
                            }
                        }
                    }
                }));

    }

    /**
     * Reads the symptom's map for description, badCausality and goodCausality. If the symptom key
     * is absent, those first reads throw NullPointerException before the try, so callers pass keys
     * present in docData. Only the citations loop sits in the try; a malformed citation is
     * reported and leaves the citations found before it.
     */
    private JSObject convertDataToCorrelation(Map<String, Object> docData, String food, String symptom) {

        JSObject item = new JSObject();
        item.put("food", food);
        item.put("symptom", symptom);
        item.put("description", ((HashMap)docData.get(symptom)).get("description"));
        item.put("badCausality", ((HashMap)docData.get(symptom)).get("badCausality"));
        item.put("goodCausality", ((HashMap)docData.get(symptom)).get("goodCausality"));

        JSArray citationsArray = new JSArray();

        try {
            if (((HashMap) docData.get(symptom)).containsKey("citations")) {
                ArrayList<HashMap> citationsArrayList = (ArrayList<HashMap>) ((HashMap) docData.get(symptom)).get("citations");
                for (HashMap citation : citationsArrayList) {
                    JSObject citationsObject = new JSObject();
                    citationsObject.put("num", citation.get("num"));
                    citationsObject.put("cite", citation.get("cite"));
                    citationsObject.put("link", citation.get("link"));
                    citationsArray.put(citationsObject);
                }
            }
        }
        catch(Exception e) {
            Sentry.captureMessage("maybe issue with citations in " + food);
            Sentry.captureException(e);
        }

        item.put("citations", citationsArray);
        return item;

    }

    /**
     * Capacitor's Integer options widen to the long limits that setupRecommendationsListener
     * passes to Firestore's limit.
     */
    @PluginMethod()
    public void updateRecommendationListener(PluginCall call) {

        setupRecommendationsListener(call.getString("orderString"),
                call.getInt("numGoodResults"),
                call.getInt("numBadResults"),
                call.getString("source"),
                call.getString("symptom")
        );


    }

    /**
     * Follows the single document smart/recommendations and copies five fields of each listed item
     * into the "smart" array of mSmart, which getSmart serves. With no user document, mSmart
     * becomes an object without a "smart" key. A missing document pushes nothing, leaving the
     * previous value in place.
     */
    private void setupSmartRecommendationsListener() {

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) {
            mSmart = new JSObject();
            notifyListeners("smart", mSmart);
        }

        else {

            mActiveListeners.put("mSmartRecommendations", userDoc.collection("smart")
                .document("recommendations")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot doc, @Nullable FirebaseFirestoreException e) {

                        if (e != null) {
                            Sentry.captureMessage("setupSmartRecommendationsListener");
                            Sentry.captureException(e);
                        } else {

                            if (doc.exists()) {
                                ArrayList<HashMap> smartRecommendationsArray = (ArrayList<HashMap>) doc.get("recommendations");

                                JSArray smartRecommendationsArrayWrapper = new JSArray();
                                for (HashMap smartRecommendationsItem : smartRecommendationsArray) {
                                    JSObject item = new JSObject();
                                    item.put("header", smartRecommendationsItem.get("header"));
                                    item.put("text", smartRecommendationsItem.get("text"));
                                    item.put("type", smartRecommendationsItem.get("type"));
                                    item.put("foodEntries", smartRecommendationsItem.get("foodEntries"));
                                    item.put("checkpoints", smartRecommendationsItem.get("checkpoints"));
                                    smartRecommendationsArrayWrapper.put(item);
                                }

                                mSmart.put("smart", smartRecommendationsArrayWrapper);
                                notifyListeners("smart", mSmart);

                            }
                        }
                    }
                }));

        }

    }

    /**
     * Keeps mRecipes, read by getRecipes and getRecipeName, equal to the user's recipes
     * collection, with soft-deleted recipes included. The registration is added without removing
     * an earlier one, so callers clear old registrations first, as the auth listener does.
     */
    private void setupRecipeListener() {

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) {
            mRecipes = new JSArray();
            JSObject item = new JSObject();
            item.put("recipes", mRecipes);
            notifyListeners("recipes", item);
        }
        else {

            mActiveListeners.put("mRecipes", userDoc.collection("recipes")
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                            if (e != null) {
                                Sentry.captureMessage("setupRecipeListener");
                                Sentry.captureException(e);
                            } else {

                                // A new array is assigned on each event rather than cleared in
                                // place, so a result handed out earlier by getRecipes is not
                                // changed afterwards.
                                mRecipes = new JSArray();
                                for (QueryDocumentSnapshot doc : snapshots) {
                                    mRecipes.put(convertDocToRecipe(doc));
                                }

                                JSObject item = new JSObject();
                                item.put("recipes", mRecipes);
                                notifyListeners("recipes", item);

                            }
                        }
                    }));

        }

    }

    /**
     * Same pattern as setupRecipeListener for the reminders collection, converting each document
     * with convertDocToReminder and serving the cache through getReminders.
     */
    private void setupRemindersListener() {

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) {
            mReminders = new JSArray();
            JSObject item = new JSObject();
            item.put("reminders", mReminders);
            notifyListeners("reminders", item);
        }
        else {

            mActiveListeners.put("mReminders", userDoc.collection("reminders")
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                            if (e != null) {
                                Sentry.captureMessage("setupRemindereListener");
                                Sentry.captureException(e);
                            } else {

                                mReminders = new JSArray();
                                for (QueryDocumentSnapshot doc : snapshots) {
                                    mReminders.put(convertDocToReminder(doc));
                                }

                                JSObject item = new JSObject();
                                item.put("reminders", mReminders);
                                notifyListeners("reminders", item);

                            }
                        }
                    }));

        }

    }

    /**
     * Caches written by the recipe and reminder listeners; they start empty so the getters can
     * answer before any snapshot arrives.
     */
    JSArray mRecipes = new JSArray();
    JSArray mReminders = new JSArray();

    /**
     * Rebuilds every score listener already named in mActiveListeners; the profile listener calls
     * it on each profile event.
     */
    private void setupScoresListener() {

        updateScoresListeners();

    }

    // pushes symptom and bowel movement entries since the given date, most recent first
    @PluginMethod()
    public void setupSymptomScoresListener(PluginCall call) {
        // Registration stays live after the call resolves, and a new call replaces it. entryTime
        // is compared as a string, so "date" must use the same fixed-width format as the stored
        // values for lexical order to follow time order.
        if(mActiveListeners.containsKey("mSymptomScores")) {mActiveListeners.get("mSymptomScores").remove();}
        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) {

            mSymptomScores = new JSArray();
            JSObject item = new JSObject();
            item.put("entries", mSymptomScores);
            notifyListeners("symptomScores", item);

            // With no user document the call still settles, after an empty "symptomScores" push,
            // so JavaScript is not left waiting.
            call.success();
        }
        else {

            mActiveListeners.put("mSymptomScores", userDoc.collection("entries")
                    .whereIn("entryType", Arrays.asList(0, 6))
                    .whereGreaterThanOrEqualTo("entryTime", call.getString("date"))
                    .orderBy("entryTime", Query.Direction.DESCENDING)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                            if (e != null) {
                                Sentry.captureMessage("setupEntriesDateListener");
                                Sentry.captureException(e);
                            } else {

                                JSArray symptomScoresArray = new JSArray();
                                if (snapshots != null) {
                                    for (QueryDocumentSnapshot doc : snapshots) {
                                        try {
                                            if(!doc.exists()) {
                                                Sentry.captureMessage("setupEntriesDateListener document does not exist");
                                            }
                                            JSObject item = convertDocToEntry(doc, "symptomScores");
                                            symptomScoresArray.put(item);
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                                JSObject item = new JSObject();
                                // The cache getSymptomScores returns is swapped only after the
                                // full array is built, so a reader never sees half a snapshot.
                                mSymptomScores = symptomScoresArray;
                                item.put("entries", mSymptomScores);
                                notifyListeners("symptomScores", item);

                            }
                        }
                    }));

            call.success();

        }
    }

    JSArray mSymptomScores = new JSArray();

    /**
     * Serves the cached recipes; before the first recipe snapshot this is an empty array.
     */
    @PluginMethod()
    public void getRecipes(PluginCall call) {
        JSObject item = new JSObject();
        item.put("recipes", mRecipes);
        call.success(item);
    }

    @PluginMethod()
    public void getReminders(PluginCall call) {
        JSObject item = new JSObject();
        item.put("reminders", mReminders);
        call.success(item);
    }

    /**
     * Unlike the bulk removals elsewhere, this also deletes the name from mActiveListeners, so the
     * listener is not rebuilt on the next auth change or by the next updateScoresListeners pass.
     * An unknown name is ignored and the call still resolves.
     */
    @PluginMethod()
    public void cancelListener(PluginCall call) {
        String listenerName = call.getString("listenerName");
        if(mActiveListeners.containsKey(listenerName)) {
            mActiveListeners.get(listenerName).remove();
            mActiveListeners.remove(listenerName);
        }
        call.success();
    }

    /**
     * Listener names look like "scores_<source>_<symptom>". For "scores_o__Overall", substring(7)
     * gives "o__Overall"; the source runs up to the first underscore ("o") and the symptom is the
     * rest ("_Overall"), so symptoms may themselves contain underscores. setupScoreListener puts
     * back an existing key, which is not a structural change to a HashMap, so iterating keySet
     * while it runs does not throw ConcurrentModificationException.
     */
    public void updateScoresListeners() {
        for(String listenerName : mActiveListeners.keySet()) {

            if(listenerName.startsWith("scores_")) {

                String listenerNameSub = listenerName.substring(7);
                String source = listenerNameSub.substring(0, listenerNameSub.indexOf("_"));
                String symptom = listenerNameSub.substring(listenerNameSub.indexOf("_") + 1);
                setupScoreListener(source, symptom);

            }

        }
    }

    /**
     * Source "o" reads the scores document named after the symptom alone, any other source
     * prefixes it: ("o", "Pain") reads "Pain" and ("m", "Pain") reads "m_Pain". Events use the
     * listener name, so JavaScript listens for "scores_m_Pain". A missing document pushes an empty
     * object rather than nothing.
     */
    public void setupScoreListener(String source, String symptom) {

        String listenerName = "scores_" + source + "_" + symptom;
        String scoresDocumentName = (source.equals("o")) ? symptom : source + "_" + symptom;

        if(mActiveListeners.containsKey(listenerName)) {mActiveListeners.get(listenerName).remove();}

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) return;

        mActiveListeners.put(listenerName, userDoc.collection("scores").document(scoresDocumentName).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot doc, @Nullable FirebaseFirestoreException e) {

                if(e != null) {
                    Sentry.captureMessage("setupScoresListener error");
                    Sentry.captureException(e);
                }

                else {

                    JSObject item = new JSObject();

                    if(doc.exists()) {

                        HashMap<String, Object> data = (HashMap<String, Object>) doc.getData();
                        item = convertHashMapToJSObject(data);

                    }

                    notifyListeners(listenerName, item);

                }

            }
        }));

    }

    /**
     * Follows foods/nutrients under the user document, which updateNutrient writes, and pushes the
     * whole document as "userNutrients", or an empty object when it does not exist.
     */
    public void setupUserNutrientListener() {

        if(mActiveListeners.containsKey("mUserNutrient")) {mActiveListeners.get("mUserNutrient").remove();}
        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) return;

        mActiveListeners.put("mUserNutrient", userDoc.collection("foods").document("nutrients").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot doc, @Nullable FirebaseFirestoreException e) {

                if(e != null) {
                    Sentry.captureMessage("setupUserNutrientListener error");
                    Sentry.captureException(e);
                }

                else {

                    JSObject item = new JSObject();

                    if(doc.exists()) {

                        HashMap<String, Object> data = (HashMap<String, Object>) doc.getData();
                        item = convertHashMapToJSObject(data);

                    }

                    notifyListeners("userNutrients", item);

                }

            }
        }));

    }


    /**
     * Resolves at once; the scores themselves arrive as an event named scores_<source>_<symptom>.
     */
    @PluginMethod()
    public void getScores(PluginCall call) {

        setupScoreListener(call.getString("source"), call.getString("symptom"));

        call.resolve();

    }

    @PluginMethod()
    public void getSymptomScores(PluginCall call) {

        JSObject item = new JSObject();

        item.put("entries", mSymptomScores);

        call.success(item);

    }

    /**
     * Returns the cached period object, which stays empty until setupPeriodListener has run.
     */
    @PluginMethod()
    public void getPeriod(PluginCall call) {

        call.resolve(mPeriod);

    }

    JSObject mSmart = new JSObject();
    JSObject mGoodRecommendations = new JSObject();
    JSObject mBadRecommendations = new JSObject();

    JSObject mPeriod = new JSObject();

    /**
     * Central registry of live Firestore listeners by name. Setup methods remove the old
     * registration under a name before putting a new one; the auth listener and prepareForLogout
     * remove registrations but keep the names; cancelListener removes both.
     */
    HashMap <String, ListenerRegistration> mActiveListeners = new HashMap<>();

    /**
     * Recursively turns Firestore's nested ArrayList and HashMap values into JSArray and JSObject;
     * other values are put as they are. Null gives an empty array, which callers use to treat a
     * missing list as empty.
     */
    private static JSArray convertArrayListToJSArray(ArrayList arrayList) {
        JSArray jsArray = new JSArray();
        if(arrayList == null) return jsArray;
        for(Object entry : arrayList) {
            if (entry instanceof HashMap) {
                jsArray.put(convertHashMapToJSObject((HashMap<String, Object>) entry));
            }
            else if(entry instanceof ArrayList) {
                jsArray.put(convertArrayListToJSArray((ArrayList) entry));
            }
            else {
                jsArray.put(entry);
            }
        }
        return jsArray;
    }

    /**
     * Map counterpart of convertArrayListToJSArray, recursing through nested maps and lists; null
     * gives an empty object.
     */
    private static JSObject convertHashMapToJSObject(HashMap<String, Object> hashMap) {

        JSObject item = new JSObject();

        if(hashMap == null) return item;

        for (Map.Entry<String, Object> entry : hashMap.entrySet()) {

            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof ArrayList) {
                item.put(key, convertArrayListToJSArray((ArrayList) value));
            }
            else if(value instanceof HashMap) {
                item.put(key, convertHashMapToJSObject((HashMap) value));
            }
            else {
                item.put(key, value);
            }

        }

        return item;

    }

    /**
     * Null until the profile listener delivers or an empty profile is built; setOnboarding,
     * setSymptomImportance, addSymptom and removeSymptom read it, so they depend on that having
     * happened.
     */
    JSObject mProfile;

    ListenerRegistration mProfileListener;
    ListenerRegistration mSymptomScoresListener;
    /**
     * Kept outside mActiveListeners, so bulk removals there do not stop it; only generalSnapshot
     * and a sign-out remove it.
     */
    ListenerRegistration mGeneralListener;

    /**
     * Profile pushed when there is no user document or it does not exist yet. It has no
     * "subscription" key, which leads the profile listener to call setNewProfile for non-anonymous
     * users. sourceNeedsChoice is true here but defaults to false for an existing document, and
     * clockFace comes from initProfile.
     */
    private JSObject getEmptyProfile() {

        JSObject profile = new JSObject();
        profile.put("is24", true);
        profile.put("openTimeSelector", true);
        profile.put("timeResolution", 15);
        profile.put("defaultCheckpoint", "a");
        profile.put("no24set", true);
        profile.put("fitbit", false);
        profile.put("fitbitTokenInvalid", false);
        profile.put("symptoms", new JSArray());
        profile.put("onboarding_setuptracking", false);
        profile.put("clockFace", mDefaultClockFace);
        profile.put("onboarding_checkpoint", 0);
        profile.put("onboarding_food", 0);
        profile.put("onboarding_remove_symptom", 0);
        profile.put("dataSource", "o");
        profile.put("sourceNeedsChoice", true);
        profile.put("foodTimes", new JSObject());
        profile.put("items", new JSArray());
        profile.put("exercises", new JSArray());
        profile.put("medications", new JSArray());

        return profile;

    }

    /**
     * Set once a general document has been received and never cleared; it is read only in the
     * delayed Sentry report when that document is missing.
     */
    Boolean generalSnapshotFound;

    /**
     * Builds mProfile from the user document with a default for each known field, pushes it as
     * "profile", then rebuilds the score and nutrient listeners. Those follow profile events
     * because setupScoresListener re-runs every registered score listener. The listener fires
     * again on each change to the document, including the profile's own writes.
     */
    private void setupProfileListener() {

        if(mActiveListeners.containsKey("mProfile")) {mActiveListeners.get("mProfile").remove();}
        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if (userDoc == null) {
            // Without a user document the default profile is pushed once and the scores and
            // nutrient setups still run; both return without registering when there is no user
            // document.
            mProfile = getEmptyProfile();
            mDataSource = mProfile.getString("dataSource");
            notifyListeners("profile", mProfile);
            setupScoresListener();
            setupUserNutrientListener();
        }

        else {
            mActiveListeners.put("mProfile", userDoc.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot doc, @Nullable FirebaseFirestoreException e) {
                    if (e != null) {
                        Sentry.captureMessage("setupProfileListener");
                        Sentry.captureException(e);
                    } else {
                        if (doc.exists()) {
                            Map<String, Object> profileData = doc.getData();
                            JSObject profile = new JSObject();
                            // Missing string fields become "", so JavaScript sees an empty string
                            // instead of an absent key.
                            if (profileData.containsKey("gender")) {profile.put("gender", profileData.get("gender"));} else {profile.put("gender", "");}
                            if (profileData.containsKey("birthday")) {profile.put("birthday", profileData.get("birthday"));} else {profile.put("birthday", "");}
                            if (profileData.containsKey("analysisStart")) {profile.put("analysisStart", profileData.get("analysisStart"));} else {profile.put("analysisStart", "");}
                            if (profileData.containsKey("lastSleepTime")) {profile.put("lastSleepTime", profileData.get("lastSleepTime"));} else {profile.put("lastSleepTime", "");}
                            if (profileData.containsKey("lastWakeTime")) {profile.put("lastWakeTime", profileData.get("lastWakeTime"));} else {profile.put("lastWakeTime", "");}
                            if (profileData.containsKey("subscription")) {profile.put("subscription", profileData.get("subscription"));} else {profile.put("subscription", "");}
                            if (profileData.containsKey("billing")) {profile.put("billing", profileData.get("billing"));} else {profile.put("billing", "");}
                            if (profileData.containsKey("subscription_expiry")) {profile.put("subscription_expiry", profileData.get("subscription_expiry"));} else {profile.put("subscription_expiry", "");}
                            if (profileData.containsKey("subscription_start")) {profile.put("subscription_start", profileData.get("subscription_start"));} else {profile.put("subscription_start", "");}
                            if (profileData.containsKey("subscription_start")) {profile.put("subscription_start", profileData.get("subscription_start"));} else {profile.put("subscription_start", "");}
                            // Each default applies only when the key is missing; a stored null is
                            // kept, as getOrDefault shows.
                            getOrDefault(profileData, profile, "foodTimes", new JSObject());
                            getOrDefault(profileData, profile, "dataSource", "o");
                            getOrDefault(profileData, profile, "foodFoodFactors", new JSObject());
                            getOrDefault(profileData, profile, "hourFoodFactors", new JSObject());
                            getOrDefault(profileData, profile, "hourOtherFactors", new JSObject());
                            getOrDefault(profileData, profile, "scales", new JSObject());
                            getOrDefault(profileData, profile, "bottomCutoff", 2);
                            getOrDefault(profileData, profile, "topCutoff", 3);
                            getOrDefault(profileData, profile, "granularities", new JSObject());
                            getOrDefault(profileData, profile, "defaultScores", new JSObject());
                            getOrDefault(profileData, profile, "items", new JSArray());
                            getOrDefault(profileData, profile, "medications", new JSArray());
                            getOrDefault(profileData, profile, "exercises", new JSArray());
                            getOrDefault(profileData, profile, "adsWatched", 0);

                            // Sorts the stored list in place, case-insensitively: ["bloating",
                            // "Acne", "cramps"] becomes ["Acne", "bloating", "cramps"]. A stored
                            // null stays null and becomes an empty array when converted.
                            ArrayList<String> symptomsArrayList = new ArrayList<>();
                            if(profileData.containsKey("symptoms")) {
                                symptomsArrayList = (ArrayList<String>) profileData.get("symptoms");
                                if(symptomsArrayList != null) {
                                    Collections.sort(symptomsArrayList, String.CASE_INSENSITIVE_ORDER);
                                }
                            }
                            profile.put("symptoms", convertArrayListToJSArray(symptomsArrayList));

                            HashMap<String, Integer> symptomWeights;
                            // if there is no existing map of weights, default all of them to 5
                            if(profileData.containsKey("symptomWeights")) {
                                // An existing weights map is used as it stands, so a symptom with
                                // no entry in it gets no default; the default of 5 applies only
                                // when the whole map is missing, and even then it is pushed but
                                // not written back to Firestore.
                                symptomWeights = (HashMap<String, Integer>) profileData.get("symptomWeights");
                            }
                            else {
                                symptomWeights = new HashMap<>();
                                for(String symptom : symptomsArrayList) {
                                    symptomWeights.put(symptom, 5);
                                }
                            }
                            // regardless of loading it, store the weights
                            profile.put("symptomWeights", convertHashMapToJSObject((HashMap) symptomWeights));
                            getOrDefault(profileData, profile, "symptomWeightsRecent", new JSObject());

                            ArrayList<String> allSymptomsArrayList = new ArrayList<>();
                            if(profileData.containsKey("allSymptoms")) {
                                allSymptomsArrayList = (ArrayList<String>) profileData.get("allSymptoms");
                                if(allSymptomsArrayList != null) {
                                    Collections.sort(allSymptomsArrayList, String.CASE_INSENSITIVE_ORDER);
                                }
                            }
                            profile.put("allSymptoms", convertArrayListToJSArray(allSymptomsArrayList));

                            getOrDefault(profileData, profile, "onboarding_setuptracking", false);
                            getOrDefault(profileData, profile, "onboarding_checkpoint", 0);
                            getOrDefault(profileData, profile, "onboarding_remove_symptom", 0);
                            getOrDefault(profileData, profile, "onboarding_food", 0);

                            getOrDefault(profileData, profile, "proAnalysisDismiss", false);
                            getOrDefault(profileData, profile, "proInsightsDismiss", false);

                            getOrDefault(profileData, profile, "sourceNeedsChoice", false);

                            getOrDefault(profileData, profile, "numEntries", 0);
                            getOrDefault(profileData, profile, "numEntriesLastCheckedInsights", 0);

                            getOrDefault(profileData, profile, "foodMapping", new JSObject());
                            getOrDefault(profileData, profile, "researchEquiv", new JSObject());
                            getOrDefault(profileData, profile, "contains", new JSArray());
                            getOrDefault(profileData, profile, "equiv", new JSArray());

                            getOrDefault(profileData, profile, "foodUnits", new JSObject());
                            getOrDefault(profileData, profile, "foodQuantityMap", new JSObject());

                            // Sorted and reversed, the attempts list puts the largest string
                            // first: ["a", "c", "b"] gives "c". For timestamps in one fixed-width
                            // ISO format that is the latest one; an empty or missing list gives
                            // null.
                            if(profileData.containsKey("rec_attempts")) {
                                ArrayList<String> attempts = (ArrayList<String>) profileData.get("rec_attempts");
                                if(attempts.size() > 0) {
                                    Collections.sort(attempts);
                                    Collections.reverse(attempts);
                                    profile.put("last_rec_attempt", attempts.get(0));
                                }
                                else {
                                    profile.put("last_rec_attempt", null);
                                }
                            }
                            else {
                                profile.put("last_rec_attempt", null);
                            }

                            getOrDefault(profileData, profile, "is24", true);
                            getOrDefault(profileData, profile, "logPeriods", false);
                            getOrDefault(profileData, profile, "calorieCounting", false);
                            getOrDefault(profileData, profile, "hideAlcohol", false);
                            getOrDefault(profileData, profile, "openTimeSelector", true);
                            getOrDefault(profileData, profile, "hasBowelMovements", false);
                            getOrDefault(profileData, profile, "timeResolution", 15);
                            getOrDefault(profileData, profile, "researchStudy", 0);
                            getOrDefault(profileData, profile, "defaultCheckpoint", "a");
                            getOrDefault(profileData, profile, "clockFace", true);
                            getOrDefault(profileData, profile, "no24set", true);
                            getOrDefault(profileData, profile, "fitbit", false);
                            getOrDefault(profileData, profile, "fitbitTokenInvalid", false);
                            // These two defaults are char values, unlike the string defaults used
                            // for the other fields.
                            getOrDefault(profileData, profile, "weightGoal", 'l');
                            getOrDefault(profileData, profile, "theme", 'n');

                            // The default is a HashMap, so getOrDefault converts it to a JSObject
                            // just as it would a stored weight map.
                            HashMap<String, Object> defaultWeightMap = new HashMap<>();
                            defaultWeightMap.put("value", 0);
                            defaultWeightMap.put("unit", "kg");
                            getOrDefault(profileData, profile, "weight", defaultWeightMap);

                            getOrDefault(profileData, profile, "requestRate", 0);

                            mProfile = profile;
                            // Data source is narrowed to "o" or "m"; any other stored value, such
                            // as "x", is replaced by "o" in the cached profile only, and the
                            // document is not rewritten.
                            mDataSource = mProfile.getString("dataSource");
                            if(!mDataSource.equals("o") && !mDataSource.equals("m")) {
                                mDataSource = "o";
                                mProfile.put("dataSource", "o");
                            }
                            // The profile is pushed before the score listeners are rebuilt, and
                            // score events keep coming after this push.
                            notifyListeners("profile", mProfile);
                            setupScoresListener();
                            setupUserNutrientListener();
                        } else {
                            mProfile = getEmptyProfile();
                            mDataSource = mProfile.getString("dataSource");
                            notifyListeners("profile", mProfile);
                            setupScoresListener();
                            setupUserNutrientListener();
                        }

                        // For a non-anonymous user with no subscription, or an empty one, a
                        // subscription is created; its write changes the document, and the next
                        // snapshot carries the field, which stops the check from repeating.
                        if (!mAuth.getCurrentUser().isAnonymous() && ((!mProfile.has("subscription")) || mProfile.getString("subscription").isEmpty())) {
                            setNewProfile(mNeedsTrial, mTrialLength);
                        }

                    }
                }
            }));

        }

    }

    /**
     * With needsTrial the subscription is only marked "basic_trial_available". Otherwise "starter"
     * is written with a start of now and an expiry trialLength days later at the same minute, so
     * 21 gives an expiry three weeks on. mProfile is updated first so checks before the next
     * snapshot see a subscription. The write goes straight to users/<uid> with merge and also sets
     * sourceNeedsChoice.
     */
    public void setNewProfile(boolean needsTrial, int trialLength) {

        Map<String, Object> newProfile = new HashMap<>();
        if(needsTrial) {

            mProfile.put("subscription", "basic_trial_available");

            newProfile.put("subscription", "basic_trial_available");

        }
        else {

            mProfile.put("subscription", "starter");

            Calendar startTime = Calendar.getInstance();
            startTime.set(Calendar.MILLISECOND, 0);
            DateFormat localIsoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            String localIsoString = localIsoFormatter.format(startTime.getTime());
            newProfile.put("subscription_start", localIsoString);
            startTime.add(Calendar.DATE, trialLength);
            localIsoString = localIsoFormatter.format(startTime.getTime());
            newProfile.put("subscription_expiry", localIsoString);
            newProfile.put("subscription", "starter");

        }

        newProfile.put("sourceNeedsChoice", true);
        mFirestore.collection("users").document(mAuth.getUid()).set(newProfile, SetOptions.merge());

    }

    /**
     * Trial settings used whenever a profile needs a subscription; the constructor defaults apply
     * until initProfile or setOnboarding replaces them.
     */
    Boolean mNeedsTrial;
    Integer mTrialLength;

    /**
     * Records the first time the user reaches an onboarding step. The cached profile decides
     * whether the flag is already set, so each step is written, and its analytics event logged, at
     * most once per profile state; "remove_symptom" logs no event and unknown types write nothing.
     * mProfile must already be loaded.
     */
    @PluginMethod()
    public void setOnboarding(PluginCall call) throws JSONException {

        String type = call.getString("type");
        mNeedsTrial = call.getBoolean("needsTrial");
        mTrialLength = call.getInt("trialLength");

        // May create the subscription here as well, using the trial settings this call just
        // stored.
        if((!mProfile.has("subscription")) || mProfile.getString("subscription").isEmpty()) {
            setNewProfile(mNeedsTrial, mTrialLength);
        }

        if(type.equals("setuptracking")) {
            if(!mProfile.getBoolean("onboarding_setuptracking")) {
                Map item = new HashMap<>();
                item.put("onboarding_setuptracking", true);
                mFirestoreSingleton.getUserIdDoc().set(item, SetOptions.merge());
                mFirebaseAnalytics.logEvent("first_track", new Bundle());
            }
        }
        else if(type.equals("checkpoint")) {
            if(mProfile.getInt("onboarding_checkpoint") != 1) {
                Map item = new HashMap<>();
                item.put("onboarding_checkpoint", 1);
                mFirestoreSingleton.getUserIdDoc().set(item, SetOptions.merge());
                mFirebaseAnalytics.logEvent("first_checkpoint", new Bundle());
            }
        }
        else if(type.equals("food")) {
            if(mProfile.getInt("onboarding_food") != 1) {
                Map item = new HashMap<>();
                item.put("onboarding_food", 1);
                mFirestoreSingleton.getUserIdDoc().set(item, SetOptions.merge());
                mFirebaseAnalytics.logEvent("first_food", new Bundle());
            }
        }
        else if(type.equals("remove_symptom")) {
            if(mProfile.getInt("onboarding_remove_symptom") != 1) {
                Map item = new HashMap<>();
                item.put("onboarding_remove_symptom", 1);
                mFirestoreSingleton.getUserIdDoc().set(item, SetOptions.merge());
            }
        }

    }

    @PluginMethod()
    public void addRecipe(PluginCall call) throws JSONException {

        String id = call.getString("id");

        HashMap<String, Object> item = new HashMap<>();

        item.put("foods", convertJSArrayToArrayList(call.getArray("foods")));
        item.put("name", call.getString("name"));

        if(id != null && !id.isEmpty()) {

            mFirestoreSingleton.getUserIdDoc().collection("recipes").document(id).update(item);

        }
        else {
            mFirestoreSingleton.getUserIdDoc().collection("recipes").document().set(item);
        }

    }

    /**
     * Soft delete: the document stays and gets isDeleted set to true, so the recipe listener still
     * delivers it with that flag.
     */
    @PluginMethod()
    public void deleteRecipe(PluginCall call) throws JSONException {

        String id = call.getString("id");

        HashMap<String, Object> item = new HashMap<>();

        item.put("isDeleted", true);

        mFirestoreSingleton.getUserIdDoc().collection("recipes").document(id).update(item);

    }

    /**
     * Adds a {food, contains, add} entry to the "contains" array with arrayUnion, which skips an
     * exact duplicate. With "reverse" set, it also removes the entry with the opposite add flag,
     * since arrayRemove matches whole elements: add true removes a stored {food, contains, false}.
     */
    @PluginMethod()
    public void changeContains(PluginCall call) throws JSONException {

        Map<String, Object> updateMap = new HashMap<>();
        Map<String, Object> containsMap = new HashMap<>();
        containsMap.put("food", call.getString("food"));
        containsMap.put("contains", call.getString("contains"));
        containsMap.put("add", call.getBoolean("add"));

        updateMap.put("contains", FieldValue.arrayUnion(containsMap));
        mFirestoreSingleton.getUserIdDoc().set(updateMap, SetOptions.merge());

        if(call.getBoolean("reverse")) {

            containsMap.put("add", !(Boolean)containsMap.get("add"));
            Map<String, Object> reverseUpdateMap = new HashMap<>();
            reverseUpdateMap.put("contains", FieldValue.arrayRemove(containsMap));
            mFirestoreSingleton.getUserIdDoc().set(reverseUpdateMap, SetOptions.merge());

        }

    }

    /**
     * Same add-and-remove-opposite scheme as changeContains, applied to the "equiv" array with an
     * equiv key.
     */
    @PluginMethod()
    public void changeEquiv(PluginCall call) throws JSONException {

        Map<String, Object> updateMap = new HashMap<>();
        Map<String, Object> equivMap = new HashMap<>();
        equivMap.put("food", call.getString("food"));
        equivMap.put("equiv", call.getString("equiv"));
        equivMap.put("add", call.getBoolean("add"));

        updateMap.put("equiv", FieldValue.arrayUnion(equivMap));
        mFirestoreSingleton.getUserIdDoc().set(updateMap, SetOptions.merge());

        if(call.getBoolean("reverse")) {

            equivMap.put("add", !(Boolean)equivMap.get("add"));
            Map<String, Object> reverseUpdateMap = new HashMap<>();
            reverseUpdateMap.put("equiv", FieldValue.arrayRemove(equivMap));
            mFirestoreSingleton.getUserIdDoc().set(reverseUpdateMap, SetOptions.merge());

        }

    }

    /**
     * Merges a new item list into the field named itemField, ignoring case and surrounding spaces.
     * The new list comes first and old entries are appended only when absent: new ["Rice "] with
     * old ["rice", "Beans"] stores ["Rice ", "Beans"]. If the read fails, the old list is taken as
     * empty, so the field is overwritten with only the new items.
     */
    @PluginMethod()
    public void addItems(PluginCall call) throws JSONException {

        JSArray newItems = call.getArray("latestitems");
        String itemField = call.getString("itemField");

        mFirestoreSingleton.getUserIdDoc().get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                ArrayList<String> oldItems = new ArrayList<>();
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();

                    if (document.exists() && document.contains(itemField)) {
                        oldItems = (ArrayList<String>) document.get(itemField);
                    }
                }
                try {
                    ArrayList<String> latestItems = convertJSArrayToArrayList(newItems);
                    for(String oldItem : oldItems) {
                        Boolean exists = false;
                        for (String latestItem : latestItems) {
                            if(latestItem.toLowerCase().trim().equals(oldItem.toLowerCase().trim())) { exists = true; }
                        }
                        if(!exists) {
                            latestItems.add(oldItem);
                        }
                    }
                    Map<String, Object> items = new HashMap<>();
                    items.put(itemField, latestItems);
                    mFirestoreSingleton.getUserIdDoc().set(items, SetOptions.merge());
                    call.success();
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Same merge as addItems with the field fixed to "medications".
     */
    @PluginMethod()
    public void addMedications(PluginCall call) throws JSONException {

        JSArray newMedications = call.getArray("latestmedications");

        mFirestoreSingleton.getUserIdDoc().get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                ArrayList<String> oldMedications = new ArrayList<>();
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();

                    if (document.exists() && document.contains("medications")) {
                        oldMedications = (ArrayList<String>) document.get("medications");
                    }
                }
                try {
                    ArrayList<String> latestMedications = convertJSArrayToArrayList(newMedications);
                    for(String oldMedication : oldMedications) {
                        Boolean exists = false;
                        for (String latestMedication : latestMedications) {
                            if(latestMedication.toLowerCase().trim().equals(oldMedication.toLowerCase().trim())) { exists = true; }
                        }
                        if(!exists) {
                            latestMedications.add(oldMedication);
                        }
                    }
                    Map<String, Object> items = new HashMap<>();
                    items.put("medications", latestMedications);
                    mFirestoreSingleton.getUserIdDoc().set(items, SetOptions.merge());
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Merging keeps the code_verifier that writeCodeChallenge puts in the same internal/fitbit
     * document, so the two writes can arrive in either order.
     */
    @PluginMethod()
    public void processFitbitCode(PluginCall call) throws JSONException {

        String code = call.getString("code");

        Map<String, Object> item = new HashMap();
        item.put("code", code);
        // use set because document may not exist
        mFirestoreSingleton.getUserIdDoc().collection("internal").document("fitbit").set(item, SetOptions.merge());

    }

    /**
     * Stores the challenge under the key code_verifier in the internal/fitbit document, merged so
     * a stored code is kept.
     */
    @PluginMethod()
    public void writeCodeChallenge(PluginCall call) throws JSONException {

        String challenge = call.getString("challenge");

        Map<String, Object> item = new HashMap();
        item.put("code_verifier", challenge);
        mFirestoreSingleton.getUserIdDoc().collection("internal").document("fitbit").set(item, SetOptions.merge());

    }

    /**
     * One-shot query for entries of one type whose entryTime string falls in the half-open range
     * from datePrefix up to but not including upperDatePrefix. A failed query still resolves, with
     * an empty list rather than a rejection.
     */
    @PluginMethod()
    public void getEntriesForDate(PluginCall call) throws JSONException {

        String datePrefix = call.getString("datePrefix");
        String upperDatePrefix = call.getString("upperDatePrefix");
        int type = call.getInt("type");

        mFirestoreSingleton.getUserIdDoc()
                .collection("entries")
                .whereEqualTo("entryType", type)
                .whereGreaterThanOrEqualTo("entryTime", datePrefix)
                .whereLessThan("entryTime", upperDatePrefix)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        JSArray items = new JSArray();
                        if(task.isSuccessful()) {

                            QuerySnapshot snapshots = task.getResult();

                            for (QueryDocumentSnapshot document : snapshots) {
                                try {

                                    JSObject item = convertDocToEntry(document, "entries");
                                    items.put(item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        JSObject jsResults = new JSObject();
                        jsResults.put("entries", items);

                        call.success(jsResults);
                    }
                });

    }

    /**
     * Spreads a time of day over six anchor hours, 6, 9, 12, 15, 18 and 21. The nearest anchor
     * gets 0.5, the next 0.2, the third 0.1 and the other three 1/15, so the weights add up to 1.
     * For hourInDay 10 the distances are [4, 1, 2, 5, 8, 11], giving [0.1, 0.5, 0.2, 1/15, 1/15,
     * 1/15]. Sorting Integer objects is stable, so a tie such as 7.5 gives the earlier anchor, 6,
     * the larger weight.
     */
    public Double[] getMapping(double hourInDay) {

        Double[] mapping = new Double[6];
        for(int i=0; i<mapping.length; i++) {
            mapping[i] = 1.0 / 15.0;
        }

        double[] differences = new double[] {
                Math.abs(6 - hourInDay),
                Math.abs(9 - hourInDay),
                Math.abs(12 - hourInDay),
                Math.abs(15 - hourInDay),
                Math.abs(18 - hourInDay),
                Math.abs(21 - hourInDay),
        };

        Integer[] differenceOrder = new Integer[differences.length];
        for(int i=0; i<differenceOrder.length; i++) {differenceOrder[i] = i;}
        Arrays.sort(differenceOrder, new Comparator<Integer>() {
            @Override
            public int compare(final Integer lhs, Integer rhs) {
                if(differences[lhs] < differences[rhs]) { return -1; }
                else if(differences[lhs] > differences[rhs]) {return 1;}
                else {return 0;}
            }
        });

        mapping[differenceOrder[0]] = 5.0 / 10.0;
        mapping[differenceOrder[1]] = 2.0 / 10.0;
        mapping[differenceOrder[2]] = 1.0 / 10.0;

        return mapping;

    }

    /**
     * A conversion failure is only printed and leaves the map with the fields converted so far,
     * and that partial map is still merged into the user document.
     */
    @PluginMethod()
    public void updateFoodUnits(PluginCall call) {

        JSObject foodMap = call.getObject("foodMap");
        JSObject foodQuantityMap = call.getObject("foodQuantityMap");

        HashMap<String, Object> item = new HashMap<>();
        try {
            item.put("foodUnits", convertJSObjectToHashmap(foodMap));
            item.put("foodQuantityMap", convertJSObjectToHashmap(foodQuantityMap));
        } catch(JSONException e) {
            e.printStackTrace();
        }

        mFirestoreSingleton.getUserIdDoc().set(item, SetOptions.merge());

    }

    /**
     * Keeps, for each food, six per-slot values in foodTimes, one per anchor of getMapping. Blank
     * names are skipped, and removing a food that is not stored does nothing. Only foods named in
     * the call are changed, and merge keeps the other foods already in the foodTimes map. A failed
     * read starts from an empty map.
     */
    @PluginMethod()
    public void addFoods(PluginCall call) {

        JSArray latestfoods = call.getArray("latestfoods");

        mFirestoreSingleton.getUserIdDoc().get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                Map<String, ArrayList<Double>> old_foodTimes = new HashMap<>();
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();

                    if (document.exists() && document.contains("foodTimes")) {
                        old_foodTimes = (HashMap) document.get("foodTimes");
                    }
                }

                try {

                    Double daysElapsed = call.getDouble("daysElapsed");
                    Double hourInDay = call.getDouble("hourInDay");
                    Boolean removing = call.getBoolean("removing");
                    Double[] mapping = getMapping(hourInDay);

                    for (Object foodObject : latestfoods.toList()) {
                        if(foodObject.toString().trim().isEmpty()) {
                            continue;
                        }
                        // A new food gets, per slot, daysElapsed + log(w)/log(1.25): for weight
                        // 0.5 that is daysElapsed - 3.106, and for 1/15 it is daysElapsed -
                        // 12.136.
                        if(!old_foodTimes.containsKey((String)foodObject) && !removing) {

                            Double[] mappingBase = new Double[mapping.length];
                            for(int i=0; i<mapping.length; i++) {
                                // current day plus feature adjusting for time of day
                                mappingBase[i] = daysElapsed + Math.log(mapping[i]) / Math.log(1.25);
                            }

                            old_foodTimes.put((String)foodObject, new ArrayList<Double>(Arrays.asList(mappingBase)));
                        }
                        else if(old_foodTimes.containsKey((String)foodObject)) {
                            for(int i=0; i<mapping.length; i++) {
                                if(!removing) {
                                    // Within 30 days of a slot's value s, the slot grows by log
                                    // base 1.25 of (w + 1 + 1.25^(daysElapsed - s)). With s equal
                                    // to daysElapsed and w 0.5 that is log1.25(2.5), about 4.106.
                                    // At 30 days or more the slot is reset as if the food were
                                    // new.
                                    if (daysElapsed - old_foodTimes.get(foodObject).get(i) < 30) {
                                        // current value, plus addition adjustment since you just had it again
                                        old_foodTimes.get(foodObject).set(i, old_foodTimes.get(foodObject).get(i) + Math.log(mapping[i] + 1 + Math.pow(1.25, daysElapsed - old_foodTimes.get(foodObject).get(i))) / Math.log(1.25));
                                    } else {
                                        old_foodTimes.get(foodObject).set(i, daysElapsed + Math.log(mapping[i]) / Math.log(1.25));
                                    }
                                }
                                else {
                                    // When removing, the same increment is applied to a stored
                                    // food without the 30-day check.
                                    old_foodTimes.get(foodObject).set(i, old_foodTimes.get(foodObject).get(i) + Math.log(mapping[i] + 1 + Math.pow(1.25, daysElapsed - old_foodTimes.get(foodObject).get(i))) / Math.log(1.25));
                                }
                            }
                        }
                    }
                }catch(JSONException e) {
                    e.printStackTrace();
                }

                Map<String, Object> updatedFoods = new HashMap<>();
                updatedFoods.put("foodTimes", old_foodTimes);

                mFirestoreSingleton.getUserIdDoc().set(updatedFoods, SetOptions.merge());

            }
        });

    }

    /**
     * Changes the weight in the cached profile's map in place and merges the whole map into the
     * user document, so weights for other symptoms are written back with their cached values.
     */
    @PluginMethod()
    public void setSymptomImportance(PluginCall call) throws JSONException {

        String symptom = call.getString("symptom");
        int importance = call.getInt("importance");

        JSObject oldSymptomWeights = mProfile.getJSObject("symptomWeights");

        oldSymptomWeights.put(symptom, importance);

        Map<String, Object> item = new HashMap<>();
        item.put("symptomWeights", convertJSObjectToHashmap(oldSymptomWeights));

        mFirestoreSingleton.getUserIdDoc().set(item, SetOptions.merge());

    }

    /**
     * Stores both cutoffs in one merged write; the profile listener's defaults, 2 and 3, apply
     * until this has run.
     */
    @PluginMethod()
    public void setCutoffs(PluginCall call) {

        int bottomCutoff = call.getInt("bottomCutoff");
        int topCutoff = call.getInt("topCutoff");

        Map<String, Object> item = new HashMap<>();
        item.put("bottomCutoff", bottomCutoff);
        item.put("topCutoff", topCutoff);

        mFirestoreSingleton.getUserIdDoc().set(item, SetOptions.merge());

    }

    /**
     * The link id joins the client's uid and the dietitian's email with a hyphen, so sharing again
     * with the same email overwrites that one link without merging; the clients and dietitians
     * listeners pick it up by email.
     */
    @PluginMethod()
    public void shareWithDietitian(PluginCall call) {

        String dietitianEmail = call.getString("email");
        String dietitianName = call.getString("name");
        String message = call.getString("message", "");
        String createdAt = call.getString("createdAt", null);

        mFirestore.collection("links").document(mAuth.getUid() + "-" + dietitianEmail).set(new HashMap<String, Object>() {{
            put("clientId", mAuth.getUid());
            put("clientEmail", mAuth.getCurrentUser().getEmail());
            put("clientName", mAuth.getCurrentUser().getDisplayName());
            put("dietitianEmail", dietitianEmail);
            put("dietitianName", dietitianName);
            put("message", message);
            put("createdAt", createdAt);
        }});

        call.resolve();

    }

    /**
     * Deletes the link by the linkId that convertDocToClient reported; both sides' listeners then
     * drop it.
     */
    @PluginMethod()
    public void removeLink(PluginCall call) {

        String linkId = call.getString("linkId");
        mFirestore.collection("links").document(linkId).delete();

    }

    /**
     * Adds the symptom to the active list and to allSymptoms with arrayUnion, which skips
     * duplicates, and gives it weight 5 in the cached map, which is merged back whole.
     * removeSymptom takes it out of "symptoms" only, so allSymptoms keeps it.
     */
    @PluginMethod()
    public void addSymptom(PluginCall call) throws JSONException {

        JSObject symptomWeights = mProfile.getJSObject("symptomWeights");
        if(symptomWeights == null) {symptomWeights = new JSObject(); mProfile.put("symptomWeights", symptomWeights);}

        symptomWeights.put(call.getString("symptom"), 5);

        Map<String, Object> item = new HashMap<>();
        item.put("symptoms", FieldValue.arrayUnion(call.getString("symptom")));
        item.put("allSymptoms", FieldValue.arrayUnion(call.getString("symptom")));
        item.put("symptomWeights", convertJSObjectToHashmap(symptomWeights));

        mFirestoreSingleton.getUserIdDoc().set(item, SetOptions.merge());

    }

    /**
     * Removes the symptom from the active list and clears its weight in the cached map. update
     * replaces the top-level symptomWeights field with the converted map rather than merging into
     * it, and fails if the user document does not exist.
     */
    @PluginMethod()
    public void removeSymptom(PluginCall call) throws JSONException {

        Map<String, Object> item = new HashMap<>();
        item.put("symptoms", FieldValue.arrayRemove(call.getString("symptom")));

        JSObject symptomWeights = mProfile.getJSObject("symptomWeights");
        symptomWeights.put(call.getString("symptom"), null);

        item.put("symptomWeights", convertJSObjectToHashmap(symptomWeights));

        mFirestoreSingleton.getUserIdDoc().update(item);

    }

    /**
     * Periods are strings kept in the "periods" array of misc/period; arrayUnion skips one that is
     * already stored, and setupPeriodListener pushes the result.
     */
    @PluginMethod()
    public void addPeriod(PluginCall call) throws JSONException {

        Map<String, Object> item = new HashMap<>();
        item.put("periods", FieldValue.arrayUnion(call.getString("period")));

        mFirestoreSingleton.getUserIdDoc().collection("misc").document("period").set(item, SetOptions.merge());

    }

    /**
     * arrayRemove drops every stored element equal to the given string; merge creates the document
     * if needed instead of failing.
     */
    @PluginMethod()
    public void removePeriod(PluginCall call) throws JSONException {

        Map<String, Object> item = new HashMap<>();
        item.put("periods", FieldValue.arrayRemove(call.getString("period")));

        mFirestoreSingleton.getUserIdDoc().collection("misc").document("period").set(item, SetOptions.merge());

    }

    /**
     * Converts object elements to HashMaps for Firestore; other elements, including nested arrays,
     * are added as they are.
     */
    public ArrayList convertJSArrayToArrayList(JSArray jsarray) throws JSONException {

        ArrayList items = new ArrayList();

        for (Object element : jsarray.toList()) {
            if(element instanceof JSObject) {
                items.add(convertJSObjectToHashmap((JSObject) element));
            }
            else if(element instanceof JSONObject) {
                items.add(convertJSONObjectToHashmap((JSONObject) element));
            }
            else {
                items.add(element);
            }
        }

        return items;

    }

    /**
     * Index-based twin of convertJSArrayToArrayList for a plain JSONArray, with the same handling
     * of each element.
     */
    public ArrayList convertJSONArrayToArrayList(JSONArray jsonarray) throws JSONException {

        ArrayList items = new ArrayList();

        for (int i=0; i<jsonarray.length(); ++i) {
            Object element = jsonarray.get(i);
            if(element instanceof JSObject) {
                items.add(convertJSObjectToHashmap((JSObject) element));
            }
            else if(element instanceof JSONObject) {
                items.add(convertJSONObjectToHashmap((JSONObject) element));
            }
            else {
                items.add(element);
            }
        }

        return items;

    }

    /**
     * org.json's NULL placeholder reports itself equal to null, so JSON nulls are dropped here and
     * the key is left out of the resulting map instead of being stored as that placeholder.
     */
    public void putConvertedValue(HashMap item, String key, Object val) throws JSONException {
        if(val.equals(null)) return;
        // The JSObject and JSArray checks come before their org.json parents because those
        // subclasses also match the parent checks.
        if(val instanceof JSObject) {
            item.put(key, convertJSObjectToHashmap((JSObject) val));
        }
        else if(val instanceof JSONObject) {
            item.put(key, convertJSONObjectToHashmap((JSONObject) val));
        }
        else if(val instanceof JSArray) {
            item.put(key, convertJSArrayToArrayList((JSArray) val));
        }
        else if(val instanceof JSONArray) {
            item.put(key, convertJSONArrayToArrayList((JSONArray) val));
        }
        else {
            item.put(key, val);
        }

    }

    /**
     * Walks the keys and hands each value to putConvertedValue, which recurses into nested objects
     * and arrays.
     */
    public HashMap<String, Object> convertJSONObjectToHashmap(JSONObject jsObject) throws JSONException {
        HashMap<String, Object> item = new HashMap<>();
        final Iterator<String> keys = jsObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            Object val = jsObject.get(key);
            putConvertedValue(item, key, val);
        }
        return item;
    }

    public HashMap<String, Object> convertJSObjectToHashmap(JSObject jsObject) throws JSONException {
        HashMap<String, Object> item = new HashMap<>();
        final Iterator<String> keys = jsObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            Object val = jsObject.get(key);
            putConvertedValue(item, key, val);
        }
        return item;
    }


    /**
     * Assigned in load and used by most methods to reach the user document and the database.
     */
    private FirestoreSingleton mFirestoreSingleton;

    /**
     * Set by initProfile; until then auth changes do not rebuild the profile listener.
     */
    Boolean mProfileInitialized;

    /**
     * Uploads images queued in internal/imagequeue. For each queued entry id it reads the entry
     * and skips it if it already has a firebaseImageUrl or no localImageUrl map. If the map has a
     * path for this device, it uploads that file to <uid>/<entryId>.jpg, records the path on the
     * entry, and removes the id from the queue. That removal changes the queue document and fires
     * this listener again with the shorter list.
     */
    private void uploadImageQueueToFirebaseStorage() {

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // localImageUrl is keyed by this device id, so only the device holding the file uploads
        // it; entries whose image belongs to another device stay queued for that device.
        String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Deletes current listener
        if (mActiveListeners.containsKey("queue")) { mActiveListeners.get("queue").remove(); }

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();

        if(userDoc == null) return;

        // Set up a new listener
        mActiveListeners.put("queue", userDoc.collection("internal").document("imagequeue").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot doc, @Nullable FirebaseFirestoreException e) {

                if(e != null) {
                    Sentry.captureMessage("uploadImageQueue error " + e.getLocalizedMessage());
                    Sentry.captureException(e);
                }
                else if(doc != null && doc.exists()) {

                    Map<String, Object> queue = doc.getData();

                    ArrayList<String> queuedImages = (ArrayList<String>)queue.get("queue");
                    for(String documentId : queuedImages) {

                        mFirestoreSingleton.getUserIdDoc().collection("entries").document(documentId)
                                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                if(task.isSuccessful()) {

                                    DocumentSnapshot document = task.getResult();

                                    if(document.exists()) {

                                        Map<String, Object> entry = document.getData();

                                        // An entry that already has an upload path returns here
                                        // and its id is not removed from the queue by this method.
                                        if(entry.containsKey("firebaseImageUrl") && !entry.get("firebaseImageUrl").equals("")) {
                                            return;
                                        }
                                        else if(!entry.containsKey("localImageUrl")) {
                                            return;
                                        }
                                        else if(((Map<String, String>)entry.get("localImageUrl")).containsKey(android_id)) {

                                            String filePath = ((Map<String, String>)entry.get("localImageUrl")).get(android_id);

                                            StorageReference imageRef = storageRef.child(mAuth.getUid() + "/" + document.getId() + ".jpg");

                                            // The stored path is relative to the app's private
                                            // files directory.
                                            File file = new File(getContext().getFilesDir(), filePath);
                                            Uri uri = Uri.fromFile(file);
                                            UploadTask uploadTask = imageRef.putFile(uri);

                                            // Register observers to listen for when the upload is done or if it fails
                                            uploadTask.addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception exception) {
                                                    Sentry.captureMessage("upload failed");
                                                    Sentry.captureException(exception);
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                                @Override
                                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                                    Map<String, Object> updatedEntry = new HashMap<>();
                                                    updatedEntry.put("firebaseImageUrl", mAuth.getUid() + "/" + document.getId() + ".jpg");

                                                    // Merge adds the upload path without touching the
                                                    // rest of the entry.
                                                    document.getReference().set(updatedEntry, SetOptions.merge());

                                                    Map<String, Object> updatedQueue = new HashMap<>();
                                                    updatedQueue.put("queue", FieldValue.arrayRemove(document.getId()));

                                                    mFirestoreSingleton.getUserIdDoc().collection("internal").document("imagequeue").set(updatedQueue, SetOptions.merge());

                                                }
                                            });
                                        }

                                    }
                                    else {
                                        // An entry deleted after being queued, for example by
                                        // removeEntry, lands here and is only reported.
                                        Sentry.addBreadcrumb(documentId);
                                        Sentry.captureMessage("no document in queue");
                                    }

                                } else {
                                    Sentry.captureMessage("queue failed");
                                    Sentry.captureException(task.getException());

                                }
                            }
                        });

                    }

                }
            }
        }));

    }

    /**
     * Writes the whole entry under its own id, replacing any earlier version, and queues it for
     * upload when it has local images and no upload path yet; arrayUnion keeps the id from being
     * queued twice.
     */
    @PluginMethod()
    public void addEntry(PluginCall call) throws JSONException {

        JSObject entry = call.getObject("entry");
        mFirestoreSingleton.getUserIdDoc().collection("entries").document(entry.getString("id")).set(convertJSObjectToHashmap(entry));

        // The default of null comes back when the entry has no localImageUrl object, which keeps
        // such entries out of the queue.
        JSObject localImageUrl = entry.getJSObject("localImageUrl", null);

        // queue the entry for image upload if it has a local image but no uploaded one yet
        if(localImageUrl != null && localImageUrl.length() > 0 && entry.getString("firebaseImageUrl", "").equals("")) {
            Map<String, Object> queue = new HashMap<>();
            queue.put("queue", FieldValue.arrayUnion(entry.getString("id")));
            mFirestoreSingleton.getUserIdDoc().collection("internal").document("imagequeue").set(queue, SetOptions.merge());
        }

    }

    /**
     * FieldValue.increment is applied by the server, so concurrent calls do not lose counts;
     * update fails if the user document does not exist.
     */
    @PluginMethod()
    public void incrementAdsWatched(PluginCall call) throws JSONException {

        mFirestoreSingleton.getUserIdDoc().update("adsWatched", FieldValue.increment(1));

    }

    /**
     * Inside a transaction, keeps the old foods whose "food" value differs from every new item and
     * appends the new items, so a new item replaces an old one with the same food. Old [{food:a,
     * qty:1}, {food:b}] with new [{food:a, qty:2}] becomes [{food:b}, {food:a, qty:2}]. Firestore
     * may run the function more than once under contention, and the call resolves before the
     * transaction finishes.
     */
    @PluginMethod()
    public void addFoodsToEntry(PluginCall call) throws JSONException {

        JSArray foods = call.getArray("foods");
        ArrayList foodsArrayList = convertJSArrayToArrayList(foods);

        DocumentReference entryRef = mFirestoreSingleton.getUserIdDoc().collection("entries").document(call.getString("entryId"));

        mFirestoreSingleton.getDB().runTransaction(transaction -> {

            DocumentSnapshot entrySnapshot = transaction.get(entryRef);

            ArrayList oldFoods = (ArrayList)entrySnapshot.get("foods");
            ArrayList existingFoods;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // keep the existing foods that are not being replaced by the new ones
                existingFoods = (ArrayList) oldFoods.stream().filter(element ->
                        !foodsArrayList.stream().anyMatch(element2 ->
                                (((Map)element).get("food").equals(((Map)element2).get("food")))
                        )
                ).collect(Collectors.toList());
            }
            else {
                existingFoods = null;
            }
            ArrayList newFoods = new ArrayList();
            newFoods.addAll(existingFoods);
            newFoods.addAll(foodsArrayList);
            transaction.update(entryRef, "foods", newFoods);

            // Success
            return null;
        });
        call.resolve();

    }

    /**
     * removeArray holds food names, matched against each stored item's "food" value: removing
     * ["b"] from [{food:a}, {food:b}] leaves [{food:a}]. A conversion failure returns without
     * resolving the call.
     */
    @PluginMethod()
    public void removeFoodsFromEntry(PluginCall call) {

        JSArray foodsJSArray = call.getArray("removeArray");
        ArrayList foodsArrayList = null;

        try {

            foodsArrayList = convertJSArrayToArrayList(foodsJSArray);

            DocumentReference entryRef = mFirestoreSingleton.getUserIdDoc().collection("entries").document(call.getString("entryId"));
            ArrayList finalFoodsArrayList = foodsArrayList;

            mFirestoreSingleton.getDB().runTransaction(transaction -> {

                DocumentSnapshot entrySnapshot = transaction.get(entryRef);

                ArrayList oldFoods = (ArrayList)entrySnapshot.get("foods");
                ArrayList existingFoods = (ArrayList) oldFoods.stream().filter(element -> !finalFoodsArrayList.contains(((Map)element).get("food"))).collect(Collectors.toList());

                transaction.update(entryRef, "foods", existingFoods);

                // Success
                return null;
            });

        } catch(JSONException e) { e.printStackTrace(); return; }

        call.resolve();

    }

    /**
     * Deleting the entry document fires the date and recent entry listeners that match it.
     */
    @PluginMethod()
    public void removeEntry(PluginCall call) {
        mFirestoreSingleton.getUserIdDoc().collection("entries").document(call.getString("id")).delete();
    }

    /**
     * Keeps mPeriod, served by getPeriod, equal to misc/period and pushes it as "period". A
     * missing document pushes an empty object; with no user document, "periods" is null.
     */
    @PluginMethod()
    public void setupPeriodListener(PluginCall call) {

        if (mActiveListeners.containsKey("mPeriod")) {
            mActiveListeners.get("mPeriod").remove();
        }

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) {
            JSObject item = new JSObject();
            item.put("periods", null);
            mPeriod = item;
            notifyListeners("period", item);

            call.success();
        }
        else {

            mActiveListeners.put("mPeriod", userDoc.collection("misc").document("period").addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot doc, @Nullable FirebaseFirestoreException e) {
                    JSObject item = new JSObject();
                    if (e != null) {
                        Log.w("", "Listen failed.", e);
                        Sentry.captureMessage("period issue " + e.getLocalizedMessage());
                        Sentry.captureException(e);
                    } else {
                        if (doc != null && doc.exists()) {

                            Map<String, Object> docData = doc.getData();
                            ArrayList<String> periodsArrayList = (ArrayList<String>) docData.get("periods");

                            JSArray periodsArray = new JSArray();
                            for (String period : periodsArrayList) {
                                periodsArray.put(period);
                            }
                            item.put("periods", periodsArray);

                            mPeriod = item;

                            notifyListeners("period", item);
                        } else {

                            mPeriod = item;
                            notifyListeners("period", item);
                        }
                    }
                }
            }));

            call.resolve();

        }

    }

    /**
     * Follows the single newest entry of type 0. An empty result pushes nothing, so JavaScript
     * keeps the last checkpoint it was sent; a conversion failure pushes a null checkpoint.
     */
    @PluginMethod()
    public void lastCheckpointListener(PluginCall call) {

        if (mActiveListeners.containsKey("mLastCheckpoint")) {
            mActiveListeners.get("mLastCheckpoint").remove();
        }

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) {

            JSObject item = new JSObject();
            item.put("lastCheckpoint", null);
            notifyListeners("lastCheckpoint", item);

            call.success();
        }
        else {

            mActiveListeners.put("mLastCheckpoint", userDoc.collection("entries")
                    .whereEqualTo("entryType", 0)
                    .orderBy("entryTime", Query.Direction.DESCENDING)
                    .limit(1)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                            if (e != null) {
                                Sentry.captureMessage("setupLastCheckpointListener");
                                Sentry.captureException(e);
                            } else {
                                if (snapshots.size() > 0) {

                                    JSObject lastCheckpoint = null;

                                    try {
                                        DocumentSnapshot lastCheckpointDoc = snapshots.getDocuments().get(0);
                                        lastCheckpoint = convertDocToEntry(lastCheckpointDoc, "lastCheckpoint");
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }

                                    try {
                                        JSObject item = new JSObject();
                                        item.put("lastCheckpoint", lastCheckpoint);
                                        notifyListeners("lastCheckpoint", item);
                                    } catch (Exception ex) {
                                        Sentry.captureMessage("error in lastCheckpoint notify listeners");
                                        Sentry.captureException(ex);
                                    }

                                }
                            }
                        }
                    }));

            call.success();

        }

    }

    /**
     * Pushes the 50 newest entries of type 1, newest first, as "recentEntries" on each change.
     */
    @PluginMethod()
    public void recentEntriesListener(PluginCall call) {

        if (mActiveListeners.containsKey("mRecentEntries")) {
            mActiveListeners.get("mRecentEntries").remove();
        }

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) {

            JSObject item = new JSObject();
            item.put("recentEntries", new JSArray());
            notifyListeners("recentEntries", item);

            call.success();
        }
        else {

            mActiveListeners.put("mRecentEntries", userDoc.collection("entries")
                    .whereEqualTo("entryType", 1)
                    .orderBy("entryTime", Query.Direction.DESCENDING)
                    .limit(50)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                            if (e != null) {
                                Sentry.captureMessage("setupRecentEntriesListener");
                                Sentry.captureException(e);
                            } else {

                                JSArray recentEntries = new JSArray();
                                if (snapshots != null) {
                                    for (QueryDocumentSnapshot doc : snapshots) {
                                        try {
                                            recentEntries.put(convertDocToEntry(doc, "recentEntries"));
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                                JSObject item = new JSObject();
                                item.put("recentEntries", recentEntries);
                                notifyListeners("recentEntries", item);

                            }
                        }
                    }));

            call.success();

        }

    }

    /**
     * Follows the newest entry of type 1 strictly before upperDateLocalIso; unlike
     * lastCheckpointListener, an empty result pushes an explicit null.
     */
    @PluginMethod()
    public void lastFoodListener(PluginCall call) {

        if (mActiveListeners.containsKey("mLastFood")) {
            mActiveListeners.get("mLastFood").remove();
        }

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) {

            JSObject item = new JSObject();
            item.put("lastFood", null);
            notifyListeners("lastFood", item);

            call.success();
        }
        else {

            mActiveListeners.put("mLastFood", userDoc.collection("entries")
                    .whereEqualTo("entryType", 1)
                    .whereLessThan("entryTime", call.getString("upperDateLocalIso"))
                    .orderBy("entryTime", Query.Direction.DESCENDING)
                    .limit(1)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                            if (e != null) {
                                Sentry.captureMessage("setupLastFoodListener");
                                Sentry.captureException(e);
                            } else {

                                JSObject lastFood = null;
                                JSObject item = new JSObject();

                                if (snapshots.size() > 0) {
                                    try {
                                        DocumentSnapshot lastFoodDoc = snapshots.getDocuments().get(0);
                                        lastFood = convertDocToEntry(lastFoodDoc, "lastFood");
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                    item.put("lastFood", lastFood);
                                }
                                else {
                                    item.put("lastFood", null);
                                }
                                notifyListeners("lastFood", item);

                            }
                        }
                    }));

            call.success();

        }

    }

    /**
     * Follows every entry, of any type, in the half-open entryTime range. Each event echoes
     * dateString, so JavaScript can match the result to the day it asked for; a new call replaces
     * the previous day's listener.
     */
    @PluginMethod()
    public void setEntryDateListener(PluginCall call) {

        if (mActiveListeners.containsKey("mEntriesDate")) {
            mActiveListeners.get("mEntriesDate").remove();
        }

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();
        if(userDoc == null) {
            JSObject item = new JSObject();
            item.put("entries", new JSArray());
            item.put("date", call.getString("dateString"));
            notifyListeners("entries", item);
        }
        else {

            mActiveListeners.put("mEntriesDate", userDoc.collection("entries")
                    .whereGreaterThanOrEqualTo("entryTime", call.getString("lowerDateLocalIso"))
                    .whereLessThan("entryTime", call.getString("upperDateLocalIso"))
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {

                            if (e != null) {
                                Sentry.captureMessage("setupEntriesDateListener");
                                Sentry.captureException(e);
                            } else {

                                JSArray entriesArray = new JSArray();
                                if (snapshots != null) {
                                    for (QueryDocumentSnapshot doc : snapshots) {
                                        try {
                                            if(!doc.exists()) {
                                                Sentry.captureMessage("setupEntriesDateListener again document does not exist");
                                            }
                                            JSObject item = convertDocToEntry(doc, "entriesDateListener");
                                            entriesArray.put(item);
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                                JSObject item = new JSObject();
                                item.put("entries", entriesArray);
                                item.put("date", call.getString("dateString"));
                                notifyListeners("entries", item);

                            }
                        }
                    }));

        }

    }

    /**
     * Reads one recipe by document id; a missing document still resolves, with the id, null name
     * and isDeleted, and an empty foods array.
     */
    @PluginMethod()
    public void getRecipe(PluginCall call) {

        mFirestoreSingleton.getUserIdDoc()
                .collection("recipes")
                .document(call.getString("id"))
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            JSObject item = convertDocToRecipe(document);
                            call.success(item);
                        } else {
                            Sentry.captureMessage("getRecipe failed");
                            Sentry.captureException(task.getException());
                            call.reject("getRecipe " + task.getException().getLocalizedMessage());
                        }
                    }
                });

    }

    /**
     * Uses the "name" option as the document id, which lets getRecipeByNameOrId hand its own call
     * here unchanged when no recipe has that name.
     */
    @PluginMethod()
    public void getRecipeById(PluginCall call) {

        String recipeId = call.getString("name");

        DocumentReference recipeDoc = mFirestoreSingleton.getUserIdDoc().collection("recipes").document(recipeId);
        recipeDoc.get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {

                            DocumentSnapshot document = task.getResult();
                            JSObject item = convertDocToRecipe(document);
                            call.resolve(item);

                        } else {
                            Sentry.captureMessage("getRecipe failed");
                            Sentry.captureException(task.getException());
                            call.reject("getRecipe " + task.getException().getLocalizedMessage());
                        }
                    }
                });

    }

    /**
     * Looks the recipe up by its name field first; limit(1) means at most one match is converted
     * and resolved.
     */
    @PluginMethod()
    public void getRecipeByNameOrId(PluginCall call) {

        String recipeName = call.getString("name");

        mFirestoreSingleton.getUserIdDoc()
                .collection("recipes")
                .whereEqualTo("name", recipeName)
                .limit(1)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            for (QueryDocumentSnapshot doc : task.getResult()) {
                                JSObject item = convertDocToRecipe(doc);
                                call.success(item);
                                break;
                            }
                            // No recipe has that name: the option is read as a recipe id instead.
                            if(task.getResult().size() == 0) getRecipeById(call);

                        } else {
                            Sentry.captureMessage("getRecipe failed");
                            Sentry.captureException(task.getException());
                            call.reject("getRecipe " + task.getException().getLocalizedMessage());
                        }
                    }
                });

    }


    /**
     * Shape shared by the recipe listener and the single-recipe readers; missing foods become an
     * empty array.
     */
    private JSObject convertDocToRecipe(DocumentSnapshot doc) {

        JSObject item = new JSObject();
        item.put("id", doc.getId());
        item.put("name", doc.get("name"));
        item.put("isDeleted", doc.get("isDeleted"));
        item.put("foods", convertArrayListToJSArray((ArrayList)doc.get("foods")));
        return item;

    }

    /**
     * Reminders expose the document id as firestoreId, beside their hour, minute and enabled
     * fields.
     */
    private JSObject convertDocToReminder(DocumentSnapshot doc) {

        JSObject item = new JSObject();
        item.put("firestoreId", doc.getId());
        item.put("hour", doc.get("hour"));
        item.put("minute", doc.get("minute"));
        item.put("enabled", doc.get("enabled"));
        return item;

    }

    @PluginMethod()
    public void getEntry(PluginCall call) {

        // first try get from cache
        // if fail, then call the network call
        mFirestoreSingleton.getUserIdDoc()
                .collection("entries")
                .document(call.getString("id"))
                .get(Source.CACHE)
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // A cached snapshot that exists is used at once. A cache miss, or a cached
                        // snapshot showing no document, falls through to a normal read, since a
                        // Source.CACHE read fails when the document is not cached.
                        if (task.isSuccessful() && task.getResult().exists()) {
                            try {
                                JSObject item = convertDocToEntry(task.getResult(), "getEntry cache");
                                call.resolve(item);
                            }
                            catch(JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Sentry.addBreadcrumb("falling back to non-cache for getEntry");
                            mFirestoreSingleton.getUserIdDoc()
                                    .collection("entries")
                                    .document(call.getString("id"))
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            if (task.isSuccessful()) {
                                                try {
                                                    // A normal read of a missing document still
                                                    // resolves, with an item holding only its id, after
                                                    // convertDocToEntry reports it.
                                                    JSObject item = convertDocToEntry(task.getResult(), "getEntry non-cache");
                                                    call.resolve(item);
                                                }
                                                catch(JSONException ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else {
                                                Sentry.captureMessage("getEntry failed");
                                                Sentry.captureException(task.getException());
                                                call.reject("getEntryn " + task.getException().getLocalizedMessage());
                                            }
                                        }
                                    });

                        }
                    }
                });


    }

    /**
     * Converts an entry document to the object JavaScript uses: common fields first, then fields
     * chosen by entryType. Numeric fields are narrowed to long through getDouble, whether stored
     * as Long or Double. A missing entryType returns the item with only id, times, source and
     * image paths. Any other exception is reported and the partly filled item is still returned.
     */
    private static JSObject convertDocToEntry(DocumentSnapshot doc, String source) throws JSONException {

        if(!doc.exists()) {
            Sentry.captureMessage("convertDocToEntry document does not exist " + source);
        }

        JSObject item = new JSObject();

        try {

            item.put("id", doc.getId());
            item.put("entryTime", (String) doc.get("entryTime"));
            item.put("startTime", (String) doc.get("startTime"));
            if(doc.get("source") != null) {
                item.put("source", (String) doc.get("source"));
            }

            HashMap<String, String> localImageUrl = (HashMap<String, String>) doc.get("localImageUrl");
            if (localImageUrl != null) {
                JSObject jsLocalImageUrl = new JSObject();
                for (Map.Entry entry : localImageUrl.entrySet()) {
                    jsLocalImageUrl.put((String) entry.getKey(), (String) entry.getValue());
                }
                item.put("localImageUrl", jsLocalImageUrl);
            }

            Object entryType = doc.get("entryType");
            if (entryType == null) {
                Sentry.addBreadcrumb(doc.getId());
                Sentry.captureMessage("null EntryType in convertDocToEntry " + source);
                return item;
            } else {
                item.put("entryType", (long) getDouble(entryType));
            }

            Object subType = doc.get("subType");
            if (subType != null) {
                item.put("subType", (long) getDouble(subType));
            }
            item.put("notes", (String) doc.get("notes"));

            // The type is read back from the item just built, so later checks see the narrowed
            // long value rather than the raw field.
            if (item.getInt("entryType") == 0) {
                HashMap<String, Number> symptoms = (HashMap<String, Number>) doc.get("symptoms");
                JSObject jsSymptoms = new JSObject();
                for (Map.Entry entry : symptoms.entrySet()) {
                    jsSymptoms.put((String) entry.getKey(), entry.getValue());
                }

                item.put("symptoms", jsSymptoms);
                item.put("biometrics", convertHashMapToJSObject((HashMap<String, Object>) doc.get("biometrics")));
            }

            if (item.getInt("entryType") == 1 || item.getInt("entryType") == 7) {
                ArrayList foodsArray = (ArrayList) doc.get("foods");
                JSArray foodsAsJSArray = new JSArray();

                // Stored foods may be plain strings or maps; a string "rice" becomes {food:
                // "rice"}, and map keys are copied one by one.
                for (Object foodObject : foodsArray) {
                    if(foodObject instanceof String) {
                        JSObject foodObjectConverted = new JSObject();
                        foodObjectConverted.put("food", foodObject);
                        foodsAsJSArray.put(foodObjectConverted);
                    }
                    else {
                        JSObject foodObjectConverted = new JSObject();
                        for (Object key : ((HashMap) foodObject).keySet()) {
                            foodObjectConverted.put((String) key, ((HashMap) foodObject).get(key));
                        }
                        foodsAsJSArray.put(foodObjectConverted);
                    }
                }

                item.put("foods", foodsAsJSArray);
                item.put("nutrients", convertHashMapToJSObject((HashMap<String, Object>) doc.get("nutrients")));
            }

            if (item.getInt("entryType") == 2) {
                item.put("items", convertArrayListToJSArray((ArrayList<String>) doc.get("items")));
            }

            if (item.getInt("entryType") == 6) {
                item.put("bristol", (long) getDouble(doc.get("bristol")));
            }

            if (item.getInt("entryType") == 4) {
                if (doc.get("quality") != null) {
                    item.put("quality", (long) getDouble(doc.get("quality")));
                }
            }

            // "reasons" is copied only for type 7 entries, even though documents of other types
            // may contain it.
            if (doc.contains("reasons")) {
                ArrayList reasons = (ArrayList) doc.get("reasons");
                if (item.getInt("entryType") == 7) {
                    item.put("reasons", convertArrayListToJSArray(reasons));
                }
            }

            if (item.getInt("entryType") == 8) {
                item.put("items", convertArrayListToJSArray((ArrayList<String>) doc.get("items")));
                if (doc.get("duration") != null) {
                    item.put("duration", getDouble(doc.get("duration")));
                }
                item.put("intensity", doc.get("intensity"));
            }
        }

        catch(Exception e) {
            Sentry.captureException(e);
        }

        return item;

    }

    @PluginMethod()
    public void getNutrients(PluginCall call) {

        String foodName = call.getString("food");
        // Check if the food name contains any of the prohibited characters or if it is empty
        if(foodName.contains("/") || foodName.contains(".") || foodName.contains("#") || foodName.contains("$") || foodName.contains("[") || foodName.contains("]") || foodName.contains(" ") || foodName.equals("")) {
            // If it does, send an error message to sentry and reject the call
            Sentry.captureMessage("invalid food name: " + foodName);
            call.reject("invalid food name");
            return; // Terminate execution if the food name is invalid
        }

        // Reads the shared foods collection at the database root, unlike updateNutrient, which
        // writes under the user document's foods/nutrients.
        mFirestore.collection("foods").document(foodName)
            .get()
            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // Convert the whole document data into a JSObject
                            Map<String, Object> data = document.getData();
                            if (data != null) {
                                try {
                                    JSObject nutrientsObject = convertHashMapToJSObject((HashMap<String, Object>) data);
                                    call.resolve(nutrientsObject);
                                } catch (IllegalArgumentException e) {
                                    Sentry.captureException(e);
                                    call.reject("Failed to convert data to JSObject: " + e.getMessage());
                                }
                            } else {
                                Sentry.captureMessage("Document data is null in getNutrients");
                                call.reject("Document data is null in getNutrients");
                            }
                        } else {
                            // If the document does not exist, resolve with an empty JSObject
                            call.resolve(new JSObject());
                        }
                    } else {
                        Sentry.captureMessage("getNutrients failed");
                        Sentry.captureException(task.getException());
                        call.reject("getNutrients " + task.getException().getLocalizedMessage());
                    }
                }
            });
    }

    @PluginMethod()
    public void updateNutrient(PluginCall call) {
        // Retrieve parameters from call
        String nutrientName = call.getString("nutrientKey");
        String foodName = call.getString("food");
        Double amount = call.getDouble("amount");
        String unit = call.getString("unit");

        // Generate nutrient ID
        String nutrientId = foodName + "___" + nutrientName;

        // Prepare data for Firestore
        Map<String, Object> nutrientData = new HashMap<>();
        nutrientData.put("amount", amount);
        nutrientData.put("unit", unit);

        // Prepare to update the nutrients map
        Map<String, Object> nutrientsUpdate = new HashMap<>();
        // The key joins food and nutrient with three underscores, so "apple" and "iron" give
        // "apple___iron", and merge keeps the other keys already stored in the nutrients map.
        nutrientsUpdate.put(nutrientId, nutrientData);
        Map<String, Object> rootData = new HashMap<>();
        rootData.put("nutrients", nutrientsUpdate);

        // Use set with merge option to update, creating the document if it doesn't exist
        mFirestoreSingleton.getUserIdDoc().collection("foods").document("nutrients")
            .set(rootData, SetOptions.merge()); // Using set with merge
    }

    String mBillingServiceStatus;
    /**
     * Updated from the profile, and narrowed to "o" or "m" when the profile comes from a stored
     * document.
     */
    String mDataSource;
    Boolean mDefaultClockFace;

    /**
     * Stores the trial and clock face settings before starting the profile listener, because the
     * listener can read them on its first event; after this call, auth changes also rebuild that
     * listener.
     */
    @PluginMethod()
    public void initProfile(PluginCall call) {

        mBillingServiceStatus = call.getString("billingServiceStatus");
        mProfileInitialized = true;
        mNeedsTrial = call.getBoolean("needsTrial");
        mDefaultClockFace = call.getBoolean("defaultClockFace");
        mTrialLength = call.getInt("trialLength");

        setupProfileListener();

    }

    /**
     * A stored key wins even when its value is null; otherwise the default is used. Maps and lists
     * are converted either way: {"topCutoff": 4} gives 4, and with no key the default 3 is used.
     */
    public void getOrDefault(Map<String, Object> data, JSObject profile, String parameter, Object def) {

        if(data.containsKey(parameter)) {
            def = data.get(parameter);
        }
        if (def instanceof HashMap) {
            profile.put(parameter, convertHashMapToJSObject((HashMap<String, Object>)def));
        }
        else if (def instanceof ArrayList) {
            profile.put(parameter, convertArrayListToJSArray((ArrayList)def));
        }
        else {
            profile.put(parameter, def);
        }

    }

    @PluginMethod()
    public void sendMessage(PluginCall call) {

        String email = call.getString("email", null);
        String message = call.getString("message", null);
        String uid = call.getString("uid", null);
        String createdAt = call.getString("createdAt", null);

        Map<String, Object> contact = new HashMap<>();
        contact.put("email", email);
        contact.put("message", message);
        contact.put("uid", uid);
        contact.put("createdAt", createdAt);

        mFirestore.collection("contact").document().set(contact);

        call.success();

    }

    /**
     * No user document reference, and a read failing with UNAVAILABLE, both resolve to exists
     * false; any other failure is reported and rejected.
     */
    @PluginMethod()
    public void userDocExists(PluginCall call) {

        DocumentReference userDoc = mFirestoreSingleton.getUserIdDoc();

        if(userDoc == null) {
            JSObject jsResults = new JSObject();
            jsResults.put("exists", false);
            call.resolve(jsResults);
        }
        else {
            userDoc.get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                JSObject jsResults = new JSObject();
                                if (document.exists()) {
                                    jsResults.put("exists", true);
                                } else {
                                    jsResults.put("exists", false);
                                }
                                call.resolve(jsResults);
                            } else {
                                Exception e = task.getException();
                                if (e instanceof FirebaseFirestoreException) {
                                    FirebaseFirestoreException firestoreException = (FirebaseFirestoreException) e;
                                    int code = firestoreException.getCode().value();
                                    // UNAVAILABLE is treated as offline
                                    if (code == FirebaseFirestoreException.Code.UNAVAILABLE.value()) {
                                        JSObject jsResults = new JSObject();
                                        jsResults.put("exists", false);
                                        call.resolve(jsResults);
                                    } else {
                                        Sentry.captureMessage("userDocExists failed " + e.getLocalizedMessage() + " " + code);
                                        Sentry.captureException(e);
                                        call.reject("could not connect to firestore to check for user doc");
                                    }
                                } else {
                                    Sentry.captureMessage("userDocExists failed " + e.getLocalizedMessage());
                                    Sentry.captureException(e);
                                    call.reject("could not connect to firestore to check for user doc");
                                }
                            }
                        }
                    });

        }

    }

    /**
     * One-shot read of general/research; a missing correlations array resolves as an empty array.
     */
    @PluginMethod()
    public void researchSnapshot(PluginCall call) {

        mFirestore.collection("general").document("research")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if(task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if(document.exists()) {

                                JSObject item = new JSObject();

                                item.put("correlations", convertArrayListToJSArray((ArrayList)document.get("correlations")));

                                call.success(item);

                            } else {
                                Sentry.captureMessage("no doc researcg sbaosgit");
                                call.reject("researcg snapshot no doc");
                            }
                        } else {
                            Sentry.captureMessage("research snapshot failed");
                            Sentry.captureException(task.getException());
                            call.reject("research snapshot " + task.getException().getLocalizedMessage());
                        }
                    }
                });

    }

    /**
     * Orders the user's recommendations by "o_" plus the symptom, so "_Overall" uses the field
     * "o__Overall", and returns three foods. "best" sorts ascending, lowest scores first, and
     * anything else descending. Firestore leaves out documents lacking the ordered field; each
     * result is named by its food field, or by its id when food is absent.
     */
    @PluginMethod()
    public void getBestOrWorst(PluginCall call) {

        mFirestoreSingleton.getUserIdDoc().collection("recommendations")
                .orderBy(("o_" + call.getString("symptom")), call.getString("impact").equals("best") ? Query.Direction.ASCENDING : Query.Direction.DESCENDING)
                .limit(3)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if(task.isSuccessful()) {
                            QuerySnapshot results = task.getResult();

                            ArrayList<String> items = new ArrayList<>();

                            for(QueryDocumentSnapshot result : results) {
                                items.add(result.get("food") != null ? (String) result.get("food") : result.getId());
                            }

                            JSObject jsResults = new JSObject();
                            jsResults.put("foodList", convertArrayListToJSArray(items));

                            call.success(jsResults);

                        } else {
                            Sentry.captureMessage("getBestOrWorst failed");
                            Sentry.captureException(task.getException());
                            call.reject("getBestOrWorst " + task.getException().getLocalizedMessage());
                        }
                    }
                });


    }

    /**
     * Unlike updateCorrelationsListener, the food is used as the document id without lower-casing.
     * An offline failure rejects with "offline" and no Sentry report.
     */
    @PluginMethod()
    public void getCorrelation(PluginCall call) {

        mFirestore.collection("correlations")
                .document(call.getString("food"))
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {

                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if(task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if(document.exists()) {
                                JSObject item = convertDataToCorrelation(document.getData(), call.getString("food"), call.getString("symptom"));
                                call.success(item);
                            }
                            else {
                                Sentry.captureMessage("no doc getCorrelation");
                                call.reject("getCorrelation no doc");
                            }
                        }
                        else {
                            Exception e = task.getException();
                            if(e instanceof FirebaseFirestoreException) {
                                FirebaseFirestoreException firestoreException = (FirebaseFirestoreException) e;
                                int code = firestoreException.getCode().value();
                                if (code == FirebaseFirestoreException.Code.UNAVAILABLE.value()) {
                                    call.reject("offline");
                                    return;
                                }
                            }
                            Sentry.captureMessage("getCorrelation failed");
                            Sentry.captureException(task.getException());
                            call.reject("getCorrelation " + task.getException().getLocalizedMessage());
                        }
                    }
                });

    }

    /**
     * Replaces the single general-document listener and resolves at once. Each existing snapshot
     * pushes its "allsymptoms" list as a "general" event.
     */
    @PluginMethod()
    public void generalSnapshot(PluginCall call) {

        if(mGeneralListener != null) {
            mGeneralListener.remove();
        }

        mGeneralListener = mFirestore.collection("general").document("general").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot doc, @Nullable FirebaseFirestoreException e) {
                JSObject item = new JSObject();
                if(e != null) {
                    Log.w("", "Listen failed.", e);
                    Sentry.captureMessage("generalSnapshot issue " + e.getLocalizedMessage());
                    Sentry.captureException(e);
                }
                else {
                    if(doc != null && doc.exists()) {
                        Map<String, Object> docData = doc.getData();
                        Log.d("", "Current data: " + docData);
                        ArrayList<String> symptomsArrayList = (ArrayList<String>) docData.get("allsymptoms");
                        JSArray symptomsArray = new JSArray();
                        for (String symptom : symptomsArrayList) {
                            symptomsArray.put(symptom);
                        }
                        item.put("allsymptoms", symptomsArray);

                        // Stays true after the first successful snapshot, so the delayed report on
                        // a missing document shows whether one had been seen before.
                        generalSnapshotFound = true;
                        notifyListeners("general", item);

                    }
                    else if(doc == null) {
                        Sentry.captureMessage("general no snapthos...it is null");
                    }
                    else {

                        Sentry.captureMessage("general no snapshot...does not exist...probably exists shortly after this though");

                        // Whether the missing-document snapshot came from the local cache is
                        // captured now, because the doc reference is not used after the delay.
                        Boolean fromCache = doc.getMetadata().isFromCache();
                        // Reported two seconds later, without holding up the main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> Sentry.captureMessage("general no snapshot cache " + fromCache + " and found is " + generalSnapshotFound), 2000);

                    }
                }
            }
        });

        call.success();

    }

    /**
     * Assigned in load from the library singletons and null before that.
     */
    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;
    private FirebaseAnalytics mFirebaseAnalytics;

}
