/*
 * Signs in as u1 before each test, then calls the plug-in's food, item, medication and nutrient
 * methods and reads back users/u1 or the resolves and events. The foodTimes checks compute their
 * expected values here, from fixed six-slot weight tables and a base-1.25 logarithm. Each later
 * expectation is derived from the values stored by the previous addFoods, so the steps of
 * timeOfDayWeightsGrowResetAndRemove depend on their order.
 */
package com.fenlezo.app;

import static com.fenlezo.app.FirestorePluginHost.INIT_PROFILE;
import static com.fenlezo.app.FirestorePluginHost.SIGN_IN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Food lists, time-of-day food weights and nutrients.
 */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {

    /**
     * The slot weights expected at hour 10: 0.5 in the second slot, 0.1 and 0.2 beside it, and
     * 1/15 in each of the other three. Together they sum to 0.8 + 0.2 = 1.0.
     */
    private static final double[] WEIGHTS_AT_10 = {0.1, 0.5, 0.2, 1.0 / 15, 1.0 / 15, 1.0 / 15};
    /**
     * The weights expected at hour 7.5 have the same shape, with the 0.5 moved to the first slot.
     * They also sum to 1.0.
     */
    private static final double[] WEIGHTS_AT_7_5 = {0.5, 0.2, 0.1, 1.0 / 15, 1.0 / 15, 1.0 / 15};

    private FirestorePluginHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new FirestorePluginHost().start().run(SIGN_IN);
    }

    /**
     * Sends the food with a blank ' ' name next to it, then returns the six stored values for the
     * food alone.
     */
    private JSONArray addFoods(String food, double day, double hour, boolean removing) throws Exception {
        mHost.run("addFoods {'latestfoods':['" + food + "',' '],'daysElapsed':" + day + ",'hourInDay':" + hour + ",'removing':" + removing + "}");
        return mHost.server("users/u1").getJSONObject("foodTimes").getJSONArray(food);
    }

    /**
     * Change of base: log125(1.25) = 1, log125(1) = 0, and log125(0.5) ≈ -3.106.
     */
    private static double log125(double x) {
        return Math.log(x) / Math.log(1.25);
    }

    @Test
    public void foodListsAreWritten() throws Exception {
        JSONArray apple = addFoods("apple", 100, 10, false);
        for (int i = 0; i < 6; i++) {
            // On the first add, each slot is day + log125(weight). For the 0.5 slot at day 100
            // that gives 100 - 3.106 ≈ 96.894.
            assertEquals(100 + log125(WEIGHTS_AT_10[i]), apple.getDouble(i), 1e-9);
        }
        mHost.run("addItems {'latestitems':['Walk'],'itemField':'exercises'}");
        // addItems resolves with an empty object.
        assertTrue(mHost.lines().contains("resolve addItems {}"));
        mHost.run("addMedications {'latestmedications':['Ibuprofen']}");
        mHost.run("changeContains {'food':'soup','contains':'onion','add':true,'reverse':false}");
        mHost.run("changeEquiv {'food':'soda','equiv':'cola','add':true,'reverse':false}");
        JSONObject user = mHost.server("users/u1");
        // Only apple appears in foodTimes, so the blank ' ' name sent with it was not stored.
        assertEquals(1, user.getJSONObject("foodTimes").length());
        assertEquals("[\"Walk\"]", user.getJSONArray("exercises").toString());
        assertEquals("[\"Ibuprofen\"]", user.getJSONArray("medications").toString());
        assertEquals("onion", user.getJSONArray("contains").getJSONObject(0).getString("contains"));
        assertEquals("cola", user.getJSONArray("equiv").getJSONObject(0).getString("equiv"));
    }

    @Test
    public void timeOfDayWeightsGrowResetAndRemove() throws Exception {
        JSONArray pear = addFoods("pear", 100, 7.5, false);
        for (int i = 0; i < 6; i++) {
            assertEquals("a tie goes to the earlier slot", 100 + log125(WEIGHTS_AT_7_5[i]), pear.getDouble(i), 1e-9);
        }
        JSONArray grown = addFoods("pear", 110, 7.5, false);
        for (int i = 0; i < 6; i++) {
            double old = pear.getDouble(i);
            // A second add on day 110 is expected to give old + log125(w + 1 + 1.25^(110 - old))
            // for each slot.
            assertEquals(old + log125(WEIGHTS_AT_7_5[i] + 1 + Math.pow(1.25, 110 - old)), grown.getDouble(i), 1e-9);
        }
        JSONArray reset = addFoods("pear", 200, 7.5, false);
        for (int i = 0; i < 6; i++) {
            // On day 200 the values are expected to start over as 200 + log125(w), with nothing
            // kept from the earlier adds.
            assertEquals(200 + log125(WEIGHTS_AT_7_5[i]), reset.getDouble(i), 1e-9);
        }
        JSONArray removed = addFoods("pear", 300, 10, true);
        for (int i = 0; i < 6; i++) {
            double old = reset.getDouble(i);
            // Removing at day 300 and hour 10 is expected to use the growth formula with the
            // hour-10 weights, applied to the day-200 values. The tolerance here is looser, 1e-6.
            assertEquals(old + log125(WEIGHTS_AT_10[i] + 1 + Math.pow(1.25, 300 - old)), removed.getDouble(i), 1e-6);
        }
        // kiwi was never added, so removing it must not create an entry, while pear's values
        // change again.
        mHost.run("addFoods {'latestfoods':['kiwi','pear'],'daysElapsed':300,'hourInDay':10,'removing':true}");
        JSONObject foodTimes = mHost.server("users/u1").getJSONObject("foodTimes");
        assertFalse("a food never added is skipped", foodTimes.has("kiwi"));
        assertNotEquals(removed.getDouble(0), foodTimes.getJSONArray("pear").getDouble(0), 0);
    }

    @Test
    public void itemsKeepTheIncomingSpellingAndAppendOldOnes() throws Exception {
        // The stored lists include a trailing space ('Walk ') and uppercase ('ASPIRIN'), to test
        // matching against the incoming names.
        mHost.run("serverSet users/u1 {'exercises':['Walk ','yoga'],'medications':['ASPIRIN','Zinc']}");
        mHost.run("addItems {'latestitems':['walk','Swim'],'itemField':'exercises'}");
        mHost.run("addMedications {'latestmedications':['aspirin']}");
        JSONObject user = mHost.server("users/u1");
        // 'Walk ' is treated as the same item as 'walk' and takes the new spelling. The new items
        // come first, then the old ones that matched none of them.
        assertEquals("[\"walk\",\"Swim\",\"yoga\"]", user.getJSONArray("exercises").toString());
        assertEquals("[\"aspirin\",\"Zinc\"]", user.getJSONArray("medications").toString());
    }

    @Test
    public void reverseRemovesTheOppositeElement() throws Exception {
        mHost.run("changeContains {'food':'soup','contains':'onion','add':false,'reverse':false}");
        // Adding with reverse set is expected to drop the earlier add:false element, leaving one
        // element with add true. The equiv lines below test the mirror case.
        mHost.run("changeContains {'food':'soup','contains':'onion','add':true,'reverse':true}");
        mHost.run("changeEquiv {'food':'soda','equiv':'cola','add':true,'reverse':false}");
        mHost.run("changeEquiv {'food':'soda','equiv':'cola','add':false,'reverse':true}");
        JSONObject user = mHost.server("users/u1");
        assertEquals(1, user.getJSONArray("contains").length());
        assertTrue(user.getJSONArray("contains").getJSONObject(0).getBoolean("add"));
        assertEquals(1, user.getJSONArray("equiv").length());
        assertFalse(user.getJSONArray("equiv").getJSONObject(0).getBoolean("add"));
    }

    @Test
    public void nutrientsAreReadAndUpdated() throws Exception {
        // apple has a stored foods document and kiwi does not. kiwi is expected to resolve with an
        // empty object.
        mHost.run("serverSet foods/apple {'fiber':2.4}").run("getNutrients {'food':'apple'}").run("getNutrients {'food':'kiwi'}");
        assertTrue(mHost.lines().contains("resolve getNutrients {\"fiber\":2.4}"));
        assertTrue(mHost.lines().contains("resolve getNutrients {}"));
        // Runs initProfile and a gender write before updateNutrient. Clearing the output
        // afterwards makes the count below cover only the update.
        mHost.run(INIT_PROFILE).run("profileSetStringField {'field':'gender','val':'f'}");
        mHost.lines().clear();
        mHost.run("updateNutrient {'nutrientKey':'fiber','food':'apple','amount':3,'unit':'g'}");
        assertEquals(1, mHost.lines().stream().filter(line -> line.startsWith("event userNutrients ")).count());
        // The nutrient key joins the food and the nutrient with three underscores: apple___fiber.
        JSONObject fiber = mHost.last("event userNutrients").getJSONObject("nutrients").getJSONObject("apple___fiber");
        assertEquals(3.0, fiber.getDouble("amount"), 0);
        assertEquals("g", fiber.getString("unit"));
    }

    @Test
    public void nutrientsRejectNamesFirestoreCannotHold() {
        // Each name contains /, ., #, $, [, ], or a space, or is empty.
        for (String food : new String[] {"a/b", "a.b", "a#b", "a$b", "a[b", "a]b", "a b", ""}) {
            mHost.lines().clear();
            mHost.run("getNutrients {'food':'" + food + "'}");
            // The food name serves as the assertion message. The whole output must be the single
            // reject line, with no resolve and no error.
            assertEquals(food, "[reject getNutrients invalid food name]", mHost.lines().toString());
        }
    }

}
