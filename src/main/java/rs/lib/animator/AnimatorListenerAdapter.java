/*
 * Lets a listener subclass override onAnimationEnd only if it needs to; by default nothing
 * happens.
 */
package rs.lib.animator;

/** An animator listener that does nothing until a method is overridden. */
public abstract class AnimatorListenerAdapter implements Animator.AnimatorListener {
    @Override
    public void onAnimationEnd(Animator animator) {
    }
}
