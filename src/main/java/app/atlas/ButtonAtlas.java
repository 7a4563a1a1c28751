/*
 * Builds a new map on each call from button-state names to Android Rect regions, given as left,
 * top, right and bottom pixels; a name that is not present gives null from get.
 */
package app.atlas;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

public final class ButtonAtlas {
    public static Map createButtonRects() {
        Map map = new HashMap();
        map.put("off", new Rect(0, 0, 236, 193));
        map.put("on", new Rect(247, 1, 478, 195));
        map.put("off_press", new Rect(0, 194, 236, 387));
        map.put("on_press", new Rect(247, 196, 478, 390));
        map.put("exit", new Rect(11, 417, 61, 467));
        map.put("exit_press", new Rect(80, 419, 130, 469));
        return map;
    }
}
