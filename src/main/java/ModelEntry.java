/**
 * An object of the track drawn with a model from the shared model cache.
 */
public abstract class ModelEntry
{
    protected String path;
    protected String modelName;
    protected String textureName;
    protected boolean useAlpha;
    protected boolean loaded;
    protected TrackMesh model;

    protected final void loadModel(final boolean blend) {
        // modelName and textureName must be set before this call. The model and texture paths get
        // the "/models/" and "/tex/" prefixes.
        this.model = Assets.meshLoader.loadModel("/models/" + this.modelName, "/tex/" + this.textureName, blend);
    }
}
