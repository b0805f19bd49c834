/*
 * Per-round record of two scores, two running totals, an outcome code and the hand number, with a
 * text label for the outcome.
 */
package com.evnelia.actvs.classes;

public class RoundResult {

    public int[] scores = new int[2];
    public int[] totals = new int[2];
    public int result = 0;
    public int handNumber;

    /**
     * Maps outcome codes 0, 1 and 2 to fixed labels; any other code yields an empty string.
     */
    public String getLabel() {
        switch (result) {
            case 0:
                return "—";
            case 1:
                return "کت";
            case 2:
                return "حاکم\u200cکت";
            default:
                return "";
        }
    }

    /**
     * Equality compares only handNumber; scores, totals and result are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RoundResult)) {
            return false;
        } else {
            return this.handNumber == ((RoundResult) obj).handNumber;
        }
    }
}
