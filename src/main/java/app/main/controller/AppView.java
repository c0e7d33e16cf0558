/*
 * Groups the main screen's views so controllers can reach them together. The root is fixed at
 * construction, while glView and screen stay null until a caller assigns them.
 */
package app.main.controller;

import android.view.View;

import app.main.view.StageSurface;
import app.main.view.screen.MainScreen;

/** The main screen's view: the surface the stage is shown in, the screen on the stage and the root view. */
public class AppView {
    public StageSurface glView;
    public MainScreen screen;
    private final View root;

    public AppView(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
