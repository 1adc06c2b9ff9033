/**
 * Caches meshes by name in two parallel 100-slot arrays, with count marking the filled prefix;
 * indexOf scans that prefix linearly and returns -1 on a miss. The load methods return a cached
 * item unchanged, ignoring texture and flags, or build and append one. The recreate methods build
 * a fresh object into the name's existing slot, or append on a miss. getTexturedObject keeps the
 * cached item but sets texture unit 0 of its first appearance from Assets.textures. The fixed
 * variants build TextureMenuItem objects, the others TrackMesh, all with GameState.textureFilter.
 * The arrays never grow past 100 and entries are never removed.
 */
public final class ObjectCache
{
    private TrackMesh[] items;
    private String[] keys;
    private TextureCache textures;
    private int count;

    public ObjectCache(TextureCache textures)
    {
        this.items = null;
        this.keys = null;
        this.textures = null;
        this.count = 0;
        this.items = new TrackMesh[100];
        this.keys = new String[100];
        this.textures = textures;
        this.count = 0;
    }

    private int indexOf(String name) {
        for (int i = 0; i < this.count; i++)
            if (name.compareTo(this.keys[i]) == 0)
                return i;
        return -1;
    }

    public final TrackMesh loadModel(String name, String texture, boolean blend)
    {
        return loadMesh(name, texture, blend, false);
    }

    public final TrackMesh getTexturedObject(String name, String texture)
    {
        int index;
        if ((index = indexOf(name)) < 0)
            return createFixedObject(name, texture);
        this.items[index].getMesh().getAppearance(0).setTexture(0, Assets.textures.getTexture(texture, true));
        return this.items[index];
    }

    public final TrackMesh loadMesh(String name, String texture, boolean blend, boolean bakeZOffset)
    {
        int index;
        return (index = indexOf(name)) < 0 ? createObject(name, texture, blend, bakeZOffset) : this.items[index];
    }

    public final TrackMesh recreateFixedObject(String name, String texture)
    {
        int index;
        if ((index = indexOf(name)) < 0)
            return createFixedObject(name, texture);
        this.items[index] = new TextureMenuItem(this.textures, name, texture, GameState.textureFilter, true);
        return this.items[index];
    }

    public final TrackMesh recreateObject(String name, String texture, boolean blend)
    {
        return recreateObjectFlagged(name, texture, blend, false);
    }

    public final TrackMesh recreateObjectFlagged(String name, String texture, boolean blend, boolean bakeZOffset)
    {
        int index;
        if ((index = indexOf(name)) < 0)
            return createObject(name, texture, blend, bakeZOffset);
        this.items[index] = new TrackMesh(this.textures, name, texture, GameState.textureFilter, blend, bakeZOffset);
        return this.items[index];
    }

    private TrackMesh createObject(String name, String texture, boolean blend, boolean bakeZOffset)
    {
        this.items[this.count] = new TrackMesh(this.textures, name, texture, GameState.textureFilter, blend, bakeZOffset);
        this.keys[this.count] = name;
        this.count += 1;
        return this.items[(this.count - 1)];
    }

    private TrackMesh createFixedObject(String name, String texture) {
        this.items[this.count] = new TextureMenuItem(this.textures, name, texture, GameState.textureFilter, true);
        this.keys[this.count] = name;
        this.count += 1;
        return this.items[(this.count - 1)];
    }
}
