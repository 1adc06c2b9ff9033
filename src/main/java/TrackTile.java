/*
 * Holds one square track tile: it reads the tile's data file, loads its track and roadside meshes,
 * and answers rendering, collision, height and item-placement queries. readTileData() must run
 * first. It parses the file, calls loadMeshes(false), builds a TrackSurface from the track mesh,
 * and lets generateEdgeData() replace the file's vertices and edges with edge pairs taken from
 * that mesh. render(), checkCollision() and createEffects() use those pairs in units where
 * tileSpan spans the tile, and a rotation of 0 to 3 quarter turns places it. unload() drops the
 * geometry and flags but keeps the collider.
 */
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
	/**
	 * With tileSize 20 this is 40: a file coordinate of 100 and a mesh coordinate of 0 both map to
	 * 40.
	 */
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

	public TrackTile(String path) {
		this();
		this.path = path;
	}

	public final void loadMeshes(boolean reload) {
		String prefix = name;
		// Tile "vl" uses the meshes named "vl1" when GameState.getLapCount() is 0.
		if (prefix.compareTo("vl") == 0) {
			if (GameState.getLapCount() == 0)
				prefix = "vl1";
		}
		// perspectiveCorrection is forced on while the track mesh loads and off for the roadside
		// meshes, then restored to the caller's value.
		boolean oldRendering = GameState.perspectiveCorrection;
		GameState.perspectiveCorrection = true;
		if (!reload) {
			// A "!" suffix selects the mirrored mesh files; reload chooses recreateObjectFlagged
			// instead of loadMesh.
			mesh = Assets.meshLoader.loadMesh(("/tiles/" + prefix + (flipped ? "!" : "")),("/tex/" + textureFile),false, true);
		} else {
			mesh = Assets.meshLoader.recreateObjectFlagged(("/tiles/" + prefix + (flipped ? "!" : "")),("/tex/" + textureFile),false, true);
		}
		// Tiles 5 and 8 to 12 draw the roadside after the track and use ts2.png; all other tiles
		// draw it first and use ts3.png.
		roadsideFirst = prefix.compareTo("5") != 0 && prefix.compareTo("12") != 0 && prefix.compareTo("8") != 0
				&& prefix.compareTo("9") != 0 && prefix.compareTo("10") != 0 && prefix.compareTo("11") != 0;
		GameState.perspectiveCorrection = false;
		extraMesh = Assets.meshLoader.loadMesh(("/tiles/" + prefix + "m" + (flipped ? "!" : "")),
				(roadsideFirst ? "/tex/ts3.png" : "/tex/ts2.png"),true,false);
		// The "g"-prefixed textures are loaded for every tile, but only flipped tiles switch their
		// meshes to them below.
		Assets.textures.getTexture("/tex/g" + textureFile, true);
		Assets.textures.getTexture("/tex/g" + (roadsideFirst ? "ts3.png" : "ts2.png"), true);
		Assets.textures.getTexture("/tex/gts4.png", true);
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
		// Each axis gets tileSize plus 0.01, that is 20.01; rescale() later reapplies this to the
		// track mesh only.
		mesh.setScale(tileSize + 0.01F, tileSize + 0.01F, tileSize + 0.01F);
		extraMesh.setScale(tileSize + 0.01F, tileSize + 0.01F, tileSize + 0.01F);
		GameState.perspectiveCorrection = oldRendering;
		warnFlag = GameState.autoSave;
	}
	
	public final float getHeight() {
		return height;
	}
	
	private void allocateVertices(int count) {
		if (count >= 0)
			vertices = new Vector3[count];
	}
	
	public final void readTileData(LoadContext context) {
		//parse tile idx file
		if (path.indexOf("a") > 0) {
			path = path.substring(0, path.length() - 1);
			flipped = true;
		}
		InputStream in = ResourceArchive.open(path);
		// The name is the path without its first seven and last three characters; it prefixes
		// every mesh file name.
		name = path.substring(7,path.length() - 3);
		StreamReader.readString(in);
		textureFile = StreamReader.readString(in); //texture filename
		// A texpack.png texture is swapped for a per-background texture when
		// GameState.backgroundFrames is 2, 3 or 4; other values keep it.
		if (textureFile.indexOf("texpack.png") >= 0) {
			if (GameState.backgroundFrames == 2)
				textureFile = "ts.png";
			else if (GameState.backgroundFrames == 3)
				textureFile = "td.png";
			else if (GameState.backgroundFrames == 4)
				textureFile = "tf.png";
		}
		StreamReader.readInt(in);
		allocateVertices(StreamReader.readInt(in));
		int i = 0;
		// File coordinates are hundredths of tileSpan, so 50 becomes 40 * 50 / 100 = 20.
		// generateEdgeData() later replaces these vertices and the edges below, but they must
		// still be read to reach the following fields.
		while (i < vertices.length) {
			Vector3 vertex = new Vector3(tileSpan * StreamReader.readInt(in) / 100,
					tileSpan * StreamReader.readInt(in) / 100,0);
			vertices[i] = vertex;
			i++;
		}
		int edgeCount = StreamReader.readInt(in);
		if (edgeCount >= 0)
			edges = new int[edgeCount];
		i = 0;
		while (i < edges.length) {
			edges[i] = StreamReader.readInt(in);
			i++;
		}
		int typeCount = StreamReader.readInt(in);
		if (typeCount >= 0)
			edgeTypes = new int[typeCount];
		edgeLimits = new float[edgeTypes.length];
		i = 0; int code;
		while (i < edgeTypes.length) {
			code = StreamReader.readInt(in);
			// A code below 100 is the edge type itself, with limit 1000. A larger code is followed
			// by the type and sets the limit, e.g. 125 gives 40 * 25 / 100 = 10.
			if (code < 100) {
				edgeTypes[i] = code;
				edgeLimits[i] = 1000;
			} else {
				edgeTypes[i] = StreamReader.readInt(in);
				edgeLimits[i] = tileSpan * (code-100) / 100;
			}
			i++;
		}
		i = 0;
		while (i < 4) {
			wallFlags[i] = StreamReader.readInt(in) != 0; i++;
			if (wallFlags[i-1])
				wallCount++;
		}
		// A nonzero flag is followed by four separate alt wall flags; otherwise the alt flags copy
		// the wall flags.
		if (StreamReader.readInt(in) != 0) {
			i = 0;
			while (i < 4) {
				altWallFlags[i] = StreamReader.readInt(in) != 0;
				i++;
			}
		} else {
			i = 0;
			while (i < 4) {
				altWallFlags[i] = wallFlags[i];
				i++;
			}
		}
		StreamReader.readInt(in);
		try {
			in.close();
		} catch (IOException e) { }
		//parse mesh file
		loadMeshes(false);
		collider = new TrackSurface(mesh);
		height = mesh.getHeightRange();
		loaded = true;
		generateEdgeData();
	}
	
	//collects the mesh edges used by only one triangle as boundary segments
	private void generateEdgeData() {
		// The array is sized by the mesh's coordinate count, three per vertex. Each kept edge
		// appends its two ends as new, unshared vertices, so vertexCount always equals endCount.
		allocateVertices(mesh.getVertices().length);
		// Each index adds at most one edge of two ends; the array is cut to the ends found below.
		edges = new int[2 * mesh.getIndices().length];
		int otherStart, vertexCount = 0;
		int endCount = 0;
		for (int i = 0; i < mesh.getIndices().length; i++) {
			int start = mesh.getIndices()[i];
			// Indices come in triangles of three, so the third corner's edge closes back to the
			// first: for i = 5 the end is index 3.
			int end = ((i % 3 == 2) ? mesh.getIndices()[i-2] : mesh.getIndices()[i+1]);
			//matches: number of triangle edges matching this edge
			int matches = 0;
			// The count includes the edge itself. For two triangles sharing a diagonal, the
			// diagonal counts 2 in either direction and is skipped, while the four outer edges
			// count 1.
			for (int j = 0; j < mesh.getIndices().length; j++) {
				otherStart = mesh.getIndices()[j];
				int otherEnd = ((j % 3 == 2) ? mesh.getIndices()[j-2] : mesh.getIndices()[j+1]);
				if ((start == otherStart && end == otherEnd) || (start == otherEnd && end == otherStart))
					matches++;
			}
			// Edges with both ends at mesh y of 1 or more, or both at 0 or less, are dropped
			// whatever their count.
			if (mesh.getVertices()[start * 3+1] >= 1 && mesh.getVertices()[end*3+1] >= 1)
				matches = 0;
			if (mesh.getVertices()[start * 3+1] <= 0 && mesh.getVertices()[end*3+1] <= 0)
				matches = 0;
			if (matches == 1) {
				// Each kept end is stored as tileSpan times one minus the mesh coordinate, so 0.25
				// becomes 30; checkCollision() mirrors this back for rotation 0.
				Vector3 vertex = new Vector3(tileSpan * (1-mesh.getVertices()[start*3]),
						tileSpan * (1-mesh.getVertices()[start*3+1]),
						tileSpan * (1-mesh.getVertices()[start*3+2]));
				vertices[vertexCount] = vertex; edges[endCount] = vertexCount; vertexCount++; endCount++;
				vertex = new Vector3(tileSpan * (1-mesh.getVertices()[end*3]),
						tileSpan * (1-mesh.getVertices()[end*3+1]),
						tileSpan * (1-mesh.getVertices()[end*3+2]));
				vertices[vertexCount] = vertex; edges[endCount] = vertexCount; endCount++; vertexCount++;
			}
		}
		// Only edges is trimmed to the ends found; vertices keeps its full length with null slots
		// after vertexCount.
		int[] found = new int[endCount];
		System.arraycopy(edges, 0, found, 0, endCount);
		edges = found;
	}

	public final boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * rotation counts quarter turns about z. The draw order follows roadsideFirst, and the second
	 * roadside mesh is always drawn before the track.
	 */
	public final void render(Renderer3D renderer, int rotation, float x, float y, float z) {
		if (roadsideFirst) {
			extraMesh.rotate(90 * rotation,0,0,1);
			extraMesh.setPosition(x, y, z);
			renderer.renderModel(extraMesh);
		}
		if (secondExtraMesh != null) {
			secondExtraMesh.rotate(90 * rotation,0,0,1);
			secondExtraMesh.setPosition(x, y, z);
			renderer.renderModel(secondExtraMesh);
		}
		mesh.rotate(90 * rotation,0,0,1);
		mesh.setPosition(x, y, z);
		renderer.renderModel(mesh);
		if (!roadsideFirst) {
			extraMesh.rotate(90 * rotation,0,0,1);
			extraMesh.setPosition(x, y, z);
			renderer.renderModel(extraMesh);
		}
	}
	
	public final Collectible[] createEffects(Tile tile) {
		Collectible[] effects = new Collectible[3];
		int j = 0;
		while (j < effects.length) {
			// The three rows lie at one sixth, one half and five sixths of the tile, so rowY is
			// about 6.67, 20 and 33.33.
			float rowY = tileSpan * (0.5f + (j - 1) * 0.33333334f);
			float[] buf = new float[20];
			int count = 0;
			for (int k = 0; k < edges.length / 2; k++) {
				// The half-open test (one end at or below rowY, the other above) counts a boundary
				// passing straight through a vertex on the row once. x is linearly interpolated at
				// rowY, and buf holds up to 20 crossings.
				if ((vertices[edges[k*2]].getY() <= rowY && vertices[edges[k*2+1]].getY() > rowY)
				|| (vertices[edges[k*2+1]].getY() <= rowY && vertices[edges[k*2]].getY() > rowY)) {
					buf[count] = vertices[edges[k*2]].getX()
						+ (vertices[edges[k*2+1]].getX() - vertices[edges[k*2]].getX())
						* (rowY - vertices[edges[k*2]].getY())
						/ (vertices[edges[k*2+1]].getY() - vertices[edges[k*2]].getY());
					count++;
				}
			}
			// Selection sort orders the crossings by x, so entries 0-1, 2-3 and so on form spans.
			// For example, crossings 4, 12, 28, 36 give span 1 from 28 to 36, placing the item at
			// x 32 with width 8.
			int p = 0;
			while (p < count) {
				int minIdx = p;
				int idx = p+1;
				while (idx < count) {
					if (buf[idx] < buf[minIdx]) {
						minIdx = idx;
					}
					idx++;
				}
				float t = buf[minIdx];
				buf[minIdx] = buf[p];
				buf[p] = t;
				p++;
			}
			int spanCount = count >> 1;
			// Picks one span at random. If a row has fewer than two crossings, spanCount is 0 and
			// nextInt throws.
			int span = DR.rand.nextInt(spanCount);
			float left = buf[span << 1];
			float right = buf[(span << 1) | 1];
			int type = DR.rand.nextInt(6);
			effects[j] = new Collectible(type,tile,(right+left) / 2.0f,rowY,Math.abs(right - left));
			j++;
		}
		return effects;
	}
	
	/**
	 * One segment and these endpoint fields are shared by every tile, so the segment left in
	 * Defaults.wallSegment after a hit is overwritten by the next check on any tile.
	 */
	private static LineSegment segment = new LineSegment();
	private static float startX = 0, endX, startY, endY; //edge endpoints
	
	public final boolean checkCollision(int rotation, float x, float y) {
		if (edges == null)
			return false;
		int k = 0;
		while (k < edges.length / 2) {
			// Rotation 0 maps the stored tileSpan*(1-v) points back to tileSpan*v. For example,
			// stored (30, 20) at x = 100, y = 0 becomes (110, 20).
			startX = vertices[edges[k*2]].getX(); startY = vertices[edges[k*2]].getY();
			endX = vertices[edges[k*2+1]].getX(); endY = vertices[edges[k*2+1]].getY();
			// Edge coordinates are rotated into the tile's placement for rotation 0..3; any other
			// value is treated as 3.
			if (rotation == 0)
			segment.setEndpoints(tileSpan - startX + x,tileSpan - startY + y,
					tileSpan - endX + x,tileSpan - endY + y);
			else if (rotation == 1)
				segment.setEndpoints(startY + x,tileSpan - startX + y,endY + x,tileSpan - endX + y);
			else if (rotation == 2)
				segment.setEndpoints(startX + x,startY + y,endX + x,endY + y);
			else
				segment.setEndpoints(tileSpan - startY + x,startX + y,tileSpan - endY + x,endX + y);
			// Edges beyond those the data file lists get limit 1000, as a type below 100 does.
			Defaults.moveHeights.setZ(k < edgeLimits.length ? edgeLimits[k] : 1000);
			// Defaults.wallSegment holds the segment under test and, on a hit, is left pointing at
			// it.
			Defaults.wallSegment = segment;
			// Defaults.ready selects crossesWall() or reachesWall() as the test; the first hit
			// returns true, and later edges are not tested.
			if ((Defaults.ready && LineSegment.crossesWall())
					|| (!Defaults.ready && LineSegment.reachesWall())) {
				Defaults.wallSegment = segment;
				return true;
			}
			k++;
		}
		return false;
	}

	public final boolean isWall(int side) {
		if ((side >= 0) && (side < 4))
			return wallFlags[side];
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

	public final float getHeightAt(float x, float y) {
		if (collider == null)
			return 0;
		return collider.heightAt(x, y);
	}
	
	//track unloading
	public final void unload() {
		// The collider and roadside meshes are kept, so height and surface queries still answer;
		// with edges null, checkCollision() returns false.
		mesh = null;
		loaded = false;
		vertices = null; edges = null; edgeTypes = null; edgeLimits = null;
		wallFlags = null;
		altWallFlags = null;
	}

	public final void rescale() {
		mesh.setScale(tileSize + 0.01F, tileSize + 0.01F, tileSize + 0.01F);
	}

	public final Plane getSurfaceAt(float x, float y) {
		// Before readTileData() builds the collider, a fixed plane with coefficients 0, 0, -1, 0
		// is returned, just as getHeightAt() returns 0.
		if (collider == null)
			return PlaneFactory.instance.createPlane(0,0,-1,0);
		return collider.surfaceAt(x, y);
	}
}
