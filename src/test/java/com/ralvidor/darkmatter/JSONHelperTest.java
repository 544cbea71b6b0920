/*
 * Tests JSONHelper in both directions. Dump and DumpJSON turn objects, lists and maps into JSON by
 * their fields, and Make, MakeList and MakeMap build typed values back from JSONObject and
 * JSONArray. Player's fields cover primitive, boxed, char, enum, list, map, nested and untyped
 * values. The tests pin down the rules: numbers are written as strings, nulls are kept or dropped
 * on request, and a value that can't be converted leaves the field's default.
 */
package com.ralvidor.darkmatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {
    public enum Suit { HEARTS, SPADES }

    public static class Card {
        String face = "A";
    }

    /**
     * The defaults grade C and suit HEARTS show which values Make leaves alone when the JSON can't
     * be converted.
     */
    public static class Player {
        String name;
        int level;
        Integer bonus;
        char grade = 'C';
        Suit suit = Suit.HEARTS;
        List<String> tags;
        Map<String, Integer> scores;
        Card best;
        Object extra;
    }

    @Test
    public void dumpsObjectsListsAndMaps() throws Exception {
        Player player = new Player();
        player.name = "Ann";
        player.level = 5;
        // The default Dump drops the null in tags, so the array holds only pro.
        player.tags = Arrays.asList("pro", null);
        player.scores = Collections.singletonMap("week", 30);
        player.bonus = 3;
        player.best = new Card();

        JSONObject json = new JSONObject(JSONHelper.Dump(player));
        assertEquals("Ann", json.getString("name"));
        // Numbers are written as JSON strings, as the map test below shows with 1 becoming "1".
        assertEquals("5", json.getString("level"));
        assertEquals("HEARTS", json.getString("suit"));
        assertEquals("[\"pro\"]", json.getJSONArray("tags").toString());
        assertEquals("30", json.getJSONObject("scores").getString("week"));
        assertEquals("3", json.getString("bonus"));
        assertEquals("A", json.getJSONObject("best").getString("face"));
    }

    @Test
    public void nullsAreKeptAsJsonNullOrDropped() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", null);
        map.put("b", new ArrayList<>(Arrays.asList(null, 1)));

        // Dump(map) keeps nulls as JSON null, also inside lists. Dump(map, false, true) drops both
        // the null entry and the null list item. Null input gives an empty string.
        assertEquals("{\"a\":null,\"b\":[null,\"1\"]}", JSONHelper.Dump(map));
        assertEquals("{\"b\":[\"1\"]}", JSONHelper.Dump(map, false, true));
        assertEquals("", JSONHelper.Dump(null));
        // DumpJSON(obj, false) writes a null field as JSON_NULL, while DumpJSON(obj) leaves null
        // fields out, the nested object best included.
        assertEquals(JSONHelper.JSON_NULL, JSONHelper.DumpJSON(new Player(), false).optString("name"));
        assertFalse(JSONHelper.DumpJSON(new Player()).has("name"));
        assertFalse(JSONHelper.DumpJSON(new Player()).has("best"));
    }

    @Test
    public void makesObjectsFromJson() throws Exception {
        // Strings are converted to the field type, so level becomes 7. An empty string leaves
        // grade at C. Of the scores values "3" and "1.5", only x survives as an Integer.
        Player player = JSONHelper.Make(Player.class, new JSONObject("{\"name\":\"Ann\",\"level\":\"7\",\"bonus\":4,\"grade\":\"\","
                + "\"suit\":\"SPADES\",\"tags\":[\"a\",\"b\"],\"scores\":{\"x\":\"3\",\"y\":\"1.5\"},\"best\":{\"face\":\"K\"},"
                + "\"extra\":[1,{\"k\":null}]}"));

        assertEquals("Ann", player.name);
        assertEquals(7, player.level);
        assertEquals(Integer.valueOf(4), player.bonus);
        assertEquals('C', player.grade);
        assertEquals(Suit.SPADES, player.suit);
        assertEquals(Arrays.asList("a", "b"), player.tags);
        assertEquals(Collections.singletonMap("x", 3), player.scores);
        assertEquals("K", player.best.face);
        // An Object field gets plain lists and maps, with JSON null kept as a null value.
        assertEquals(Arrays.asList(1, Collections.singletonMap("k", null)), player.extra);

        // When values can't be converted the defaults stay: level keeps 0, the unknown enum name
        // leaves HEARTS, and extra stays null for a plain string.
        Player unchanged = JSONHelper.Make(Player.class, new JSONObject("{\"level\":\"high\",\"suit\":\"CLUBS\",\"extra\":\"x\"}"));
        assertEquals(0, unchanged.level);
        assertEquals(Suit.HEARTS, unchanged.suit);
        assertNull(unchanged.extra);
        assertNull(JSONHelper.Make(Player.class, null));
    }

    @Test
    public void makesListsAndMapsFromJson() throws Exception {
        // MakeMap keeps a key whose value is JSON null and turns nested objects and arrays into
        // maps and lists.
        Map<String, Object> map = JSONHelper.MakeMap(Object.class, new JSONObject("{\"n\":null,\"m\":{\"l\":[\"x\"]}}"));
        assertTrue(map.containsKey("n"));
        assertNull(map.get("n"));
        assertEquals(Collections.singletonMap("l", Collections.singletonList("x")), map.get("m"));

        // The string TRUE becomes true. An enum map skips names that are not constants, so CLUBS
        // is left out.
        assertEquals(Collections.singletonMap("b", true),
                JSONHelper.MakeMap(Boolean.class, new JSONObject("{\"b\":\"TRUE\"}")));
        assertEquals(Collections.singletonMap("s", Suit.SPADES),
                JSONHelper.MakeMap(Suit.class, new JSONObject("{\"s\":\"SPADES\",\"t\":\"CLUBS\"}")));
        assertEquals("K", JSONHelper.MakeMap(Card.class, new JSONObject("{\"p\":{\"face\":\"K\"}}")).get("p").face);
        assertEquals(Arrays.asList("a", "b"), JSONHelper.MakeList(String.class, new JSONArray("[\"a\",\"b\"]")));
        // A null array gives null rather than an empty list.
        assertNull(JSONHelper.MakeList(String.class, null));
    }
}
