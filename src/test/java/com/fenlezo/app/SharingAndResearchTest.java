/*
 * Checks the plug-in's reads of analysis, history, score and research documents, along with
 * dietitian links and how listeners behave across cancel, logout and sign-in. It also covers
 * periods, the Fitbit document, contact messages and generic user documents. Each test signs in
 * for itself, so some run with nobody signed in. Commands go through FirestorePluginHost.
 * Assertions read the recorded resolve, reject and event lines, and use server to read stored
 * documents.
 */
package com.fenlezo.app;

import static com.fenlezo.app.FirestorePluginHost.INIT_PROFILE;
import static com.fenlezo.app.FirestorePluginHost.SIGN_IN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Analysis and history, research, dietitian sharing, listener control, periods,
 * Fitbit, contact and user documents.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingAndResearchTest {

    private FirestorePluginHost mHost;

    @Before
    public void setUp() throws Exception {
        // No sign-in here; tests that need a user run SIGN_IN themselves.
        mHost = new FirestorePluginHost().start();
    }

    @Test
    public void analysisHistoriesAndScoresAreRead() throws Exception {
        mHost.run(SIGN_IN);
        mHost.run("serverSet users/u1/analysis/apple {'recent':{'Bloating':1}}");
        mHost.run("serverSet users/u1/condition_history/Bloating {'history':[1,2]}");
        mHost.run("serverSet users/u1/food_history/apple {'history':[{'day':4}]}");
        // The o source reads a document named by the bare symptom, while m reads one prefixed with
        // m_. The events below confirm which document each source reads.
        mHost.run("serverSet users/u1/scores/Bloating {'mean':1}").run("serverSet users/u1/scores/m_Bloating {'mean':2}");
        mHost.run("getAnalysis {'food':'apple'}").run("getConditionHistory {'symptom':'Bloating'}");
        // The capitalised Apple is expected to find the apple document, so the lookup does not
        // depend on case.
        mHost.run("getFoodHistory {'food':'Apple'}");
        mHost.run("getScores {'source':'o','symptom':'Bloating'}").run("getScores {'source':'m','symptom':'Bloating'}");
        JSONObject analysis = mHost.last("resolve getAnalysis");
        assertEquals(1, analysis.getJSONObject("recent").getInt("Bloating"));
        // The stored document has no average field, yet the result carries an empty object for it.
        assertEquals(0, analysis.getJSONObject("average").length());
        assertEquals("[1,2]", mHost.last("resolve getConditionHistory").getJSONArray("history").toString());
        assertEquals(4, mHost.last("resolve getFoodHistory").getJSONArray("history").getJSONObject(0).getInt("day"));
        // Score events are named scores_<source>_<symptom>.
        assertEquals(1, mHost.last("event scores_o_Bloating").getInt("mean"));
        assertEquals(2, mHost.last("event scores_m_Bloating").getInt("mean"));
    }

    @Test
    public void missingDocumentsAreRejected() {
        mHost.run(SIGN_IN).run("getAnalysis {'food':'kiwi'}").run("getConditionHistory {'symptom':'Gas'}");
        mHost.run("getFoodHistory {'food':'kiwi'}");
        // n9 was never created, so this update has no document to change.
        mHost.run("updateUserFirestoreFieldCollectionDoc {'collection':'notes','docId':'n9','data':{'b':2}}");
        assertTrue(mHost.lines().contains("reject getAnalysis getAnalysis no document"));
        assertTrue(mHost.lines().contains("reject getConditionHistory getConditionHistory no document"));
        // The reject texts differ between calls (no doc versus no document) and are matched
        // exactly.
        assertTrue(mHost.lines().contains("reject getFoodHistory getFoodHistory no doc"));
        // Only the prefix is checked, so the reason text is free to vary.
        assertTrue(mHost.lines().stream().anyMatch(line -> line.startsWith("reject updateUserFirestoreFieldCollectionDoc ")));
    }

    @Test
    public void researchIsReadAndPushed() throws Exception {
        // Research runs with nobody signed in and reads shared documents only.
        mHost.run("serverSet general/research {'correlations':[{'food':'apple'}]}");
        mHost.run("serverSet general/general {'allsymptoms':['Bloating']}");
        mHost.run("serverSet correlations/apple {'_contains':['apple','malic'],'Bloating':{'description':'d',"
                + "'badCausality':1,'goodCausality':0,'citations':[{'num':1,'cite':'c','link':'l'}]}}");
        mHost.run("researchSnapshot").run("getCorrelation {'food':'apple','symptom':'Bloating'}");
        // The food is capitalised here. The event echoes Apple as the food name, while contains
        // comes from the stored apple document.
        mHost.run("updateCorrelationsListener {'food':'Apple'}").run("generalSnapshot");
        assertEquals("apple", mHost.last("resolve researchSnapshot").getJSONArray("correlations").getJSONObject(0).getString("food"));
        assertEquals("c", mHost.last("resolve getCorrelation").getJSONArray("citations").getJSONObject(0).getString("cite"));
        JSONObject correlations = mHost.last("event correlations");
        assertEquals("[\"apple\",\"malic\"]", correlations.getJSONArray("contains").toString());
        assertEquals("Apple", correlations.getJSONArray("correlations").getJSONObject(0).getString("food"));
        assertEquals("d", correlations.getJSONArray("correlations").getJSONObject(0).getString("description"));
        // The general event is compared as exact JSON text.
        assertTrue(mHost.lines().contains("event general {\"allsymptoms\":[\"Bloating\"]}"));
    }

    @Test
    public void aMissingGeneralDocumentDoesNotHoldUpTheMainThread() {
        long start = System.nanoTime();
        mHost.run("generalSnapshot");
        // With no general document, generalSnapshot must still return within 1.5 seconds
        // (1_500_000_000 ns).
        assertTrue(System.nanoTime() - start < 1_500_000_000L);
    }

    @Test
    public void aDietitianSeesTheLinkAndWorksOnTheClientsData() throws Exception {
        mHost.run(SIGN_IN).run("shareWithDietitian {'email':'dee@example.org','name':'Dee','message':'hi'}");
        mHost.run("startDietitiansListener");
        JSONObject link = mHost.last("event dietitians").getJSONArray("dietitians").getJSONObject(0);
        assertEquals("u1-dee@example.org", link.getString("linkId"));
        assertEquals("Ann", link.getString("clientName"));
        // Seeded as u1's data before switching users, for the dietitian to read.
        mHost.run("serverSet users/u1/recommendations/apple {'o__Overall':-1}");

        // Same email, now verified, so the clients listener finds the link as this dietitian's.
        mHost.run("signIn {'uid':'d1','email':'dee@example.org','emailVerified':true}").run("startClientsListener");
        assertEquals("u1", mHost.last("event clients").getJSONArray("clients").getJSONObject(0).getString("clientId"));
        // After setClient, reads and writes are expected to go to users/u1: the recommendation is
        // found, and the Fitbit code lands under u1.
        mHost.run("setClient {'clientId':'u1'}").run("getRecommendation {'food_master':'apple','ifExists':false}");
        mHost.run("processFitbitCode {'code':'c1'}");
        assertEquals("apple", mHost.last("resolve getRecommendation").getString("id"));
        assertEquals("c1", mHost.server("users/u1/internal/fitbit").getString("code"));
        // An empty clientId returns to d1's own data, which has no apple recommendation, so the
        // read rejects.
        mHost.run("setClient {'clientId':''}").run("getRecommendation {'food_master':'apple','ifExists':false}");
        assertTrue(mHost.lines().contains("reject getRecommendation getRecommendation no document"));

        mHost.run("removeLink {'linkId':'u1-dee@example.org'}");
        // Removing the link empties the dietitian's client list.
        assertEquals(0, mHost.last("event clients").getJSONArray("clients").length());
    }

    @Test
    public void listenersAreCancelledAndComeBackAfterLogout() throws Exception {
        mHost.run(SIGN_IN).run(INIT_PROFILE).run("startClientsListener").run("recentEntriesListener");
        // Cancels recentEntries by its listener name, then prepares for logout, so none of the
        // writes below may push an event.
        mHost.run("cancelListener {'listenerName':'mRecentEntries'}").run("prepareForLogout");
        mHost.lines().clear();
        mHost.run("addEntry {'entry':{'id':'e1','entryType':1,'entryTime':'2026-12-16T08:00','foods':[]}}");
        // This link's dietitianEmail must match the signed-in user, since it appears in clients
        // after SIGN_IN runs again.
        mHost.run("serverSet links/l1 {'dietitianEmail':'ann@example.org','clientId':'u2'}");
        // The change is made while logged out, yet the profile event after sign-in shows it.
        mHost.run("profileSetStringField {'field':'gender','val':'f'}");
        assertNull(mHost.last("event recentEntries"));
        assertNull(mHost.last("event clients"));
        assertNull(mHost.last("event profile"));

        mHost.run(SIGN_IN);
        assertEquals("l1", mHost.last("event clients").getJSONArray("clients").getJSONObject(0).getString("linkId"));
        assertEquals("f", mHost.last("event profile").getString("gender"));
        // Sign-in brings back the clients and profile listeners but not the recentEntries one that
        // was cancelled.
        assertNull(mHost.last("event recentEntries"));
    }

    @Test
    public void anUnverifiedEmailSeesNoLinks() throws Exception {
        mHost.run("serverSet links/l1 {'dietitianEmail':'x@example.org','clientEmail':'x@example.org'}");
        mHost.run("signIn {'uid':'u3','email':'x@example.org','emailVerified':false}");
        mHost.run("startClientsListener").run("startDietitiansListener");
        // A matching link is still hidden because the email is not verified, which leaves both
        // lists empty.
        assertEquals(0, mHost.last("event clients").getJSONArray("clients").length());
        assertEquals(0, mHost.last("event dietitians").getJSONArray("dietitians").length());
    }

    @Test
    public void aProfileChangeResubscribesTheScores() throws Exception {
        mHost.run(SIGN_IN).run(INIT_PROFILE);
        mHost.run("serverSet users/u1/scores/Bloating {'mean':1}").run("serverSet users/u1/scores/m_Bloating {'mean':2}");
        mHost.run("getScores {'source':'o','symptom':'Bloating'}").run("getScores {'source':'m','symptom':'Bloating'}");
        // Cleared so that the events below can only come from listeners that the profile change
        // starts again.
        mHost.lines().clear();
        mHost.run("profileSetStringField {'field':'gender','val':'f'}");
        assertEquals(1, mHost.last("event scores_o_Bloating").getInt("mean"));
        assertEquals(2, mHost.last("event scores_m_Bloating").getInt("mean"));
    }

    @Test
    public void periodsAreAddedPushedAndRemoved() throws Exception {
        mHost.run("setupPeriodListener");
        // Signed out, the listener pushes an empty object.
        assertTrue(mHost.lines().contains("event period {}"));
        mHost.run(SIGN_IN).run("setupPeriodListener");
        // The same date added twice is expected to be stored once.
        mHost.run("addPeriod {'period':'2026-12-01'}").run("addPeriod {'period':'2026-12-01'}").run("getPeriod");
        assertEquals("{\"periods\":[\"2026-12-01\"]}", mHost.last("event period").toString());
        assertEquals("{\"periods\":[\"2026-12-01\"]}", mHost.last("resolve getPeriod").toString());
        mHost.run("removePeriod {'period':'2026-12-01'}");
        assertEquals("{\"periods\":[]}", mHost.last("event period").toString());
    }

    @Test
    public void fitbitCodeAndChallengeShareOneDocument() throws Exception {
        // The challenge write must keep the code written before it, so both fields end up in one
        // document.
        mHost.run(SIGN_IN).run("processFitbitCode {'code':'c1'}").run("writeCodeChallenge {'challenge':'v1'}");
        JSONObject fitbit = mHost.server("users/u1/internal/fitbit");
        assertEquals("c1", fitbit.getString("code"));
        assertEquals("v1", fitbit.getString("code_verifier"));
    }

    @Test
    public void aMessageIsStoredAsANewContactDocument() throws Exception {
        // Sent with nobody signed in, with the uid passed as an option. serverGet then lists the
        // stored contact documents.
        mHost.run("sendMessage {'email':'ann@example.org','message':'hello','uid':'u1'}").run("serverGet contact");
        assertTrue(mHost.lines().contains("resolve sendMessage {}"));
        // Exactly one contact document exists, under an id the test does not know.
        assertEquals(1, mHost.lines().stream().filter(line -> line.startsWith("server contact/")).count());
        assertTrue(mHost.lines().stream().anyMatch(line -> line.startsWith("server contact/") && line.contains("\"message\":\"hello\"")));
    }

    @Test
    public void userDocumentsAreAddedAndUpdated() throws Exception {
        mHost.run(SIGN_IN).run("addUserFirestoreFieldCollectionDoc {'collection':'notes','docId':'n1','data':{'a':1}}");
        // The update is expected to add b while keeping a, not to replace the document.
        mHost.run("updateUserFirestoreFieldCollectionDoc {'collection':'notes','docId':'n1','data':{'b':2}}");
        assertTrue(mHost.lines().contains("resolve addUserFirestoreFieldCollectionDoc {}"));
        assertTrue(mHost.lines().contains("resolve updateUserFirestoreFieldCollectionDoc {}"));
        JSONObject note = mHost.server("users/u1/notes/n1");
        assertEquals(1, note.getInt("a"));
        assertEquals(2, note.getInt("b"));
    }

}
