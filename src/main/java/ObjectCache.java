/**
 * Caches scene objects by name in fixed arrays of 100; a 101st distinct name overflows.
 */
public final class ObjectCache
{
    private TrackMesh[] items;
    private String[] keys;
    private TextureCache scene;
    private int count;

    public ObjectCache(TextureCache scene)
    {
        this.items = null;
        this.keys = null;
        this.scene = null;
        this.count = 0;
        this.items = new TrackMesh[100];
        this.keys = new String[100];
        this.scene = scene;
        this.count = 0;
    }

    private int indexOf(String name) {
        // Linear search with compareTo; a null name throws.
        for (int i = 0; i < this.count; i++)
            if (name.compareTo(this.keys[i]) == 0)
                return i;
        return -1;
    }

    public final TrackMesh loadModel(String name, String type, boolean instance)
    {
        return loadMesh(name, type, instance, false);
    }

    public final TrackMesh getTexturedObject(String name, String texture)
    {
        int index;
        if ((index = indexOf(name)) < 0)
            return createFixedObject(name, texture);
        // An existing object gets the new texture swapped in rather than being rebuilt.
        this.items[index].getMesh().getAppearance(0).setTexture(0, Assets.textures.getTexture(texture, true));
        return this.items[index];
    }

    public final TrackMesh loadMesh(String name, String type, boolean instance, boolean texture)
    {
        int index;
        return (index = indexOf(name)) < 0 ? createObject(name, type, instance, texture) : this.items[index];
    }

    public final TrackMesh recreateFixedObject(String name, String type)
    {
        int index;
        if ((index = indexOf(name)) < 0)
            return createFixedObject(name, type);
        // Replaces the cached object under the same key; the old one is dropped from the cache.
        this.items[index] = new TextureMenuItem(this.scene, name, type, GameState.trackLength, true);
        return this.items[index];
    }

    public final TrackMesh recreateObject(String name, String type, boolean instance)
    {
        return recreateObjectFlagged(name, type, instance, false);
    }

    public final TrackMesh recreateObjectFlagged(String name, String type, boolean flag1, boolean flag2)
    {
        int index;
        if ((index = indexOf(name)) < 0)
            return createObject(name, type, flag1, flag2);
        this.items[index] = new TrackMesh(this.scene, name, type, GameState.trackLength, flag1, flag2);
        return this.items[index];
    }

    private TrackMesh createObject(String name, String type, boolean instance, boolean texture)
    {
        this.items[this.count] = new TrackMesh(this.scene, name, type, GameState.trackLength, instance, texture);
        this.keys[this.count] = name;
        this.count += 1;
        return this.items[(this.count - 1)];
    }

    private TrackMesh createFixedObject(String name, String type) {
        this.items[this.count] = new TextureMenuItem(this.scene, name, type, GameState.trackLength, true);
        this.keys[this.count] = name;
        this.count += 1;
        return this.items[(this.count - 1)];
    }
}
