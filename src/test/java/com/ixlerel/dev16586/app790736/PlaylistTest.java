/*
 * Checks how the playlist moves between tracks: advance and previous at both ends of the list
 * under each repeat mode, and the order that shuffle produces. Each case builds a fresh
 * three-track playlist with the helper, so no state carries from one case to the next.
 */
package com.ixlerel.dev16586.app790736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlerel.dev16586.app790736.Playlist.AdvanceTrigger;
import com.ixlerel.dev16586.app790736.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist's rules that playback rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds tracks with titles A, B and C and all of type asset, passing empty strings for the
     * third column; the repeat mode must be set on the expander before build() so the built
     * playlist takes it.
     */
    private static Playlist three(RepeatMode repeat) {
        final String[] none = {"", "", ""};
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.repeatMode = repeat;
        return expander.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, none,
                new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void advanceAtTheEndsFollowsTheRepeatMode() {
        final Playlist off = three(RepeatMode.OFF);
        assertTrue("no current track: the first is next", off.advance(AdvanceTrigger.COMPLETION));
        assertEquals(0, off.getCurrentIndex());
        // With repeat OFF, advancing from the last index (2) returns false and the index stays at
        // 2.
        off.setCurrentIndex(2);
        assertFalse(off.advance(AdvanceTrigger.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        // Previous from index 0 with repeat OFF still returns true but stays at 0, so a true
        // result does not mean the index moved.
        off.setCurrentIndex(0);
        assertTrue(off.previous());
        assertEquals(0, off.getCurrentIndex());

        final Playlist one = three(RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK: a completion replays the same index (2 stays 2), while a manual advance moves
        // on and wraps from 2 to 0.
        assertTrue(one.advance(AdvanceTrigger.COMPLETION));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(AdvanceTrigger.MANUAL));
        assertEquals("the next button leaves a repeated track", 0, one.getCurrentIndex());

        final Playlist all = three(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and a completion from 2 gives 0.
        all.setCurrentIndex(0);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(AdvanceTrigger.COMPLETION));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOneAndKeepsTheList() {
        // Shuffle is random, so the check runs 20 times to make a wrong order likely to show up.
        for (int i = 0; i < 20; i++) {
            final Playlist playlist = three(RepeatMode.OFF);
            playlist.setCurrentIndex(1);
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // After shuffling, the current track must still be B, and sameTracks against a fresh
            // playlist shows no track was added or lost.
            playlist.shuffle();
            assertEquals("B", playlist.getCurrentItem().title);
            assertTrue(playlist.sameTracks(three(RepeatMode.OFF)));
            final java.util.Set<String> played = new java.util.HashSet<>();
            // With repeat OFF the loop ends when advance returns false; add() fails on a repeated
            // title, and the final set must be exactly A and C, so B stays first and each other
            // track plays once.
            while (playlist.advance(AdvanceTrigger.COMPLETION)) {
                assertTrue(played.add(playlist.getCurrentItem().title));
            }
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("A", "C")), played);
        }
    }
}
