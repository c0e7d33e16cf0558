/*
 * Keeps the fragment it was built with until dispose clears the field, so after dispose this
 * controller holds no reference to it.
 */
package app.main.controller;

import yo.activity.MainFragment;

/** The main screen's content once the app is ready. */
public class ContentController {
    private MainFragment fragment;

    public ContentController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    public void dispose() {
        fragment = null;
    }
}
