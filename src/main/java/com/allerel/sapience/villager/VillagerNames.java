/*
 * Builds a random "First Last" villager name by picking one entry from a fixed first-name array
 * and one from a fixed surname array, joined by a single space.
 */
package com.allerel.sapience.villager;

import java.util.Random;

/**
 * A small embedded corpus of fantasy villager names, each "First Last".
 */
public final class VillagerNames {

    /**
     * The private constructor keeps the class from being instantiated, since it offers only static
     * helpers.
     */
    private VillagerNames() {}

    /**
     * Each entry is equally likely, so a repeated name would be drawn more often.
     */
    private static final String[] FIRST = {
            "Aldric", "Bram", "Cedric", "Dorin", "Edmund", "Falk", "Gareth", "Hale",
            "Ivo", "Joss", "Kell", "Loras", "Merek", "Nolan", "Osric", "Perrin",
            "Quill", "Roran", "Soren", "Tobin", "Ulric", "Varic", "Wystan", "Yorath",
            "Zane", "Aria", "Brynn", "Cora", "Della", "Elsa", "Fern", "Greta",
            "Hilda", "Isolde", "Juna", "Kira", "Lena", "Mira", "Nessa", "Orla",
            "Petra", "Rosa", "Senna", "Thea", "Una", "Vera", "Wrenna", "Yara",
            "Zelda", "Astrid", "Bea", "Clara", "Edda", "Freya", "Gwen", "Hodge",
            "Magnus", "Otto", "Rurik", "Taric", "Wendel", "Alfwin", "Burchard",
            "Conrad", "Dunstan"
    };

    private static final String[] LAST = {
            "Stonebrook", "Thatcher", "Fielding", "Ironhand", "Mossfoot", "Hollowell",
            "Greengrove", "Ashford", "Bramblewood", "Coldwater", "Deepdale", "Emberly",
            "Fairwind", "Goodbarrow", "Hartwell", "Ridgeway", "Underhill", "Westmore",
            "Highmeadow", "Oakenshield", "Riverstone", "Millward", "Brightwater",
            "Thornbury", "Whitlock", "Calloway", "Harrow", "Pennyworth", "Quicksilver",
            "Strongbarrow", "Veil", "Windborn", "Yarrow", "Blackmoor", "Cobblestone"
    };

    /**
     * Each call draws two ints from rng, first-name index first and then surname, so a Random with
     * the same seed gives the same sequence of names.
     */
    public static String random(Random rng) {
        return FIRST[rng.nextInt(FIRST.length)] + " "
                + LAST[rng.nextInt(LAST.length)];
    }
}
