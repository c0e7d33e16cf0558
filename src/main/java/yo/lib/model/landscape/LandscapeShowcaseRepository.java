/*
 * Holds only a mutable static flag, which stays false until some code sets it.
 */
package yo.lib.model.landscape;

/** The landscape showcase (the server's gallery of landscapes); off in this program. */
public class LandscapeShowcaseRepository {
    public static boolean sIsEnabled = false;
}
