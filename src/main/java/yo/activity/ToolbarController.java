package yo.activity;

/** The main screen's toolbar; open() shows it. */
public class ToolbarController {
    private boolean open;

    public void open() {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }
}
