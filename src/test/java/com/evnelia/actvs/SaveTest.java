/*
 * Robolectric tests for the saved game: a game is played to a chosen point, left with back, and
 * continued from the menu, and the continued game's round, hands, tricks and views are compared
 * with copies taken before leaving. The GameTest helpers open, playUntil, field and scoresDialog
 * carry the game forward and read its private state, and the menu controller is resumed only
 * around the continue click while the game is in front.
 */
package com.evnelia.actvs;

import android.os.Looper;
import android.view.View;

import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.classes.HokmGame;
import com.evnelia.actvs.classes.Trick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.evnelia.actvs.GameTest.field;
import static com.evnelia.actvs.GameTest.open;
import static com.evnelia.actvs.GameTest.playUntil;
import static com.evnelia.actvs.GameTest.scoresDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /**
     * Compares hands by card names, ignoring order and duplicates.
     */
    static Set<String> names(List<Card> cards) {
        Set<String> names = new HashSet<>();
        for (Card c : cards)
            names.add(c.toString());
        return names;
    }

    /**
     * Leaves the game as its player does and comes back to the menu, which continues it.
     */
    static GameActivity leaveAndContinue(ActivityController<MainActivity> menu, GameActivity game) {
        // The game finishes only after the second back press.
        game.onBackPressed();
        game.onBackPressed();
        assertTrue(game.isFinishing());
        // The menu is resumed just for the click and paused again because the continued game takes
        // the front.
        menu.resume();
        GameActivity resumed = open(menu.get(), R.id.continue_game);
        menu.pause();
        // Lets main-looper tasks posted with delays up to 1.1 s run before the caller inspects the
        // continued game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return resumed;
    }

    @Test
    public void continueRebuildsTheTableAndPlaysOn() throws Exception {
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        // With no save stored, continue only shows a toast and starts nothing.
        menu.get().findViewById(R.id.continue_game).performClick();
        assertEquals("بازی ذخیره شده وجود ندارد", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu.get()).getNextStartedActivity());

        GameActivity game = open(menu.get(), R.id.new_game);
        menu.pause();
        playUntil(game, () -> game.round.pointsUs + game.round.pointsThem == 3 && (boolean) field(game.round, "allowedToPlay"));
        // south's turn in the fourth trick, with no move in flight; the save holds the state at the
        // end of the third: each seat's hand with the card it has put on the table since
        HokmGame round = game.round;
        // The hands are copied because play goes on changing them.
        List<List<Card>> hands = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            hands.add(new ArrayList<>(round.players.get(i).hand));
        int leader = (int) field(round, "lastTrickWinner");
        // The trick's table cards were played in turn from the last trick winner, so card j
        // belongs to seat (leader + j) % 4; with leader 3, two cards return to seats 3 and 0.
        for (int j = 0; j < round.tableCards.size(); j++)
            hands.get((leader + j) % 4).add(round.tableCards.get(j));
        List<Trick> tricks = new ArrayList<>((List<Trick>) field(round, "tricks"));
        int pointsUs = round.pointsUs, hakem = round.hakem, hokm = round.hokm;
        String north = game.nameNorth.getText().toString();

        GameActivity resumed = leaveAndContinue(menu, game);
        HokmGame loaded = resumed.round;
        assertEquals(north, resumed.nameNorth.getText().toString());
        assertEquals(hakem, loaded.hakem);
        assertEquals(hokm, loaded.hokm);
        assertEquals(pointsUs, loaded.pointsUs);
        assertEquals(View.VISIBLE, resumed.hokmLayout.getVisibility());
        assertEquals(hakem == 1, resumed.crownNorth.getVisibility() == View.VISIBLE);
        // Winner seats are also compared one by one after the list check.
        assertEquals(tricks, field(loaded, "tricks"));
        for (int i = 0; i < tricks.size(); i++)
            assertEquals(tricks.get(i).winnerSeat, ((List<Trick>) field(loaded, "tricks")).get(i).winnerSeat);
        assertEquals(3, ((List<View>) field(loaded, "playedViews")).size());
        for (int i = 0; i < 4; i++) {
            assertEquals(names(hands.get(i)), names(loaded.players.get(i).hand));
            // Each card left in a hand has its view placed back on the main layout.
            for (Card c : loaded.players.get(i).hand)
                assertSame(resumed.mainLayout, c.view.getParent());
        }
        // Views of cards already played in saved tricks have no parent, so the table shows none of
        // them.
        for (Trick t : tricks)
            for (Card c : t.cards)
                assertNull(Card.of(c.type, c.value).view.getParent());

        playUntil(resumed, () -> scoresDialog(resumed) != null);
        // Playing the restored hand on ends when one side reaches 7 points.
        assertEquals(7, Math.max(loaded.pointsUs, loaded.pointsThem));
    }

    @Test
    public void continueAtHandEndOpensScoresThenDealsTheNextHand() throws Exception {
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        GameActivity game = open(menu.get(), R.id.new_game);
        menu.pause();
        // Plays until the hand ends and the scores dialog opens, then leaves.
        playUntil(game, () -> scoresDialog(game) != null);

        GameActivity resumed = leaveAndContinue(menu, game);
        // The continued game reopens the scores dialog for hand 1.
        assertNotNull(scoresDialog(resumed));
        assertEquals(1, resumed.round.handNumber);
        scoresDialog(resumed).getView().findViewById(R.id.dismiss).performClick();
        // Idles so the work posted by dismissing the dialog, which deals the next hand, runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, resumed.pointsUsCount + resumed.pointsThemCount, 2);
        assertEquals(2, resumed.round.handNumber);
        // The second hand is dealt and reaches the running state.
        playUntil(resumed, () -> field(resumed.round, "state") == HokmGame.GameState.GAME_IS_RUNNING);
    }
}
