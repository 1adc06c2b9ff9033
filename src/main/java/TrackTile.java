import java.io.IOException;
import java.io.InputStream;

public final class TrackTile {
	public static boolean warnFlag;
	private TrackMesh mesh; //track geometry
	private Model extraMesh; //general mesh, also used for roadside
	private Model secondExtraMesh; //second roadside mesh, only loaded for tile 12
	private Vector3[] vertices; //list of vertices
	private int[]     edges;
	private int[] edgeTypes;
	private float[] edgeLimits;
	private boolean[] wallFlags;
	private boolean roadsideFirst; //roadside mesh is drawn before the track mesh
	private String path; //file path to tile data
	private boolean loaded; //flag for currently loaded
	private int wallCount;
	public static float tileSize = 20.0F; //width+height of a tile
	public static float tileScale = 1.0F * tileSize;
	public static float tileSpan = 2.0F * tileScale; //map referencing unit
	private float height;
	private boolean flipped;
	private String name;
	private String textureFile;
	private TrackSurface collider;
	
	public TrackTile() {
		mesh = null;
		height = 0;
		extraMesh = null;
		loaded = false;
		collider = null;
		wallFlags = null;
		name = "";
		textureFile = "";
		wallFlags = new boolean[4];
		altWallFlags = new boolean[4];
	}

	/**
	 * Path of the tile data file; a trailing "a" marks a mirrored tile and is stripped in
	 * readTileData.
	 */
	public TrackTile(String path) {
		this();
		this.path = path;
	}

	/**
	 * Loads the track mesh, the roadside mesh and the "g"-prefixed textures. Advanced shading is
	 * forced on only for the track mesh, then restored to the caller's value at the end.
	 */
	public final void loadMeshes(boolean v) {
		String prefix = name;
		// Tile "vl" is swapped for the "vl1" meshes while the lap count is zero.
		if (prefix.compareTo("vl") == 0) {
			if (GameState.getLapCount() == 0)
				prefix = "vl1";
		}
		boolean oldRendering = GameState.sfxEnabled;
		GameState.sfxEnabled = true;
		if (!v) {
			// A "!" suffix selects the mirrored mesh files; v chooses loadMeshVariant instead of
			// loadMesh.
			mesh = Assets.meshLoader.loadMesh(("/tiles/" + prefix + (flipped ? "!" : "")),("/tex/" + textureFile),false, true);
		} else {
			mesh = Assets.meshLoader.recreateObjectFlagged(("/tiles/" + prefix + (flipped ? "!" : "")),("/tex/" + textureFile),false, true);
		}
		// Tiles 5 and 8 to 12 draw their roadside mesh after the track; every other tile draws it
		// first, and the roadside texture follows the same split (ts3 first, ts2 after).
		roadsideFirst = prefix.compareTo("5") != 0 && prefix.compareTo("12") != 0 && prefix.compareTo("8") != 0
				&& prefix.compareTo("9") != 0 && prefix.compareTo("10") != 0 && prefix.compareTo("11") != 0;
		GameState.sfxEnabled = false;
		extraMesh = Assets.meshLoader.loadMesh(("/tiles/" + prefix + "m" + (flipped ? "!" : "")),
				(roadsideFirst ? "/tex/ts3.png" : "/tex/ts2.png"),true,false);
		Assets.textures.getTexture("/tex/g" + textureFile, true);
		Assets.textures.getTexture("/tex/g" + (roadsideFirst ? "ts3.png" : "ts2.png"), true);
		Assets.textures.getTexture("/tex/gts4.png", true);
		// Mirrored tiles take the "g"-prefixed textures, so those are loaded above before being
		// assigned.
		if (flipped) {
			mesh.setTexture("/tex/g" + textureFile);
			extraMesh.setTexture("/tex/g" + (roadsideFirst ? "ts3.png" : "ts2.png"));
		}
		if (prefix.compareTo("12") == 0) {
			//initialize second roadside mesh
			secondExtraMesh = Assets.meshLoader.loadMesh(("/tiles/"+prefix+"m2"+
					(flipped ? "!" : "")),(roadsideFirst ? "/tex/ts3.png" : "/tex/ts2.png"),true,false);
			secondExtraMesh.setScale(tileSize + 0.01F, tileSize + 0.01F, tileSize + 0.01F);
			if (flipped)
				secondExtraMesh.setTexture("/tex/g" + (roadsideFirst ? "ts3.png" : "ts2.png"));
		}
		// The 0.01 added to the scale makes neighbouring tiles overlap slightly.
		mesh.setScale(tileSize + 0.01F, tileSize + 0.01F, tileSize + 0.01F);
		extraMesh.setScale(tileSize + 0.01F, tileSize + 0.01F, tileSize + 0.01F);
		GameState.sfxEnabled = oldRendering;
		warnFlag = GameState.autoSave;
	}
	
