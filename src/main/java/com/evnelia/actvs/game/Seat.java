package com.evnelia.actvs.game;

import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.classes.Trick;

import java.util.List;

/**
 * The player behind one seat of the table, told of the game as it goes and asked for its moves.
 */
public interface Seat {
    void setPosition(int position);
    void setHakem(int hakem);
    void setHokm(int hokm);
    void yourCardsAre(List<Card> hand);
    void onCardPlayed(int seat, Card card);
    Card getNextAction();
    int chooseHokm(List<Card> hand);
    void restoreState(List<Trick> tricks, List<Card> tableCards, List<Card> hand, int turn, int hokm, int hakem, int position);
}
