/*
 * Keeps every text the game shows in one static array and hands it out by numeric id through get,
 * so callers name a text by its index. The order of the array is the id: the number in front of
 * each entry is its index, and inserting or removing an entry shifts every later id. Some texts
 * appear under two ids (1 and 14, 57 and 58), so each of those ids can be changed on its own.
 */
package com.nokia.mid.appl.pindl;

// ─────────────────────────────────────────────────────────────────────────────
//  Strings
//
//  The game's text table.  A "%U" marks where formatTemplate() puts a value;
//  the first help page takes the key names as "%0U" … "%6U".
// ─────────────────────────────────────────────────────────────────────────────
public class Strings {

    // ── texts by id ──────────────────────────────────────────────────────
    private static final String[] texts = {
            /*  0 */ "%0U: left flippers\n%1U: right flippers\n%2U: hold to pull the plunger, release to launch\n"
                    + "%3U: nudge left\n%4U: nudge right\n%5U, %6U: nudge up\n"
                    + "Nudge too often and the table tilts.",
            /*  1 */ "Pinball",
            /*  2 */ "For Nokia phones",
            /*  3 */ "Thanks for playing!",
            /*  4 */ "Last ball",
            /*  5 */ "Game over",
            /*  6 */ "Targets complete",
            /*  7 */ "Ball save lit",
            /*  8 */ "%U to go",
            /*  9 */ "Lanes complete",
            /* 10 */ "%U balls left",
            /* 11 */ "Bonus %U",
            /* 12 */ "Left lane lit",
            /* 13 */ "Right lane lit",
            /* 14 */ "Pinball",
            /* 15 */ "Extra ball lit",
            /* 16 */ "Extra ball!",
            /* 17 */ "Bonus x%U",
            /* 18 */ "T.bonus %U",
            /* 19 */ "%U steps left",
            /* 20 */ "Time bonus collected",
            /* 21 */ "Bank lit",
            /* 22 */ "All banks lit",
            /* 23 */ "Well done",
            /* 24 */ "Bumper mode",
            /* 25 */ "Bumpers score more",
            /* 26 */ "Bumper stage %U",
            /* 27 */ "Bumper time reset",
            /* 28 */ "Bumper mode over",
            /* 29 */ "Jackpot",
            /* 30 */ "Right bank lit",
            /* 31 */ "Centre bank lit",
            /* 32 */ "Left bank lit",
            /* 33 */ "Banks advance",
            /* 34 */ "Score %U",
            /* 35 */ "Launch: %U",
            /* 36 */ "Ball saved",
            /* 37 */ "Kicker!",
            /* 38 */ "%U points",
            /* 39 */ "Bonus mode",
            /* 40 */ "Points to time bonus",
            /* 41 */ "Time %U",
            /* 42 */ "Multiplier %U",
            /* 43 */ "Bonus time reset",
            /* 44 */ "Bonus mode over",
            /* 45 */ "Combo!",
            /* 46 */ "Right way open",
            /* 47 */ "Left way open",
            /* 48 */ "TILT",
            /* 49 */ "Warning!",
            /* 50 */ "Back",
            /* 51 */ "Continue",
            /* 52 */ "Select",
            /* 53 */ "Exit",
            /* 54 */ "Options",
            /* 55 */ "Top scores",
            /* 56 */ "Sound",
            /* 57 */ "Instructions",
            /* 58 */ "Instructions",
            /* 59 */ "New game",
            /* 60 */ "Next",
            /* 61 */ "Done",
            /* 62 */ "On",
            /* 63 */ "Off",
    };

    /**
     * Returns the entry at index id with no range check of its own: ids run from 0 to 63, and any
     * other value makes the array access throw ArrayIndexOutOfBoundsException. The text comes back
     * as stored, so placeholders such as "%U" in id 8 or "%0U" to "%6U" in id 0 are still in it
     * and must be filled before display.
     */
    public static String get(int id) {
        return texts[id];
    }
}
