// Stand-in for the GL stage engine's text field (the engine is not rebuilt): keeps its text, colour and font style; its size follows the text, nothing is drawn.
package rs.lib.mp.display;

public class TextField extends DisplayObject {
    private String text = "";
    private int color;
    private String fontStyle;
    public float maxWidth = Float.NaN;

    public String getText() { return text; }

    public void setText(String value) {
        text = value == null ? "" : value;
        // About 7 px a character, 16 px a line: enough for layouts to place things.
        int lines = 1, longest = 0, run = 0;
        for (char c : text.toCharArray()) {
            if (c == '\n') { lines++; run = 0; } else longest = Math.max(longest, ++run);
        }
        myWidth = Float.isNaN(maxWidth) ? longest * 7f : Math.min(maxWidth, longest * 7f);
        myHeight = text.isEmpty() ? 0 : lines * 16f;
    }

    public float getMaxWidth() { return maxWidth; }
    public void setMaxWidth(float v) { maxWidth = v; }
    public int getColor() { return color; }
    public void setColor(int v) { color = v; }
    public String getFontStyle() { return fontStyle; }
    public void setFontStyle(String v) { fontStyle = v; }

    @Override
    public String toString() {
        return "\"" + text + "\"";
    }
}
