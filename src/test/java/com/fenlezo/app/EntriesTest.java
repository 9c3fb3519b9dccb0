/*
 * Tests the plug-in's diary-entry calls by sending script lines through a fresh
 * FirestorePluginHost and checking what it prints: resolves, events and stored documents. Two
 * helpers build the getEntry and addEntry lines in single-quoted JSON, which org.json accepts.
 * Each test signs in as u1 first, so entries live under users/u1/entries. The tests cover the
 * fields each entry type keeps, adding to and removing from the foods of an entry, the half-open
 * date query, the entry listeners, and whether a local image is uploaded or stays queued.
 */
package com.fenlezo.app;

import static com.fenlezo.app.FirestorePluginHost.SIGN_IN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Diary entries, the entry listeners and the image upload.
 */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    /**
     * Rebuilt in setUp before each test, so lines() and last() see only the output of the current
     * test.
     */
    private FirestorePluginHost mHost;

    @Before
    public void setUp() throws Exception {
        // start() also clears any client id left on FirestoreSingleton, so reads and writes go to
        // the signed-in user's own documents.
        mHost = new FirestorePluginHost().start();
    }

    /**
     * Returns the newest "resolve getEntry" line. If this call rejected or failed, that can be an
     * older resolve, or null when there is none.
     */
    private JSONObject entry(String id) throws Exception {
        mHost.run("getEntry {'id':'" + id + "'}");
        return mHost.last("resolve getEntry");
    }

    /**
     * The fields text is pasted after entryTime as it is, so it must begin with a comma. For
     * example, ("e1", 1, "2026-12-16T08:00", ",'foods':[]") sends addEntry
     * {'entry':{'id':'e1','entryType':1,'entryTime':'2026-12-16T08:00','foods':[]}}.
     */
    private void addEntry(String id, int type, String time, String fields) {
        mHost.run("addEntry {'entry':{'id':'" + id + "','entryType':" + type + ",'entryTime':'" + time + "'" + fields + "}}");
    }

    @Test
    public void entriesAreAddedReadChangedAndRemoved() throws Exception {
        mHost.run(SIGN_IN);
        // The date listener is set before any entry exists, so the "event entries" line checked
        // below can only come from adding e1.
        mHost.run("setEntryDateListener {'lowerDateLocalIso':'2026-12-16','upperDateLocalIso':'2026-12-17','dateString':'2026-12-16'}");
        addEntry("e1", 1, "2026-12-16T08:00", ",'foods':[{'food':'apple'},{'food':'rice','qty':2}]");
        assertEquals("rice", entry("e1").getJSONArray("foods").getJSONObject(1).getString("food"));
        JSONObject event = mHost.last("event entries");
        assertEquals("2026-12-16", event.getString("date"));
        assertEquals("e1", event.getJSONArray("entries").getJSONObject(0).getString("id"));
        mHost.run("getEntriesForDate {'datePrefix':'2026-12-16','upperDatePrefix':'2026-12-17','type':1}");
        assertEquals(1, mHost.last("resolve getEntriesForDate").getJSONArray("entries").length());

        // The expected result is two foods, rice first and then apple with qty 3. The incoming
        // apple takes the place of the old one and goes to the end instead of adding a third food.
        mHost.run("addFoodsToEntry {'entryId':'e1','foods':[{'food':'apple','qty':3}]}");
        JSONArray foods = entry("e1").getJSONArray("foods");
        assertEquals(2, foods.length());
        assertEquals("rice", foods.getJSONObject(0).getString("food"));
        assertEquals(3, foods.getJSONObject(1).getInt("qty"));
        // removeArray lists food names. Removing rice leaves only the apple.
        mHost.run("removeFoodsFromEntry {'entryId':'e1','removeArray':['rice']}");
        assertEquals("apple", entry("e1").getJSONArray("foods").getJSONObject(0).getString("food"));
        assertEquals(1, entry("e1").getJSONArray("foods").length());

        mHost.run("removeEntry {'id':'e1'}");
        // Once the entry is removed, getEntry still resolves, but with the id alone. The date
        // listener then reports an empty list.
        assertEquals("{\"id\":\"e1\"}", entry("e1").toString());
        assertEquals(0, mHost.last("event entries").getJSONArray("entries").length());
    }

    @Test
    public void eachEntryTypeCarriesItsOwnFields() throws Exception {
        mHost.run(SIGN_IN);
        // These documents are written straight to the store, bypassing addEntry. Some numbers are
        // stored as doubles (0.0, 3.0, 6.0, 4.0), and foods mixes a bare string with an object.
        mHost.run("serverSet users/u1/entries/s {'entryType':0.0,'symptoms':{'Bloating':3},'biometrics':{'hr':60},'reasons':['x']}");
        mHost.run("serverSet users/u1/entries/f {'entryType':1,'foods':['apple',{'food':'rice'}],'reasons':['x']}");
        mHost.run("serverSet users/u1/entries/i {'entryType':2,'items':['Walk']}");
        mHost.run("serverSet users/u1/entries/q {'entryType':4,'quality':3.0}");
        mHost.run("serverSet users/u1/entries/b {'entryType':6.0,'bristol':4.0}");
        mHost.run("serverSet users/u1/entries/r {'entryType':7,'foods':[],'reasons':['stress']}");
        mHost.run("serverSet users/u1/entries/x {'entryType':8,'items':['Run'],'duration':30,'intensity':'high'}");
        JSONObject symptoms = entry("s");
        // entryType 0.0 is expected back as "0", and quality 3.0 and bristol 4.0 as "3" and "4".
        // Whole-number doubles therefore come back without a fraction.
        assertEquals("0", symptoms.get("entryType").toString());
        assertEquals(60, symptoms.getJSONObject("biometrics").getInt("hr"));
        assertEquals(3, symptoms.getJSONObject("symptoms").getInt("Bloating"));
        // Reasons are dropped for the symptom (type 0) and food (type 1) entries, but kept for
        // type 7 further down.
        assertFalse(symptoms.has("reasons"));
        JSONObject foods = entry("f");
        // The bare string "apple" is expected to come back as an object {"food":"apple"}.
        assertEquals("apple", foods.getJSONArray("foods").getJSONObject(0).getString("food"));
        assertFalse(foods.has("reasons"));
        assertEquals("Walk", entry("i").getJSONArray("items").getString(0));
        assertEquals("3", entry("q").get("quality").toString());
        assertEquals("4", entry("b").get("bristol").toString());
        assertEquals("stress", entry("r").getJSONArray("reasons").getString(0));
        JSONObject exercise = entry("x");
        assertEquals("Run", exercise.getJSONArray("items").getString(0));
        assertEquals("high", exercise.getString("intensity"));
        assertFalse(exercise.has("foods"));
    }

    @Test
    public void entriesForDateAreAHalfOpenRangeOfOneType() throws Exception {
        mHost.run(SIGN_IN);
        // The range has four edge cases. 23:59 on the 15th falls before the lower bound. 00:00 on
        // the 17th equals the upper bound and is excluded. "other" is type 2, not type 1. Only
        // "first" should remain.
        addEntry("before", 1, "2026-12-15T23:59", ",'foods':[]");
        addEntry("first", 1, "2026-12-16T00:00", ",'foods':[]");
        addEntry("other", 2, "2026-12-16T09:00", ",'items':[]");
        addEntry("next", 1, "2026-12-17T00:00", ",'foods':[]");
        mHost.run("getEntriesForDate {'datePrefix':'2026-12-16','upperDatePrefix':'2026-12-17','type':1}");
        JSONArray entries = mHost.last("resolve getEntriesForDate").getJSONArray("entries");
        assertEquals(1, entries.length());
        assertEquals("first", entries.getJSONObject(0).getString("id"));
    }

    @Test
    public void entryListenersFollowTheLatestEntries() throws Exception {
        mHost.run(SIGN_IN);
        // Every listener is registered before any entry exists. The lastFood listener has an upper
        // bound of 12:00 on the 16th, and the symptom-score listener starts on 2026-12-10.
        mHost.run("recentEntriesListener").run("lastFoodListener {'upperDateLocalIso':'2026-12-16T12:00'}");
        mHost.run("lastCheckpointListener").run("setupSymptomScoresListener {'date':'2026-12-10'}");
        addEntry("f1", 1, "2026-12-16T08:00", ",'foods':[]");
        addEntry("f2", 1, "2026-12-16T10:00", ",'foods':[]");
        addEntry("f3", 1, "2026-12-16T13:00", ",'foods':[]");
        addEntry("c1", 0, "2026-12-09T08:00", ",'symptoms':{}");
        addEntry("c2", 0, "2026-12-16T09:00", ",'symptoms':{}");
        addEntry("b1", 6, "2026-12-16T11:00", ",'bristol':4");
        JSONArray recent = mHost.last("event recentEntries").getJSONArray("recentEntries");
        // f3 has the latest entryTime of all six entries (13:00) and is expected first.
        assertEquals("f3", recent.getJSONObject(0).getString("id"));
        assertEquals(3, recent.length());
        // f3 at 13:00 is past the 12:00 bound, so the latest food at or before it is f2 at 10:00.
        assertEquals("f2", mHost.last("event lastFood").getJSONObject("lastFood").getString("id"));
        // Both c1 and c2 are type 0, and c2 is the later of the two, so it is reported as the last
        // checkpoint.
        assertEquals("c2", mHost.last("event lastCheckpoint").getJSONObject("lastCheckpoint").getString("id"));
        mHost.run("getSymptomScores");
        JSONArray scores = mHost.last("resolve getSymptomScores").getJSONArray("entries");
        // c1 (12-09) is before the 12-10 start, and the foods are left out. That leaves b1 (type
        // 6, 11:00) and c2 (type 0, 09:00), with the later one first.
        assertEquals(2, scores.length());
        assertEquals("b1", scores.getJSONObject(0).getString("id"));
        assertEquals("c2", scores.getJSONObject(1).getString("id"));
    }

    @Test
    public void aNewSymptomScoresDateReplacesTheOldListener() throws Exception {
        mHost.run(SIGN_IN);
        mHost.run("setupSymptomScoresListener {'date':'2026-12-01'}").run("setupSymptomScoresListener {'date':'2026-12-10'}");
        // The output is cleared, so last() can only find events caused by the entry added after
        // this line.
        mHost.lines().clear();
        addEntry("c1", 0, "2026-12-05T08:00", ",'symptoms':{}");
        // 2026-12-05 is after the first date (12-01) but before the second (12-10). No event means
        // only the second listener is active.
        assertNull(mHost.last("event symptomScores"));
    }

    @Test
    public void anImageOfThisDeviceIsUploadedAndTakenOffTheQueue() throws Exception {
        // The device id is set to device-1, and "jpeg bytes" is written to files/images/e1.jpg.
        // Both happen before sign-in.
        mHost.run("androidId device-1").run("localFile images/e1.jpg jpeg bytes").run(SIGN_IN);
        // localImageUrl is keyed by device id. The device-1 key matches this device and its file
        // exists, so the upload is expected to run.
        addEntry("e1", 1, "2026-12-16T08:00", ",'foods':[],'localImageUrl':{'device-1':'images/e1.jpg'}");
        // The uploaded name is expected to be the uid and the file name: u1/e1.jpg.
        assertEquals("u1/e1.jpg", mHost.server("users/u1/entries/e1").getString("firebaseImageUrl"));
        assertEquals(0, mHost.server("users/u1/internal/imagequeue").getJSONArray("queue").length());
    }

    @Test
    public void anImageThatIsMissingOrOfAnotherDeviceStaysQueued() throws Exception {
        mHost.run("androidId device-1").run("localFile images/other.jpg jpeg bytes").run(SIGN_IN);
        // "missing" points at a file that was never written on this device. "other" names a file
        // that exists, but under another device's key.
        addEntry("missing", 1, "2026-12-16T08:00", ",'foods':[],'localImageUrl':{'device-1':'images/none.jpg'}");
        addEntry("other", 1, "2026-12-16T09:00", ",'foods':[],'localImageUrl':{'device-2':'images/other.jpg'}");
        assertFalse(mHost.server("users/u1/entries/missing").has("firebaseImageUrl"));
        assertFalse(mHost.server("users/u1/entries/other").has("firebaseImageUrl"));
        // Neither image is uploaded, so both stay in the queue. No error line is printed either.
        assertEquals(2, mHost.server("users/u1/internal/imagequeue").getJSONArray("queue").length());
        assertTrue(mHost.lines().stream().noneMatch(line -> line.startsWith("error")));
    }

}
