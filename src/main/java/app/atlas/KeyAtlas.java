/*
 * Builds a new HashMap on each call that maps single-character key labels to Android Rect regions,
 * each given as left, top, right and bottom pixel edges. The map is raw-typed, so callers cast
 * each value back to Rect. Only uppercase letters are keys, so looking up a lowercase letter
 * returns null from get.
 */
package app.atlas;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

public final class KeyAtlas {
    public static Map createKeyRects() {
        Map map = new HashMap();
        // A Rect's width is right minus left and its height is bottom minus top, so this one is 70
        // − 3 = 67 wide and 83 − 2 = 81 high.
        map.put("Q", new Rect(3, 2, 70, 83));
        map.put("W", new Rect(88, 3, 182, 69));
        map.put("E", new Rect(198, 4, 255, 67));
        map.put("R", new Rect(275, 4, 344, 67));
        map.put("T", new Rect(356, 3, 414, 67));
        map.put("Y", new Rect(432, 3, 501, 67));
        map.put("U", new Rect(516, 4, 582, 68));
        map.put("I", new Rect(599, 4, 635, 67));
        map.put("O", new Rect(654, 3, 722, 68));
        map.put("P", new Rect(740, 4, 794, 67));
        // The second band of regions has tops near 82 to 84; Z closes this band after L, and X
        // opens the next one.
        map.put("A", new Rect(1, 83, 67, 147));
        map.put("S", new Rect(87, 82, 133, 149));
        map.put("D", new Rect(152, 84, 216, 147));
        map.put("F", new Rect(236, 84, 291, 147));
        map.put("G", new Rect(310, 82, 380, 148));
        map.put("H", new Rect(396, 83, 468, 148));
        map.put("J", new Rect(483, 84, 532, 148));
        map.put("K", new Rect(547, 83, 621, 148));
        map.put("L", new Rect(634, 84, 694, 147));
        map.put("Z", new Rect(713, 84, 774, 147));
        map.put("X", new Rect(1, 153, 69, 218));
        map.put("C", new Rect(86, 152, 149, 218));
        map.put("V", new Rect(166, 153, 234, 219));
        map.put("B", new Rect(250, 154, 309, 217));
        map.put("N", new Rect(328, 154, 393, 219));
        map.put("M", new Rect(411, 154, 498, 218));
        // Digits 1 to 4 share the third band with the last letters, and 5 to 0 start the band
        // after it.
        map.put("1", new Rect(518, 152, 556, 217));
        map.put("2", new Rect(577, 152, 620, 217));
        map.put("3", new Rect(640, 152, 682, 218));
        map.put("4", new Rect(704, 152, 747, 217));
        map.put("5", new Rect(2, 224, 45, 288));
        map.put("6", new Rect(66, 222, 110, 288));
        map.put("7", new Rect(129, 224, 172, 288));
        map.put("8", new Rect(192, 223, 234, 288));
        map.put("9", new Rect(253, 222, 298, 288));
        map.put("0", new Rect(317, 222, 361, 288));
        // Punctuation regions share no common top or height: ',' spans 270 to 302 while '/' spans
        // 222 to 288, so each key is placed by its own Rect and not by a row height.
        map.put(",", new Rect(380, 270, 401, 302));
        map.put(".", new Rect(422, 270, 440, 288));
        map.put("/", new Rect(458, 222, 488, 288));
        map.put(";", new Rect(508, 241, 529, 302));
        map.put("'", new Rect(555, 221, 573, 255));
        map.put("[", new Rect(601, 224, 624, 304));
        map.put("]", new Rect(642, 224, 666, 303));
        // The key is the single backslash character, which the literal has to escape.
        map.put("\\", new Rect(688, 222, 719, 288));
        map.put("-", new Rect(733, 257, 764, 271));
        map.put("=", new Rect(2, 333, 53, 358));
        map.put("<", new Rect(71, 321, 122, 369));
        map.put(">", new Rect(139, 322, 192, 369));
        map.put("?", new Rect(212, 312, 251, 378));
        map.put(":", new Rect(278, 331, 297, 378));
        map.put("\"", new Rect(326, 312, 364, 345));
        map.put("{", new Rect(394, 311, 423, 395));
        map.put("}", new Rect(444, 312, 472, 395));
        map.put("|", new Rect(499, 312, 512, 396));
        map.put("+", new Rect(533, 319, 585, 371));
        map.put("_", new Rect(599, 386, 650, 397));
        map.put(")", new Rect(664, 311, 694, 395));
        map.put("(", new Rect(714, 312, 745, 396));
        map.put("*", new Rect(5, 397, 43, 435));
        map.put("&", new Rect(66, 397, 138, 463));
        map.put("^", new Rect(161, 397, 205, 434));
        map.put("%", new Rect(231, 397, 314, 465));
        map.put("$", new Rect(337, 397, 380, 468));
        map.put("#", new Rect(397, 397, 445, 464));
        map.put("@", new Rect(464, 397, 545, 481));
        map.put("!", new Rect(567, 397, 588, 463));
        map.put("`", new Rect(611, 397, 634, 416));
        map.put("~", new Rect(658, 426, 710, 446));
        // The space key is stored under a one-space string, so a label must be passed unchanged,
        // not trimmed, to find it.
        map.put(" ", new Rect(12, 299, 67, 319));
        return map;
    }
}
