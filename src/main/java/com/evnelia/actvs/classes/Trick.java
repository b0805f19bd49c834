/*
 * Records one trick of four cards with its starting and winning seats, and treats two tricks as
 * equal when their cards match in order.
 */
package com.evnelia.actvs.classes;

public class Trick {

    public Card[] cards = new Card[4];
    public int starterSeat;
    public int winnerSeat;
    private String key;

    /**
     * Expects at least four non-null cards. The key concatenates each card's type and then its
     * value as decimals, so type 1 with value 12 contributes "112".
     */
    public Trick(Card[] cards, int starterSeat, int winnerSeat) {
        System.arraycopy(cards, 0, this.cards, 0, 4);
        this.starterSeat = starterSeat;
        this.winnerSeat = winnerSeat;
        key = "";
        for (Card card : cards) {
            key += String.format("%d%d" , card.type , card.value);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Trick)) {
            return false;
        } else {
            return key.equals(((Trick) obj).key);
        }
    }
}
