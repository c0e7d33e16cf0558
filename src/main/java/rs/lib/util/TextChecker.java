/*
 * Detects text that holds no letters or digits.
 */
package rs.lib.util;

/** Tells texts that are no words apart: only punctuation, symbols and spaces. */
public final class TextChecker {
    public static final TextChecker instance = new TextChecker();

    public boolean isSpecial(String text) {
        // Empty text is not special, and digits count as words, so "42" gives false and "?!" gives
        // true.
        return !text.isEmpty() && text.codePoints().noneMatch(Character::isLetterOrDigit);
    }
}
