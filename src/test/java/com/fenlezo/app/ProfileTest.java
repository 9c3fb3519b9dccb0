/*
 * Starts a fresh host per test and checks the plug-in's profile calls through what it prints and
 * what ends up in users/u1. The tests cover the listeners rebuilt on load, sign-out and sign-in,
 * profile fields and their defaults, and the subscription initProfile writes for trial, non-trial
 * and anonymous users. They also cover onboarding flags with their analytics logs, the settings
 * setters, symptoms with their weights, and where a string field goes while a client is set. Most
 * tests sign in and run initProfile before acting, and reading the profile depends on that order.
 */
package com.fenlezo.app;

import static com.fenlezo.app.FirestorePluginHost.INIT_PROFILE;
import static com.fenlezo.app.FirestorePluginHost.SIGN_IN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Start and sign-in changes, the profile, onboarding, settings and symptoms.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private FirestorePluginHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new FirestorePluginHost().start();
    }

    @Test
    public void loadAndEachSignInRebuildTheListeners() throws Exception {
        // Even before anyone signs in, loading emits empty clients, dietitians and recipes lists.
        assertTrue(mHost.lines().contains("event clients {\"clients\":[]}"));
        assertTrue(mHost.lines().contains("event dietitians {\"dietitians\":[]}"));
        assertTrue(mHost.lines().contains("event recipes {\"recipes\":[]}"));
        // Both documents are stored before sign-in. The link names Ann's email as the dietitian,
        // with client u2.
        mHost.run("serverSet users/u1/recipes/r1 {'name':'Soup','foods':[]}");
        mHost.run("serverSet links/l1 {'dietitianEmail':'ann@example.org','clientId':'u2'}");
        // Signing in is expected to bring up the stored recipe, and startClientsListener the link.
        mHost.run(SIGN_IN).run("startClientsListener");
        assertEquals("Soup", mHost.last("event recipes").getJSONArray("recipes").getJSONObject(0).getString("name"));
        assertEquals(1, mHost.last("event clients").getJSONArray("clients").length());

        // Signing out is expected to emit empty lists again.
        mHost.run("signOut");
        assertEquals(0, mHost.last("event clients").getJSONArray("clients").length());
        assertEquals(0, mHost.last("event recipes").getJSONArray("recipes").length());

        // Signing in again restores both lists without calling startClientsListener. The client
        // entry carries the link document's id as linkId.
        mHost.run(SIGN_IN);
        assertEquals("l1", mHost.last("event clients").getJSONArray("clients").getJSONObject(0).getString("linkId"));
        assertEquals(1, mHost.last("event recipes").getJSONArray("recipes").length());
    }

    @Test
    public void profileCarriesStoredFieldsAndDefaults() throws Exception {
        mHost.run(SIGN_IN);
        // rec_attempts is stored out of order, and no symptomWeights or cutoffs are stored, so the
        // defaults apply.
        mHost.run("serverSet users/u1 {'subscription':'premium','gender':'f','symptoms':['nausea','Bloating'],"
                + "'dataSource':'m','rec_attempts':['2026-01-05','2026-03-01','2026-02-11']}");
        mHost.run(INIT_PROFILE);
        JSONObject profile = mHost.last("event profile");
        assertEquals("f", profile.getString("gender"));
        assertEquals("m", profile.getString("dataSource"));
        // The profile lists the symptoms as Bloating then nausea, the reverse of the stored order.
        assertEquals("[\"Bloating\",\"nausea\"]", profile.getJSONArray("symptoms").toString());
        assertEquals(5, profile.getJSONObject("symptomWeights").getInt("nausea"));
        // The latest of the three attempts, 2026-03-01, is expected as last_rec_attempt.
        assertEquals("2026-03-01", profile.getString("last_rec_attempt"));
        assertEquals(2, profile.getInt("bottomCutoff"));
        // An empty userNutrients event is emitted when no nutrients are stored.
        assertTrue(mHost.lines().contains("event userNutrients {}"));
    }

    @Test
    public void unknownDataSourceFallsBackToO() throws Exception {
        mHost.run(SIGN_IN).run("serverSet users/u1 {'subscription':'premium','dataSource':'x'}").run(INIT_PROFILE);
        // 'x' is expected to become 'o', while the previous test shows that 'm' is kept.
        assertEquals("o", mHost.last("event profile").getString("dataSource"));
    }

    @Test
    public void withoutUserDocumentTheProfileIsEmptyAndATrialIsOffered() throws Exception {
        mHost.run(SIGN_IN).run(INIT_PROFILE);
        JSONObject first = null;
        for (String line : mHost.lines()) {
            if (line.startsWith("event profile ")) {
                // 14 is the length of "event profile ". This reads the first profile event, sent
                // before the trial subscription was written.
                first = new JSONObject(line.substring(14));
                break;
            }
        }
        assertFalse(first.has("subscription"));
        assertEquals(0, first.getJSONArray("symptoms").length());
        // With needsTrial true and no user document, initProfile writes basic_trial_available, and
        // a later profile event carries it.
        assertEquals("basic_trial_available", mHost.server("users/u1").getString("subscription"));
        assertEquals("basic_trial_available", mHost.last("event profile").getString("subscription"));
    }

    @Test
    public void withoutTrialTheStarterSubscriptionRunsTrialLengthDays() throws Exception {
        mHost.run(SIGN_IN).run("initProfile {'needsTrial':false,'defaultClockFace':true,'trialLength':10}");
        JSONObject user = mHost.server("users/u1");
        assertEquals("starter", user.getString("subscription"));
        // The trailing Z is stripped so that LocalDateTime can parse the stored ISO timestamps.
        LocalDateTime start = LocalDateTime.parse(user.getString("subscription_start").replace("Z", ""));
        LocalDateTime expiry = LocalDateTime.parse(user.getString("subscription_expiry").replace("Z", ""));
        // With needsTrial false, the starter subscription is expected to run exactly trialLength
        // days (10 here).
        assertEquals(10, ChronoUnit.DAYS.between(start, expiry));
    }

    @Test
    public void anAnonymousUserGetsNoSubscription() throws Exception {
        // The raw line is checked instead of using server(), because last() cannot parse
        // "missing".
        mHost.run("signIn {'uid':'u1','anonymous':true}").run(INIT_PROFILE).run("serverGet users/u1");
        assertTrue(mHost.lines().contains("server users/u1 missing"));
    }

    @Test
    public void onboardingWritesEachFlagOnceAndLogsItsEvent() throws Exception {
        mHost.run(SIGN_IN).run(INIT_PROFILE);
        for (String type : new String[] {"setuptracking", "checkpoint", "food", "remove_symptom"}) {
            // Each type is sent twice, to show that a repeat changes nothing.
            mHost.run("setOnboarding {'type':'" + type + "','needsTrial':true,'trialLength':21}");
            mHost.run("setOnboarding {'type':'" + type + "','needsTrial':true,'trialLength':21}");
        }
        JSONObject user = mHost.server("users/u1");
        // setuptracking is stored as true; the other flags are stored as 1, not 2, after two
        // calls.
        assertTrue(user.getBoolean("onboarding_setuptracking"));
        assertEquals(1, user.getInt("onboarding_checkpoint"));
        assertEquals(1, user.getInt("onboarding_food"));
        assertEquals(1, user.getInt("onboarding_remove_symptom"));
        for (String event : new String[] {"first_track", "first_checkpoint", "first_food"}) {
            // Each of the three analytics events is logged once, under the FirebaseAnalytics tag,
            // despite the repeated calls.
            assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(log -> log.msg.equals("logEvent " + event)).count());
        }
    }

    @Test
    public void profileSettingsAreWritten() throws Exception {
        mHost.run(SIGN_IN).run("userDocExists");
        // The user document does not exist yet before any setter runs.
        assertTrue(mHost.lines().contains("resolve userDocExists {\"exists\":false}"));
        mHost.run("profileSetField {'field':'scales','val':{'Bloating':3}}");
        mHost.run("profileSetStringField {'field':'gender','val':'f'}");
        mHost.run("profileSetIntField {'field':'researchStudy','val':2}");
        mHost.run("profileSetBooleanField {'field':'logPeriods','val':true}");
        mHost.run("setCutoffs {'bottomCutoff':1,'topCutoff':4}");
        mHost.run("clearRequestRate").run("incrementAdsWatched").run("incrementAdsWatched");
        mHost.run("updateFoodUnits {'foodMap':{'apple':'g'},'foodQuantityMap':{'apple':100}}");
        mHost.run("userDocExists");
        assertTrue(mHost.lines().contains("resolve userDocExists {\"exists\":true}"));
        JSONObject user = mHost.server("users/u1");
        assertEquals(3, user.getJSONObject("scales").getInt("Bloating"));
        assertEquals("f", user.getString("gender"));
        assertEquals(2, user.getInt("researchStudy"));
        assertTrue(user.getBoolean("logPeriods"));
        assertEquals(4, user.getInt("topCutoff"));
        // clearRequestRate is expected to set requestRate to 0 and to write some requestRateDate.
        assertEquals(0, user.getInt("requestRate"));
        assertNotNull(user.getString("requestRateDate"));
        // Two increments give 2 on a document that had no adsWatched field.
        assertEquals(2, user.getInt("adsWatched"));
        assertEquals(100, user.getJSONObject("foodQuantityMap").getInt("apple"));
    }

    @Test
    public void aSecondInitProfileKeepsOneProfileListener() {
        mHost.run(SIGN_IN).run(INIT_PROFILE).run(INIT_PROFILE);
        // The output is cleared, so only profile events caused by the next write are counted.
        mHost.lines().clear();
        mHost.run("profileSetIntField {'field':'researchStudy','val':2}");
        // Exactly one event means the second initProfile replaced the first profile listener
        // rather than adding another.
        assertEquals(1, mHost.lines().stream().filter(line -> line.startsWith("event profile ")).count());
    }

    @Test
    public void aStringFieldGoesToTheTrueUserWhileAClientIsSet() throws Exception {
        // With client u2 set, the gender write is expected on the signed-in user's users/u1, while
        // users/u2 stays missing.
        mHost.run(SIGN_IN).run("setClient {'clientId':'u2'}").run("profileSetStringField {'field':'gender','val':'f'}");
        assertEquals("f", mHost.server("users/u1").getString("gender"));
        assertTrue(mHost.run("serverGet users/u2").lines().contains("server users/u2 missing"));
    }

    @Test
    public void symptomsAreAddedWeightedAndRemoved() throws Exception {
        mHost.run(SIGN_IN).run(INIT_PROFILE);
        // Adding Bloating twice is expected to store it once.
        mHost.run("addSymptom {'symptom':'Bloating'}").run("addSymptom {'symptom':'Bloating'}");
        mHost.run("setSymptomImportance {'symptom':'Bloating','importance':8}");
        JSONObject user = mHost.server("users/u1");
        assertEquals("[\"Bloating\"]", user.getJSONArray("symptoms").toString());
        assertEquals(8, user.getJSONObject("symptomWeights").getInt("Bloating"));

        mHost.run("removeSymptom {'symptom':'Bloating'}");
        user = mHost.server("users/u1");
        assertEquals(0, user.getJSONArray("symptoms").length());
        // Removing takes Bloating out of symptoms and symptomWeights, but it stays in allSymptoms.
        assertEquals("[\"Bloating\"]", user.getJSONArray("allSymptoms").toString());
        assertFalse(user.getJSONObject("symptomWeights").has("Bloating"));
    }

}