	public final float getHeight() {
		return height;
	}
	
	private void allocateVertices(int q) {
		if (q >= 0)
			vertices = new Vector3[q];
	}
	
	/**
	 * Reads the tile index file, then loads the meshes and builds the collider. The field order
	 * must match the file: texture name, vertex list, edge list, edge types with optional limits,
	 * four wall flags, then optional alternate wall flags.
	 */
	public final void readTileData(LoadContext context) {
		//parse tile idx file
		if (path.indexOf("a") > 0) {
			path = path.substring(0, path.length() - 1);
			flipped = true;
		}
		InputStream moonCat = ResourceArchive.open(path);
		// With the leading 7 characters and the last 3 dropped, the rest of the path is the tile
		// name used for mesh lookup.
		name = path.substring(7,path.length() - 3);
		StreamReader.readString(moonCat);
		textureFile = StreamReader.readString(moonCat); //texture filename
		// "texpack.png" is replaced by a per-background texture for 2, 3 or 4 background frames;
		// any other count keeps it.
		if (textureFile.indexOf("texpack.png") >= 0) {
			if (GameState.backgroundFrames == 2)
				textureFile = "ts.png";
			else if (GameState.backgroundFrames == 3)
				textureFile = "td.png";
			else if (GameState.backgroundFrames == 4)
				textureFile = "tf.png";
		}
		StreamReader.readInt(moonCat);
		allocateVertices(StreamReader.readInt(moonCat));
		int i = 0;
		while (i < vertices.length) {
			// Coordinates are stored as percent of tileSpan: 50 gives 40 * 50 / 100 = 20.
			Vector3 q = new Vector3(tileSpan * StreamReader.readInt(moonCat) / 100,
					tileSpan * StreamReader.readInt(moonCat) / 100,0);
			vertices[i] = q;
			i++;
		}
		int edgeCount = StreamReader.readInt(moonCat);
		if (edgeCount >= 0)
			edges = new int[edgeCount];
		i = 0;
		while (i < edges.length) {
			edges[i] = StreamReader.readInt(moonCat);
			i++;
		}
		int typeCount = StreamReader.readInt(moonCat);
		if (typeCount >= 0)
			edgeTypes = new int[typeCount];
		edgeLimits = new float[edgeTypes.length];
		i = 0; int h;
		while (i < edgeTypes.length) {
			h = StreamReader.readInt(moonCat);
			// A value of 100 or more carries a limit and is followed by the real type: 150 gives a
			// limit of 40 * 50 / 100 = 20. Smaller values are the type itself, with limit 1000.
			if (h < 100) {
				edgeTypes[i] = h;
				edgeLimits[i] = 1000;
			} else {
				edgeTypes[i] = StreamReader.readInt(moonCat);
				edgeLimits[i] = tileSpan * (h-100) / 100;
			}
			i++;
		}
		i = 0;
		while (i < 4) {
			wallFlags[i] = StreamReader.readInt(moonCat) != 0; i++;
			if (wallFlags[i-1])
				wallCount++;
		}
		// A zero flag means the alternate walls copy the normal ones.
		if (StreamReader.readInt(moonCat) != 0) {
			i = 0;
			while (i < 4) {
				altWallFlags[i] = StreamReader.readInt(moonCat) != 0;
				i++;
			}
		} else {
			i = 0;
			while (i < 4) {
				altWallFlags[i] = wallFlags[i];
				i++;
			}
		}
		StreamReader.readInt(moonCat);
		try {
			moonCat.close();
		} catch (IOException n) { }
		//parse mesh file
		loadMeshes(false);
		// The collider and height come from the unscaled mesh as loaded. generateEdgeData then
		// overwrites the vertices and edges read from the file.
		collider = new TrackSurface(mesh);
		height = mesh.getHeightRange();
		loaded = true;
		generateEdgeData();
	}
	
