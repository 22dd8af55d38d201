// Stand-in for the Nokia phone's own UI API (com.nokia.mid.ui): the phone's
// extended graphics context; the game calls none of its members.
package com.nokia.mid.ui;

/**
 * This declares none of the phone's drawing members.
 */
public interface DirectGraphics {
}
