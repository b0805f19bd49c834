package com.evnelia.actvs.ai.agent.impl;

import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.classes.Trick;
import com.evnelia.actvs.game.Seat;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple player: it follows suit when it can, wins a trick as cheaply as it can unless its
 * partner already holds it, trumps when it can't follow, and otherwise throws its lowest card.
 */
public class PlayerStrategy implements Seat {

    private int position;
    private int hakem;
    private int hokm;
    private List<Card> hand = new ArrayList<>();
    // the trick in play, in play order
    private List<Card> table = new ArrayList<>();

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void setHakem(int hakem) {
        this.hakem = hakem;
    }

    @Override
    public void setHokm(int hokm) {
        this.hokm = hokm;
    }

    @Override
    public synchronized void yourCardsAre(List<Card> hand) {
        this.hand = new ArrayList<>(hand);
        table.clear();
    }

    @Override
    public synchronized void onCardPlayed(int seat, Card card) {
        if (table.size() == 4)
            table.clear();
        table.add(card);
        if (seat == position)
            hand.remove(card);
    }

    /**
     * The suit with the most cards, the higher values breaking a tie.
     */
    @Override
    public int chooseHokm(List<Card> hand) {
        int best = 1;
        int bestScore = -1;
        for (int type = 1; type <= 4; type++) {
            int score = 0;
            for (Card c : hand)
                if (c.type == type)
                    score += 100 + c.value;
            if (score > bestScore) {
                best = type;
                bestScore = score;
            }
        }
        return best;
    }

    @Override
    public synchronized Card getNextAction() {
        if (hand.isEmpty())
            return null;
        if (table.size() == 4)
            table.clear();
        if (table.isEmpty()) {
            // lead an ace of a plain suit if there is one, else the lowest card
            for (Card c : hand)
                if (c.value == 14 && c.type != hokm)
                    return c;
            return lowest(hand);
        }
        int winner = 0;
        for (int j = 1; j < table.size(); j++)
            if (beats(table.get(j), table.get(winner)))
                winner = j;
        Card best = table.get(winner);
        // the partner played two cards before this seat
        boolean partnerWins = table.size() - winner == 2;
        List<Card> suit = new ArrayList<>();
        for (Card c : hand)
            if (c.type == table.get(0).type)
                suit.add(c);
        List<Card> choices = suit.isEmpty() ? hand : suit;
        if (!partnerWins) {
            List<Card> winning = new ArrayList<>();
            for (Card c : choices)
                if (beats(c, best))
                    winning.add(c);
            if (!winning.isEmpty())
                return lowest(winning);
        }
        return lowest(choices);
    }

    @Override
    public synchronized void restoreState(List<Trick> tricks, List<Card> tableCards, List<Card> hand, int turn, int hokm, int hakem, int position) {
        this.hand = new ArrayList<>(hand);
        this.table = new ArrayList<>(tableCards);
        this.hokm = hokm;
        this.hakem = hakem;
        this.position = position;
    }

    // whether a card played later takes the trick from best
    private boolean beats(Card c, Card best) {
        if (best.type == hokm)
            return c.type == hokm && c.value > best.value;
        return c.type == hokm || c.type == best.type && c.value > best.value;
    }

    // the card cheapest to give away: plain suits before hokm, then the lower value
    private Card lowest(List<Card> cards) {
        Card low = cards.get(0);
        for (Card c : cards)
            if (cost(c) < cost(low))
                low = c;
        return low;
    }

    private int cost(Card c) {
        return (c.type == hokm ? 100 : 0) + c.value;
    }
}