	//collects the mesh edges used by only one triangle as boundary segments
	private void generateEdgeData() {
		TrackTile qu = this;
		qu.allocateVertices(qu.mesh.getVertices().length);
		// Each index adds at most one edge of two ends; the array is cut to the ends found below.
		qu.edges = new int[2 * qu.mesh.getIndices().length];
		int s, z = 0;
		int zm = 0;
		for (int m = 0; m < qu.mesh.getIndices().length; m++) {
			int t = qu.mesh.getIndices()[m];
			// The second endpoint is the next corner in the triangle, wrapping from corner 2 back
			// to corner 0.
			int e = ((m % 3 == 2) ? qu.mesh.getIndices()[m-2] : qu.mesh.getIndices()[m+1]);
			//q: number of triangle edges matching this edge
			int q = 0;
			for (int n = 0; n < qu.mesh.getIndices().length; n++) {
				s = qu.mesh.getIndices()[n];
				int y = ((n % 3 == 2) ? qu.mesh.getIndices()[n-2] : qu.mesh.getIndices()[n+1]);
				if ((t == s && e == y) || (t == y && e == s))
					q++;
			}
			if (qu.mesh.getVertices()[t * 3+1] >= 1 && qu.mesh.getVertices()[e*3+1] >= 1)
				q = 0;
			if (qu.mesh.getVertices()[t * 3+1] <= 0 && qu.mesh.getVertices()[e*3+1] <= 0)
				q = 0;
			if (q == 1) {
				Vector3 o = new Vector3(tileSpan * (1-qu.mesh.getVertices()[t*3]),
						tileSpan * (1-qu.mesh.getVertices()[t*3+1]),
						tileSpan * (1-qu.mesh.getVertices()[t*3+2]));
				qu.vertices[z] = o; qu.edges[zm] = z; z++; zm++;
				o = new Vector3(tileSpan * (1-qu.mesh.getVertices()[e*3]),
						tileSpan * (1-qu.mesh.getVertices()[e*3+1]),
						tileSpan * (1-qu.mesh.getVertices()[e*3+2]));
				qu.vertices[z] = o; qu.edges[zm] = z; zm++; z++;
			}
		}
		int[] found = new int[zm];
		System.arraycopy(qu.edges, 0, found, 0, zm);
		qu.edges = found;
	}

	public final boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * r counts quarter turns about z. The draw order follows roadsideFirst, and the second
	 * roadside mesh is always drawn before the track.
	 */
	public final void render(Renderer3D w, int r, float z, float y, float x) {
		if (roadsideFirst) {
			extraMesh.rotate(90 * r,0,0,1);
			extraMesh.setPosition(z, y, x);
			w.applyViewport(extraMesh);
		}
		if (secondExtraMesh != null) {
			secondExtraMesh.rotate(90 * r,0,0,1);
			secondExtraMesh.setPosition(z, y, x);
			w.applyViewport(secondExtraMesh);
		}
		mesh.rotate(90 * r,0,0,1);
		mesh.setPosition(z, y, x);
		w.applyViewport(mesh);
		if (!roadsideFirst) {
			extraMesh.rotate(90 * r,0,0,1);
			extraMesh.setPosition(z, y, x);
			w.applyViewport(extraMesh);
		}
	}
	
