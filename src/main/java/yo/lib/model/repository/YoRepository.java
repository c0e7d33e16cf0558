/*
 * Lazily creates one shared YoRepository. It holds a LocationRepository and a LandscapeRepository,
 * both made with it and never replaced.
 */
package yo.lib.model.repository;

import yo.lib.model.landscape.cache.LandscapeRepository;
import yo.lib.model.location.database.LocationRepository;

/** The app's repositories, one each, over OptionsDatabase. */
public class YoRepository {
    private static YoRepository instance;

    private final LocationRepository locationRepository = new LocationRepository();
    private final LandscapeRepository landscapeRepository = new LandscapeRepository();

    /**
     * Synchronized, so threads that call it at the same time get the same instance.
     */
    public static synchronized YoRepository geti() {
        if (instance == null) instance = new YoRepository();
        return instance;
    }

    public LocationRepository getLocationRepository() {
        return locationRepository;
    }

    public LandscapeRepository getLandscapeRepository() {
        return landscapeRepository;
    }
}
