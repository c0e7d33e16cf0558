// Stand-in for the GL engine's sprite tree dump (the engine is not rebuilt): the stage stand-in's tree (describe), or a view's class names.
package rs.lib.gl.debug;

import android.view.View;
import android.view.ViewGroup;

import rs.lib.mp.display.DisplayObject;

public final class SpriteTree {
    private SpriteTree() {
    }

    public static String dump(Object root) {
        StringBuilder b = new StringBuilder();
        dump(root, b, "");
        return b.toString();
    }

    private static void dump(Object o, StringBuilder b, String indent) {
        if (o instanceof DisplayObject) {
            ((DisplayObject) o).describe(b, indent);
            return;
        }
        b.append(indent).append(o).append('\n');
        if (o instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) o;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), b, indent + "  ");
        }
    }
}
