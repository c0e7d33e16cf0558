/*
 * Places one small Creature on the main screen's landscape, drives it through add, speed,
 * direction, identity scale, a stage light change, a tap and an exit, and prints what it computed.
 * run parses the depth, screen x and speed arguments, starts the host and the main screen, and
 * waits for a landscape. It then builds the creature's context with a street life, adds the Walker
 * to the landscape view and records its body's colour-transform apply count. The light count is
 * taken as the difference from the count on add. The tap's sound is read from the last channel of
 * the stage's sound pool.
 */
package yo.test;

import android.content.Intent;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.display.DisplayEvent;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.pixi.RsMotionEvent;
import yo.activity.AppController;
import yo.activity.MainActivity;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.creature.ArmatureBody;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.street.StreetLife;

/**
 * An example that does the landscape engine's part for a creature (the engine is not rebuilt). On
 * the main screen's shown landscape it makes a small Creature with its context and body, adds it to
 * the landscape view, sets its speed, direction and identity scale, changes the stage model's light,
 * taps it and lets it exit, and prints what Creature's own code computed. Its arguments are
 * depth=Z x=SCREEN_X speed=S, given as start.args:
 * mvn -B -q test -Dtest=CreatureExample -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.args=depth=600 x=80 speed=2"
 */
@RunWith(RobolectricTestRunner.class)
public class CreatureExample {
    /** The depth at which the street's creatures sound at their tap volume. */
    public static final float IDENTITY_VOLUME_Z = 400f;
    /**
     * Passed to setIdentityScale and printed in the report.
     */
    public static final float IDENTITY_SCALE = 0.5f;
    /**
     * Passed to setDirection, where -1 is the opposite sign to 1.
     */
    public static final int DIRECTION = -1;

    /** A small creature that sounds when tapped, at the depth where the street's projector puts it. */
    public static class Walker extends Creature {
        /**
         * Set by the onExit listener that run adds, so it stays null if no exit event reaches that
         * listener.
         */
        public DisplayEvent exitEvent;

        /**
         * myWorldZ holds the depth directly, and the body's display becomes a child so the
         * creature draws it.
         */
        Walker(CreatureContext context, float depth) {
            super(context);
            myWorldZ = depth;
            tapSoundNames = new String[] {"tap"};
            setBody(new ArmatureBody());
            addChild(getBody().display);
        }

        @Override
        protected void doTap(RsMotionEvent e) {
            // Tapping only plays the tap sound, so the report can show its channel, pan and
            // volume.
            makeTapSound();
        }
    }

    @Test
    public void start() throws Exception {
        StringBuilder out = new StringBuilder();
        // With no start.args property the defaults below are used.
        run(System.getProperty("start.args", ""), out);
        System.out.println(out);
    }

    /** Starts the host and the main screen, then puts a creature on its landscape and prints what it computed. */
    public static Walker run(String args, StringBuilder out) throws Exception {
        // Defaults for when an argument is absent.
        float depth = 600, x = 80, speed = 2;
        // Each whitespace-separated token is split at its first '='. Unknown keys are ignored, and
        // an empty string gives one empty token that matches no key. A known key must be followed
        // by '=' and a float, or parsing throws; "depth=600 x=80 speed=2" sets all three.
        for (String arg : args.trim().split("\\s+")) {
            String[] kv = arg.split("=", 2);
            if (kv[0].equals("depth")) depth = Float.parseFloat(kv[1]);
            else if (kv[0].equals("x")) x = Float.parseFloat(kv[1]);
            else if (kv[0].equals("speed")) speed = Float.parseFloat(kv[1]);
        }
        Hosts.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppController controller = activity.getFragment().getAppController();
        // Waits until the app view and its stage's landscape exist, since both appear after the
        // activity is set up.
        Servers.waitFor(() -> controller.getAppView() != null && controller.getAppView().screen.stage.getLandscape() != null);
        Landscape landscape = controller.getAppView().screen.stage.getLandscape();
        LandscapeView view = landscape.getView();
        // the engine lays the landscape view out over the screen
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // A view with no width is given the display's full size, so a screen x and the creature's
        // placement have a frame to work in.
        if (view.getWidth() == 0) view.setSize(metrics.widthPixels, metrics.heightPixels);

        CreatureContext context = new CreatureContext(view);
        context.streetLife = new StreetLife(view);
        // The depth at which street sounds play at their tap volume, so a creature at depth 400
        // would be at that volume.
        context.streetLife.identityVolumeZ = IDENTITY_VOLUME_Z;
        Walker walker = new Walker(context, depth);
        // Records the exit event and disposes the walker when it leaves.
        walker.onExit.add(e -> {
            walker.exitEvent = e;
            walker.dispose();
        });
        // Screen x becomes x within the view by subtracting the view's screen x; screen 80 with
        // the view at screen x 20 gives 60.
        walker.setX(x - view.getScreenX());
        view.addChild(walker);
        // Apply count right after adding, the baseline for counting the light change alone.
        int appliedOnAdd = walker.getBody().display.getApplyCount();
        walker.setSpeed(speed);
        walker.setDirection(DIRECTION);
        walker.setIdentityScale(IDENTITY_SCALE);

        YoStageModelDelta delta = new YoStageModelDelta();
        delta.light = true;
        // A change event whose delta marks only light changed, dispatched on the stage model's
        // onChange.
        view.getStageModel().onChange.dispatch(new DeltaEvent(Event.CHANGE, delta));
        // Applies caused only by the light change.
        int appliedOnLight = walker.getBody().display.getApplyCount() - appliedOnAdd;

        // A BEGAN followed by an END on onMotion makes a tap on the creature.
        walker.onMotion.dispatch(new RsMotionEvent(RsMotionEvent.BEGAN));
        walker.onMotion.dispatch(new RsMotionEvent(RsMotionEvent.END));
        YoStage.SoundPool pool = view.getYostage().getSoundPool();
        // The newest channel is the last in the pool, or none if the tap played nothing.
        YoStage.Channel channel = pool.channels.isEmpty() ? null : pool.channels.get(pool.channels.size() - 1);

        // Whether this reaches the onExit listener shows up as the exit event in the report.
        walker.exited();

        out.append("\n== creature on ").append(landscape.info.getId()).append(", view ")
            .append(Math.round(view.getWidth())).append('x').append(Math.round(view.getHeight())).append(" ==\n")
            .append("depth ").append(depth).append(", screen x ").append(x).append(", speed ").append(speed)
            .append(", identity scale ").append(IDENTITY_SCALE).append(", direction ").append(DIRECTION).append('\n')
            .append("vx ").append(walker.vx).append(", vz ").append(walker.vz).append('\n')
            .append("body time scale ").append(walker.getBody().getTimeScale()).append('\n')
            .append("colour transform applied: ").append(appliedOnAdd).append(" on add, ").append(appliedOnLight).append(" on the light change\n")
            .append(channel == null ? "tap sound: none\n" : "tap sound " + channel.name + ": pan " + channel.getPan()
                + ", volume " + channel.getVolume() + (channel.isPlayed() ? ", played\n" : ", not played\n"))
            .append("exit event: ").append(walker.exitEvent == null ? "none" : walker.exitEvent.type).append('\n');
        // Lets pending server work end before the test returns.
        Servers.settle();
        return walker;
    }
}
