/*
 * Switches a YoStage to a location given by an abstract id: it hides the stage, makes sure the
 * location's info is known (downloading it if needed), requests current weather, selects the
 * location, and loads the matching landscape only when it differs from the one shown. The
 * downloadTask and landscapeId fields carry state between the runnable, the two listeners and
 * requestWeather; downloadTask being non-null tells landscapeLoadListener to wait for the
 * download. On finish the stage becomes visible again unless the task was cancelled.
 */
package yo.host.locationselect;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.weather.cache.WeatherLoadTask;
import app.weather.cache.WeatherRequest;

import core.lib.RsSystemContext;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.RunnableTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskQueue;
import rs.lib.util.CommonUtil;

import yo.host.App;
import yo.host.core.AppConfig;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;

public class SelectLocationTask extends TaskQueue {
   /**
    * The id as given by the caller; resolveId turns it into a concrete id only for the info
    * lookup, while weather and selection use this abstract form.
    */
   private String abstractId;
   /**
    * A landscape id set by the caller through setPresetId; when null, requestWeather resolves one
    * for the location.
    */
   private String presetId;
   private String landscapeId;
   private YoStage stage;
   /**
    * Non-null only while a location info download is pending, from the runnable until
    * downloadListener clears it.
    */
   private LocationInfoDownloadTask downloadTask;

    private LandscapeLoadTask landscapeTask;

   public SelectLocationTask(YoStage stage, String abstractLocationId) {
      this.stage = stage;
      this.abstractId = abstractLocationId;
      this.setUserCanCancel(true);
      this.setName("SelectLocationTask, abstractId=" + abstractLocationId);
   }

   public String getAbstractId() {
      return this.abstractId;
   }

   /**
    * When cancelled, a still-running download is cancelled through the thread controller, the same
    * one the runnable in doInit uses. Otherwise the stage is shown again, and the loaded landscape
    * is applied only when no error occurred.
    */
   protected void doFinish(TaskEvent e) {
      super.doFinish(e);
      if (this.isCancelled()) {
         if (this.downloadTask != null) {
            RsSystemContext.get().threadController.post((Function0<Unit>) (() -> {
                 // The field is checked again inside the posted block because downloadListener may
                 // clear it before the block runs.
                 if (SelectLocationTask.this.downloadTask != null && SelectLocationTask.this.downloadTask.isRunning()) {
                     SelectLocationTask.this.downloadTask.cancel();
                 }

               return null;
            }));
         }
      } else {
         this.stage.setVisible(true);
         if (this.getError() != null) {
            return;
         }

          if (this.landscapeTask != null)  {
              this.stage.setLandscape(landscapeTask.landscape);
          }


      }
   }

   /**
    * When the location info is already in the collection, weather is requested at once and
    * downloadTask stays null, so landscapeLoadListener continues right after the runnable.
    * Otherwise it waits and downloadListener drives the rest.
    */
   protected void doInit() {
       super.doInit();
       Task2 task = new RunnableTask(RsSystemContext.get().threadController, () -> {
           LocationManager locationManager = App.geti().getConfig().getLocationManager();
           String id = locationManager.resolveId(abstractId);
           if (LocationInfoCollection.geti().getOrNull(id) != null) {
               requestWeather();
               return;
           }
           ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
           request.clientItem = "SelectLocationTask";
           downloadTask = new LocationInfoDownloadTask(request, locationManager);
           downloadTask.setName("LocationInfoDownloadTask from SelectLocationTask");
           downloadTask.onFinishSignal.add(downloadListener);
           add(downloadTask, true);
       });
       task.onFinishCallback = landscapeLoadListener;
       add(task);
   }

    /**
     * Takes the task out of the field before acting, so landscapeLoadListener no longer sees a
     * pending download, and removes itself so it fires only once. On failure it stops; on success
     * it calls requestWeather before the landscape step, because requestWeather sets landscapeId.
     */
    private EventListener downloadListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Task2 downloadTask = SelectLocationTask.this.downloadTask;
            SelectLocationTask.this.downloadTask = null;
            downloadTask.onFinishSignal.remove(this);
            if (!downloadTask.isSuccess()) return;
            requestWeather();
            landscapeLoadListener.onFinish((TaskEvent) event);
        }
    };

    private Task2.FinishCallback landscapeLoadListener = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent e) {
            // Waits on failure or on a pending download; the download path calls back in once it
            // has succeeded.
            if (!e.getTask().isSuccess() || downloadTask != null) return;
            SelectLocationTask.this.landscapeTask = null;
            String currentLandscapeId = SelectLocationTask.this.stage.getLandscape().info.getId();
            // A different target landscape means the current one is closed before the location and
            // moment are applied, so the model never pairs the new location with the old
            // landscape.
            if (!CommonUtil.equal(currentLandscapeId, SelectLocationTask.this.landscapeId)) {
                stage.closeLandscape();
            }
            MomentModel momentModel = stage.getModel().momentModel;
            Location location = momentModel.location;
            location.apply();
            LocationWeather weather = location.weather;
            momentModel.apply();
            // When the landscape already matches, landscapeTask stays null and doFinish leaves the
            // stage's landscape as it is.
            if (CommonUtil.equal(currentLandscapeId, SelectLocationTask.this.landscapeId)) return;
            SelectLocationTask.this.landscapeTask = LandscapeLoadTaskFactory.build(SelectLocationTask.this.stage, SelectLocationTask.this.landscapeId);
            add(landscapeTask, true);
        }
    };

    /**
     * Weather loading is capped at 2000 ms and gives the user no retry after an error. The target
     * landscape comes from presetId, or is resolved from the abstract id when none was set.
     */
    private void requestWeather() {
        RsSystemContext.get().beginBlock();
        AppConfig config = App.geti().getConfig();
        RsSystemContext.get().endBlock();
        WeatherRequest request = config.getLocationManager().createWeatherRequest(abstractId, "current");
        request.citem = "selectLocationTask";
        WeatherLoadTask task = new WeatherLoadTask(request);
        task.setName(task.getName() + " from onLocationInfoKnown.SelectLocationTask");
        task.setTimeoutMs(2000L);
        task.setUserCanRetryAfterError(false);
        add(task, true);
        landscapeId = presetId;
        if (landscapeId == null) {
            landscapeId = App.geti().getLandscapeManager().resolveLandscapeForLocation(abstractId);
        }

        Location location = stage.getModel().getLocation();
        location.select(abstractId);
    }


    @Override
    protected void doStart() {
        // The stage stays hidden for the whole switch; doFinish shows it again except after a
        // cancel.
        this.stage.setVisible(false);
        super.doStart();
    }

    public void setPresetId(String id) {
      this.presetId = id;
   }
}