	public final Collectible[] createEffects(Tile rp) {
		Collectible[] effects = new Collectible[3];
		int j = 0;
		while (j < effects.length) {
			// Sample rows at 1/6, 1/2 and 5/6 of tileSpan: 6.67, 20 and 33.33 when tileSpan is 40.
			float hq = tileSpan * (0.5f + (j - 1) * 0.33333334f);
			float[] buf = new float[20];
			int l = 0;
			// buf holds at most 20 crossings, so a row crossing more than 20 edges overflows it.
			for (int k = 0; k < edges.length / 2; k++) {
				if ((vertices[edges[k*2]].getY() <= hq && vertices[edges[k*2+1]].getY() > hq)
				|| (vertices[edges[k*2+1]].getY() <= hq && vertices[edges[k*2]].getY() > hq)) {
					buf[l] = vertices[edges[k*2]].getX()
						+ (vertices[edges[k*2+1]].getX() - vertices[edges[k*2]].getX())
						* (hq - vertices[edges[k*2]].getY())
						/ (vertices[edges[k*2+1]].getY() - vertices[edges[k*2]].getY());
					l++;
				}
			}
			int o = l;
			float q[] = buf;
			int p = 0;
			// Selection sort of the crossings, so each consecutive pair bounds one drivable span.
			while (p < o) {
				int minIdx = p;
				int idx = p+1;
				while (idx < o) {
					if (q[idx] < q[minIdx]) {
						minIdx = idx;
					}
					idx++;
				}
				float t = q[minIdx];
				q[minIdx] = q[p];
				q[p] = t;
				p++;
			}
			int rl = o >> 1;
			// Picks one span at random. If a row has fewer than two crossings, rl is 0 and nextInt
			// throws.
			int rd = DR.rand.nextInt(rl);
			float left = buf[rd << 1];
			float right = buf[(rd << 1) | 1];
			int ran = DR.rand.nextInt(6);
			// The collectible sits at the span centre, with the span width as its size.
			effects[j] = new Collectible(ran,rp,(right+left) / 2.0f,hq,Math.abs(right - left));
			j++;
		}
		return effects;
	}
	
	private static LineSegment segment = new LineSegment();
	/**
	 * These are shared statics, so collision checks must not run concurrently.
	 */
	private static float r1x = 0, r2x, r1y, r2y; //edge endpoints
	
	public final boolean checkCollision(int r, float z, float y) {
		if (edges == null)
			return false;
		int k = 0;
		while (k < edges.length / 2) {
			r1x = vertices[edges[k*2]].getX(); r1y = vertices[edges[k*2]].getY();
			r2x = vertices[edges[k*2+1]].getX(); r2y = vertices[edges[k*2+1]].getY();
			// Edge coordinates are rotated into the tile's placement for r = 0..3; any other value
			// is treated as 3.
			if (r == 0)
			segment.setEndpoints(tileSpan - r1x + z,tileSpan - r1y + y,
					tileSpan - r2x + z,tileSpan - r2y + y);
			else if (r == 1)
				segment.setEndpoints(r1y + z,tileSpan - r1x + y,r2y + z,tileSpan - r2x + y);
			else if (r == 2)
				segment.setEndpoints(r1x + z,r1y + y,r2x + z,r2y + y);
			else
				segment.setEndpoints(tileSpan - r1y + z,r1x + y,tileSpan - r2y + z,r2x + y);
			// Edges beyond those the data file lists get limit 1000, as a type below 100 does.
			Defaults.moveHeights.setZ(k < edgeLimits.length ? edgeLimits[k] : 1000);
			// Defaults.wallSegment holds the segment under test and, on a hit, is left pointing at
			// it.
			Defaults.wallSegment = segment;
			if ((Defaults.ready && LineSegment.crossesWall())
					|| (!Defaults.ready && LineSegment.reachesWall())) {
				Defaults.wallSegment = segment;
				return true;
			}
			k++;
		}
		return false;
	}

	public final boolean isWall(int i) {
		if ((i >= 0) && (i < 4))
			return wallFlags[i];
		return false;
	}
	
	public final void setLoaded() {
		loaded = true;
	}

	private boolean[] altWallFlags;
	public final boolean isAltWall(int edge) {
		if ((edge >= 0) && (edge < 4))
			return altWallFlags[edge];
		return false;
	}

	public final float getHeightAt(float z, float y) {
		if (collider == null)
			return 0;
		return collider.heightAt(z, y);
	}
	
	//track unloading
	public final void unload() {
		mesh = null;
		loaded = false;
		vertices = null; edges = null; edgeTypes = null; edgeLimits = null;
		wallFlags = null;
		altWallFlags = null;
	}

	public final void rescale() {
		mesh.setScale(tileSize + 0.01F, tileSize + 0.01F, tileSize + 0.01F);
	}

	public final Plane getSurfaceAt(float x, float z) {
		if (collider == null)
			return PlaneFactory.instance.createPlane(0,0,-1,0);
		return collider.surfaceAt(x, z);
	}
}
