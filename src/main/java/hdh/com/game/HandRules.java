/*
 * Checks whether a set of card ids forms a legal combination (isValid) and whether one combination
 * tops another (beats). The public methods rely on private shape tests for straights, runs of
 * consecutive pairs, four of a kind and bombs. Most branches sort the given arrays in place, so a
 * caller's array comes back reordered. Rank 12, which covers ids 48 to 51, is kept out of
 * three-card straights and pair runs.
 */
package hdh.com.game;

import java.util.Arrays;

// A card id divided by 4 is its rank, the id modulo 4 its suit.
public final class HandRules {
    /**
     * Returns true only for three or more cards whose sorted ranks rise by exactly one at each
     * step: ids 4, 8, 12 give ranks 1, 2, 3 and pass, while 4, 5, 8 give ranks 1, 1, 2 and fail at
     * the second card.
     */
    private static boolean isSequence(int[] tile) {
        boolean result = true;
        if (tile.length >= 3) {
            Arrays.sort(tile);
            int i = 0;
            byte p2 = (byte) (tile[0] / 4);
            for (i = 1; i < tile.length; i++) {
                byte p1 = (byte) (tile[i] / 4);
                if (p1 != p2 + 1) {
                    return false;
                }
                p2++;
            }
            if (i >= tile.length) {
                return result;
            }
        }
        return false;
    }

