// Stand-in for the landscape engine's view manifest (the engine is not rebuilt): a photo's author and link.
package yo.lib.gl.stage.landscape;

public class LandscapeViewManifest {
    private String photoAuthor, photoUrl;

    public String getPhotoAuthor() { return photoAuthor; }
    public void setPhotoAuthor(String v) { photoAuthor = v; }
    public String getPhotoUrl() { return photoUrl; }
    public void setPhotoUrl(String v) { photoUrl = v; }
}
