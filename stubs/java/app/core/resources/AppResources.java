// Stand-in for the GL engine's app resources (the engine is not rebuilt): the sprite sheets by name.
package app.core.resources;

public class AppResources {
    private static final AppResources instance = new AppResources();
    public final Sprites sprites = new Sprites();

    public static AppResources getInstance() {
        return instance;
    }

    public static class Sprites {
        public String findSheet(String name) {
            return name;
        }
    }
}
