/*
 * Builds the whole display tree in the constructor, adding children in a fixed order: the
 * landscape stage first, then the top bar, weather panel, time bar, stations panel and the hidden
 * toast. The bars and the weather panel all read the moment model given here. addPanels appends a
 * second group after everything built so far, and only when called.
 */
package app.main.view.screen;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.TextField;
import yo.activity.FeedbackAnimation;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.moment.MomentModel;

/** The main screen on the stage: the landscape stage, the top bar, the weather panel, the time bar and the stations panel. */
public class MainScreen extends DisplayContainer {
    public final YoStage stage;
    private final TopBar topBar;
    private final WeatherStatePanel weatherPanel;
    private final TimeBar timeBar;
    private final StationsPanel stationsPanel = new StationsPanel();
    /**
     * Starts hidden; showToast reveals it, and nothing in this class hides it again.
     */
    private final TextField toast = new TextField();

    public MainScreen(YoStage stage, MomentModel momentModel) {
        this.stage = stage;
        name = "mainScreen";
        addChild(stage);
        // topBar is assigned inside the addChild call. It is the one child not named here, because
        // TopBar names itself in its constructor.
        addChild(topBar = new TopBar(momentModel));
        weatherPanel = new WeatherStatePanel(momentModel);
        weatherPanel.name = "weatherState";
        addChild(weatherPanel);
        timeBar = new TimeBar(momentModel);
        timeBar.name = "timeBar";
        addChild(timeBar);
        addChild(stationsPanel);
        toast.name = "toast";
        toast.setVisible(false);
        addChild(toast);
    }

    public TopBar getTopBar() {
        return topBar;
    }

    public WeatherStatePanel getWeatherPanel() {
        return weatherPanel;
    }

    public StationsPanel getStationsPanel() {
        return stationsPanel;
    }

    public void showToast(String text) {
        toast.setText(text);
        // The text is set before the toast is made visible, so it never appears with the previous
        // message.
        toast.setVisible(true);
    }

    public FeedbackAnimation createFeedbackAnimation() {
        // Each call returns a new animation that this screen does not keep.
        return new FeedbackAnimation();
    }

    /** Adds the stage panels that work through the widget context: precipitation chance, the visibility slider, the social links. */
    public void addPanels(yo.widget.forecast2.WidgetContext context) {
        // Set first, before any panel is built from the context.
        context.setUiContainer(this);
        // Only this panel is added through getView; the other two are display objects themselves
        // and are added directly.
        addChild(new yo.widget.forecast2.PrecipitationPanel(context).getView());
        yo.widget.forecast2.VisibilityPanel visibility = new yo.widget.forecast2.VisibilityPanel(context);
        visibility.name = "visibility";
        addChild(visibility);
        yo.widget.social.SocialLinksPanel social = new yo.widget.social.SocialLinksPanel(context);
        social.name = "socialLinks";
        addChild(social);
    }
}
