/*
 * Drives the Hokm game under Robolectric. It opens GameActivity from MainActivity's buttons and
 * lets the seats play by advancing the paused main looper in 50 ms steps. It then checks dealing,
 * hakem rotation, legal plays, trick piles, the scores dialog, the match end and leaving.
 * HokmGame's private state is read by reflection through field(). Rule tests build a bare HokmGame
 * with a chosen hokm and table and call getLegalCards and findTrickWinner directly. The strategy
 * tests play PlayerStrategy seats against those same rules. Card.of hands out shared instances, so
 * cards are compared by identity throughout.
 */
package com.evnelia.actvs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.actvs.ai.agent.impl.PlayerStrategy;
import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.classes.HokmGame;
import com.evnelia.actvs.classes.Player;
import com.evnelia.actvs.classes.Trick;
import com.evnelia.actvs.preferences.SettingsPrefs;
import com.evnelia.actvs.ui.dialogs.LastTrickDialog;
import com.evnelia.actvs.ui.dialogs.SuitPickerDialog;
import com.evnelia.actvs.util.DataFiles;
import com.evnelia.actvs.util.SoundEffects;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Looks only at fields declared on the owner's runtime class, not its superclasses. Any
     * failure becomes an AssertionError so the test fails instead of throwing a checked exception.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The click only records an intent on the shadow; building the activity from that intent and
     * calling setup() runs it through create, start and resume.
     */
    static GameActivity open(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static GameActivity newGame() {
        return open(Robolectric.setupActivity(MainActivity.class), R.id.new_game);
    }

    /**
     * Returns null until the fragment tagged "dialog" is resumed, so waits on it end only once the
     * dialog is fully up.
     */
    static DialogFragment scoresDialog(GameActivity game) {
        DialogFragment dialog = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog != null && dialog.isResumed() ? dialog : null;
    }

    /**
     * Lets time pass on the main looper while the seats think on their own threads; picks hearts
     * when asked for the hokm and plays south's first legal card on its turn, until done.
     */
    static void playUntil(GameActivity game, BooleanSupplier done) throws InterruptedException {
        // Gives up after 20000 steps of 50 ms, that is 1000 s of looper time. The 1 ms sleep gives
        // the seat threads real time to answer between steps.
        for (int i = 0; i < 20000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(1);
            // Checked before acting, so the loop returns without making one more move after the
            // condition holds.
            if (done.getAsBoolean())
                return;
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof SuitPickerDialog && dialog.isShowing())
                dialog.findViewById(R.id.hearts).performClick();
            HokmGame round = game.round;
            // allowedToPlay is true only on south's turn; tapping the view of the first legal card
            // plays it as a user would.
            if (round != null && round.players != null && (boolean) field(round, "allowedToPlay"))
                round.getLegalCards(round.players.get(3).hand).get(0).view.performClick();
        }
        // Reached only when every step passed without the condition becoming true.
        fail("the game stalled");
    }

    static boolean dealt(GameActivity game) {
        // Enum constants are singletons, so == is the right comparison here.
        return field(game.round, "state") == HokmGame.GameState.GAME_IS_RUNNING;
    }

    @Test
    public void newGameFindsHakemAndDeals() throws Exception {
        GameActivity game = newGame();
        // The three computer seats draw their names from both arrays.
        List<String> names = new ArrayList<>(Arrays.asList(game.getResources().getStringArray(R.array.mele_names)));
        names.addAll(Arrays.asList(game.getResources().getStringArray(R.array.female_names)));
        assertEquals("شما", game.nameSouth.getText().toString());
        for (TextView name : new TextView[]{game.nameEast, game.nameNorth, game.nameWest})
            assertTrue(names.contains(name.getText().toString()));

        playUntil(game, () -> dealt(game));
        HokmGame round = game.round;
        // The toast text is the hakem string followed directly by the hakem's name.
        assertTrue(ShadowToast.showedToast(game.getString(R.string.hakem) + round.players.get(round.hakem).name));
        // Crowns are ordered by seat: 0 east, 1 north, 2 west. South, seat 3, has none, so only
        // seats 0 to 2 are checked and exactly the hakem's crown must be visible.
        View[] crowns = {game.crownEast, game.crownNorth, game.crownWest, null};
        for (int seat = 0; seat < 3; seat++)
            assertEquals(seat == round.hakem, crowns[seat].getVisibility() == View.VISIBLE);
        assertTrue(round.hokm >= 1 && round.hokm <= 4);
        assertEquals(View.VISIBLE, game.hokmLayout.getVisibility());
        int cards = round.tableCards.size();
        for (Player p : round.players)
            cards += p.hand.size();
        // The table plus the four hands must hold all 52 cards, so no card is lost or dealt twice.
        assertEquals(52, cards);
        List<Card> south = round.players.get(3).hand;
        // South's hand is sorted in descending order by suit, then by value. A club 3 (4, 3) comes
        // before a spade ace (2, 14), and within a suit higher values come first.
        for (int i = 1; i < south.size(); i++) {
            Card a = south.get(i - 1), b = south.get(i);
            assertTrue(a.type > b.type || a.type == b.type && a.value > b.value);
        }
    }

    @Test
    public void southAsHakemChoosesHokmInDialog() throws Exception {
        GameActivity game = newGame();
        // west's team loses the hand, so the hakem passes to south for hand 2
        game.round.hakem = 2;
        // Us are the odd seats, so seven tricks for us against hakem 2 makes west's team lose the
        // hand.
        game.round.pointsUs = 7;
        game.roundListener.onFinished();
        assertEquals(3, game.round.hakem);
        assertEquals(2, game.round.handNumber);
        playUntil(game, () -> ShadowDialog.getLatestDialog() instanceof SuitPickerDialog && ShadowDialog.getLatestDialog().isShowing());
        // The hakem is asked for the hokm after seeing only its first five cards.
        assertEquals(5, game.round.players.get(3).hand.size());
        // The spades button sets hokm 2, matching the suit numbering in Card, and the choice must
        // survive the rest of the deal.
        ShadowDialog.getLatestDialog().findViewById(R.id.spades).performClick();
        assertEquals(2, game.round.hokm);
        playUntil(game, () -> dealt(game));
        assertEquals(2, game.round.hokm);
    }

    @Test
    public void southPlaysOnlyLegalCardsOnItsTurn() throws Exception {
        GameActivity game = newGame();
        playUntil(game, () -> dealt(game));
        HokmGame round = game.round;
        List<Card> south = round.players.get(3).hand;
        // out of turn a tap does nothing
        if (round.hakem != 3) {
            // Unless south is hakem and leads, it is not south's turn yet, so the tap must leave
            // all 13 cards in hand.
            south.get(0).view.performClick();
            assertEquals(13, south.size());
        }
        // wait for a turn where south must follow a suit it holds
        boolean tested = false;
        // Keeps playing tricks until a turn offers an illegal card to tap, or until south has only
        // its last card left.
        while (!tested && south.size() > 1) {
            playUntil(game, () -> (boolean) field(game.round, "allowedToPlay"));
            for (Card c : new ArrayList<>(south))
                if (!round.getLegalCards(south).contains(c)) {
                    // Tapping an illegal card must show the not-allowed toast and keep the card in
                    // hand.
                    c.view.performClick();
                    assertEquals(game.getString(R.string.kart_gheire_mojaz), ShadowToast.getTextOfLatestToast());
                    assertTrue(south.contains(c));
                    tested = true;
                    break;
                }
            int before = south.size();
            // Then plays a legal card and waits until the hand is one card smaller, so the next
            // pass starts from a settled turn.
            round.getLegalCards(south).get(0).view.performClick();
            playUntil(game, () -> south.size() == before - 1);
        }
        assertTrue(tested);
        playUntil(game, () -> round.tableCards.isEmpty());
        // one pile marker a trick, numbered by the winning team's count; the last opens its trick
        List<View> piles = (List<View>) field(round, "playedViews");
        // There is one pile marker for each trick taken so far.
        assertEquals(round.pointsUs + round.pointsThem, piles.size());
        int winner = (int) field(round, "lastTrickWinner");
        View pile = piles.get(piles.size() - 1);
        // Odd seats are south's team, so the last winner's parity picks which count the marker
        // shows. For example, winner 3 with pointsUs 4 shows "4".
        assertEquals(String.valueOf(winner % 2 == 1 ? round.pointsUs : round.pointsThem), ((TextView) pile.findViewById(R.id.num)).getText().toString());
        ImageView back = pile.findViewById(R.id.image);
        // The marker's back image must be laid out at the played-card dimensions and carry a
        // drawable.
        assertEquals(game.getResources().getDimensionPixelSize(R.dimen.played_cards_height), back.getHeight());
        assertEquals(game.getResources().getDimensionPixelSize(R.dimen.played_cards_width), back.getWidth());
        assertNotNull(back.getDrawable());
        // Tapping the newest pile opens the dialog that shows that trick's cards.
        pile.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LastTrickDialog);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lays text out in real glyph widths
    public void handEndShowsScoresThenScoresTheHand() throws Exception {
        GameActivity game = newGame();
        playUntil(game, () -> scoresDialog(game) != null);
        HokmGame round = game.round;
        // The scores dialog appears when the hand ends, which happens as soon as one team has
        // seven tricks.
        assertTrue(round.pointsUs == 7 || round.pointsThem == 7);
        // The hand is recorded as the first entry of a JSON array kept in settings.
        JSONArray history = new JSONArray(SettingsPrefs.getInstance(game).getString("game_history", "[]"));
        assertEquals(1, history.getJSONObject(0).getInt("num"));
        View dialog = scoresDialog(game).getView();
        ViewPager pager = dialog.findViewById(R.id.viewpager);
        FragmentTabHost tabs = dialog.findViewById(R.id.tab);
        // Switching tabs must move the pager to the same page.
        tabs.setCurrentTab(1);
        assertEquals(1, pager.getCurrentItem());
        // Idling lets the pager create its fragments' views before their lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView totals = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.game_history);
        ListView tricks = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.game_history);
        // The totals page holds one row per hand so far, and the tricks page holds one row per
        // trick played.
        assertEquals(1, totals.getAdapter().getCount());
        assertEquals(round.pointsUs + round.pointsThem, tricks.getAdapter().getCount());
        // each trick's label: its name, then the running score
        TextView label = tricks.getChildAt(0).findViewById(R.id.hand_number);
        // The label is laid out on two lines, which is why the test needs native graphics to
        // measure real text.
        assertEquals(2, label.getLineCount());
        // the winner's card is green, as the legend says
        Trick first = ((List<Trick>) field(round, "tricks")).get(0);
        int[] cardViews = {R.id.card_right, R.id.card_top, R.id.card_left, R.id.card_bottom};
        // Card slots are indexed by seat: right is east 0, top north 1, left west 2, bottom south
        // 3. The winner's slot background is 0x8000FF00, half-transparent green in ARGB.
        assertEquals(0x8000FF00, ((ColorDrawable) tricks.getChildAt(0).findViewById(cardViews[first.winnerSeat]).getBackground()).getColor());
        View historyPage = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        assertTrue(((TextView) historyPage.findViewById(R.id.trick_winner)).getText().toString().startsWith("سبز"));

        // Dismissing the dialog adds the hand's points to the match totals, which must equal the
        // totals saved in history and the score shown on screen.
        dialog.findViewById(R.id.dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(history.getJSONObject(0).getInt("total0"), game.pointsUsCount);
        assertEquals(history.getJSONObject(0).getInt("total1"), game.pointsThemCount);
        assertEquals(String.valueOf(game.pointsUsCount), game.pointsUs.getText().toString());
        // Dismissal also starts hand 2, which must then deal normally.
        assertEquals(2, game.round.handNumber);
        playUntil(game, () -> dealt(game));
    }

    @Test
    public void scoresOpenWithNoTricksWhenTheSaveIsGone() throws Exception {
        GameActivity game = newGame();
        playUntil(game, () -> field(game.round, "state") == HokmGame.GameState.HAND_IS_OVER);
        // The tricks page is built from the save file, so deleting it after the hand ends must
        // leave that page empty instead of failing.
        DataFiles.getSaveFile(game).delete();
        playUntil(game, () -> scoresDialog(game) != null);
        ViewPager pager = scoresDialog(game).getView().findViewById(R.id.viewpager);
        ListView tricks = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.game_history);
        assertEquals(0, tricks.getAdapter().getCount());
    }

    @Test
    public void matchEndsAtSevenPoints() throws Exception {
        GameActivity game = newGame();
        // Both teams are one point short, so whichever team scores this hand ends the match.
        game.pointsUsCount = 6;
        game.pointsThemCount = 6;
        playUntil(game, () -> scoresDialog(game) != null);
        scoresDialog(game).getView().findViewById(R.id.dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean won = game.pointsUsCount == 7;
        Dialog finished = ShadowDialog.getLatestDialog();
        assertEquals(won ? "شما برنده شدید!" : "شما باختید :(", ((TextView) finished.findViewById(R.id.dialog_title)).getText().toString());
        // South's team is south with seat 1, and the other team is seats 0 and 2.
        assertEquals("شما و " + game.players.get(1).name, ((TextView) finished.findViewById(R.id.name0)).getText().toString());
        assertEquals(game.players.get(0).name + " و " + game.players.get(2).name, ((TextView) finished.findViewById(R.id.name1)).getText().toString());
        assertEquals(String.valueOf(game.pointsThemCount), ((TextView) finished.findViewById(R.id.score1)).getText().toString());
        // The sound pool is read by reflection. A win must play the yes sound and a loss the no
        // sound.
        ShadowSoundPool sounds = shadowOf((android.media.SoundPool) field(SoundEffects.getInstance(game), "soundPool"));
        assertTrue(sounds.wasResourcePlayed(won ? R.raw.yes : R.raw.no));
        // The saved game is deleted once the match is over.
        assertFalse(DataFiles.getSaveFile(game).exists());
        // The dialog's button_1 closes the game activity.
        finished.findViewById(R.id.button_1).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void backTwiceLeavesTheGame() {
        GameActivity game = newGame();
        // The first back press only warns with a toast. The second finishes the activity and
        // clears running.
        game.onBackPressed();
        assertEquals(game.getString(R.string.press_agin_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        assertTrue(game.isFinishing());
        assertFalse(game.running);
    }

    /**
     * Reads the arguments as type and value pairs, so cards(1, 5, 2, 9) gives Card.of(1, 5) and
     * Card.of(2, 9). An odd count throws at the last index.
     */
    static List<Card> cards(int... typeValues) {
        List<Card> cards = new ArrayList<>();
        for (int i = 0; i < typeValues.length; i += 2)
            cards.add(Card.of(typeValues[i], typeValues[i + 1]));
        return cards;
    }

    static HokmGame rules(int hokm, List<Card> table) {
        // The activity is built but not set up, and the second argument is null; only the rule
        // methods are used on this object.
        HokmGame rules = new HokmGame(Robolectric.buildActivity(GameActivity.class).get(), null);
        rules.hokm = hokm;
        rules.tableCards = table;
        return rules;
    }

    @Test
    public void legalCardsFollowTheLeadSuit() {
        // The hand holds hearts 5, spades 9 and hearts 12, with spades as hokm.
        List<Card> hand = cards(1, 5, 2, 9, 1, 12);
        // On an empty table every card is legal.
        assertEquals(hand, rules(2, cards()).getLegalCards(hand));
        // A hearts lead allows only the hearts, and a diamonds lead, which the hand cannot follow,
        // allows the whole hand.
        assertEquals(cards(1, 5, 1, 12), rules(2, cards(1, 10)).getLegalCards(hand));
        assertEquals(hand, rules(2, cards(3, 10)).getLegalCards(hand));
    }

    @Test
    public void trickGoesToTheHighestHokmElseTheHighestOfTheLeadSuit() {
        // The argument is the leader, and table index k belongs to seat (leader + k) % 4. Here the
        // spade 3 trumps at index 2, so the winner is seat (1 + 2) % 4 = 3. With clubs as hokm in
        // the next line, the heart ace at index 3 wins for seat (1 + 3) % 4 = 0.
        assertEquals(3, rules(2, cards(1, 10, 1, 13, 2, 3, 1, 14)).findTrickWinner(1));
        assertEquals(0, rules(4, cards(1, 10, 1, 13, 2, 3, 1, 14)).findTrickWinner(1));
        // The diamond ace neither follows hearts nor is hokm, so the heart 6 at index 2 wins for
        // seat 2. Next, the spade 10 at index 1 is the highest hokm, giving seat (2 + 1) % 4 = 3.
        assertEquals(2, rules(4, cards(1, 5, 3, 14, 1, 6, 2, 2)).findTrickWinner(0));
        assertEquals(3, rules(2, cards(2, 3, 2, 10, 1, 14, 2, 5)).findTrickWinner(2));
    }

    @Test
    public void handIsScoredAndHakemRotates() {
        GameActivity game = newGame();
        // tricks us, tricks them, hakem -> points us, points them, next hakem
        int[][] hands = {{7, 3, 1, 1, 0, 1}, {7, 0, 3, 2, 0, 3}, {7, 0, 0, 3, 0, 1}, {2, 7, 0, 0, 1, 0}, {0, 7, 1, 0, 3, 2}, {0, 7, 2, 0, 2, 2}};
        // Each row is checked with totals reset to zero. Row {7, 3, 1, 1, 0, 1}: us hold the hakem
        // and win 7 to 3, scoring 1 point, and hakem 1 stays. Row {7, 0, 0, 3, 0, 1}: hakem 0's
        // team takes no tricks, so us score 3 and the hakem passes to seat 1.
        for (int[] hand : hands) {
            game.pointsUsCount = game.pointsThemCount = 0;
            game.round.pointsUs = hand[0];
            game.round.pointsThem = hand[1];
            game.round.hakem = hand[2];
            game.roundListener.onFinished();
            assertEquals(hand[3], game.pointsUsCount);
            assertEquals(hand[4], game.pointsThemCount);
            assertEquals(hand[5], game.round.hakem);
        }
    }

    @Test
    public void strategyPlaysLegalCardsWhateverTheDeal() {
        for (int n = 0; n < 20; n++) {
            List<Card> deck = Card.newDeck();
            // hokm is 0 until seat 0 picks it below.
            HokmGame rules = rules(0, new ArrayList<>());
            PlayerStrategy[] seats = new PlayerStrategy[4];
            List<List<Card>> hands = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Each seat gets thirteen consecutive cards of the shuffled deck.
                hands.add(new ArrayList<>(deck.subList(13 * i, 13 * i + 13)));
                seats[i] = new PlayerStrategy();
                seats[i].setPosition(i);
            }
            // the hakem names the suit it holds most of in its first five
            rules.hokm = seats[0].chooseHokm(hands.get(0).subList(0, 5));
            for (int type = 1; type <= 4; type++)
                assertTrue(count(hands.get(0).subList(0, 5), type) <= count(hands.get(0).subList(0, 5), rules.hokm));
            for (int i = 0; i < 4; i++) {
                seats[i].setHokm(rules.hokm);
                seats[i].yourCardsAre(hands.get(i));
            }
            int leader = 0;
            for (int trick = 0; trick < 13; trick++) {
                rules.tableCards.clear();
                for (int k = 0; k < 4; k++) {
                    int seat = (leader + k) % 4;
                    Card card = seats[seat].getNextAction();
                    // Every card must be legal for the seat's remaining hand against the cards
                    // already on the table.
                    assertTrue(rules.getLegalCards(hands.get(seat)).contains(card));
                    hands.get(seat).remove(card);
                    rules.tableCards.add(card);
                    // Every seat is told, including the one that played. PlayerStrategy removes
                    // its own card from its hand only through this call.
                    for (PlayerStrategy s : seats)
                        s.onCardPlayed(seat, card);
                }
                // The trick's winner leads the next one.
                leader = rules.findTrickWinner(leader);
            }
            // Clears the shared instances so the next deal starts from a fresh cache.
            Card.reset();
        }
    }

    static int count(List<Card> cards, int type) {
        int n = 0;
        for (Card c : cards)
            if (c.type == type)
                n++;
        return n;
    }

    @Test
    public void strategyLetsItsPartnerWinElseWinsCheaply() {
        PlayerStrategy south = new PlayerStrategy();
        // seats 0, 1 (the partner) and 2 have played
        south.restoreState(new ArrayList<>(), cards(3, 5, 3, 14, 3, 7), cards(3, 9, 3, 2, 2, 4), 3, 2, 0, 3);
        // Diamonds are led and partner seat 1's ace holds the trick, since table size 3 minus
        // winner index 1 is 2. So south just follows with its lowest diamond, the 2.
        assertEquals(Card.of(3, 2), south.getNextAction());
        south.restoreState(new ArrayList<>(), cards(3, 5, 3, 6, 3, 7), cards(3, 9, 3, 12, 2, 4), 3, 2, 0, 3);
        // Opponent seat 2 holds the trick with the diamond 7, and both the 9 and the queen beat
        // it, so the cheaper 9 is played.
        assertEquals(Card.of(3, 9), south.getNextAction());
        south.restoreState(new ArrayList<>(), cards(1, 10, 1, 12, 1, 13), cards(3, 9, 2, 12, 2, 4), 3, 2, 0, 3);
        // South holds no hearts, so its whole hand is available. With spades as hokm, both the
        // spade queen and the spade 4 beat the king, and the 4 costs 104 against the queen's 112.
        assertEquals(Card.of(2, 4), south.getNextAction());
    }
}