    /**
     * newHand and handSize matter only for a single card; an empty array falls through to the "<
     * 3" branch and is rejected.
     */
    protected static boolean isValid(int[] tile, boolean newHand, int handSize) {
        boolean result = true;
        if (tile.length == 1) {
            // Card 0 alone is refused unless newHand is set or handSize is 1.
            if (tile[0] == 0 && !newHand && handSize != 1) {
                result = false;
            }
        } else if (tile.length == 2) {
            if ((byte) (tile[0] / 4) != (byte) (tile[1] / 4)) {
                result = false;
            }
        } else if (tile.length == 3) {
            // Three cards pass as a triple or as a straight whose top rank is not 12: ids 36, 40,
            // 44 (ranks 9, 10, 11) pass, while ids 40, 44, 48 (ranks 10, 11, 12) fail.
            Arrays.sort(tile);
            byte p1 = (byte) (tile[0] / 4);
            byte p2 = (byte) (tile[1] / 4);
            byte p3 = (byte) (tile[2] / 4);
            if (!((p1 + 1 == p2 && p2 + 1 == p3 && p3 != (byte) 12) || (p1 == p2 && p2 == p3))) {
                result = false;
            }
        } else if (tile.length == 4) {
            Arrays.sort(tile);
            if (!isFourOfAKind(tile)) {
                if (!isSequence(tile)) {
                    result = false;
                }
            }
        } else if (tile.length == 6) {
            // Six or eight cards may form a run of pairs or a plain straight; lengths 5, 7 and 9
            // or more reach the final branch and must be straights.
            Arrays.sort(tile);
            if (!isThreePairs(tile)) {
                if (!isSequence(tile)) {
                    result = false;
                }
            }
        } else if (tile.length == 8) {
            Arrays.sort(tile);
            if (!isFourPairs(tile)) {
                if (!isSequence(tile)) {
                    result = false;
                }
            }
        } else if (tile.length < 3) {
            result = false;
        } else {
            Arrays.sort(tile);
            if (!isSequence(tile)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True means c2 beats c1. A single loses to any single with a higher id, so suit breaks ties
     * between equal ranks: c1 = {10} and c2 = {11} give true. A single above 47 also loses to a
     * bomb, three pairs or four pairs.
     */
    protected static boolean beats(int[] c1, int[] c2) {
        boolean result = true;
        if (c1.length == 1) {
            int cid = c1[0];
            if (!(c2.length == 1 && cid < c2[0])) {
                if (cid <= 47) {
                    result = false;
                } else if (c2.length == 4 && isBomb(c2)) {
                } else {
                    if (c2.length == 6 && isThreePairs(c2)) {
                    } else if (c2.length == 8 && isFourPairs(c2)) {
                    } else {
                        result = false;
                    }
                }
            }
        } else if (c1.length == 2) {
            // Only c2 is sorted, and only c1's rank is read, which is the same for both cards of a
            // pair. c2 wins with a higher-ranked pair, or with the same rank when its top card has
            // suit 3: {20, 21} loses to {22, 23}.
            if (c1.length == 2 && c2.length == 2) {
                Arrays.sort(c2);
                byte p11 = (byte) (c1[0] / 4);
                if (p11 == ((byte) (c1[1] / 4))) {
                    byte p21 = (byte) (c2[0] / 4);
                    byte p22 = (byte) (c2[1] / 4);
                    if (p21 == p22) {
                        if ((p21 > p11 && p21 == p22) || (p21 == p11 && p21 == p22 && c2[1] % 4 == 3)) {
                            return result;
                        }
                    }
                }
            } else if (c1.length == 2 && c1[0] > 47 && c1[1] > 47) {
                if ((c2.length == 4 && isBomb(c2)) || (c2.length == 8 && isFourPairs(c2))) {
                    return result;
                }
            }
            result = false;
        } else if (c1.length == 3) {
            if (c1.length == 3 && c2.length == 3) {
                Arrays.sort(c1);
                Arrays.sort(c2);
                byte p14 = (byte) (c1[0] / 4);
                byte p15 = (byte) (c1[1] / 4);
                byte p16 = (byte) (c1[2] / 4);
                byte p21 = (byte) (c2[0] / 4);
                byte p22 = (byte) (c2[1] / 4);
                byte p23 = (byte) (c2[2] / 4);
                // Two triples compare by rank alone. Two three-card straights, each topping out
                // below rank 12, compare by top id, so {12, 16, 20} loses to {13, 17, 21}. A
                // triple set against a straight gives false.
                if (!(p14 == p15 && p15 == p16 && p21 == p22 && p22 == p23)) {
                    if (!(p14 + 1 == p15 && p15 + 1 == p16 && p16 != (byte) 12 && p21 + 1 == p22 && p22 + 1 == p23 && p23 != (byte) 12)) {
                        result = false;
                    } else if (!(p23 > p16 || c1[2] < c2[2])) {
                        result = false;
                    }
                } else if (p23 <= p16) {
                    result = false;
                }
            } else {
                result = false;
            }
        } else if (c1.length == 4) {
            if (c1.length == 4 && c2.length == 4) {
                Arrays.sort(c1);
                Arrays.sort(c2);
                // Four of a kind loses to a higher four of a kind (c1's top id below c2's lowest)
                // or to four pairs; a four-card straight loses only to another with a higher top
                // id.
                if ((isFourOfAKind(c1) && isFourOfAKind(c2) && c1[c1.length - 1] < c2[0])
                        || (isSequence(c1) && isSequence(c2) && c1[c1.length - 1] < c2[c2.length - 1])) {
                    return result;
                }
            }
            if (!(c1.length == 4 && c2.length == 8 && isFourOfAKind(c1) && isFourPairs(c2))) {
                result = false;
            }
        } else if (c1.length == 6) {
            if (c1.length == 6 && c2.length == 6) {
                Arrays.sort(c1);
                Arrays.sort(c2);
                if (!((isThreePairs(c1) && isThreePairs(c2) && c1[c1.length - 1] < c2[c2.length - 1]) || (isSequence(c1) && isSequence(c2) && c1[c1.length - 1] < c2[c2.length - 1]))) {
                    result = false;
                }
            } else if (!(c1.length == 6 && c2.length == 4 && isThreePairs(c1) && isFourOfAKind(c2))) {
                if (!(c1.length == 6 && c2.length == 8 && isThreePairs(c1) && isFourPairs(c2))) {
                    result = false;
                }
            }
        } else if (c1.length == 8) {
            if (c1.length == 8 && c2.length == 8) {
                Arrays.sort(c1);
                Arrays.sort(c2);
                if (!((isFourPairs(c1) && isFourPairs(c2) && c1[c1.length - 1] < c2[c2.length - 1]) || (isSequence(c1) && isSequence(c2) && c1[c1.length - 1] < c2[c2.length - 1]))) {
                    result = false;
                }
            } else {
                result = false;
            }
        } else if (c1.length < 3) {
            result = false;
        } else {
            // A straight of 5, 7, or 9 or more cards loses only to a straight of the same length
            // with a higher top id.
            if (c1.length >= 3 && c2.length >= 3) {
                Arrays.sort(c1);
                Arrays.sort(c2);
                if (!(isSequence(c1) && isSequence(c2) && c1.length == c2.length && c1[c1.length - 1] < c2[c2.length - 1])) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Needs pairs at sorted positions 0-1, 2-3 and 4-5, with ranks rising by one and a top rank
     * other than 12: ids 8, 9, 12, 13, 16, 17 pass.
     */
    private static boolean isThreePairs(int[] c) {
        boolean result = true;
        if (c.length == 6) {
            Arrays.sort(c);
            byte p1 = (byte) (c[0] / 4);
            byte p2 = (byte) (c[2] / 4);
            byte p3 = (byte) (c[4] / 4);
            if (p1 == ((byte) (c[1] / 4)) && p2 == ((byte) (c[3] / 4)) && p3 == ((byte) (c[5] / 4))) {
                byte p1a = ++p1;
                if (p1a == p2) {
                    byte p2a = ++p1a;
                    if (p2a == p3 && p3 != (byte) 12) {
                        return result;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies the same test to four consecutive pairs, again with a top rank other than 12.
     */
    private static boolean isFourPairs(int[] c) {
        boolean result = true;
        if (c.length == 8) {
            Arrays.sort(c);
            byte p1 = (byte) (c[0] / 4);
            byte p2 = (byte) (c[2] / 4);
            byte p3 = (byte) (c[4] / 4);
            byte p4 = (byte) (c[6] / 4);
            if (p1 == ((byte) (c[1] / 4)) && p2 == ((byte) (c[3] / 4)) && p3 == ((byte) (c[5] / 4)) && p4 == ((byte) (c[7] / 4))) {
                byte p1a = ++p1;
                if (p1a == p2) {
                    byte p2a = ++p1a;
                    if (p2a == p3) {
                        p2a = (byte) (p2a + 1);
                        if (p2a == p4 && p4 != (byte) 12) {
                            return result;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A bomb is four of a kind of any rank except 12.
     */
    private static boolean isBomb(int[] c) {
        if (c.length == 4) {
            Arrays.sort(c);
            if (isFourOfAKind(c)) {
                if (((byte) (c[c.length - 1] / 4)) != (byte) 12) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After sorting, the lowest id must have suit 0 and each following id must be one more, so
     * only the four suits of a single rank pass: 20, 21, 22, 23 passes, while 21, 22, 23, 24
     * fails.
     */
    private static boolean isFourOfAKind(int[] c) {
        boolean result = true;
        if (c.length == 4) {
            Arrays.sort(c);
            if ((c[0] == 0 || c[0] % 4 == 0) && c[1] == c[0] + 1 && c[2] == c[1] + 1 && c[3] == c[2] + 1) {
                return result;
            }
        }
        return false;
    }
}
