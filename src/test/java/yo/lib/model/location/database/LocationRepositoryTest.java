/*
 * Stores a Berlin LocationInfo through a LocationRepository that observes the collection. It then
 * acts out a restart: the info is removed, OptionsDatabase is reopened and a new repository reads
 * it back. Name, landscape id and latitude must survive. The test also checks that a fresh
 * database needs migration from options, and that storing one info ends that need.
 */
package yo.lib.model.location.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.json.JsonHelper;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.NativeLandscapeIds;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;

@RunWith(RobolectricTestRunner.class)
public class LocationRepositoryTest {
    @Test
    public void aStoredLocationIsReadBackAfterARestart() {
        OptionsDatabase.init();
        assertTrue(LocationRepository.migrationFromOptionsNeeded());
        LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationRepository repository = new LocationRepository();
        repository.observeLocationInfoCollection();
        // Collection changes reach the database only while storing is enabled. The finally turns
        // it off, so later changes in the process are not written.
        repository.setStoringToDbEnabled(true);
        try {
            String node = "{\"id\":\"2950159\",\"name\":\"Berlin\",\"path\":\"2921044/2950157/2950159\","
                    + "\"latitude\":\"52.52\",\"longitude\":\"13.41\",\"e_time_zone\":\"1:00\"}";
            LocationInfo info = new LocationInfo(new ServerLocationInfo(JsonHelper.parseJsonObject(node)));
            collection.put(info);
            info.setLandscapeId(NativeLandscapeIds.IDS[1]);
            info.apply();
            assertFalse(LocationRepository.migrationFromOptionsNeeded());
        } finally {
            repository.setStoringToDbEnabled(false);
        }

        // restart: the collection forgets the info, the database is reopened and read by a new repository
        collection.remove("gn:2950159");
        OptionsDatabase.init();
        new LocationRepository().readFromDatabase();
        LocationInfo read = collection.get("gn:2950159");
        assertEquals("Berlin", read.getName());
        assertEquals(NativeLandscapeIds.IDS[1], read.getLandscapeId());
        assertEquals(52.52, read.getEarthPosition().getLatitude(), 0.01);
        // The collection is a process-wide singleton, so the read info is removed to leave it as
        // the test found it.
        collection.remove(read);
    }
}
