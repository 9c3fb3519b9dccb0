/*
 * Drives the plug-in through FirestorePluginHost with text commands, with each test starting
 * signed in, and checks the resolve, reject and event lines the host records. serverSet seeds
 * documents directly, run returns the host so calls chain, and each test reads results back with
 * last, using the most recent line for a given prefix parsed as JSON. The score fixtures show the
 * ordering rule: a negative o__Overall counts as good and a positive one as bad.
 */
package com.fenlezo.app;

import static com.fenlezo.app.FirestorePluginHost.SIGN_IN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Recipes, reminders and recommendations.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    private FirestorePluginHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new FirestorePluginHost().start().run(SIGN_IN);
    }

    /**
     * Seeds six of u1's recommendation documents with scores of -1.5, 0, 0.5, 2 and 3. The sixth,
     * plain, has a food field but no o__Overall, so it belongs in no ranked list.
     */
    private void scores() {
        mHost.run("serverSet users/u1/recommendations/apple {'food':'apple','o__Overall':-1.5}");
        mHost.run("serverSet users/u1/recommendations/zero {'o__Overall':0}");
        mHost.run("serverSet users/u1/recommendations/pear {'o__Overall':0.5}");
        mHost.run("serverSet users/u1/recommendations/kale {'o__Overall':2}");
        mHost.run("serverSet users/u1/recommendations/okra {'o__Overall':3}");
        mHost.run("serverSet users/u1/recommendations/plain {'food':'plain'}");
    }

    /**
     * Joins values with commas. It takes the key field of each object, or each element as a string
     * when key is null. Objects with ids apple and zero give "apple,zero", and an empty array
     * gives an empty string.
     */
    private static String ids(JSONArray items, String key) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            ids.append(ids.length() > 0 ? "," : "").append(key == null ? items.getString(i) : items.getJSONObject(i).getString(key));
        }
        return ids.toString();
    }

    @Test
    public void recipesAreAddedUpdatedReadAndDeleted() throws Exception {
        mHost.run("addRecipe {'name':'Soup','foods':[{'food':'onion'}]}");
        // addRecipe got no id, so the id the plug-in assigned is read from the recipes event and
        // reused below.
        JSONObject recipe = mHost.last("event recipes").getJSONArray("recipes").getJSONObject(0);
        String id = recipe.getString("id");
        assertEquals("onion", recipe.getJSONArray("foods").getJSONObject(0).getString("food"));
        // Sending that id again is expected to update the recipe in place, since every later read
        // returns Stew.
        mHost.run("addRecipe {'id':'" + id + "','name':'Stew','foods':[]}");
        mHost.run("getRecipes").run("getRecipe {'id':'" + id + "'}").run("getRecipeById {'name':'" + id + "'}");
        mHost.run("getRecipeByNameOrId {'name':'Stew'}");
        assertEquals("Stew", mHost.last("resolve getRecipes").getJSONArray("recipes").getJSONObject(0).getString("name"));
        assertEquals("Stew", mHost.last("resolve getRecipe").getString("name"));
        assertEquals("Stew", mHost.last("resolve getRecipeById").getString("name"));
        assertEquals(id, mHost.last("resolve getRecipeByNameOrId").getString("id"));
        // Cleared so that last can only find the next call's resolve, not the name lookup's.
        mHost.lines().clear();
        mHost.run("getRecipeByNameOrId {'name':'" + id + "'}");
        assertEquals("no recipe has that name, so it is read as an id", "Stew", mHost.last("resolve getRecipeByNameOrId").getString("name"));
        mHost.run("deleteRecipe {'id':'" + id + "'}");
        // A deleted recipe is expected to stay in the recipes event, flagged with isDeleted,
        // rather than drop out.
        assertTrue(mHost.last("event recipes").getJSONArray("recipes").getJSONObject(0).getBoolean("isDeleted"));
    }

    @Test
    public void remindersArePushedAndRead() throws Exception {
        // The document id r1 is expected back as firestoreId in both the event and the
        // getReminders result.
        mHost.run("serverSet users/u1/reminders/r1 {'hour':8,'minute':30,'enabled':true}").run("getReminders");
        JSONObject reminder = mHost.last("event reminders").getJSONArray("reminders").getJSONObject(0);
        assertEquals("r1", reminder.getString("firestoreId"));
        assertEquals(30, reminder.getInt("minute"));
        assertEquals("r1", mHost.last("resolve getReminders").getJSONArray("reminders").getJSONObject(0).getString("firestoreId"));
    }

    @Test
    public void recommendationsAreReadListedRankedAndPushed() throws Exception {
        scores();
        // Community score for apple, stored at top level, with the opposite sign to u1's -1.5.
        mHost.run("serverSet recommendations/apple {'o__Overall':1}");
        mHost.run("getRecommendation {'food_master':'apple','ifExists':false}");
        mHost.run("getCommunityRecommendation {'food_master':'apple','ifExists':false}");
        JSONObject recommendation = mHost.last("resolve getRecommendation");
        // A score of -1.5 gives Good for you and a score of 1 gives Bad for you. The score field
        // carries the raw o__Overall value.
        assertEquals("Apple: Good for you", recommendation.getString("header"));
        assertEquals(-1.5, recommendation.getDouble("score"), 0);
        assertEquals("Apple: Bad for you", mHost.last("resolve getCommunityRecommendation").getString("header"));

        // Five good results are allowed, yet only apple (-1.5) and zero (0) come back, so pear at
        // 0.5 is not good. The bad list runs highest first and is cut to two, so okra (3) and kale
        // (2) fill it.
        mHost.run("updateRecommendationListener {'orderString':'o__Overall','numGoodResults':5,'numBadResults':2,'source':'o','symptom':'_Overall'}");
        assertEquals("apple,zero", ids(mHost.last("event goodRecommendations").getJSONArray("recommendations"), "id"));
        assertEquals("okra,kale", ids(mHost.last("event badRecommendations").getJSONArray("recommendations"), "id"));

        // Returns bare id strings, hence the null key. Each list has three ids, and pear ends both
        // lists.
        mHost.run("getBestOrWorst {'symptom':'_Overall','impact':'best'}");
        assertEquals("apple,zero,pear", ids(mHost.last("resolve getBestOrWorst").getJSONArray("foodList"), null));
        mHost.run("getBestOrWorst {'symptom':'_Overall','impact':'worst'}");
        assertEquals("okra,kale,pear", ids(mHost.last("resolve getBestOrWorst").getJSONArray("foodList"), null));

        mHost.run("serverSet users/u1/smart/recommendations {'recommendations':[{'header':'Try rice','text':'t','type':1}]}");
        mHost.run("getSmart");
        assertEquals("Try rice", mHost.last("event smart").getJSONArray("smart").getJSONObject(0).getString("header"));
        assertEquals("Try rice", mHost.last("resolve getSmart").getJSONArray("smart").getJSONObject(0).getString("header"));
    }

    @Test
    public void ifExistsResolvesEmptyWhereNothingIsFoundElseRejects() {
        scores();
        mHost.run("getRecommendation {'food_master':'none','ifExists':true}");
        mHost.run("getRecommendation {'food_master':'none','ifExists':false}");
        mHost.run("getRecommendation {'food_master':'plain','ifExists':true}");
        mHost.run("getRecommendation {'food_master':'plain','ifExists':false}");
        mHost.run("getCommunityRecommendation {'food_master':'none','ifExists':true}");
        mHost.run("getCommunityRecommendation {'food_master':'none','ifExists':false}");
        // none has no document, so ifExists true resolves {} and false rejects. plain exists but
        // has no score. The reject texts are matched exactly, in this order.
        assertEquals("[resolve getRecommendation {}, reject getRecommendation getRecommendation no document, "
                + "resolve getRecommendation {}, reject getRecommendation null recommendation, "
                + "resolve getCommunityRecommendation {}, reject getCommunityRecommendation getCOmmunityRecommendation no document]",
                mHost.lines().subList(mHost.lines().size() - 6, mHost.lines().size()).toString());
    }

}
