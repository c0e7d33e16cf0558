/*
 * Runs the host's startup as an ordered task queue: services, the platform load, options, then
 * HostInitTask, the startup and weather cache tasks, and last a migration queue. Location storage
 * runs relaxed during loading, with no main-thread protection and no database writes, until
 * HostInitTask finishes and configureRepositories turns both back on. A static flag allows doInit
 * to run only once per process.
 */
package yo.host.core;

import core.lib.RsSystemContext;

import rs.lib.mp.Platform;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskQueue;

import app.weather.cache2.UserWeatherCacheTask;

import yo.host.App;
import yo.host.AppStartupTask;
import yo.host.settings.OptionsLoadTask;
import yo.host.migration.MigrationLoadTask;
import yo.host.services.ServicesStartTask;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.host.worker.WeatherCachePurgeWorker;
import yo.host.worker.WorkerScheduler;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;

public class HostLoadTask extends TaskQueue {
   /**
    * Static rather than per instance, so a second HostLoadTask in the same process fails in
    * doInit.
    */
   private static boolean initialized;

   /**
    * Nests the migration tasks in their own sub-queue, which is added as a single step at the end
    * of this queue.
    */
   private void addMigrationTask() {
      TaskQueue checkUpdateQueue = new TaskQueue();
      new MigrationLoadTask().addTasksTo(checkUpdateQueue);
      this.add(checkUpdateQueue);
   }

   /**
    * Turns the checks and writes that doInit switched off back on, for the options, the location
    * repository, the location manager and the location info collection, and subscribes the options
    * migrator once options can be modified.
    */
   private void configureRepositories() {
      Options.getRead().enableModifications();
      AppConfig config = App.geti().getConfig();
      config.getOptionsMigrator().subscribe();
      Options.getRead().enableMainThreadProtection();
      YoRepository repository = YoRepository.geti();
      LocationRepository locationRepository = repository.getLocationRepository();
      locationRepository.setMainThreadProtectionEnabled(true);
      config.getLocationManager().setMainThreadProtectionEnabled(true);
      locationRepository.setStoringToDbEnabled(true);
      LocationInfoCollection.geti().setMainThreadProtectionEnabled(true);
      repository.getLandscapeRepository().observeInfoCollection();
   }

   /**
    * Registers the new AppConfig on App before calling configureServers and initialize, so code
    * they reach can get it through App.geti().getConfig(). Servers are configured before the
    * repositories load, and then the showcase check and cache purge workers are scheduled.
    */
   final void initHost() {
      AppConfig config = new AppConfig();
      App.geti().setConfig(config);
      config.configureServers();
      config.initialize();

      if (LandscapeShowcaseRepository.sIsEnabled) CheckShowcaseVersionWorker.schedule(App.geti().getContext());

      WeatherCachePurgeWorker.schedule(App.geti().getContext());
   }

   @Override
   protected void doFinish(TaskEvent e) {
      super.doFinish(e);
   }

   protected void doInit() {
      if (initialized) {
         throw new IllegalStateException("HostLoadTask.doInit() already seen");
      } else {
         initialized = true;
         this.add(new ServicesStartTask(App.geti().getServiceManager()), true);
         this.add(((HostPlatform) Platform.instance).createLoadTask(), true);
         Task2 optionsLoadTask = new OptionsLoadTask();
         this.add(optionsLoadTask, true);
          // HostInitTask is queued only once options have loaded, and it is given this queue.
          optionsLoadTask.onFinishCallback = (e) -> {
              Task2 initTask = new HostInitTask(HostLoadTask.this);
              add(initTask);
              initTask.onFinishCallback = finishListener;
          };
          AppStartupTask startupTask = new AppStartupTask();
          this.add(startupTask);
         WorkerScheduler.instance.start(RsSystemContext.getContext());
         // While HostInitTask is pending, the location repository observes the collection but does
         // not write to the database and skips main-thread checks; finishListener restores both.
         OptionsDatabase.init();
         this.add(new UserWeatherCacheTask());
         LocationRepository locationRepository = YoRepository.geti().getLocationRepository();
         locationRepository.observeLocationInfoCollection();

         locationRepository.setMainThreadProtectionEnabled(false);
         locationRepository.setStoringToDbEnabled(false);
      }
   }

    /**
     * Runs when HostInitTask finishes: the repositories are reconfigured first, then the migration
     * queue is appended.
     */
    private Task2.FinishCallback finishListener = (e) -> {
      this.configureRepositories();
      this.addMigrationTask();
    };
}
