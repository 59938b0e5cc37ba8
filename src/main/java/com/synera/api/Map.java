/*
 * Renders a tiled web map with OpenGL ES 2.0 and manages its overlays of pins, lines, a scale bar,
 * a centre cross and tag pins fetched from a server. The map position is held as
 * xTranslate/yTranslate in a world space where 2^20 × TILE_RESOLUTION units span the whole
 * Mercator square, and scale is 1/2^(20−zoom); the static converters map longitude and latitude to
 * a 0..1 square and back. Tiles live in per-level maps keyed by row × 2^zoom + column: a fixed
 * thread pool fetches their bitmaps, and the GL thread turns them into textures inside draw. Each
 * frame, draw runs under the instance monitor in a fixed order: background, tiles, lines, pins,
 * scale bar, cross and tag requests. Other threads only set flags, swap lists under their own
 * locks or queue texture names, and draw consumes them later. Touch handlers convert screen points
 * to translate space and hit-test pins, then lines, before reporting a plain map event to the
 * listener.
 */
package com.synera.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorPan;
import com.synera.api.type.MapLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pins and lines receive this object as their IRequestRender, so their requestRender calls switch
 * the surface back to continuous rendering.
 */
public class Map implements IRequestRender {
	private static final String SDK_VERSION="0.0.7";
	
	/**
	 * Tile and pin program: positions go through one MVP matrix and the sampled texel is
	 * multiplied by vColor, so the fourth component of vColor is how tiles fade in and how opacity
	 * is applied.
	 */
	private static final String tileVertexShaderCode =
	        "uniform mat4 uMVPMatrix;" +
	        "attribute vec4 vPosition;" +
	        "attribute vec2 a_TexCoordinate;" +
	        "varying vec2 v_TexCoordinate;" +
	        "void main() {" +
	        "\tgl_Position = uMVPMatrix * vPosition;" +
	        "\tv_TexCoordinate = a_TexCoordinate;" +
	        "}";
	
	private static final String tileFragmentShaderCode =
	        "precision mediump float;" +
	        "uniform vec4 vColor;" +
	        "uniform sampler2D u_Texture;" +
	        "varying vec2 v_TexCoordinate;" +
	        "void main() {" +
	        "  gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));" +
	        "}";
	
	/**
	 * Flat-colour program used for lines, the cross sign and the scale bar; it has no texture
	 * attribute, so callers bind only vPosition.
	 */
	private static final String simpleVertexShaderCode =
	        "uniform mat4 uMVPMatrix;" +
	        "attribute vec4 vPosition;" +
	        "void main() {" +
	        "  gl_Position = uMVPMatrix*vPosition;" +
	        "}";
	
	private static final String simpleFragmentShaderCode =
	        "precision mediump float;" +
	        "uniform vec4 vColor;" +
	        "void main() {" +
	        "  gl_FragColor = vColor;" +
	        "}";
	
	/**
	 * Besides capping zoom, this fixes the world size: at level 20 there are 2^20 tiles per side,
	 * and every translate, vertex and scale formula in the class is expressed against that level.
	 */
	public static final int MAX_ZOOM_LEVEL = 20;
	
	public static final int MIN_ZOOM_LEVEL = 1;
	
	/**
	 * Number of core and maximum threads in fixThreadPool; tile bitmap loads and tag downloads
	 * share these four workers.
	 */
	private static final int THREADPOOL_NUMBER=4;
	
	private static final float FRONT_TILE_OPACITY=1.0f;
	
	public static final String DEFAULT_API_KEY_CHECKER_URL="http://api.synera.com/map/services/checkkey";
	
	public static final String DEFAULT_TAG_SERVER="http://clusterer.synera.com/ClusterService/json/cluster/";
	
	public static final String DEFAULT_TAG_ICON="http://api.synera.com/map/images/icons_big/";
	
	/**
	 * Tile edge in screen pixels, 256 × density (for example 512 at density 2). It is static but
	 * assigned in init, so every Map instance uses the value from the most recent construction.
	 */
	private static int TILE_RESOLUTION;
	
	private static int PADDING_AREA;
	
	/**
	 * Extra pixels (5 × density) added on each side of pin and line hit boxes before a touch is
	 * tested against them.
	 */
	private static int TOUCHPADDING_AREA;
	
	/**
	 * Origin shift between world pixel positions (0 .. 2^20 × TILE_RESOLUTION) and
	 * translate/vertex space: translate x = MAP_OFFSET_X − worldX, while tile vertex x = worldX −
	 * MAP_OFFSET_X, so the two cancel at the screen centre.
	 */
	private static long MAP_OFFSET_X;
	
	private static long MAP_OFFSET_Y;
	
	/**
	 * Values for clearMapCache; none of them acts at once, because checkAndClearCache applies the
	 * request on the GL thread at the start of the next draw, and −1 means nothing is pending.
	 */
	public static final short CLEAR_TEXTURE_MODE_NONE=-1;
	
	public static final short CLEAR_TEXTURE_MODE_ALL=0;
	
	public static final short CLEAR_TEXTURE_MODE_ONLY_TARGET=1;
	
	public static final short CLEAR_TILE_MODE_ALL=2;
	
	public static final short CLICK_ON_MAP=0;
	
	public static final short CLICK_ON_PIN=1;
	
	public static final short DOUBLE_CLICK_ON_MAP=2;
	
	private String targetLayerIDToRemove;
	
	public static final String LONGCLICK_BUNDLE_LAT="longclick_bundle_lat";
	
	public static final String LONGCLICK_BUNDLE_LON="longclick_bundle_lon";
	
	public static final String LONGCLICK_BUNDLE_ZOOMLEVEL="longclick_bundle_level";
	
	public static final String LONGCLICK_BUNDLE_TILENUMBER="longclick_bundle_tilenumber";
	
	/**
	 * Mode values; setMode tests only the MODE_UPDATING_LOCATION bit to decide whether to start or
	 * cancel location updates.
	 */
	public static final short MODE_NORMAL=0;
	
	public static final short MODE_TRACK_USER=1;
	
	public static final short MODE_UPDATING_LOCATION=2;
	
	/**
	 * Bit positions inside overlaysVisibility: bit 0 gates pin drawing and hit-testing, and bit 1
	 * does the same for lines.
	 */
	private static final short VISIBILITY_PIN_FLAG=0;
	
	private static final short VISIBILITY_LINE_FLAG=1;
	
	private boolean isDrawerChild=false;
	
	private int mProgram;
	
	private int simpleMProgram;
	
	private static int mPositionHandle;
	
	private static int mColorHandle;
	
	private int mMVPMatrixHandle;
	
	private int simpleMPositionHandle;
	
	private int simpleMColorHandle;
	
	private int simpleMVPMatrixHandle;
	
	private int mTextureCoordinateHandle;
	
	private static final int COORDS_PER_VERTEX = 3;
	
	/**
	 * Byte stride of one vertex: three floats of four bytes each, that is 12.
	 */
	private final static int vertexStride = COORDS_PER_VERTEX * 4;
	
	/**
	 * Static index buffer {0,1,2,0,2,3} that draws every quad in the class as two triangles; all
	 * instances share it.
	 */
	private static ShortBuffer drawOrderListBuffer;
	
	/**
	 * Texture coordinates (0,0),(0,1),(1,1),(1,0), matching the vertex order produced by
	 * getTilePosition and by the pin and label quads.
	 */
	private FloatBuffer mCubeTextureCoordinates;
	
    private static final int mTextureCoordinateDataSize = 2;
    
    private int zoomLevel;
    
    /**
     * Zoom level before the last change; drawMap compares it with zoomLevel to decide whether
     * drawOtherZoom looks at lower or higher levels during a zoom transition.
     */
    private int previousZoomLevel;
    
    /* x,y translate means center of the screen */
    private float xTranslate;

    /**
     * Translate values of the screen centre; pan accepts new values only inside the world bounds,
     * and FlingLocation writes them from its own thread under the Map monitor.
     */
    private float yTranslate;
    
    /**
     * Half the view size before any offset: −mapWidth/2 and mapHeight/2, set by setMapWidth and
     * setMapHeight.
     */
    private float defaultMapMinX;
    
    private float defaultMapMinY;
    
    /**
     * Half-extent actually used for tile ranges, pin culling and the scale bar. It equals the
     * default plus the screen offsets, or a half-diagonal square when camera rotation is on (see
     * calculateOffset).
     */
    private float mapMinX;

    private float mapMinY;
    
    private int mapWidth;
    
    private int mapHeight;
    
    /**
     * Pixels per translate unit: 1 at zoom 20 and 0.25 at zoom 18. Pinch gestures may set values
     * between powers of two without changing zoomLevel.
     */
    private float scale;
    
    /**
     * Normalised 0..1 centre coordinates, refreshed by getLocation and setLocation.
     */
    private double cx;
    
    private double cy;
    
    private int userMinZoomLevel=MIN_ZOOM_LEVEL;
    
    private int userMaxZoomLevel=MAX_ZOOM_LEVEL;
    
    /**
     * Zoom distance step, 0.52 × 512 × density above density 1 and 0.52 × 256 × density otherwise
     * (for example 532.48 at density 2).
     */
    protected float zoomStep;
    
    private static final float zoomStepK=0.52f;
    
    public boolean forceUseCache;
    
    /**
     * True between a zoom change and the frame where drawOtherZoom finds nothing left to draw at
     * the adjacent level. While it is set, the previous level's tiles are drawn and tag downloads
     * are skipped.
     */
    private boolean isZooming;
    
    /**
     * Upper limits for pan: x must stay above −lockX and y below lockY, which keeps the centre
     * inside the 2^20 × TILE_RESOLUTION world.
     */
    private double lockX;
    
    private double lockY;
    
    private short mode;
    
    protected float rotate;
    
    private boolean ignoreTouch;
    
    private boolean isLoadMapBackground;
    
    /**
     * Bit set of overlay visibility; 255 starts with every bit set, so pins and lines are shown.
     */
    private short overlaysVisibility=255;
    
    private boolean doTileAnimation=true;
    
    private int screenOffsetX=0;
    
    private int screenOffsetY=0;
    
    private String newScaleLabel;
    
    private boolean isDrawScaleBar=false;
    
    private int scaleLabelTextureName;
    
    private String currentScaleLabel;
    
    private int currentScaleBarWidth;
    
    private boolean doPreShowCache=true; //do pre-show cache image
    
    private boolean drawCrossSign=true;
    
    private boolean canRotateCamera; //allow pinch to rotate camera or not
    
    private boolean canRotate; //allow to set map's rotate
    
    /**
     * −1 means the offsets have not been computed yet, and draw calls calculateOffset on its first
     * frame; any other value is the half-diagonal computed for camera rotation.
     */
    private int squarOffset=-1;
    
    /**
     * Static dirty flags: adding or removing a pin or line clears them, and the next frame
     * re-sorts the list by weight.
     */
    protected static boolean VALID_PIN_WEIGHT_ORDER;
    
    protected static boolean VALID_LINE_WEIGHT_ORDER;
    
    private MapLocationManager mlm;
    
    /**
     * Sorts pins by descending weight, so heavier pins are drawn first and lighter pins are
     * painted over them.
     */
    private class PinWeightSort implements Comparator<MapPin> {
        @Override  
        public int compare(MapPin lhs, MapPin rhs) {  
            return rhs.pin.weight-lhs.pin.weight;
        }
    }
	
    /**
     * Same descending-weight order for lines, so the lightest line ends up drawn last, on top.
     */
    private class LineWeightSort implements Comparator<Line> {
        @Override  
        public int compare(Line lhs, Line rhs) {  
            return rhs.weight-lhs.weight;
        }
    }
    
	/**
	 * Scratch matrices rebuilt each frame on the GL thread; glPreDrawTiles and drawLine read
	 * mTranslateMatrix after the draw methods have composed it.
	 */
	private final float[] mTranslateMatrix = new float[16];
	
    private final float[] pinMTranslateMatrix = new float[16];
	
	private final float[] mScaleMatrix = new float[16];
	
	private final float[] mRotateMatrix = new float[16];
	
	/**
	 * Tile cache per zoom level, keyed by tile number row × 2^zoom + column. init pre-fills levels
	 * 1..20, so get(level) is not null for those levels.
	 */
	private HashMap<Integer,HashMap<Long,Tile>> tileDict;
	
	/**
	 * Background-texture quads per zoom level and tile number, built lazily by
	 * drawBackgroundTilesInLineOrder.
	 */
	private HashMap<Integer,HashMap<Long,BackgroundTile>> backgroundDict;
	
	/**
	 * Layer stack; index 0 is the base layer that setBase replaces, and drawTag reads its
	 * projection to build tag URLs.
	 */
	private List<Layer> layerDict;
	
	/**
	 * Pins being drawn; guarded by synchronizing on the list object, which unFreezePin swaps for a
	 * new list.
	 */
	private List<MapPin> pinDict;
	
	private FixObject crossSign;
	
	private FixObject scaleBar;
	
	private FixImageObject scaleLabel;
	
	private List<Line> lineDict;
	
	private Bitmap mapBackground;
	
	private int mapBackgroundTextureName;
	
	/**
	 * Tag names sent to the cluster service; drawTag notices changes by comparing the list hash
	 * with tagsHash.
	 */
	private List<String> tags;
	
	/**
	 * Tag download state per zoom level and tile number; a TileTag that is marked valid is not
	 * requested again.
	 */
	private HashMap<Integer,HashMap<Long,TileTag>> tileTagDict;
	
	private List<TagLoader> tagLoadingQueue;
	
	/**
	 * Pending cache-clear request, one of the CLEAR_* values, or −1 for none.
	 */
	private short clearMapCache=-1;
	
	/**
	 * Texture names queued for deletion by any thread; checkAndClearCache deletes them on the GL
	 * thread. A copy-on-write list lets other threads add while the GL thread iterates.
	 */
	private List<Integer> textureToBeRemoved;
	
	/**
	 * Fixed 100-slot scratch arrays that collect tiles to drop, so removal happens after iterating
	 * the maps rather than during it.
	 */
	private int tileDictToBeRemoveZoomLevel[];
	
	private long tileDictToBeRemoveTileNumber[];
	
	private int tileDictToBeRemoveIndex;
	
	/**
	 * Bounded work queue of 200 tasks; once it is full the pool rejects submissions, and the
	 * callers catch the exception. Zooming clears it so queued loads for the old level are
	 * dropped.
	 */
	private BlockingQueue<Runnable> linkedBlockingDeque;
	
	private ThreadPoolExecutor fixThreadPool;
	
	/**
	 * Static, so all Map instances share three fair permits.
	 */
	protected static final Semaphore semaphoreForNetwork = new Semaphore(3, true);
	
	protected static final Object forceSingleBackgroundThread=new Object();
	
	private ISetRenderMode renderModeListener;
	
	private IMapListener listener;
	
	private IZoomListener zoomListener;
	
	private Context context;
	
	private File cacheDir;
	
	/**
	 * Number of pending animations and loads. It starts at 1 and the timer in init drops it after
	 * 500 ms, so isNoAnimation reports false during the first half second.
	 */
	private int animationCount=1;
	
	private FlingLocation animation;
	
	private float density;
	
	private Layer defaultLayer;
	
	public HashMap<String,Bitmap> iconCacheDict;
	
	private String apiKeyCheckerUrl;
	
	private String apiReferer;
	
	private String apiKey;
	
	private float[] borderColor=new float[]{0.0f, 0.0f, 0.0f, 1.0f};
	
	private static final long centerOfMapTranslateX = 817000;
	
	private static final long centerOfMapTranslateY = 483000;
	
	/**
	 * Tiles per side at the maximum zoom, 2^20.
	 */
	private long maxTileResolution;
	
	/**
	 * World width in 256-pixel units at maximum zoom (256 × 2^20); calculateDistanceRatio turns it
	 * into pixels per metre.
	 */
	private long tileMaxPixelLength;
	
	/**
	 * π computed as 4·atan(1); RAD converts degrees to radians.
	 */
	private static final double myPI=4*Math.atan(1);
	
	private static final double RAD=myPI/180;
	
	/**
	 * Per-frame scratch list of pins inside the view; it is emptied at the start and end of
	 * drawPin.
	 */
	List<MapPin> toBeShowedPin;
	
	private PinWeightSort pinWeightSort;
	
	private LineWeightSort lineWeightSort;
	
	/**
	 * Scratch hit list reused by clickPin and doubleClickPin.
	 */
	private List<MapPin> pinList;
	
	List<MapPin> targetPins;
	
	/**
	 * Hash of tags when the GET parameters were last built; a mismatch triggers a rebuild and a
	 * reset of all tag tiles.
	 */
	private int tagsHash;
	
	/**
	 * Latitude in degrees to Mercator y in degree units: (180/π)·ln(tan(π/4 + lat·π/360)); 0 maps
	 * to 0 and 45 maps to about 50.50.
	 */
	public static double mercLat2Norm(double norm){
		return ((180/myPI) * Math.log(Math.tan(myPI*(0.25+norm/360))));
	}
	
	/**
	 * Inverse of mercLat2Norm: 0 gives latitude 0, and about 50.50 gives 45.
	 */
	public static double mercNorm2Lat(double cY){
		return (360*(Math.atan(Math.exp((cY/180)*myPI))-(myPI/4))/myPI);
	}
	
	/**
	 * Normalised y (0 at the top edge, 1 at the bottom) to latitude: 0.5 → norm 0 → 0°, and 0 →
	 * norm 180 → about 85.05°.
	 */
	public static double locationYToLat(double locationY){
		double norm=(180-(locationY*360));
		double lat = mercNorm2Lat(norm);
		return lat;
	}
	
	/**
	 * Latitude to normalised y, growing southwards: 45° gives 0.5 − 50.50/360 ≈ 0.3597, and 0°
	 * gives 0.5.
	 */
	public static double latToLocationY(double lat){
		double norm=mercLat2Norm(lat);
		double locationY=0.5+((-(norm)/360));
		return locationY;
	}
	
	/**
	 * Normalised x to longitude: 0.75 gives 90°, and 0 gives −180°.
	 */
	public static double locationXToLon(double valX){
		return (valX*360)-180;
	}
	
	/**
	 * Longitude to normalised x: 0° gives 0.5, and 90° gives 0.75.
	 */
	public static double lonToLocationX(double lon){
		return (0.5+(lon/360));
	}
	
	/**
	 * Metres per degree of longitude at a latitude: 111412.84·cos(lat) − 93.5·cos(3·lat). At 0°
	 * this is 111319.34 and at 60° about 55799.92. calculateDistanceRatio uses it.
	 */
	public static double longitudeLength(double lat){
		double rLat=RAD*lat;
		return ((111412.84*Math.cos(rLat))+(-93.5*Math.cos(3*rLat)));
	}
	
	/**
	 * Order matters: init creates every collection and reads density before the cache directory
	 * and location manager are set up, and initGL compiles the shaders. The constructor must
	 * therefore run where the GL context is current.
	 */
	public Map(Context context, int defaultZommLevel, 
			ISetRenderMode setRenderModeListener, IZoomListener zoomListener){
		this.context=context;
		this.renderModeListener=setRenderModeListener;
		this.zoomListener=zoomListener;
		this.init(defaultZommLevel);
		this.initCacheFile();
		this.initLocation();
		this.initGL();
	}
	
	/**
	 * Builds the collections, thread pool, density-dependent constants, default base layer, shared
	 * buffers, cross sign and starting scale, then reads the API settings from the app's manifest
	 * meta-data.
	 */
	@SuppressLint("UseSparseArrays")
	private void init(int zommLevel){
		tileDict = new HashMap<Integer,HashMap<Long,Tile>>();
		backgroundDict= new HashMap<Integer,HashMap<Long,BackgroundTile>>();
		layerDict=new ArrayList<Layer>();
		pinDict = new ArrayList<Map.MapPin>();
		pinWeightSort=new PinWeightSort();
		lineWeightSort=new LineWeightSort();
		toBeShowedPin=new ArrayList<Map.MapPin>();
		pinList = new ArrayList<Map.MapPin>();
		targetPins = new ArrayList<Map.MapPin>();
		tags = new ArrayList<String>();
		iconCacheDict = new HashMap<String, Bitmap>();
		tagLoadingQueue = new ArrayList<Map.TagLoader>();
		tileTagDict = new HashMap<Integer,HashMap<Long,TileTag>>();
		tileDictToBeRemoveZoomLevel = new int[100];
		tileDictToBeRemoveTileNumber = new long[100];
		lineDict = new ArrayList<Line>();
		textureToBeRemoved=new CopyOnWriteArrayList<Integer>();
	    // The pool uses core = max = 4 threads and a bounded queue. When 200 tasks are waiting,
	    // executeOnExecutor throws RejectedExecutionException, which Tile.draw and drawTag catch.
	    // Prestarting the threads avoids spin-up delay on the first frame.
	    linkedBlockingDeque=new LinkedBlockingDeque<Runnable>(200);
		fixThreadPool = new ThreadPoolExecutor(THREADPOOL_NUMBER, THREADPOOL_NUMBER, 0, TimeUnit.MILLISECONDS, this.linkedBlockingDeque);
		this.fixThreadPool.prestartAllCoreThreads();
		this.density=this.context.getResources().getDisplayMetrics().density;
		/* don't change TILE_RESOLUTION to other value, without seriously consideration */
		TILE_RESOLUTION = (int)(256*density);
		LDLog.log(LDLog.LEVEL_INFO, "", "tile's resolution=" + TILE_RESOLUTION );
		// zoomStep doubles its base on high-density screens: at density 2 it is 0.52 × 512 × 2 =
		// 532.48, and at density 1 it is 0.52 × 256 = 133.12.
		if(this.density>1f){
			zoomStep=zoomStepK*512*density;
		}else{
			zoomStep=zoomStepK*256*density;
		}
		// Both offsets scale with TILE_RESOLUTION, so translate space keeps the same proportions
		// on every density.
		MAP_OFFSET_X = centerOfMapTranslateX * TILE_RESOLUTION;
		MAP_OFFSET_Y = centerOfMapTranslateY * TILE_RESOLUTION;
		this.maxTileResolution=1L<<(MAX_ZOOM_LEVEL);
		this.tileMaxPixelLength=256*this.maxTileResolution;
		TOUCHPADDING_AREA=(int)(5f*density);
		// Default base layer covering zoom 1 to 20 with fixed GET parameters; the HD flag is added
		// when the layer reports density above 1. It is opaque and the only layer that checks the
		// API key.
		defaultLayer=new Layer(context,"icons",0, 0,"http://ms2.synera.com/mmmap/img.php",1,20);
		Hashtable<String, String> params=new Hashtable<String, String>();
		params.put("c", "1");
		params.put("proj", "epsg3857");
		params.put("mode", "icons");
		if(defaultLayer.density>1f){
			params.put("HD", "1");
		}
		defaultLayer.setGETExtraParams(params);
		defaultLayer.setTransparent(false);
		//disable this to check that API key is work or not
		defaultLayer.doCheckApiKey=true;
		setBase(defaultLayer);
		// Pre-creates empty tile and background maps for levels 1..20, so the drawing code can
		// call get(level) without null checks.
		for(int i=1;i<=MAX_ZOOM_LEVEL;i++){
			tileDict.put(i, new HashMap<Long,Tile>());
			backgroundDict.put(i, new HashMap<Long,BackgroundTile>());
		}
	    short drawOrder[] = { 0, 1, 2, 0, 2, 3 }; // order to draw vertices
	    Map.drawOrderListBuffer = ByteBuffer
                .allocateDirect(drawOrder.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
	    Map.drawOrderListBuffer.put(drawOrder).position(0);
	    
		previousZoomLevel=zommLevel;
		zoomLevel=zommLevel;
        this.mCubeTextureCoordinates = ByteBuffer
                .allocateDirect(4*2*4)  //per vertex per side per float per face
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        this.mCubeTextureCoordinates.put(new float[] {
                0,0,
                0,1,
                1,1,
                1,0,
                }
        ).position(0);
        // Cross sign half-thickness and half-length in pixels: at density 2, x = round(1.5) = 2
        // and y = round(9) = 9, giving a 4 × 18 bar and a 18 × 4 bar, with floors of 0.5 and 3.
        float x=(float)Math.max(Math.round(density*1.5/2),0.5);
        float y=(float)Math.max(Math.round(density*9/2),3);
        float[] crossSignVertext1=new float[]{-x,y,0.0f,	
        								-x,-y,0.0f,    
	        				  	    	x,-y,0.0f,
	        				  	    	x, y,0.0f};
        // Second bar of the cross: the same quad with its axes swapped, giving the horizontal
        // stroke.
        float[] crossSignVertext2=new float[]{-y,x,0.0f,		//change x and y axis
        										-y,-x,0.0f,    
        				  	    	y,-x,0.0f,
        				  	    	y, x,0.0f};
		FloatBuffer[] crossVertexBuffer=new FloatBuffer[2];
		crossVertexBuffer[0] = ByteBuffer.allocateDirect(	// (# of coordinate values * 4 bytes per float)
																					crossSignVertext1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		crossVertexBuffer[0].put(crossSignVertext1); 
		crossVertexBuffer[0].position(0);
		
		crossVertexBuffer[1] = ByteBuffer.allocateDirect(	// (# of coordinate values * 4 bytes per float)
																					crossSignVertext2.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		crossVertexBuffer[1].put(crossSignVertext2); 
		crossVertexBuffer[1].position(0);
		crossSign = new FixObject(crossVertexBuffer);
		crossSign.setColor(new float[]{1.0f, 0.0f, 0.0f, 1.0f});
		// Starting scale from the zoom: zoom 15 gives 1/2^5 = 0.03125.
		scale=1/(float)(1<<(MAX_ZOOM_LEVEL-zoomLevel));
		// lockX = 2^20 × TILE_RESOLUTION − MAP_OFFSET_X. Together with MAP_OFFSET_X as the other
		// bound, it limits xTranslate to the world's width (see pan).
		lockX=(maxTileResolution*TILE_RESOLUTION)-MAP_OFFSET_X;
		lockY=(maxTileResolution*TILE_RESOLUTION)-MAP_OFFSET_Y;
		// Releases the initial count of 1 after 500 ms, so isNoAnimation becomes true once no
		// other load is pending.
		new Timer().schedule(new TimerTask() {          
            @Override
            public void run() {
            	animationCount--;
            }
        }, 500);
		
		// Reads the key, referer and checker URL from the application meta-data. When the metaData
		// bundle is absent, the getString call throws NullPointerException, which is caught below
		// and leaves all three fields null.
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			apiKey = bundle.getString("synera.map.key");
			if(apiKey==null){
				LDLog.log(LDLog.LEVEL_WARN, "api key", "API key is empty");
				LDLog.log(LDLog.LEVEL_WARN, "api key", "API key is not set, make sure you have <meta-data android:name=\"synera.map.key\" android:value=\"REPLACE_WITH_YOUR_KEY\" /> in your manifest file.");
			}
	        // The key itself is never logged, only whether one is present.
	        LDLog.log(LDLog.LEVEL_INFO, "api key", "API key=" + (apiKey!=null?"<hidden>":null));
	        apiReferer = bundle.getString("synera.map.referer");
	        // Without an explicit referer, the package name is used; TagLoader sends it in its
	        // Referer header and tile loads receive it too.
	        if(apiReferer==null){
	        	apiReferer = context.getPackageName();
	        }
	        LDLog.log(LDLog.LEVEL_INFO, "api referer", "API referer=" + apiReferer);
	        apiKeyCheckerUrl = bundle.getString("synera.map.apikeychecker");
	        if(apiKeyCheckerUrl==null){
	        	apiKeyCheckerUrl = DEFAULT_API_KEY_CHECKER_URL;
	        }
	        LDLog.log(LDLog.LEVEL_INFO, "api checker", "API checker=" + apiKeyCheckerUrl);
		} catch (PackageManager.NameNotFoundException e) {
			LDLog.log(LDLog.LEVEL_ERROR, "api key", 
					"Failed to load meta-data for api key/referer/checker, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			LDLog.log(LDLog.LEVEL_ERROR, "api key", 
					"Failed to load meta-data meta-data for api key/referer/checker, NullPointer: " + e.getMessage());
		}
	}
	
	/**
	 * Chooses cacheDir under the app's external files directory when storage is mounted (writable,
	 * or read-only in the second branch). Otherwise it returns and leaves cacheDir unchanged, null
	 * on first construction. clearCache calls it again to recreate the directory.
	 */
	private void initCacheFile(){
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			LDLog.log(LDLog.LEVEL_INFO, getClass().getSimpleName(), "Can read and write to external storage.");
			cacheDir = new File(context.getExternalFilesDir("map_cache"),"longdomap_cache");
		} else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
		    Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
			LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "Can not write to external storage, but still able to read.");
			cacheDir = new File(context.getExternalFilesDir("map_cache"),"longdomap_cache");
		} else {
			LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "Can not read and write external storage. Use internal storage instead.");
			return;
		}
		if (cacheDir.exists())
			LDLog.log(LDLog.LEVEL_INFO, getClass().getSimpleName(), cacheDir
					.getAbsolutePath() + " is exist.");
		else {
			LDLog.log(LDLog.LEVEL_INFO, getClass().getSimpleName(), cacheDir
					.getAbsolutePath() + " is not exist");
			if (!cacheDir.mkdirs()) { 
				LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "Can not create cache directory.");
			}
		}

		// If the directory could not be created or is a file, cacheDir becomes null;
		// deleteRecursive and dirSize both accept null.
		if (!cacheDir.isDirectory()) {
			LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), cacheDir
					.getAbsolutePath() + " is not a directoty.");
			cacheDir = null;
		}
	}
	
	private void initLocation(){
		this.mlm = new MapLocationManager(context,this);
	}
	
	/**
	 * Compiles both programs, then looks up their attribute and uniform locations, then sets
	 * global GL state; the lookups need the linked programs.
	 */
	private void initGL(){
		compileAndLinkOpenGLProgram();
		getHandler();
		setOpenGLCharacteristic();
	}

	/**
	 * Runs inside draw so the upload happens on the GL thread. After a successful upload the
	 * bitmap is recycled and dropped. The texture name is recorded even when the upload throws.
	 */
	private void loadMapBackground(){
		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if(textureHandle[0]!=0){
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			try {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mapBackground, 0);
				mapBackground.recycle();
				mapBackground=null;
			} catch (Exception e) {
				LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "Error while loading map's background texture into GL memory: "+e.getMessage());
			}
			mapBackgroundTextureName=textureHandle[0];
			LDLog.log(LDLog.LEVEL_INFO, getClass().getSimpleName(), "Map's background texture name = "+mapBackgroundTextureName);
		}else{
			LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "Can not generate new texture for map's background.");
		}
	}
	
	/**
	 * Builds two programs: mProgram (textured, for tiles, pins, popups and labels) and
	 * simpleMProgram (flat colour, for lines, the cross and the scale bar).
	 */
	private void compileAndLinkOpenGLProgram(){
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, tileVertexShaderCode);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, tileFragmentShaderCode);
        mProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
        
        vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, simpleVertexShaderCode);
        fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, simpleFragmentShaderCode);
        simpleMProgram=GLES20.glCreateProgram();
        GLES20.glAttachShader(simpleMProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(simpleMProgram, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(simpleMProgram);                  // creates OpenGL ES program executables
	}
	
	/**
	 * mPositionHandle and mColorHandle are static, so every instance and inner class reads the
	 * locations of the last program linked.
	 */
	private void getHandler(){
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
		mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		
		simpleMVPMatrixHandle = GLES20.glGetUniformLocation(simpleMProgram, "uMVPMatrix");
		simpleMPositionHandle = GLES20.glGetAttribLocation(simpleMProgram, "vPosition");
		simpleMColorHandle = GLES20.glGetUniformLocation(simpleMProgram, "vColor");
	}
	
    private static int loadShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }
	
	/**
	 * Back faces are culled, so every quad must be wound counter-clockwise in the y-up space:
	 * top-left, bottom-left, bottom-right, top-right, as getTilePosition emits. The GL_ONE source
	 * blend treats texels as premultiplied by default.
	 */
	private static void setOpenGLCharacteristic(){
		GLES20.glEnable( GLES20.GL_CULL_FACE );
		GLES20.glCullFace( GLES20.GL_BACK );
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc ( GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA );
	}
	
    /**
     * Per-frame entry called by the renderer with the view-projection matrix. The background
     * bitmap is uploaded lazily here because only this thread may touch GL.
     */
    protected void draw(float[] mvpMatrix) {
		if(!isLoadMapBackground && this.mapBackground!=null){
			loadMapBackground();
			isLoadMapBackground=true;
		}
    	// Offsets are computed on the first frame instead of in the constructor, because the map
    	// size is only known after setMapWidth and setMapHeight.
    	if(squarOffset==-1){
			calculateOffset(canRotateCamera);
    	}
    	// The monitor is shared with FlingLocation's pan calls and the synchronized animation
    	// counters, so translate values cannot change in the middle of a frame. Layers are drawn
    	// back to front, and tileLocation from drawMap must exist before lines, pins and tags read
    	// it.
    	synchronized (this) {
    		checkAndClearCache(zoomLevel);
    		drawMapBackground(mvpMatrix);
    		drawMap(mvpMatrix);
    		drawLine(mvpMatrix);
    		drawPin(mvpMatrix);
    		drawScale(mvpMatrix);
        	drawCrossSign(mvpMatrix);
        	drawTag();
        }
    }
    
    private String tagsGETParams=null;
    
    /**
     * Scale relative to the integer zoom being drawn: scale × 2^(20 − z). It is 1 when scale
     * matches z exactly, and 1.5 after a pinch enlarges a level-z view by half. Tile counts and
     * edges divide by it.
     */
    private float additionalScale;
    
    private long squar;
    
	private long top;

	private long left;
	
	private long tileNumber;
	
	private long paddingTop;
	
	private long paddingLeft;
	
	private int numWidthTile;

	private int numHeightTile;
	
	private int paddingWidthTile;
	
	private int paddingHeightTile;
	
	/**
	 * Tile numbers visible at the current zoom, rebuilt each frame by drawCurrentZoom. Line
	 * culling, pin culling, padding, covered-tile checks and tag requests all test against it.
	 */
	private long[][] tileLocation;
	
	/**
	 * Requests tag pins for every visible tile at the current zoom. When the tag list changes, it
	 * first rebuilds the query string, cancels running loaders and removes every tag pin already
	 * placed.
	 */
	@SuppressLint("UseSparseArrays")
	private void drawTag(){
		// Example: tags ["a","b"] give "?tag[0]=a&tag[1]=b". Loaders are cancelled before the
		// TileTag entries are cleared, so a late result cannot refill a map that has just been
		// emptied.
		if(tagsHash!=tags.hashCode()){
			for(int i=0;i<tags.size();i++){
	    		if(i==0){
	    			this.tagsGETParams="?tag[0]="+tags.get(i);
	    		}else{
	        		this.tagsGETParams+="&tag["+i+"]="+tags.get(i);
	    		}
	    	}
			tagsHash=tags.hashCode();
			LDLog.log(LDLog.LEVEL_INFO, "tag", "Recalculate GET params for downloading tags");
			cancelDownloadTag();
			synchronized (tileTagDict) {
				for(HashMap<Long,TileTag> level:tileTagDict.values()){
					for(TileTag tileTag:level.values()){
						tileTag.clear();
					}
				}
				tileTagDict.clear();
			}
		}
		// While zooming, tileLocation may still describe a level in transition, so requests wait
		// until isZooming clears.
		if(tags.size()==0||this.isZooming){
			return;
		}
		synchronized (tileTagDict) {
			for(long[] v:tileLocation){
				for(long tileNumber:v){
			    	// The projection SRS of the base layer is lower-cased with its colon removed,
			    	// so "EPSG:3857" becomes "epsg3857". The URL then carries zoom, tile number,
			    	// the tag query and the key.
			    	String url=DEFAULT_TAG_SERVER+layerDict.get(0).getProjection().srs.replace(":", "").
			    			toLowerCase(Locale.ENGLISH)+"/"+zoomLevel+"/"+tileNumber+"/"+"th"+this.tagsGETParams+"&key="+this.apiKey;
			    	if(this.tileTagDict.get(zoomLevel)==null){
			    		this.tileTagDict.put(zoomLevel, new HashMap<Long, Map.TileTag>());
			    	}
			    	if(this.tileTagDict.get(zoomLevel).get(tileNumber)==null){
			    		this.tileTagDict.get(zoomLevel).put(tileNumber, new TileTag());
			    	}
			    	// isValid is set only after the loader was accepted. If the pool rejects it,
			    	// the flag stays false and the tile is requested again on a later frame.
			    	// TagLoader resets the flag when the download returns nothing.
			    	if(!this.tileTagDict.get(zoomLevel).get(tileNumber).isValid){
			    		try {
			    			TagLoader tagLoader=new TagLoader();
				    		tagLoader.executeOnExecutor(fixThreadPool, url,zoomLevel+"",tileNumber+"");
				    		tagLoadingQueue.add(tagLoader);
				    		this.tileTagDict.get(zoomLevel).get(tileNumber).isValid=true;
						} catch (Exception e) {
							LDLog.log(LDLog.LEVEL_INFO, "download tag", "error downloading tags: " + e.getMessage());
						}
			    	}
				}
			}
		}
	}
    
    /**
     * Lines use scale and translate only, with no rotation. The list is re-sorted only when a
     * change cleared the flag. Each bound outline is drawn right after its line, in borderColor at
     * width 2.
     */
    private void drawLine(float[] mvpMatrix){
    	if((overlaysVisibility&(1<<VISIBILITY_LINE_FLAG))==0){
    		return;
    	}
		Matrix.scaleM(mScaleMatrix,0, mvpMatrix, 0, scale, scale, 0);
		Matrix.translateM(mTranslateMatrix,0, mScaleMatrix, 0, xTranslate, yTranslate, 0);
    	synchronized(lineDict){
    		if(!VALID_LINE_WEIGHT_ORDER){
    			LDLog.log(LDLog.LEVEL_DEBUG, "draw line", "recalculate line order");
    			Collections.sort(lineDict, lineWeightSort);
    			VALID_LINE_WEIGHT_ORDER=true;
    		}
    		for(Line line:lineDict){
    			this.drawLine(line,mTranslateMatrix);
    			if(line.isDrawBound()){
    				Line border=line.getLineBound();
    				border.setColor(this.borderColor);
    				border.setWidth(2);
    				this.drawLine(border,mTranslateMatrix);
    			}
    		}
    	}
    }
    
    /**
     * The first frame with the bar enabled only computes the ratio, which builds the bar geometry
     * through repaintScaleBar. Later frames draw the bar and label, and create a label texture
     * here, on the GL thread, when pan or scale left a new label text.
     */
    private void drawScale(float[] mvpMatrix){
    	if(!isDrawScaleBar){
    		return;
    	}
    	if(this.scaleBar!=null){
			scaleBar.drawElements(mvpMatrix);
			scaleLabel.drawElements(mvpMatrix);
    		if(newScaleLabel!=null){
    			changeScaleBarLabel(newScaleLabel);
    			newScaleLabel=null;
    		}
    	}else if(scaleBar==null){
			calculateDistanceRatio();
    	}
    }
    
    /**
     * Drawn with the raw matrix and no map translation, so the cross stays fixed at the screen
     * centre.
     */
    private void drawCrossSign(float[] mvpMatrix){
    	if(drawCrossSign){
    		crossSign.drawElements(mvpMatrix);
    	}
    }
    
    /**
     * Composes scale, then rotate, then translate into mTranslateMatrix. drawMap reuses the result
     * when a background exists.
     */
    private void drawMapBackground(float[] mvpMatrix){
    	if(!isLoadMapBackground){
			return;
		}
		Matrix.scaleM(mScaleMatrix,0, mvpMatrix, 0, scale, scale, 0);
		Matrix.rotateM(mRotateMatrix, 0, mScaleMatrix, 0, rotate, 0f, 0f, 1f);
		Matrix.translateM(mTranslateMatrix,0, mRotateMatrix, 0, xTranslate, yTranslate, 0);
		drawBackground(zoomLevel);
    }
    
    /**
     * Computes the visible tile window at the given level and draws one background quad per tile.
     * It fills tileLocation the same way drawCurrentZoom does, and drawCurrentZoom rebuilds it
     * later in the frame.
     */
    private void drawBackground(int zoomLevel){

		additionalScale=scale*(1<<(MAX_ZOOM_LEVEL-zoomLevel));
		squar=1<<zoomLevel;
		// Column of the left screen edge: (xTranslate − (MAP_OFFSET_X − 50))/2^(20 − z) is minus
		// the centre's x in level pixels, which the formula turns into centre minus half width,
		// divided by tile size and clamped at 0. Example at z = 2, TILE_RESOLUTION 256: centre at
		// level pixel 640, half width 540 → 100/256 → column 0.
		left = (long)Math.max(0, 
				( mapMinX-((xTranslate-(MAP_OFFSET_X-50))/(1<<(MAX_ZOOM_LEVEL-zoomLevel)))*additionalScale)
				/(TILE_RESOLUTION*additionalScale));
		top = (long) Math.max(0, 
				-( mapMinY-((yTranslate+(MAP_OFFSET_Y-50))/(1<<(MAX_ZOOM_LEVEL-zoomLevel)))*additionalScale)
				/(TILE_RESOLUTION*additionalScale));
		// Tiles across: screen width / tile size / additionalScale, rounded up plus one for a
		// partly visible tile, capped at 2^z. A 1080-pixel screen with 512-pixel tiles gives
		// ceil(2.11) + 1 = 4, and only 2 at zoom 1.
		numWidthTile=(int) Math.min((long)Math.ceil((-mapMinX*2)/TILE_RESOLUTION/additionalScale)+1,squar);
		numHeightTile=(int) Math.min((long)Math.ceil((mapMinY*2)/TILE_RESOLUTION/additionalScale)+1,squar);
		
		tileLocation=new long[numHeightTile][numWidthTile];
		for(int i=0;i<numHeightTile;i++){
			for(int j=0;j<numWidthTile;j++){
				// Row-major numbering: row 1, column 3 at zoom 2 gives 1 × 4 + 3 = 7. Cells
				// skipped by the range check keep the array default 0.
				tileNumber=(top+i)*squar +(left+j);
				if(tileNumber>(squar*squar-1)||tileNumber<0){
					continue;
				}
				drawBackgroundTilesInLineOrder(zoomLevel);
				tileLocation[i][j]=tileNumber;
			}
		}
	}
    
	/**
	 * Without a background, the matrices are built here in the order scale, translate, rotate.
	 * Every flag is cleared first, so only tiles touched this frame end up visible. The removal
	 * steps run last, so they see this frame's flags.
	 */
	private void drawMap(float[] mvpMatrix) {
		if(!isLoadMapBackground){
			Matrix.scaleM(mScaleMatrix,0, mvpMatrix, 0, scale, scale, 0);
			Matrix.translateM(mTranslateMatrix,0, mScaleMatrix, 0, xTranslate, yTranslate, 0);
			Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0, rotate, 0f, 0f, 1f);
		}
		clearTileVisibleFlag();
		drawOtherZoom(this.zoomLevel,this.previousZoomLevel<=this.zoomLevel);
		drawCurrentZoom(this.zoomLevel,this.layerDict);
		removeCoveredTile(zoomLevel);
		removeInvisibleTile(false);
	}
    
    private int paddingArea=PADDING_AREA;
    
    /**
     * Ring width in tiles on each side, doubled; both values are taken from PADDING_AREA when the
     * instance is created.
     */
    private int paddingWidthHeight=paddingArea*2;

	private short count;
	
	private int startX;
	
	private int startY;
	
	private short step;
	
	private short stepCount;
	
	private short tmpStep;
	
	private short type;
	
	private long tileTop;

	private long tileLeft;
	
	/**
	 * Draws the target level: computes the visible window exactly as drawBackground does, stores
	 * it in tileLocation, then creates, syncs and draws each tile starting from the centre. Loads
	 * still queued for tiles that went out of view are then cancelled.
	 */
	private void drawCurrentZoom(int zoomLevel, List<Layer> layerList) {
		glPreDrawTiles();
		additionalScale=scale*(1<<(MAX_ZOOM_LEVEL-zoomLevel));
		squar=1<<zoomLevel;
		left = (long)Math.max(0, 
				( mapMinX-((xTranslate-(MAP_OFFSET_X-50))/(1<<(MAX_ZOOM_LEVEL-zoomLevel)))*additionalScale)
				/(TILE_RESOLUTION*additionalScale));
		top = (long) Math.max(0, 
				-( mapMinY-((yTranslate+(MAP_OFFSET_Y-50))/(1<<(MAX_ZOOM_LEVEL-zoomLevel)))*additionalScale)
				/(TILE_RESOLUTION*additionalScale));
		numWidthTile=(int) Math.min((long)Math.ceil((-mapMinX*2)/TILE_RESOLUTION/additionalScale)+1,squar);
		numHeightTile=(int) Math.min((long)Math.ceil((mapMinY*2)/TILE_RESOLUTION/additionalScale)+1,squar);
		tileLocation=new long[numHeightTile][numWidthTile];
		for(int i=0;i<numHeightTile;i++){
			for(int j=0;j<numWidthTile;j++){
				tileNumber=(top+i)*squar +(left+j);
				if(tileNumber>(squar*squar-1)||tileNumber<0){
					continue;
				}
				tileLocation[i][j]=tileNumber;
			}
		}
		
		// Spiral order submits centre tiles to the FIFO pool first, so the middle of the screen
		// fills in before the edges.
		drawTilesFromCenter(zoomLevel, layerList);
		
		if(PADDING_AREA>0){
			setPadding(zoomLevel);
		}
		
		cancelLoadTextureInvisibleTile();
		
		glPostDrawTiles();
	}
	
	/**
	 * Marks a ring of paddingArea tiles around the visible window as visible and starts drawing
	 * them, so they are loaded ahead of a pan and not evicted. Tiles already inside tileLocation
	 * are skipped.
	 */
	private void setPadding(int zoomLevel){
		paddingTop=top-paddingArea;
		paddingLeft=left-paddingArea;
		paddingHeightTile=numWidthTile+paddingWidthHeight;
		paddingWidthTile=numHeightTile+paddingWidthHeight;
		for(int i=0;i<paddingHeightTile;i++){
			for(int j=0;j<paddingWidthTile;j++){
				tileNumber=(paddingTop+i)*squar +(paddingLeft+j);
				if(tileNumber>(squar*squar-1)||tileNumber<0){
					continue;
				}
				//padding area only outside of tileLocation
				if(isLongArray2contains(tileLocation, tileNumber)){
					continue;
				}
				if(tileDict.get(zoomLevel).get(tileNumber)==null){
					tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel,tileNumber));
				}
				if(tileDict.get(zoomLevel).get(tileNumber)!=null){
					tileDict.get(zoomLevel).get(tileNumber).tile_status=Tile.TILE_VISIBLE;
					tileDict.get(zoomLevel).get(tileNumber).syncLayer(this.layerDict);
					tileDict.get(zoomLevel).get(tileNumber).draw(this.context,false, false);
				}
			} 
    	}
	}
	
	/**
	 * Draws every tile at the current zoom, 4^zoom of them: 16 at zoom 2, and far more at higher
	 * levels.
	 */
	@SuppressWarnings("unused")
	private void drawTheWholeMap(List<Layer> layerList){
		glPreDrawTiles();
		squar=1<<zoomLevel;
		for(int i=0;i<squar;i++){
			for(int j=0;j<squar;j++){
				long tileNumber=i*squar+j;
				if(tileDict.get(this.zoomLevel).get(tileNumber)==null){
					tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel,tileNumber));
				}
				tileDict.get(this.zoomLevel).get(tileNumber).syncLayer(layerList);
				tileDict.get(this.zoomLevel).get(tileNumber).draw(this.context,false, false);
			}
		}
		glPostDrawTiles();
	}
    
    /**
     * Draws pins inside the view widened by the pin's own size. Pins outside drop their texture
     * and status via clearPin(true), so they reload when they come back. All pin bodies are drawn
     * before any popup, so popups cover every pin.
     */
    private void drawPin(float[] mvpMatrix){
    	if((overlaysVisibility&(1<<VISIBILITY_PIN_FLAG))==0){
    		return;
    	}
    	toBeShowedPin.clear();
		preDrawPin();
		synchronized (pinDict) {
			if(!VALID_PIN_WEIGHT_ORDER){
    			LDLog.log(LDLog.LEVEL_DEBUG, "", "recalculate pin's order");
    			Collections.sort(pinDict, pinWeightSort);
    			VALID_PIN_WEIGHT_ORDER=true;
    		}
			for(MapPin mp:pinDict){
				// In translate space x grows leftwards and mapMinX is negative, so these two tests
				// keep tx within (half width + pin width)/scale of xTranslate. The y pair does the
				// same with the half height.
				if((xTranslate-(mapMinX-2*mp.halfWidth)/scale)>(mp.tx)&&
						(xTranslate+(mapMinX-2*mp.halfWidth)/scale)<(mp.tx)
						&&
						(yTranslate-(mapMinY+2*mp.halfHeight)/scale)<(mp.ty)&&
						(yTranslate+(mapMinY+2*mp.halfHeight)/scale)>(mp.ty)
						)
				{
					toBeShowedPin.add(mp);
				}else{
					mp.clearPin(true);
				}
			}
		}
    	for(MapPin mapPin:toBeShowedPin){
			mapPin.drawElement(mvpMatrix);
		}
		for(MapPin mapPin:toBeShowedPin){
			mapPin.drawElementPopup(mvpMatrix);
		}
    	toBeShowedPin.clear();
    	postDrawPin();
	}
    
    private void postDrawPin(){
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }
    
    /**
     * Binds the textured program and the shared texture coordinates before MapPin and
     * FixImageObject draws. It restores the GL_ONE blend, which drawLine changes.
     */
    private void preDrawPin(){
    	GLES20.glUseProgram(mProgram);
    	GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize,
						GLES20.GL_FLOAT, false, 
						2*4, mCubeTextureCoordinates);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA );
    }
    
    /**
     * Walks the tile window in a spiral from the centre: runs of 1, 1, 2, 2, 3, 3 … going right,
     * down, left, up. Positions outside the window are skipped without counting, so the loop ends
     * once every cell has been visited. A 3 × 3 window is visited as
     * (1,1),(2,1),(2,2),(1,2),(0,2),(0,1),(0,0),(1,0),(2,0).
     */
    private void drawTilesFromCenter(int zoomLevel, List<Layer> layerList){
    	startX=(numWidthTile-1)/2;
    	startY=(numHeightTile-1)/2;
    	stepCount=0;
    	count=0;
    	type=1;
    	tmpStep=1;
    	step=1;
    	long tmp=numWidthTile*numHeightTile;
    	while(count<tmp){
    		if(startX>=0&&startY>=0&&startX<numWidthTile&&startY<numHeightTile){
    			tileNumber=tileLocation[startY][startX];
    			if(tileDict.get(zoomLevel).get(tileNumber)==null){
    				tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel,tileNumber));
    			}
    			tileDict.get(zoomLevel).get(tileNumber).syncLayer(layerList);
    			tileDict.get(zoomLevel).get(tileNumber).draw(this.context,false, false);
    			tileDict.get(zoomLevel).get(tileNumber).tile_status=Tile.TILE_VISIBLE;
    			count++;
    		}
    		if(type%4==1){
    			startX+=1;
    		}else if(type%4==2){
    			startY+=1;
    		}else if(type%4==3){
    			startX-=1;
    		}else if(type%4==0){
    			startY-=1;
    		}
    		// When the current run is used up, the direction turns; every second turn lengthens
    		// the run by one.
    		tmpStep--;
    		if(tmpStep==0){
    			stepCount++;
    			if(stepCount==2){
		    		step++;
		    		stepCount=0;
        		}
        		tmpStep=step;
        		type++;
    		}
    	}
	}
	
	/**
	 * Uses the shared tileNumber field as its input, so the caller must set that field first.
	 */
	private void drawTilesInLineOrder(int zoomLevel, List<Layer> layerList){
		if(tileDict.get(zoomLevel).get(tileNumber)==null){
			tileDict.get(zoomLevel).put(tileNumber, new Tile(zoomLevel,tileNumber));
		}
		tileDict.get(zoomLevel).get(tileNumber).syncLayer(layerList);
		tileDict.get(zoomLevel).get(tileNumber).draw(this.context,false, false);
	}
    
	/**
	 * Draws the background quad for the tile in the shared tileNumber field, wrapped in its own
	 * pre- and post-draw calls.
	 */
	private void drawBackgroundTilesInLineOrder(int zoomLevel){
		glPreDrawTiles();
		if(backgroundDict.get(zoomLevel).get(tileNumber)==null){
			backgroundDict.get(zoomLevel).put(tileNumber, new BackgroundTile(zoomLevel,tileNumber));
		}
		backgroundDict.get(zoomLevel).get(tileNumber).draw(this.context,false, false);
		glPostDrawTiles();
	}
	
	/**
	 * During a zoom transition, draws the tiles still cached at other levels under the new level.
	 * Zooming in uses levels 1..current−1 and zooming out uses 20 down to current+1. isZooming
	 * takes the result of the last level visited, that is the level next to the current one, so
	 * the transition ends when nothing is drawn there.
	 */
	private void drawOtherZoom(int currentZoom ,boolean up){
		if(isZooming){
			if(up){
				for(int zoomLevel=1;zoomLevel<currentZoom;zoomLevel++){
					isZooming = drawOtherZoom(zoomLevel, currentZoom);
				}
			}else{
				for(int zoomLevel=MAX_ZOOM_LEVEL;zoomLevel>currentZoom;zoomLevel--){
					isZooming = drawOtherZoom(zoomLevel, currentZoom);
				}
			}
		}
	}
	
	/**
	 * Draws the cached tiles of one level whose row and column fall inside the view window, which
	 * here has no +1 or 50-unit margin but inclusive upper bounds. ignoreUnload=true means tiles
	 * are drawn only from textures they already hold, and no load is started. Returns whether
	 * anything was drawn.
	 */
	private boolean drawOtherZoom(int zoomLevel, int currentZoom){
		boolean isDrawing=false;
		glPreDrawTiles();
		additionalScale=scale*(1<<(MAX_ZOOM_LEVEL-zoomLevel));
		squar=1<<zoomLevel;
		left = (long)Math.max(0, 
				( mapMinX-((xTranslate-MAP_OFFSET_X)/(1<<(MAX_ZOOM_LEVEL-zoomLevel)))*additionalScale)
				/(TILE_RESOLUTION*additionalScale));
		top = (long) Math.max(0, 
				-( mapMinY-((yTranslate+MAP_OFFSET_Y)/(1<<(MAX_ZOOM_LEVEL-zoomLevel)))*additionalScale)
				/(TILE_RESOLUTION*additionalScale));
		numWidthTile=(int) Math.min((long)Math.ceil((-mapMinX*2)/TILE_RESOLUTION/additionalScale),squar);
		numHeightTile=(int) Math.min((long)Math.ceil((mapMinY*2)/TILE_RESOLUTION/additionalScale),squar);
		for(Long tileNumber:tileDict.get(zoomLevel).keySet()){
			tileTop=(int)(tileNumber/squar);
			tileLeft=tileNumber%squar;
			/* draw all tile in other zoom that visiable in current zoom */
			if(tileNumber>=0&&
					tileNumber<=(squar*squar-1)&&
					tileTop>=top&&tileTop<=top+numHeightTile&&
					tileLeft>=left&&tileLeft<=left+numWidthTile){
				tileDict.get(zoomLevel).get(tileNumber).tile_status=Tile.TILE_VISIBLE;
				tileDict.get(zoomLevel).get(tileNumber).draw(this.context,true, false);
				isDrawing=true;
			}

		}
		glPostDrawTiles();
		return isDrawing;
	}
	
	/**
	 * Loads mTranslateMatrix into the tile program, so every caller must have composed that matrix
	 * for the current frame first.
	 */
	private void glPreDrawTiles(){
		GLES20.glUseProgram(mProgram);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize,
				GLES20.GL_FLOAT, false, 
				2*4, mCubeTextureCoordinates);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	}
	
	private void glPostDrawTiles(){
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}
	
	/**
	 * Culls a line: it is drawn when any of its four bound corners lies in a visible tile.
	 * Otherwise it is drawn when any visible tile falls inside the rectangle spanned by corners 0
	 * and 2, which catches a line crossing the view with its corners outside.
	 */
	private void drawLine(Line line, float[] mvpMatrix){
		MapLocation[] bound=line.getBound();
		boolean draw=false;
		for(int i=0;i<4;i++){
			long tileNumber=locationToTileNumber(bound[i], zoomLevel);
			if(isLongArray2contains(tileLocation, tileNumber)){
				draw=true;
				break;
			}
		}
		if(!draw){
			//check line is cross some tile with square's axis
			squar=1<<zoomLevel;
			long left=locationToTileNumber(bound[0], zoomLevel)%squar;
			long top=locationToTileNumber(bound[0], zoomLevel)/squar;
			long right=locationToTileNumber(bound[2], zoomLevel)%squar;
			long bottom=locationToTileNumber(bound[2], zoomLevel)/squar;
			// The corners may come in either order, so the bounds are swapped to get left ≤ right
			// and top ≤ bottom before the rectangle test.
			if(left>right){
				long tmp=left;
				left=right;
				right=tmp;
			}
			if(bottom<top){
				long tmp=bottom;
				bottom=top;
				top=tmp;
			}
			for(long[] v:tileLocation){
				for(long tileLocationNumber:v){
					long bTop=tileLocationNumber/squar;
					long bLeft=tileLocationNumber%squar;
					if(bLeft<=right&&bLeft>=left&&bTop<=bottom&&bTop>=top){
						draw=true;
						break;
					}
				}
				if(draw){
					break;
				}
			}
		}
		if(!draw){
			return;
		}
		this.drawLine(line.floatBuffer, line.getWidth(), line.color, line.vertextCount, mvpMatrix);
	}
	
	/**
	 * GL_LINES joins vertices in pairs, so vertextCount is the number of vertices, two per
	 * segment. The blend function switches to source-alpha here, and preDrawPin restores the
	 * premultiplied mode for pins. The line width range depends on the GL implementation.
	 */
	private void drawLine(FloatBuffer data, int width, float[] color, int vertextCount, float[] mvpMatrix){
		GLES20.glUseProgram(simpleMProgram);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_SAMPLE_COVERAGE);
		GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false, mvpMatrix, 0);
    	GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
        GLES20.glLineWidth(width);
        GLES20.glUniform4fv(simpleMColorHandle, 1, color, 0);
    	GLES20.glVertexAttribPointer(simpleMPositionHandle, 3, GLES20.GL_FLOAT, false, 3*4, data);
    	GLES20.glDrawArrays(GLES20.GL_LINES,0,vertextCount);
    	GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
	}
    
	/**
	 * Drops tiles left not visible after this frame, at the current level only unless forceRemove
	 * is set. Doing it in two passes avoids changing the maps while iterating them.
	 * removeLayer("*") deletes each GL texture, so this must run on the GL thread.
	 */
	private void removeInvisibleTile(boolean forceRemove) {
		synchronized (tileDict) {
			tileDictToBeRemoveIndex=0;
			for (int level : tileDict.keySet()) {
				if(level==zoomLevel||forceRemove){
					try {
						for (long tileNumber : tileDict.get(level).keySet()) {
							if (tileDict.get(level).get(tileNumber).tile_status == Tile.TILE_NOT_VISIBLE) {
								tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex]=level;
								tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex]=tileNumber;
								tileDictToBeRemoveIndex++;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			for(int i=0;i<tileDictToBeRemoveIndex;i++){
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).get(tileDictToBeRemoveTileNumber[i]).removeLayer("*");
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).remove(tileDictToBeRemoveTileNumber[i]);
			}
			tileDictToBeRemoveIndex=0;
		}

	}
    
    /**
     * Cancels pending loads of every tile not marked visible this frame; cancelLoadBitmap cancels
     * only tasks that have not started running.
     */
    private void cancelLoadTextureInvisibleTile(){
    	synchronized (this.tileDict) {
    		for(int key:tileDict.keySet()){
        		for(long subKey:tileDict.get(key).keySet()){
        			if(tileDict.get(key).get(subKey).tile_status==Tile.TILE_NOT_VISIBLE){
        				tileDict.get(key).get(subKey).cancelLoadBitmap("*");
        			}
        		}
        	}
		}
    }
    
    private void clearTileVisibleFlag(){
   		synchronized (tileDict) {
    		for(int level:tileDict.keySet()){
    			for(long tileNumber:tileDict.get(level).keySet()){
    				tileDict.get(level).get(tileNumber).tile_status=Tile.TILE_NOT_VISIBLE;
    			}
    		}
		}
    }
    
	/**
	 * Applies a pending clear request on the GL thread. Texture modes delete all layer textures or
	 * only those of the target layer, so tiles reload. CLEAR_TILE_MODE_ALL marks everything
	 * invisible, force-removes it and zeroes the animation count. Texture names queued by other
	 * threads are then deleted.
	 */
	private void checkAndClearCache(int currentZoomLevel) {
		if (this.clearMapCache == Map.CLEAR_TEXTURE_MODE_ALL
				|| this.clearMapCache == CLEAR_TILE_MODE_ALL
				|| this.clearMapCache == CLEAR_TEXTURE_MODE_ONLY_TARGET) {
			synchronized (this.tileDict) {
				for (int level : this.tileDict.keySet()) {
					for (long tileNumber : this.tileDict.get(level).keySet()) {
						if (this.clearMapCache == CLEAR_TEXTURE_MODE_ALL) {
							this.tileDict.get(level).get(tileNumber)
									.removeLayer("*");
						} else if (this.clearMapCache == CLEAR_TEXTURE_MODE_ONLY_TARGET){
							this.tileDict.get(level).get(tileNumber)
									.removeLayer(this.targetLayerIDToRemove);
						}else if (this.clearMapCache == CLEAR_TILE_MODE_ALL) {
							this.tileDict.get(level).get(tileNumber).tile_status= Tile.TILE_NOT_VISIBLE;
						}
					}
				}
			}

			if (this.clearMapCache == CLEAR_TILE_MODE_ALL) {
				this.removeInvisibleTile(true);
				this.animationCount = 0;
			}
			this.targetLayerIDToRemove = "";
			this.clearMapCache = -1;
		}
		
		for(int textureName:textureToBeRemoved){
			int[] tmpToBeRemoved = new int[]{textureName};
			GLES20.glDeleteTextures(1, tmpToBeRemoved, 0);
		}
		textureToBeRemoved.clear();
	}
	
	/* remove tiles that covered by other zoom */
	private void removeCoveredTile(int currentZoomLevel){
		// Drops tiles at other levels that the view no longer needs. A lower tile goes once all
		// four of its children exist and are opaque, or once the missing ones lie outside
		// tileLocation. A higher tile goes once any ancestor is opaque. At most one tile per level
		// is removed each frame.
		tileDictToBeRemoveIndex=0;
		for(int level:tileDict.keySet()){
			if(tileDict.get(level).size()==0||level==currentZoomLevel){
				continue;
			}
			if(level<currentZoomLevel){
				// Children of tile (r, c) at level L are rows 2r..2r+1 and columns 2c..2c+1 at
				// L+1. For L = 1, tile 3 (row 1, column 1) has children 10, 11, 14 and 15 at level
				// 2.
				long squar=1<<level;
				for(long tileNumber:tileDict.get(level).keySet()){
					long tileTop=(int)(tileNumber/squar);
					long tileLeft=tileNumber%squar;
					boolean isCovered=true;
					for(long i=0;i<2;i++){
						for(long j=0;j<2;j++){
							long tmpTileNumber=(tileTop*2+i)*(1<<(level+1))+(tileLeft*2+j);
							Tile tmpTile=tileDict.get(level+1).get(tmpTileNumber);
							//must check that near higher level tile has enough size to remove lower one 
							if(tmpTile==null&&
									isLongArray2contains(tileLocation, tmpTileNumber)||
									(tmpTile!=null&&tmpTile.layers.get(0).opacity<1f)){
								isCovered=false;
								break;
							}
						}
						if(!isCovered){
							break;
						}
					}
					if(isCovered){
						tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex]=level;
						tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex]=tileNumber;
						tileDictToBeRemoveIndex++;
						break;
					}
				}
			}else if(level>currentZoomLevel){
				long squar=1<<level;
				boolean remove=false;
				for(long tileNumber:tileDict.get(level).keySet()){
					// The ancestor at level i is (row >> (L − i), column >> (L − i)). For tile 15
					// at level 2 (row 3, column 3), level 1 gives row 1, column 1, which is tile
					// 3.
					for(int i=level-1;i>=1;i--){
						long tileTop=(int)(tileNumber/squar);
						long tileLeft=tileNumber%squar;
						Tile tmpTile=tileDict.get(i).get(
								(tileTop/(1<<(level-i)))*(1<<(i))+(tileLeft/(1<<(level-i))));
						if(tmpTile!=null&&tmpTile.layers.get(0).opacity>=1f){
							tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex]=level;
							tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex]=tileNumber;
							tileDictToBeRemoveIndex++;
							remove=true;
							break;
						}
					}
					if(remove){
						break;
					}
				}
			}
		}
		for(int i=0;i<tileDictToBeRemoveIndex;i++){
			tileDict.get(tileDictToBeRemoveZoomLevel[i]).get(tileDictToBeRemoveTileNumber[i]).removeLayer("*");
			tileDict.get(tileDictToBeRemoveZoomLevel[i]).remove(tileDictToBeRemoveTileNumber[i]);
		}
		tileDictToBeRemoveIndex=0;
	}
    
    /**
	 * Set how the map cache will be cleared. This function involves
	 * concurrency, thus the actual clear process will not be trigger
	 * immediately. 
	 * @param mode This variable accept the Map.CLEAR_* modes.
	 */
    public void clearMapCache(short mode) {
        clearMapCache(mode, null);
    }
    
    /**
	 * Set how the map cache will be cleared. This function involves
	 * concurrency, thus the actual clear process will not be trigger
	 * immediately. 
	 * @param mode This variable accept the Map.CLEAR_* modes.
	 * @param targetLayerID Name of layer to be removed, set to null if want to remove all layer.
	 */
	public void clearMapCache(short mode, String targetLayerID) {
		// Only records the request; checkAndClearCache performs it on the next frame. The delayed
		// render requests make sure that frame happens. A null layer ID with
		// CLEAR_TEXTURE_MODE_ONLY_TARGET reaches removeLayer as null.
		this.targetLayerIDToRemove = targetLayerID;
		clearMapCache = mode;
		requestContinuously(true);
	}
	
	/**
	 * Clear disk cache.
	 * @param executeInBackground true if want to execute clear cache on background thread, and false if want to execute on the existing thread.
	 * NOTES: Clear cache on existing thread will result in map not working for a short period of time.
	 */
	public void clearCache(boolean executeInBackground) {
		clearCache(executeInBackground, null);
	}
	
	/**
	 * Clear disk cache for the specific layer.
	 * @param executeInBackground true if want to execute clear cache on background thread, and false if want to execute on the existing thread.
	 * NOTES: Clear cache on existing thread will result in map not working for a short period of time.
	 * @param specificLayerName Name of the specific layer that want to clear cache.
	 */
	public void clearCache(boolean executeInBackground, final String specificLayerName) {
		// Deletes cache files on the calling thread or a new thread, reports the elapsed
		// milliseconds to the listener on that same thread, and calls initCacheFile so the
		// directory exists again afterwards.
		if (!executeInBackground) {
			long start = System.currentTimeMillis();
			if(specificLayerName!=null){
				for(int i = 1; i<=MAX_ZOOM_LEVEL; i++)
					clearCacheForSpecificLayer(specificLayerName);
			}else{
				deleteRecursive(cacheDir);
			}
			long stop = System.currentTimeMillis();
			if (listener != null) {
				listener.onFinishClearCache(stop - start);
			}
			initCacheFile();
		}else{
			Thread clearCacheTask = new Thread() {
				@Override
				public void run() {
					long start = System.currentTimeMillis();
					if(specificLayerName!=null){
						clearCacheForSpecificLayer(specificLayerName);
					}else{
						deleteRecursive(cacheDir);
					}
					long stop = System.currentTimeMillis();
					if (listener != null) {
						listener.onFinishClearCache(stop - start);
					}
					initCacheFile();
				}
			};
			clearCacheTask.start();
		}
	}
	
	/**
	 * Each layer's files sit under cacheDir/<zoom>/<layer name>, so levels 1..20 are removed one
	 * directory at a time.
	 */
	private void clearCacheForSpecificLayer(String specificLayerName){
		for(int i = 1; i<=MAX_ZOOM_LEVEL; i++){
			File f = new File(cacheDir, i+"/"+specificLayerName);
			deleteRecursive(f);
		}
	}
	
	/**
	 * Deletes depth-first, because a directory can only be deleted once it is empty. null is
	 * ignored.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		if (fileOrDirectory != null) {
			fileOrDirectory.delete();
		}
	}
	
	/**
	 * Get the size of map's cache. This function is executed on background thread.
	 */
	public void getCacheSize() {
		// Sums the cache on a new thread; the listener callback runs on that thread, not the UI
		// thread.
		Thread getCacheSizeTask = new Thread() {
			@Override
			public void run() {
				if (listener != null)
					listener.onFihishCheckCacheSize(dirSize(cacheDir));
			}
		};
		getCacheSizeTask.start();
	}

	private static long dirSize(File dir) {

	    if (dir != null && dir.exists()) {
	        long result = 0;
	        File[] fileList = dir.listFiles();
	        for(int i = 0; i < fileList.length; i++) {
	            // Recursive call if it's a directory
	            if(fileList[i].isDirectory()) {
	                result += dirSize(fileList[i]);
	            } else {
	                // Sum the file size in bytes
	                result += fileList[i].length();
	            }
	        }
	        return result; // return the file size
	    }
	    return 0;
	}
    
    public void setCrossSignColor(float[] color){
    	this.crossSign.setColor(color);
    }
    
    /**
     * Rebuilds the scale bar geometry at the bottom-left corner: a base strip baseWidth long, plus
     * six ticks, tall at both ends and short in between. It does nothing until the map size is
     * known. When the width has not changed, only the new label is queued.
     */
    private void repaintScaleBar(int baseWidth, String scalaBarLabel){
    	if( mapMinX==0f|| mapMinY==0f){
    		return;
    	}
    	if(currentScaleBarWidth==baseWidth){
    		this.newScaleLabel=scalaBarLabel;
    		return;
    	}
    	currentScaleBarWidth=baseWidth;
    	float baseOffsetX=mapMinX+screenOffsetX;
    	float baseOffsetY=-mapMinY+screenOffsetY;
    	float baseMarginLeft=10f;
    	float baseMarginRight=10f;
    	float baseOriginX=baseOffsetX+baseMarginLeft;
    	float baseOriginY=baseOffsetY+baseMarginRight;
    	float barWidth=2f*density;
    	float barTallHeight=12f*density;
    	float barShortHeight=7f*density;
    	// Tick spacing: with baseWidth 134 and a 4-pixel bar, (134 − 4)/5 = 26, so ticks start at
    	// 0, 26 … 130 and the last one ends flush with the base.
    	float barSpace=(baseWidth-barWidth)/5;
    	float baseHeight=barWidth;
    	float[] scaleBarVertextBase=new float[]{baseOriginX, baseOriginY+baseHeight, 0.0f,
    										baseOriginX, baseOriginY+0, 0.0f,    
    				  	    	baseOriginX+baseWidth,baseOriginY+0,0.0f,
    				  	    	baseOriginX+baseWidth, baseOriginY+baseHeight,0.0f};
    	float[][] scaleBarVertextBar=new float[6][];
    	for(int i=0;i<scaleBarVertextBar.length;i++){
    		float barHeight=barShortHeight;
    		if(i==0||i==5){
    			barHeight=barTallHeight;
    		}
    		scaleBarVertextBar[i]=new float[]{baseOriginX+i*barSpace, baseOriginY+baseHeight+barHeight, 0.0f,
					baseOriginX+i*barSpace, baseOriginY+baseHeight+0, 0.0f,    
	  	    	baseOriginX+i*barSpace+barWidth,baseOriginY+baseHeight+0,0.0f,
	  	    	baseOriginX+i*barSpace+barWidth, baseOriginY+baseHeight+barHeight,0.0f};
    	}
				
		FloatBuffer[] scaleBarVertexBuffer=new FloatBuffer[1+scaleBarVertextBar.length];
		scaleBarVertexBuffer[0] = ByteBuffer.allocateDirect(	// (# of coordinate values * 4 bytes per float)
				scaleBarVertextBase.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		scaleBarVertexBuffer[0].put(scaleBarVertextBase); 
		scaleBarVertexBuffer[0].position(0);
		for(int i=0;i<scaleBarVertextBar.length;i++){
		scaleBarVertexBuffer[i+1] = ByteBuffer.allocateDirect(	// (# of coordinate values * 4 bytes per float)
				scaleBarVertextBar[i].length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		scaleBarVertexBuffer[i+1].put(scaleBarVertextBar[i]); 
		scaleBarVertexBuffer[i+1].position(0);
		}
		if(scaleBar==null){
			scaleBar= new FixObject(scaleBarVertexBuffer);
		}else{
			scaleBar.setElementList(scaleBarVertexBuffer);
		}
		scaleBar.setColor(new float[]{0.f,0.f,0.f,1.f});
		// The label is a 256 × 64 quad centred horizontally over the bar and placed above the tall
		// ticks; its texture is filled in later by changeScaleBarLabel.
		int scaleLabelWidth=256;
		int scaleLabelHeight=64;
		float[] scaleLabelLocation=new float[]{baseOriginX+baseWidth/2-scaleLabelWidth/2, baseOriginY + barTallHeight + scaleLabelHeight, 0.0f,
				baseOriginX+baseWidth/2-scaleLabelWidth/2, baseOriginY + barTallHeight, 0.0f,    
				baseOriginX+baseWidth/2+scaleLabelWidth/2,baseOriginY + barTallHeight,0.0f,
				baseOriginX+baseWidth/2+scaleLabelWidth/2, baseOriginY + barTallHeight+scaleLabelHeight,0.0f};
		this.newScaleLabel=scalaBarLabel;
		if(scaleLabel==null){
			this.scaleLabel=new FixImageObject(0,scaleLabelLocation);
		}else{
			this.scaleLabel.setLocation(scaleLabelLocation);
		}
    }
    
    /**
     * Renders the label text into a 256 × 64 bitmap, centred with baseline 55, and uploads it as a
     * new texture. Only then is the previous label texture deleted, so the label is never left
     * without a texture. It skips work when the text is unchanged and must run on the GL thread.
     */
    private void changeScaleBarLabel(String label){
    	if(this.currentScaleLabel!=null&&this.currentScaleLabel.equals(label)){
    		return;
    	}
    	this.currentScaleLabel=label;
    	//generate bitmap
    	int scaleLabelWidth=256;
		int scaleLabelHeight=64;
		Bitmap bitmap=Bitmap.createBitmap(scaleLabelWidth,scaleLabelHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bitmap);
		bitmap.eraseColor(0);
		
		TextPaint textPaint=new TextPaint();
    	textPaint.setARGB(255, 0, 0, 0);
    	textPaint.setTextSize(15f*density);
    	textPaint.setTextAlign(Paint.Align.CENTER);
    	textPaint.setFakeBoldText(false);
    	
    	canvas.drawText(label, scaleLabelWidth/2, 55, textPaint);

    	//generate texture
    	int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if(textureHandle[0]!=0){
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			try {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				bitmap.recycle();
				bitmap=null;
				if(GLES20.glIsTexture(this.scaleLabelTextureName)){
					GLES20.glDeleteTextures(1, new int[]{
							this.scaleLabelTextureName
						}, 0);
				}
				this.scaleLabelTextureName=textureHandle[0];
				if(scaleBar!=null){
					this.scaleLabel.setTextureName(this.scaleLabelTextureName);
				}
			} catch (Exception e) {
				LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), 
						"Error while loading new texture into GL memory: "+e.getMessage());
			}
		}else{
			throw new RuntimeException("Error generating new texture.");
		}
    }
    
    /**
     * Pixels per metre at the centre latitude: the world width in pixels at this scale, 256 × 2^20
     * × scale, divided by 360 and by metres per degree. Zoom 20 at the equator gives about
     * 745654/111319 ≈ 6.7, which picks 10 m. Zoom 10 gives about 0.00654, which picks 10 km.
     */
    private void calculateDistanceRatio(){
		double cy=((double)yTranslate+MAP_OFFSET_Y)/(maxTileResolution*TILE_RESOLUTION);
		double lat=locationYToLat(cy);
		double pxm=((float)tileMaxPixelLength)*scale/360/longitudeLength(lat);
		// The bands pick a round distance whose bar lands roughly between 50 and 130 pixels
		// (before density); 8000000 m is used below the last band. Above 100 pixels per metre only
		// the text "unscale" is set and the bar is left unchanged.
		double m=8000000;
		if(pxm>100){
			newScaleLabel = "unscale";
			return;
		}else if(pxm>25){
			m=1;
		}else if(pxm>5){
			m=10;
		}else if(pxm>2.5){
			m=50;
		}else if(pxm>0.5){
			m=100;
		}else if(pxm>0.25){
			m=500;
		}else if(pxm>0.05){
			m=1000;
		}else if(pxm>0.025){
			m=5000;
		}else if(pxm>0.005){
			m=10000;
		}else if(pxm>0.0025){
			m=50000;
		}else if(pxm>0.0005){
			m=100000;
		}else if(pxm>0.00025){
			m=500000;
		}else if(pxm>0.000125){
			m=1000000;
		}else if(pxm>0.0000625){
			m=2000000;
		}else if(pxm>0.00003125){
			m=4000000;
		}

		// Bar length is pixels per metre × distance × density: 6.7 × 10 × 2 ≈ 134 at density 2.
		// Distances under 1000 are labelled in metres, the rest in whole kilometres.
		this.repaintScaleBar((int) (pxm*m*density),m<1000?(int)m+" m":(int)(m/1000)+" km");
    }
    
    /**
     * A tap goes to the first handler that consumes it, pins, then lines, then the map listener;
     * hidden overlays are not hit-tested.
     */
    protected void clickOnMap(MotionEvent e){
    	PointF touchCxy=translateToCxy(getTouchTranslate(new PointF(e.getX(), e.getY())));
		double lat=locationYToLat(touchCxy.y);
		double lon=locationXToLon(touchCxy.x);
		if(this.getPinVisibility()&&clickPin(lon, lat, e)){
			return;
		}else if(this.getLineVisibility()&&clickLine(lon, lat, e)){
			return;
		}else if(listener!=null){
			listener.onClick(new MapLocation(lon,lat),CLICK_ON_MAP);
		}
    }
    
    /**
     * Hit box per pin: its screen centre is mapWidth/2 + (xTranslate − tx) × scale, so a pin 400
     * units left of xTranslate in translate space sits 100 px right of centre at scale 0.25. The
     * box is the pin size shifted by its offset and grown by TOUCHPADDING_AREA. Multi-touch events
     * never hit.
     */
    private boolean clickPin(double lon, double lat, MotionEvent e) {
    	if(e.getPointerCount()==1){
    		pinList.clear();
    		synchronized (pinDict) {
    			for(MapPin mp:pinDict){
    				int xPinPx=this.mapWidth/2+(int)distanceInTranslateToPx(xTranslate,mp.tx);
    				int yPinPx=this.mapHeight/2+(int)distanceInTranslateToPx(mp.ty, yTranslate);
    				float minPinX=xPinPx-mp.halfWidth-mp.pin.offset.x;
    				float maxPinx=minPinX+(mp.halfWidth*2);
    				float minPinY=yPinPx-mp.halfHeight+mp.pin.offset.y;
    				float maxPinY=minPinY+(mp.halfHeight*2);
    				if(e.getX()+TOUCHPADDING_AREA>minPinX&&e.getX()-TOUCHPADDING_AREA<maxPinx&&
    						e.getY()+TOUCHPADDING_AREA>minPinY&&e.getY()-TOUCHPADDING_AREA<maxPinY){
    					pinList.add(mp);
    				}
    			}
			}
    		if(pinList.size()!=0){
    			//really expensive!!!
    			for(int i=0;i<pinList.size();i++){
        			for(int j=i+1;j<pinList.size();j++){
        				if(pinList.get(i).pin.getWeight()>pinList.get(j).pin.getWeight()){
    						MapPin tmpMp=pinList.get(i);
    						pinList.add(i, pinList.get(j));
    						pinList.remove(i+1);
    						pinList.add(j,tmpMp);
    						pinList.remove(j+1);//never remove yourself
    					}
    				}
    			}
    			List<MapPin> targetPins=new ArrayList<Map.MapPin>();
    			// Only pins with a listener or popup can receive the tap; if none remains, the tap
    			// falls through to lines and then the map.
    			for(MapPin mp:pinList){ //exclude pin's if its null listener
    				if(mp.pin.hasListener()||mp.pin.getPopup()!=null){
    					targetPins.add(mp);
    				}
    			}
    			if(targetPins.size()==0){
    				return false;
    			}
    			MapPin bestPin=targetPins.get(0);
    			targetPins.remove(bestPin);
    			Pin[] otherPins=new Pin[targetPins.size()];
    			for(int i=0;i<otherPins.length;i++){
    				otherPins[i]=targetPins.get(i).pin;
    			}
    			//for best listener
    			if(bestPin.pin.click(bestPin.pin, otherPins)){
    				return true;
    			}else {
    				if(bestPin.pin.getPopup()!=null){//just do default
    	    			bestPin.togglePopup();
        			}
    				return false;
    			}
    		}else{
    			return false;
    		}
    	}else{
    		return false;
    	}
    }
    
    /**
     * Line hit test on vertices only: the box spans 50 px left of and above each vertex's screen
     * position, plus touch padding. One matching vertex is enough to add the line once.
     */
    private boolean clickLine(double lon, double lat, MotionEvent e){
    	if(e.getPointerCount()==1){
    		List<Line> lineList=new ArrayList<Line>();
    		synchronized (lineDict) {
    			for(Line l:lineDict){
    				for(MapLocation ml:l.getLocations()){
    					PointF locationInTranslate=mapLocationToTranslate(ml);
    					int xPinPx=this.mapWidth/2+(int)distanceInTranslateToPx(xTranslate,locationInTranslate.x);
    	    			int yPinPx=this.mapHeight/2+(int)distanceInTranslateToPx(locationInTranslate.y, yTranslate);
    	    			float minPinX=xPinPx-50;//TODO: set better touch area
        				float maxPinx=minPinX+50;
        				float minPinY=yPinPx-50;
        				float maxPinY=minPinY+50;
    	    			if(e.getX()+TOUCHPADDING_AREA>minPinX&&e.getX()-TOUCHPADDING_AREA<maxPinx&&
        						e.getY()+TOUCHPADDING_AREA>minPinY&&e.getY()-TOUCHPADDING_AREA<maxPinY){
        					lineList.add(l);
        					break;//add one line per one line element
        				}
    				}
    			}
			}
    		if(lineList.size()!=0){
    			//really expensive!!!
    			for(int i=0;i<lineList.size();i++){
        			for(int j=i+1;j<lineList.size();j++){
        				if(lineList.get(i).getWeight()>lineList.get(j).getWeight()){
        					Line tmpLine=lineList.get(i);
    						lineList.add(i, lineList.get(j));
    						lineList.remove(i+1);
    						lineList.add(j,tmpLine);
    						lineList.remove(j+1);//never remove yourself
    					}
    				}
    			}
    			List<Line> targetLines=new ArrayList<Line>();
    			for(Line l:lineList){ //exclude line if its null listener
    				if(l.getListener()!=null){
    					targetLines.add(l);
    				}
    			}
    			if(targetLines.size()==0){
    				return false;
    			}
    			Line bestLine=targetLines.get(0);
    			targetLines.remove(bestLine);
    			Line[] otherLines=new Line[targetLines.size()];
    			for(int i=0;i<otherLines.length;i++){
    				otherLines[i]=targetLines.get(i);
    			}
    			// The listener's return value decides whether clickOnMap stops or reports a plain
    			// map click.
    			return bestLine.getListener().onLineClick(bestLine, otherLines);
    		}else{
    			return false;
    		}
    	}else{
    		return false;
    	}
    }
    
    /**
     * When no pin or line takes the long press, the listener gets a Bundle with longitude,
     * latitude, the tile number under the finger at the current zoom, and the zoom level.
     */
    protected void longClickOnMap(MotionEvent e){
    	PointF touchCxy=translateToCxy(getTouchTranslate(new PointF(e.getX(), e.getY())));
		double lat=locationYToLat(touchCxy.y);
		double lon=locationXToLon(touchCxy.x);
		if(this.getPinVisibility()&&longClickPin(lon, lat, e)){
			return;
		}else if(this.getLineVisibility()&&longClickLine(lon, lat, e)){
			return;
		}else{
			long tileNumber = locationToTileNumber(touchCxy.x,touchCxy.y, zoomLevel);
			if(listener!=null){
				Bundle data = new Bundle();
				data.putDouble(LONGCLICK_BUNDLE_LON, lon);
				data.putDouble(LONGCLICK_BUNDLE_LAT, lat);
				data.putLong(LONGCLICK_BUNDLE_TILENUMBER, tileNumber);
				data.putInt(LONGCLICK_BUNDLE_ZOOMLEVEL, zoomLevel);
				listener.onLongClick(data);
			}
		}
    }
    
    /**
     * Same hit testing and lightest-first choice as clickPin, but there is no popup fallback: only
     * the pin's longClick result counts.
     */
    private boolean longClickPin(double lon, double lat, MotionEvent e) {
    	if(e.getPointerCount()==1){
    		List<MapPin> pinList=new ArrayList<Map.MapPin>();
    		synchronized (pinDict) {
    			for(MapPin mp:pinDict){
    				int xPinPx=this.mapWidth/2+(int)distanceInTranslateToPx(xTranslate,mp.tx);
    				int yPinPx=this.mapHeight/2+(int)distanceInTranslateToPx(mp.ty, yTranslate);
    				float minPinX=xPinPx-mp.halfWidth-mp.pin.offset.x;
    				float maxPinx=minPinX+(mp.halfWidth*2);
    				float minPinY=yPinPx-mp.halfHeight+mp.pin.offset.y;
    				float maxPinY=minPinY+(mp.halfHeight*2);
    				if(e.getX()+TOUCHPADDING_AREA>minPinX&&e.getX()-TOUCHPADDING_AREA<maxPinx&&
    						e.getY()+TOUCHPADDING_AREA>minPinY&&e.getY()-TOUCHPADDING_AREA<maxPinY){
    					pinList.add(mp);
    				}
    			}
			}
    		if(pinList.size()!=0){
    			//really expensive!!!
    			for(int i=0;i<pinList.size();i++){
        			for(int j=i+1;j<pinList.size();j++){
        				if(pinList.get(i).pin.getWeight()>pinList.get(j).pin.getWeight()){
    						MapPin tmpMp=pinList.get(i);
    						pinList.add(i, pinList.get(j));
    						pinList.remove(i+1);
    						pinList.add(j,tmpMp);
    						pinList.remove(j+1);//never remove yourself
    					}
    				}
    			}
    			List<MapPin> targetPins=new ArrayList<Map.MapPin>();
    			for(MapPin mp:pinList){ //exclude pin's if its null listener
    				if(mp.pin.hasListener()||mp.pin.getPopup()!=null){
    					targetPins.add(mp);
    				}
    			}
    			if(targetPins.size()==0){
    				return false;
    			}
    			MapPin bestPin=targetPins.get(0);
    			targetPins.remove(bestPin);
    			Pin[] otherPins=new Pin[targetPins.size()];
    			for(int i=0;i<otherPins.length;i++){
    				otherPins[i]=targetPins.get(i).pin;
    			}
    			//for best listener
    			if(bestPin.pin.longClick(bestPin.pin, otherPins)){
    				return true;
    			}else {
    				return false;
    			}
    		}else{
    			return false;
    		}
    	}else{
    		return false;
    	}
    }
    
    private boolean longClickLine(double lon, double lat, MotionEvent e){
    	if(e.getPointerCount()==1){
    		List<Line> lineList=new ArrayList<Line>();
    		synchronized (lineDict) {
    			for(Line l:lineDict){
    				for(MapLocation ml:l.getLocations()){
    					PointF locationInTranslate=mapLocationToTranslate(ml);
    					int xPinPx=this.mapWidth/2+(int)distanceInTranslateToPx(xTranslate,locationInTranslate.x);
    	    			int yPinPx=this.mapHeight/2+(int)distanceInTranslateToPx(locationInTranslate.y, yTranslate);
    	    			float minPinX=xPinPx-50;//TODO: set better touch area
        				float maxPinx=minPinX+50;
        				float minPinY=yPinPx-50;
        				float maxPinY=minPinY+50;
    	    			if(e.getX()+TOUCHPADDING_AREA>minPinX&&e.getX()-TOUCHPADDING_AREA<maxPinx&&
        						e.getY()+TOUCHPADDING_AREA>minPinY&&e.getY()-TOUCHPADDING_AREA<maxPinY){
        					lineList.add(l);
        					break;//add one line per one line element
        				}
    				}
    			}
			}
    		if(lineList.size()!=0){
    			//really expensive!!!
    			for(int i=0;i<lineList.size();i++){
        			for(int j=i+1;j<lineList.size();j++){
        				if(lineList.get(i).getWeight()>lineList.get(j).getWeight()){
        					Line tmpLine=lineList.get(i);
    						lineList.add(i, lineList.get(j));
    						lineList.remove(i+1);
    						lineList.add(j,tmpLine);
    						lineList.remove(j+1);//never remove yourself
    					}
    				}
    			}
    			List<Line> targetLines=new ArrayList<Line>();
    			for(Line l:lineList){ //exclude line if its null listener
    				if(l.getListener()!=null){
    					targetLines.add(l);
    				}
    			}
    			if(targetLines.size()==0){
    				return false;
    			}
    			Line bestLine=targetLines.get(0);
    			targetLines.remove(bestLine);
    			Line[] otherLines=new Line[targetLines.size()];
    			for(int i=0;i<otherLines.length;i++){
    				otherLines[i]=targetLines.get(i);
    			}
    			return bestLine.getListener().onLineLongClick(bestLine, otherLines);
    		}else{
    			return false;
    		}
    	}else{
    		return false;
    	}
    }
    
    /**
     * Returns true only when a pin or line consumed the double tap. The map listener is notified
     * otherwise, and false is still returned then.
     */
    protected boolean doubleClickMap(MotionEvent e){
    	PointF touchCxy=translateToCxy(getTouchTranslate(new PointF(e.getX(), e.getY())));
		double lat=locationYToLat(touchCxy.y);
		double lon=locationXToLon(touchCxy.x);
		if(this.getPinVisibility()&&doubleClickPin(lon, lat, e)){
			return true;
		}else if(this.getLineVisibility()&&doubleClickLine(lon, lat, e)){
			return true;
		}else if(listener!=null){
			listener.onDoubleClick(new MapLocation(lon,lat),DOUBLE_CLICK_ON_MAP);
		}
		return false;
    }
    
    /**
     * Same selection as clickPin, reusing the targetPins field; a declined double tap also toggles
     * the popup.
     */
    private boolean doubleClickPin(double lon, double lat, MotionEvent e){
		if(e.getPointerCount()==1){
			pinList.clear();
			synchronized (pinDict) {
				for(MapPin mp:pinDict){
					int xPinPx=this.mapWidth/2+(int)distanceInTranslateToPx(xTranslate,mp.tx);
					int yPinPx=this.mapHeight/2+(int)distanceInTranslateToPx(mp.ty, yTranslate);
					float minPinX=xPinPx-mp.halfWidth-mp.pin.offset.x;
					float maxPinx=minPinX+(mp.halfWidth*2);
					float minPinY=yPinPx-mp.halfHeight+mp.pin.offset.y;
					float maxPinY=minPinY+(mp.halfHeight*2);
					if(e.getX()+TOUCHPADDING_AREA>minPinX&&e.getX()-TOUCHPADDING_AREA<maxPinx&&
							e.getY()+TOUCHPADDING_AREA>minPinY&&e.getY()-TOUCHPADDING_AREA<maxPinY){
						pinList.add(mp);
					}
				}
			}
			if(pinList.size()!=0){
				//really expensive!!!
				for(int i=0;i<pinList.size();i++){
					for(int j=i+1;j<pinList.size();j++){
						if(pinList.get(i).pin.getWeight()>pinList.get(j).pin.getWeight()){
							MapPin tmpMp=pinList.get(i);
							pinList.add(i, pinList.get(j));
							pinList.remove(i+1);
							pinList.add(j,tmpMp);
							pinList.remove(j+1);//never remove yourself
						}
					}
				}
				targetPins.clear();
				for(MapPin mp:pinList){ //exclude pin's if its null listener
					if(mp.pin.hasListener()||mp.pin.getPopup()!=null){
						targetPins.add(mp);
					}
				}
				if(targetPins.size()==0){
					return false;
				}
				MapPin bestPin=targetPins.get(0);
				targetPins.remove(bestPin);
				Pin[] otherPins=new Pin[targetPins.size()];
				for(int i=0;i<otherPins.length;i++){
					otherPins[i]=targetPins.get(i).pin;
				}
				//for best listener
				if(bestPin.pin.doubleClick(bestPin.pin, otherPins)){
					return true;
				}else {
					if(bestPin.pin.getPopup()!=null){//just do default
		    			bestPin.togglePopup();
	    			}
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
    }
    
    private boolean doubleClickLine(double lon, double lat, MotionEvent e){
    	if(e.getPointerCount()==1){
    		List<Line> lineList=new ArrayList<Line>();
    		synchronized (lineDict) {
    			for(Line l:lineDict){
    				for(MapLocation ml:l.getLocations()){
    					PointF locationInTranslate=mapLocationToTranslate(ml);
    					int xPinPx=this.mapWidth/2+(int)distanceInTranslateToPx(xTranslate,locationInTranslate.x);
    	    			int yPinPx=this.mapHeight/2+(int)distanceInTranslateToPx(locationInTranslate.y, yTranslate);
    	    			float minPinX=xPinPx-50;//TODO: set better touch area
        				float maxPinx=minPinX+50;
        				float minPinY=yPinPx-50;
        				float maxPinY=minPinY+50;
    	    			if(e.getX()+TOUCHPADDING_AREA>minPinX&&e.getX()-TOUCHPADDING_AREA<maxPinx&&
        						e.getY()+TOUCHPADDING_AREA>minPinY&&e.getY()-TOUCHPADDING_AREA<maxPinY){
        					lineList.add(l);
        					break;//add one line per one line element
        				}
    				}
    			}
			}
    		if(lineList.size()!=0){
    			//really expensive!!!
    			for(int i=0;i<lineList.size();i++){
        			for(int j=i+1;j<lineList.size();j++){
        				if(lineList.get(i).getWeight()>lineList.get(j).getWeight()){
        					Line tmpLine=lineList.get(i);
    						lineList.add(i, lineList.get(j));
    						lineList.remove(i+1);
    						lineList.add(j,tmpLine);
    						lineList.remove(j+1);//never remove yourself
    					}
    				}
    			}
    			List<Line> targetLines=new ArrayList<Line>();
    			for(Line l:lineList){ //exclude line if its null listener
    				if(l.getListener()!=null){
    					targetLines.add(l);
    				}
    			}
    			if(targetLines.size()==0){
    				return false;
    			}
    			Line bestLine=targetLines.get(0);
    			targetLines.remove(bestLine);
    			Line[] otherLines=new Line[targetLines.size()];
    			for(int i=0;i<otherLines.length;i++){
    				otherLines[i]=targetLines.get(i);
    			}
    			return bestLine.getListener().onLineDoubleClick(bestLine, otherLines);
    		}else{
    			return false;
    		}
    	}else{
    		return false;
    	}
    }
    
    /**
     * Translate difference to screen pixels: a gap of 400 units at scale 0.25 gives 100 px.
     */
    private float distanceInTranslateToPx(float translate1, float translate2){
    	return (translate1-translate2)*this.scale;
    }
    
    /**
     * Screen point to translate coordinates: x is subtracted because translate x decreases to the
     * right, and y is added because translate y grows downward on screen. The screen centre maps
     * back to (xTranslate, yTranslate).
     */
    private PointF getTouchTranslate(PointF touchPoint){
    	//centering
    	LDLog.log(LDLog.LEVEL_DEBUG, "map touch", mapWidth+":"+mapHeight);
    	return new PointF(xTranslate-(touchPoint.x-mapWidth/2f)/this.scale,yTranslate+
    				(touchPoint.y-mapHeight/2f)/this.scale);
    }
    
    /**
     * Translate to normalised 0..1 coordinates, the same formula getLocation uses: cx =
     * (MAP_OFFSET_X − x)/(2^20 × TILE_RESOLUTION), cy = (y + MAP_OFFSET_Y)/(2^20 ×
     * TILE_RESOLUTION).
     */
    private PointF translateToCxy(PointF translate){
    	float touchCX=-(translate.x-MAP_OFFSET_X)/(maxTileResolution*TILE_RESOLUTION);
		float touchCY=(translate.y+MAP_OFFSET_Y)/(maxTileResolution*TILE_RESOLUTION);
    	return new PointF(touchCX, touchCY);
    }
    
    /**
     * Geographic position to translate space; longitude 0 gives x = MAP_OFFSET_X − 0.5 × 2^20 ×
     * TILE_RESOLUTION. pan, setLocation and MapPin use the same formula.
     */
    public static PointF mapLocationToTranslate(MapLocation location){
    	return new PointF(
    			(float)-(lonToLocationX(location.lon)*(1<<MAX_ZOOM_LEVEL)*TILE_RESOLUTION-MAP_OFFSET_X), 
    			(float)(latToLocationY(location.lat)*(1<<MAX_ZOOM_LEVEL)*TILE_RESOLUTION-MAP_OFFSET_Y));
    }
    
    /**
     * Tile under a location: row = floor(y × 2^z), column = floor(x × 2^z), number = row × 2^z +
     * column. Latitude 0, longitude 0 at zoom 1 gives row 1, column 1, number 3.
     */
    public static long locationToTileNumber(MapLocation location, int zoomLevel) {
    	return (long) (latToLocationY(location.lat)*(1<<zoomLevel))
				* (1<<zoomLevel)
				+ (long) (lonToLocationX(location.lon)*(1<<zoomLevel));
    }
    
    public static long locationToTileNumber(double cx, double cy, int zoomLevel) {
		return (long) (cy*(1<<zoomLevel))
				* (1<<zoomLevel)
				+ (long) (cx*(1<<zoomLevel));
    }
    
    /**
     * realZoom = 20 + log2(scale); scale 0.3 gives 18.26, which floor turns into 18. ceil always
     * returns floor + 1. Otherwise the result rounds on a √2 ratio against 2^(zoom − 20): 0.3/0.25
     * = 1.2 stays at 18, while 0.37/0.25 = 1.48 gives 19.
     */
    private int scaleToZoomlevel(float scale, boolean floor, boolean ceil){
    	float realZoom=(float) (MAX_ZOOM_LEVEL + (Math.log(scale) / Math.log(2)));
    	int baseZoom=(int) Math.floor(realZoom);
    	if(floor){
    		return baseZoom;
    	}else if(ceil){
    		return (baseZoom+1);
    	}else{
    		float baseScale=1/(float)(1<<(MAX_ZOOM_LEVEL-baseZoom));
    		float ratioScale= scale/baseScale;
    		if(ratioScale>Math.sqrt(2)){
    			return (baseZoom+1);
    		}else if(ratioScale<(1f/Math.sqrt(2))){
    			return (baseZoom-1);
    		}else{
    			return baseZoom;
    		}
    	}
    }
    
    /**
     * With camera rotation, the drawn area becomes a square whose half side is the screen's half
     * diagonal, so rotated tiles still cover the corners. For 1080 × 1920, ceil(√(540² + 960²)) =
     * 1102, screenOffsetX = 562, screenOffsetY = 142, and mapMinX/mapMinY = −1102/1102. Without
     * rotation, the offsets are added to the default half extents.
     */
    protected void calculateOffset(boolean isCanRotate){
    	if(isCanRotate){
    		this.squarOffset=(int)Math.ceil(Math.sqrt(this.defaultMapMinX*this.defaultMapMinX+this.defaultMapMinY*this.defaultMapMinY));
			this.screenOffsetX=(int) (this.squarOffset-(-this.defaultMapMinX));
			this.screenOffsetY=(int) (this.squarOffset-this.defaultMapMinY);
			this.mapMinX=-this.mapWidth/2-(int) (this.squarOffset-(-this.defaultMapMinX));
			this.mapMinY=this.mapHeight/2+(int) (this.squarOffset-this.defaultMapMinY);
    	}else{
    		mapMinX=defaultMapMinX-screenOffsetX;
    		mapMinY=defaultMapMinY+screenOffsetY;
    	}
    }
    
    /**
     * Linear search of a small 2-D array; it is called for every line corner, covered-tile child
     * and pin each frame.
     */
    private boolean isLongArray2contains(long[][] array2, long value){
    	boolean isOut=false;
    	for(int i=0;i<array2.length;i++){
    		for(int j=0;j<array2[i].length;j++){
    			if((isOut=(array2[i][j]==value))){
    				break;
    			}
    		}
    		if(isOut){
    			break;
    		}
    	}
    	return isOut;
    }
    
    /**
     * Each axis is accepted separately, so a pan that hits one edge still slides along the other.
     * A user pan also cancels a pending single location fix and refreshes the scale bar label.
     */
    protected void pan(float x, float y, boolean isUserAction)
    {
    	if(MAP_OFFSET_X>x&&-lockX<x){
    		xTranslate=x;
    	}
    	if(MAP_OFFSET_Y+y>0&&y<lockY){
    		yTranslate=y;
    	}
    	if(listener!=null&&isUserAction){
    		listener.onMapStatusUpdated(getLocation(),zoomLevel,scale);
    	}
    	if(mlm.getStatus()==MapLocationManager.STATUS_SINGLE&&isUserAction){
    		this.cancelGetCurrentLocation();
    		LDLog.log(LDLog.LEVEL_INFO, getClass().getSimpleName(), "Cancel get location!");
    	}
    	calculateDistanceRatio();
    }
    
    /**
     * Changes only the pixel scale, not zoomLevel; tile drawing absorbs the difference through
     * additionalScale.
     */
    protected void scale(float newScale) {
    	scale = newScale;
    	calculateDistanceRatio();
    	if(listener!=null){
    		listener.onScale(scale);
    	}
    }
    
    public void rotate(float angle) {
    	rotate = angle;
    }
    
    public float getRotate() {
    	return this.rotate;
    }
    
    protected float getPanX() {
    	return xTranslate;
    }

    protected float getPanY() {
    	return yTranslate;
    }
    
    public double getCx() {
    	return cx;
    }
    
    public double getCy(){
    	return cy;
    }
    
    public float getScale(){
    	return scale;
    }
    
    /**
     * Checks only the absolute 1..20 range, not the user limits. It cancels any fling and pending
     * tag loads, then marks every tile invisible and cancels loads. It does not request a render
     * itself.
     */
    public boolean setZoom(int newZoomLevel){
    	if(newZoomLevel>MAX_ZOOM_LEVEL||newZoomLevel<MIN_ZOOM_LEVEL){
    		return false;
    	}
    	if(listener!=null){
    		listener.preZoom(zoomLevel);
    	}
		renderModeListener.cancelUserFlink();
		cancelDownloadTag();
    	previousZoomLevel=zoomLevel;
    	zoomLevel=newZoomLevel;
        scale=1/(float)(1<<(MAX_ZOOM_LEVEL-zoomLevel));
        calculateDistanceRatio();
        clearTileVisibleFlag();
        cancelLoadTextureInvisibleTile();
        if(listener!=null){
        	listener.postZoom(zoomLevel);
    		listener.onMapStatusUpdated(getLocation(),zoomLevel,scale);
    	}
    	return true;
    }
     
    public boolean zoomIn(){
    	return _zoomIn(true);
    }
    
    public boolean zoomOut(){
    	return _zoomOut(true);
    }
    
    /**
     * With animation, the zoom is delegated to the IZoomListener; without it, the level changes at
     * once.
     */
    public boolean zoomIn(boolean doAnimation){
    	if(doAnimation){
    		return zoomListener.zoomIn();
    	}else{
    		return _zoomIn(true);
    	}
    }
    
    public boolean zoomOut(boolean doAnimation){
    	if(doAnimation){
    		return zoomListener.zoomOut();
    	}else{
    		return _zoomOut(true);
    	}
    }
    
    /**
     * Sets isZooming so drawOtherZoom keeps drawing the old level until the new tiles arrive. Tile
     * loads still queued in the pool are dropped, since they belong to the previous level.
     */
    protected boolean _zoomIn(boolean requestRender){
    	if(canZoomIn()){
    		isZooming=true;
			cancelDownloadTag();
			renderModeListener.cancelUserFlink();
    		if(listener!=null){
        		listener.preZoom(zoomLevel);
        	}
    		linkedBlockingDeque.clear();
    		previousZoomLevel=zoomLevel;
        	zoomLevel++;
            scale=1/(float)(1<<(MAX_ZOOM_LEVEL-zoomLevel));
            calculateDistanceRatio();
            if(listener!=null){
            	listener.postZoom(zoomLevel);
        		listener.onMapStatusUpdated(getLocation(),zoomLevel,scale);
        	}
            if(requestRender) this.requestContinusly();
            return true;
    	}else{
    		return false;
    	}
    }

    protected boolean _zoomOut(boolean requestRender){
    	if(canZoomOut()){
    		isZooming=true;
			cancelDownloadTag();
			renderModeListener.cancelUserFlink();
    		if(listener!=null){
        		listener.preZoom(zoomLevel);
        	}
    		linkedBlockingDeque.clear();
    		previousZoomLevel=zoomLevel;
        	zoomLevel--;
        	scale=1/(float)(1<<(MAX_ZOOM_LEVEL-zoomLevel));
        	calculateDistanceRatio();
            if(listener!=null){
            	listener.postZoom(zoomLevel);
        		listener.onMapStatusUpdated(getLocation(),zoomLevel,scale);
        	}
            if(requestRender) this.requestContinusly();
            return true;
    	}else{
    		return false;
    	}
    }
    
    public boolean canZoomIn(){
    	// Both the absolute maximum and the user limit from setMaxZoom apply.
    	if((zoomLevel < Math.min(MAX_ZOOM_LEVEL, this.userMaxZoomLevel))){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public boolean canZoomOut(){
    	if((zoomLevel > Math.max(MIN_ZOOM_LEVEL, this.userMinZoomLevel))){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public int getZoom() {
        return this.zoomLevel;
    }
    
    public int getMapHeight(){
    	return mapHeight;
    }
    
    /**
     * Changing the height changes the default half extent, so the offsets are recomputed before
     * the next frame.
     */
    public void setMapHeight(int mapHeight){
    	this.mapHeight=mapHeight;
    	this.defaultMapMinY=(mapHeight/2);
		calculateOffset(this.canRotateCamera);
    	this.requestContinusly();
    }
    
    public int getMapWidth(){
    	return mapWidth;
    }
    
    public void setMapWidth(int mapWidth){
    	this.mapWidth=mapWidth;
    	this.defaultMapMinX=-(mapWidth/2);
		calculateOffset(this.canRotateCamera);
    	this.requestContinusly();
    }
    
    /**
     * Example: setMaxZoom(25) stores 20; setMaxZoom(15) at zoom 17 stores 15 and jumps straight to
     * zoom 15 with no animation.
     */
    public int setMaxZoom(int maxZoomLevel){
    	this.userMaxZoomLevel=Math.min(maxZoomLevel, MAX_ZOOM_LEVEL);
    	if(zoomLevel>maxZoomLevel){
    		this.setZoom(maxZoomLevel);
    	}
    	return this.userMaxZoomLevel;
    }
    
    /**
	 * this method DO NOT actually set user's min number, only guard with min.
	 */
    public int setMinZoomIn(int minZoomLevel){
    	// When the current zoom is below the argument, the map jumps to that level through
    	// setZoom.
    	this.userMinZoomLevel=Math.min(minZoomLevel, MIN_ZOOM_LEVEL);
    	if(zoomLevel<minZoomLevel){
    		this.setZoom(minZoomLevel);
    	}
    	return this.userMinZoomLevel;
    }
    
    /**
     * Recomputes the normalised centre from the translate values, stores it in cx/cy and converts
     * it to longitude and latitude.
     */
    public MapLocation getLocation() {
    	double tmp=maxTileResolution*TILE_RESOLUTION;
    	cx=((-(double)xTranslate+MAP_OFFSET_X))/tmp;
		cy=(((double)yTranslate+MAP_OFFSET_Y))/tmp;
		double lat=locationYToLat(cy);
		double lon=locationXToLon(cx);
    	return new MapLocation(lon,lat);
    }
    
    public void cancelGetCurrentLocation(){
    	mlm.cancelGetCurrentLocation();
    }
    
    public boolean getCurrentLocation(){
    	return mlm.getSingleCurrentLocation();
    }
    
    protected void setCurrentLocationValue(MapLocation currentLocationValue, Location location){
    	if(currentLocationValue!=null&&listener!=null){
    		listener.onGetCurrentLocation(currentLocationValue, location);
    	}
    }
    
    /**
     * Without animation, the translate values are set at once. With animation, any running
     * FlingLocation is interrupted and a new one started. Returns the animation time in
     * milliseconds, or 0 when not animated.
     */
    public long setLocation(MapLocation location, boolean doAnimate) {
    	this.renderModeListener.cancelUserFlink();
    	double lon=location.lon;
    	double lat=location.lat;
    	cx=lonToLocationX(lon);
    	cy=latToLocationY(lat);
    	double tmpCx=-(maxTileResolution*cx*TILE_RESOLUTION-MAP_OFFSET_X);
		double tmpCy=maxTileResolution*cy*TILE_RESOLUTION-MAP_OFFSET_Y;
		FlingLocation task=null;
	    if(doAnimate){
	    	if(animation!=null){
		    	animation.interrupt();
	    	}
	    	task=new FlingLocation((float)tmpCx, (float)tmpCy);
	    	animation=task;
	    	animation.start();
	    }else{
	    	xTranslate=(float)tmpCx;
			yTranslate=(float)tmpCy;
			calculateDistanceRatio();
	    	this.requestContinuously(false);
		}
		if(listener!=null){
			listener.onMapStatusUpdated(location, zoomLevel, scale);
		}
		if(task!=null){
			return task.getAnimationDuration();
		}else{
			return 0;
		}
    }
    
    public void setLocation(MapLocation location) {
    	this.setLocation(location, false);
    }
    
    /**
     * String.matches tests the whole tag, so "road" does not match a tag "main road" unless the
     * pattern allows more text.
     */
    public Line[] getLinesByTag(String regex){
    	List<Line> ret=new ArrayList<Line>();
		for(Line line:lineDict){
			if(line.getTag()!=null&&line.getTag().matches(regex)){
				ret.add(line);
			}
		}
		return ret.toArray(new Line[ret.size()]);
	}
    
    public Line[] getAllLines(){
    	return lineDict.toArray(new Line[lineDict.size()]);
    }
    
    /**
     * Registering this map as the line's render callback lets later changes to the line trigger
     * frames.
     */
    public void addLine(Line line){
    	line.setRequestRender(this);
    	synchronized(lineDict){
    		lineDict.add(line);
    	}
    	VALID_LINE_WEIGHT_ORDER=false;
    	this.requestContinuously(false);
    }
    
    public boolean removeLine(Line line){
    	boolean tmp;
    	synchronized(lineDict){
    		tmp=lineDict.remove(line);
    	}
    	VALID_LINE_WEIGHT_ORDER=false;
    	this.requestRender();
    	return tmp;
    }
    
    public void clearLine(){
    	synchronized(lineDict){
    		lineDict.clear();
    	}
    	this.requestContinuously(false);
    }
    
    public void setLineVisibility(boolean show){
    	if(show){
    		overlaysVisibility |= (1 << VISIBILITY_LINE_FLAG);
    	}else{
    		overlaysVisibility &= ~(1 << VISIBILITY_LINE_FLAG);
    	}
    }
    
    public boolean getLineVisibility(){
    	if((overlaysVisibility & (1 << VISIBILITY_LINE_FLAG))!=0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * While pins are frozen, new pins collect in tmpPinDict and appear only when unFreezePin
     * replaces the whole set.
     */
    public void pushPin(Pin pin){
    	VALID_PIN_WEIGHT_ORDER=false;
    	pin.setRequestRenderCallback(this);
    	if(isFreezePin){
    		synchronized (tmpPinDict) {
    			tmpPinDict.add(new MapPin(pin));
			}
    	}else{
        	synchronized (pinDict) {
        		pinDict.add(new MapPin(pin));
    		}
    	}
    	this.requestContinuously(false);
    }
    
    private List<MapPin> tmpPinDict=new ArrayList<Map.MapPin>();
    private boolean isFreezePin=false;
    
    /**
     * You should always call 'unFreezePin' after you call this function
     * @return true if this is the first freeze call, otherwise return false;
     */
    public boolean freezePin(){
    	// Starts a batch: the first call empties the staging list and returns true, and later
    	// calls return false until unFreezePin ends the batch.
    	if(isFreezePin){
    		return false;
    	}else{
    		isFreezePin=true;
    		tmpPinDict.clear();
    		return true;
    	}
    }
    
    /**
     * You can only call this function while you have already called 'freezePin' before. 
     */
    public void unFreezePin(){
    	// Replaces the pin set with the staged pins. A current pin in view with the same latitude,
    	// longitude and tag is kept instead of the new one, so its loaded texture is reused.
    	// Current pins not carried over are cleared, and pinDict is swapped for the new list under
    	// the old list's lock.
    	List<MapPin> newLayers=new ArrayList<Map.MapPin>();
    	List<MapPin> copyOfPinDict=new ArrayList<Map.MapPin>(pinDict);
    	synchronized (tmpPinDict) {
    		if(listener!=null){
        		listener.onMessage("rendering pin...");
        	}
    		for(MapPin tmpMp:tmpPinDict){
    			boolean found = false;
        		MapPin moveToNewList=null;
    			MapLocation lTmpMp=tmpMp.pin.getLocation();
    			for(MapPin mp:copyOfPinDict){
    				if((xTranslate-(mapMinX-2*mp.halfWidth)/scale)>(mp.tx)&&
    						(xTranslate+(mapMinX-2*mp.halfWidth)/scale)<(mp.tx)
    						&&
    						(yTranslate-(mapMinY+2*mp.halfHeight)/scale)<(mp.ty)&&
    						(yTranslate+(mapMinY+2*mp.halfHeight)/scale)>(mp.ty)
    						)									//underPinDisplayArea
    				{
	        			MapLocation lMp=mp.pin.getLocation();
						if(lMp.lat==lTmpMp.lat&&
								lMp.lon==lTmpMp.lon&&
								TextUtils.equals(mp.pin.getTag(), tmpMp.pin.getTag())){
							moveToNewList=mp;
							found=true;
							break;
						}
    				}
				}
				if (found) {
					newLayers.add(moveToNewList);
				}else{
					newLayers.add(tmpMp);
				}
			}
    		for (MapPin moved : newLayers) {
    			if (copyOfPinDict.contains(moved))
    				copyOfPinDict.remove(moved);
    		}
    		this.clearPin(copyOfPinDict);
    		synchronized (pinDict) {
    			copyOfPinDict=pinDict;
    			pinDict=newLayers;
			}
    		copyOfPinDict.clear();
    		copyOfPinDict=null;
    		tmpPinDict.clear();
    		isFreezePin=false;
    		if(listener!=null){
        		listener.onMessage("");
        	}
		}
    }
    
    public void clearPin(){
    	synchronized (pinDict) {
    		this.clearPin(pinDict);
		}
    }
    
    private void clearPin(List<MapPin> toBeClear){
    	for(MapPin mp:toBeClear){
    		mp.clearPin(true);
    		mp.clearPopup();
    	}
    	toBeClear.clear();
    	this.requestContinuously(false);
    }
    
    /**
     * Matches by identity, not equals. The texture is queued for deletion on the GL thread before
     * the wrapper is dropped.
     */
    public boolean removePin(Pin toBeRemovedPin) {
    	VALID_PIN_WEIGHT_ORDER=false;
    	MapPin toBeRemovedMapPin=null;
    	synchronized (pinDict) {
    		for(MapPin mp:pinDict){
    			if(mp.pin==toBeRemovedPin){
    				toBeRemovedMapPin=mp;
    				break;
    			}
    		}
    		if(toBeRemovedMapPin!=null){
				toBeRemovedMapPin.removeTexture();
	    		pinDict.remove(toBeRemovedMapPin);
	    		this.requestContinuously(false);
	    		return true;
    		}else{
    			return false;
    		}
		}
    }
    
    public Pin[] getPinByTag(String regex) {
    	List<Pin> ret=new ArrayList<Pin>();
		synchronized (pinDict) {
	    	for(MapPin mp:pinDict){
				if(mp.pin.getTag()!=null&&mp.pin.getTag().toString().matches(regex)){
					ret.add(mp.pin);
				}
			}
		}
    	return ret.toArray(new Pin[ret.size()]);
    }
    
    public Pin[] getAllPin() {
    	synchronized (pinDict) {
	    	Pin[] pins=new Pin[pinDict.size()];
	    	for(int i=0;i<pins.length;i++){
	    		pins[i]=pinDict.get(i).pin;
	    	}
	    	return pins;
		}
    }
    
    /**
     * Fits the map to the markers: it takes the bounding box of all four corners of each marker,
     * centres on it, and picks the zoom from the axis that is tighter against the screen. Example:
     * a box 4000 units wide on a 1080-px-wide view gives scale 0.27 and zoom floor(18.11) = 18. An
     * empty list leaves the bounds null.
     */
    public void bound(List<IMarker> markerList) {
    	Double maxLat=null,maxLon=null,minLat=null,minLon=null;
    	for(IMarker p:markerList){
    		MapLocation[] bound=p.getBound();
    		for(int i=0;i<4;i++){
        		if(maxLat==null||bound[i].lat>maxLat){
        			maxLat=bound[i].lat;
        		}
        		if(maxLon==null||bound[i].lon>maxLon){
        			maxLon=bound[i].lon;
        		}
        		if(minLat==null||bound[i].lat<minLat){
        			minLat=bound[i].lat;
        		}
        		if(minLon==null||bound[i].lon<minLon){
        			minLon=bound[i].lon;
        		}
        		if(p instanceof Pin){
        		}
        	}
    	}
    	MapLocation center=new MapLocation(minLon+(maxLon-minLon)/2,
				minLat+(maxLat-minLat)/2);
    	this.setLocation(center);
    	MapLocation topLeft=new MapLocation(minLon,
    			maxLat);
    	MapLocation bottomRight=new MapLocation(maxLon,
    			minLat);
    	PointF tl=mapLocationToTranslate(topLeft);
    	PointF br=mapLocationToTranslate(bottomRight);
    	float finalDistance,finalBoundRect,hDistance,vDistance;
    	boolean isH=false;
    	hDistance=Math.abs(br.x-tl.x);
    	vDistance=Math.abs(br.y-tl.y);
    	// Compares the box's aspect ratio with the screen's (hDistance/vDistance against
    	// width/height) to choose which dimension limits the fit.
    	if(hDistance*Math.abs(mapMinY*2)>vDistance*Math.abs(mapMinX*2)){
    		finalDistance=hDistance;
    		isH=true;
    	}else{
    		finalDistance=vDistance;
    		isH=false;
    	}
    	finalBoundRect=isH?Math.abs(mapMinX*2):Math.abs(mapMinY*2);
    	LDLog.log(LDLog.LEVEL_ERROR, "bound", finalDistance+":"+finalBoundRect);
    	// The scale is capped at 1, so small boxes stop at zoom 20.
    	float scale=(float)Math.min(finalBoundRect/finalDistance,1);
    	LDLog.log(LDLog.LEVEL_ERROR, "bound", "scale="+scale);
    	this.setZoom(scaleToZoomlevel(scale,true,false));
    	LDLog.log(LDLog.LEVEL_ERROR, "bound", mapMinX+":"+mapMinY);
    }
    
    public void setPinVisibility(boolean show){
    	if(show){
    		overlaysVisibility |= (1 << VISIBILITY_PIN_FLAG);
    	}else{
    		overlaysVisibility &= ~(1 << VISIBILITY_PIN_FLAG);
    	}
    }
    
    public boolean getPinVisibility(){
    	if((overlaysVisibility & (1 << VISIBILITY_PIN_FLAG))!=0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * The base layer is always index 0.
     */
    public Layer getBase(){
    	return layerDict.get(0);
    }
    
	/**
	 * Inserts the new base at index 0 and removes the old base, which has moved to index 1, so the
	 * stack keeps exactly one base.
	 */
	public void setBase(Layer layer){
		synchronized (layerDict) {
			layerDict.add(0, layer);
	    	if(layerDict.size()>1){
	    		layerDict.remove(1);
	    	}
	    	this.requestContinusly();
		}
	}

    /**
     * Overlay layers skip the API key check, and each added layer gets its weight increased by
     * one. A layer whose name matches one already present is not added.
     */
    public void addLayer(Layer layer){
    	synchronized (layerDict) {
	    	try {
	    		layer.doCheckApiKey=false;
			} catch (Exception e) {
				LDLog.log(LDLog.LEVEL_ERROR, "", "Can to determine Base's domain from given url.");
			}
			layer.weight++;
			boolean found=false;
			for(Layer l:layerDict){
				if(l.layerName.equals(layer.layerName)){
					found=true;
					break;
				}
			}
	    	if(!found){
	    		layerDict.add(layer);
	    		this.requestContinusly();
	    		LDLog.log(LDLog.LEVEL_INFO, getClass().getSimpleName(), 
	    				"Add "+layer.layerName+" to "+layer.weight+".");
	    	}else{
	    		LDLog.log(LDLog.LEVEL_INFO, getClass().getSimpleName(),
	    				"Try to add existing layer: "+layer.layerName+" to "+layer.weight+".");
	    	}
		}
    }
	
    /**
     * "*" matches every layer. Only the last match in list order is removed per call, and the
     * tiles drop its textures when syncLayer sees the new list hash.
     */
    public boolean removeLayer(String layerId) {
    	Layer toBeRemoved=null;
    	for(Layer layer: layerDict){
    		if(layer.layerName.equals(layerId)||layerId.equals("*")){
    			toBeRemoved=layer;
    		}
    	}
    	if(toBeRemoved!=null){
    		layerDict.remove(toBeRemoved);
    		this.requestContinusly();
    		return true;
    	}
    	return false;
    }
    
    public Layer[] getAllLayer(){
    	return layerDict.toArray(new Layer[1]);
    }
    
    /**
     * Synchronized on the same monitor as draw. Tile loads, pins and popups increment the count
     * here and release it through delAnimationCount, and a negative total is clamped back to 0.
     */
    private synchronized void addAnimationCount(String tag){
    	animationCount++;
    }
    
    private synchronized void delAnimationCount(String tag){
    	animationCount--;
    	if(animationCount<0){
    		LDLog.log(LDLog.LEVEL_VERBOSE, getClass().getSimpleName(), "Over reduce animation count.");
    		LDLog.log(LDLog.LEVEL_VERBOSE, getClass().getSimpleName(), tag+":"+animationCount);
    		animationCount=0;
    	}
    }
    
    /**
     * True once every counted load or fade has finished; render-mode code uses it to decide when
     * frames can stop.
     */
    protected boolean isNoAnimation(){
    	if(animationCount==0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Asks for continuous rendering now and, when delay is set, again after 1, 2 and 4 seconds. A
     * change made while the renderer is settling still gets drawn. Each Timer cancels itself after
     * firing.
     */
    private void requestContinuously(boolean delay){
    	renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_CONTINUOUSLY,
				"SOMEONE REQUEST");
    	if(delay){
	    	for(int i=0;i<3;i++){
	        	final Timer timer = new Timer();
	        	timer.schedule(new TimerTask() {          
	                @Override
	                public void run() {
	                	renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_CONTINUOUSLY,
		            			"SOMEONE REQUEST");
	                	timer.cancel();
	                }
	            }, (long) (1000*Math.pow(2, i)));
	        }
    	}
    }

    //this function help ensured that always render after if someone queue for requestRender
    protected void requestContinusly(){
    	requestContinuously(true);
    }
    
    @Override
    public void requestRender(){
    	requestContinuously(false);
    }
    
    public long getCountTileInTileDict(){
    	long count=0;
    	synchronized (tileDict) {
    		for(int key:tileDict.keySet()){
    			count+=tileDict.get(key).keySet().size();
    		}
		}
    	return count;
    }

    /**
     * Sends a diagnostic message with density and dpi through the new listener.
     */
    public void setListener(IMapListener listener){
    	this.listener=listener;
    	this.message("TILE_RESOLUTION = "+this.context.getResources().getDisplayMetrics().density+"\n"
                +this.context.getResources().getDisplayMetrics().xdpi+"\n"
                +this.context.getResources().getDisplayMetrics().ydpi);
    }
    
    public boolean isDoTileAnimation() {
		return doTileAnimation;
	}

	public void setDoTileAnimation(boolean doTileAnimation) {
		this.doTileAnimation = doTileAnimation;
	}

	private boolean message(String message){
    	if(this.listener!=null){
    		this.listener.onMessage(message);
    		return true;
    	}else{
    		return false;
    	}
    }
    
	protected boolean isIgnoreTouch(){
		return this.ignoreTouch;
	}
	
    public short getMode(){
    	return mode;
    }
    
    /**
     * Only the MODE_UPDATING_LOCATION bit matters: set, it starts continuous location updates;
     * clear, it cancels any location request.
     */
    public void setMode(short mode){
    	LDLog.log(LDLog.LEVEL_VERBOSE, "", "Set new mode "+mode);
		this.mode=mode;
		if((mode&MODE_UPDATING_LOCATION)!=0){
    		mlm.getUpdateLocation();
    	}else{
    		mlm.cancelGetCurrentLocation();
    	}
    }
    
	public Bitmap getMapBackground() {
		return mapBackground;
	}

	/**
	 * The bitmap is uploaded in draw the first time one is present; the upload flag is not reset
	 * here.
	 */
	public void setMapBackground(Bitmap mapBackground) {
		this.mapBackground = mapBackground;
	}

	public int getScreenOffsetX() {
		return screenOffsetX;
	}

	/**
	 * Sets mapMinX directly, then calculateOffset recomputes it; the result depends on whether
	 * camera rotation is on.
	 */
	public void setScreenOffsetX(int screenOffsetX) {
		this.screenOffsetX = screenOffsetX;
		this.mapMinX = -this.mapWidth / 2-screenOffsetX;
		calculateOffset(this.canRotateCamera);
		this.requestContinusly();
	}

	public int getScreenOffsetY() {
		return screenOffsetY;
	}

	public void setScreenOffsetY(int screenOffsetY) {
		this.screenOffsetY = screenOffsetY;
		this.mapMinY =  (this.mapHeight/2)+screenOffsetY;
		calculateOffset(this.canRotateCamera);
		this.requestContinusly();
	}

	public boolean isDrawerChild() {
		return isDrawerChild;
	}

	public void setDrawerChild(boolean isDrawerChild) {
		this.isDrawerChild = isDrawerChild;
	}

	public boolean isDrawScaleBar() {
		return isDrawScaleBar;
	}

	public void setDrawScaleBar(boolean isDrawScaleBar) {
		this.isDrawScaleBar = isDrawScaleBar;
	}

	public boolean isDoPreShowCache() {
		return doPreShowCache;
	}

	public void setDoPreShowCache(boolean doPreShowCache) {
		this.doPreShowCache = doPreShowCache;
	}

	public boolean isDrawCrossSign() {
		return drawCrossSign;
	}

	public void setDrawCrossSign(boolean drawCrossSign) {
		this.drawCrossSign = drawCrossSign;
	}
    
    public boolean isCanRotateCamera() {
		return canRotateCamera;
	}

	/**
	 * Camera rotation and map rotation exclude each other: enabling one clears the other. The
	 * offsets are recomputed at once because rotation enlarges the drawn area.
	 */
	public void setCanRotateCamera(boolean canRotateCamera) {
		if(canRotateCamera){
			this.canRotate=false;
		}
		this.canRotateCamera = canRotateCamera;
		calculateOffset(this.canRotateCamera);
	}

	public boolean isCanRotate() {
		return canRotate;
	}

	public void setCanRotate(boolean canRotate) {
		if(canRotate){
			this.canRotateCamera=false;
		}
		this.canRotate = canRotate;
	}
	
	/**
	 * Download state of one tile's tags: isValid marks a request already made, and pins holds the
	 * tag pins created from its response, so clear can remove them from the map.
	 */
	private class TileTag{
		boolean isValid;
		List<TagLoader> tagLoaders;
		List<Pin> pins=new ArrayList<Pin>();
		
		public TileTag(){
			this.tagLoaders=new ArrayList<Map.TagLoader>();
		}
		
		public void clear(){
			for(Pin p:pins){
				Map.this.removePin(p);
			}
		}
		
		public boolean isFinishedDownloadAll(){
			for(TagLoader tagLoader:tagLoaders){
				if(tagLoader.getStatus()!=AsyncTask.Status.FINISHED){
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Fetches one tile's tag JSON on the pool, then turns each entry into a pin. The URL, zoom and
	 * tile number arrive as string parameters.
	 */
	private class TagLoader extends AsyncTask<String, Void, String> {
		
		int zoomLevel;
		long tileNumber;
		
		/**
		 * Reads the whole body into one string; any failure is printed and yields null, which
		 * onPostExecute treats as a failed tile.
		 */
		@Override
		protected String doInBackground(String... params) {
			String src=params[0];
			zoomLevel=Integer.parseInt(params[1]);
			tileNumber=Long.parseLong(params[2]);
			try {
	        	URL url = new URL(src);
	        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// The Referer header carries a custom scheme prefix followed by apiReferer.
				connection.setRequestProperty("Referer",  "synera://"+apiReferer);
	            connection.setDoInput(true);
	            connection.connect();
	            InputStream input = connection.getInputStream();
	            BufferedReader br = new BufferedReader(new InputStreamReader(input));
	            String read;
	            String result="";
	            while((read=br.readLine()) != null) result+=read;
	            br.close();
	            connection.disconnect();
	            return result;
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * AsyncTask runs this on the main thread. Each element of "data" needs lon, lat, icon, id
		 * and name. It becomes a pin with an icon URL, a popup and a tap listener that animates to
		 * it; the pin is recorded in its TileTag and pushed to the map.
		 */
		@Override
		protected void onPostExecute(String result) {
			if(result!=null){
				try{
					JSONArray jAry = new JSONObject(result).getJSONArray("data");
		        	for(int i = 0 ; i<jAry.length() ;i++){
		        		JSONObject jObj = jAry.getJSONObject(i);
		        		Pin p=new Pin
		        				(
		        				new MapLocation(
		        						jObj.getDouble("lon"),
		        						jObj.getDouble("lat")
		        						),
		        				DEFAULT_TAG_ICON+jObj.getString("icon")
		        				);
		        		p.setTag(jObj.getString("id"));
		        		p.setListener(new IPinListener() {
		        			@Override
		        			public boolean onPinDoubleClick(Pin bestChoosedPin, Pin[] otherPin) {
		        				return false;
		        			}
		        			@Override
		        			public boolean onPinClick(Pin bestChoosedPin, Pin[] otherPin) {
		        				Map.this.setLocation(bestChoosedPin.getLocation(), true);
		        				return false;
		        			}
		        			@Override
		        			public boolean onLongClickPin(Pin bestChoosedPin, Pin[] otherPin) {
		        				return false;
		        			}
		        		});
		        		Popup pop=new Popup(Map.this.context.getResources(),jObj.getString("name"));
						pop.setPopupStyle(0);
						pop.setText(jObj.getString("id"));
		        		p.setPopup(pop);
		        		tileTagDict.get(zoomLevel).get(tileNumber).pins.add(p);
		        		Map.this.pushPin(p);
		        	}
		        	// After a non-empty result with every loader of the tile finished, tag pins
		        	// from other levels are cleared. For each lower level, the children at the
		        	// level below those tiles are cleared. For each higher level, the first
		        	// ancestor found is cleared, stopping after one.
		        	if(jAry.length()!=0&&tileTagDict.get(zoomLevel).get(tileNumber).isFinishedDownloadAll()){
		        		LDLog.log(LDLog.LEVEL_DEBUG, "tag", "finish download ["+jAry.length()+"] tags -> remove other level tile's tags");
		        		for(Integer level:tileTagDict.keySet()){
		        			if(level==zoomLevel||tileTagDict.get(level)==null){
		        				continue;
		        			}else if(level<zoomLevel){
		        				long squar=1<<level;
	    		        		for(long tileNumber:tileTagDict.get(level).keySet()){
	    		        			long tileTop=(int)(tileNumber/squar);
	    									long tileLeft=tileNumber%squar;
	    		        			for(long i=0;i<2;i++){
	    			        			for(long j=0;j<2;j++){
	    			        				long tmpTileNumber=(tileTop*2+i)*(1<<(level+1))+(tileLeft*2+j);
	    			        				TileTag tmpTile;
	    			        				if(tileTagDict.get(level+1)!=null&&
	    			        						(tmpTile=tileTagDict.get(level+1).get(tmpTileNumber))!=null){
	    			        					LDLog.log(LDLog.LEVEL_DEBUG, "tag", "clear "+tmpTileNumber);
	    			        					tmpTile.clear();
	    			        				}
	    			        			}
	    		        			}
	    		        		}
		        			}else{
		    		        	long squar=1<<level;
				        		boolean removed=false;
		    		        	for(long tileNumber:tileTagDict.get(level).keySet()){
		    		        		for(int i=level-1;i>=1;i--){
		    		        			long tileTop=(int)(tileNumber/squar);
								long tileLeft=tileNumber%squar;
		    		        			long tmpTileNumber=(tileTop/(1<<(level-i)))*(1<<(i))+(tileLeft/(1<<(level-i)));
		    		        			TileTag tmpTile=tileTagDict.get(i)==null?null:tileTagDict.get(i).get(tmpTileNumber);
		    		        			if(tmpTile!=null){
		    		        				LDLog.log(LDLog.LEVEL_DEBUG, "tag", "clear "+tmpTileNumber);
		    		        				tmpTile.clear();
		    		        				removed=true;
		    		        				break;
		    		        			}
		    		        		}
		    		        		if(removed){
		    		        			break;
		    		        		}
				        		}
		        			}
		        		}
		        	}
				}catch(Exception e){
		        	e.printStackTrace();
		        }
			}else{
				// A failed download resets isValid, so drawTag requests the tile again.
				tileTagDict.get(zoomLevel).get(tileNumber).isValid=false;
			}
        	
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Duplicate names are rejected. drawTag notices the change on the next frame through the list
	 * hash and reloads every visible tile.
	 */
	public boolean addTag(String tagName){
		if(tags.contains(tagName)){
			LDLog.log(LDLog.LEVEL_WARN, "tag", "add duplicated tag: "+tagName);
			return false;
		}
		tags.add(tagName);
		return true;
	}
	
	public boolean removeTag(String tagName){
		return tags.remove(tagName);
	}
	
	/**
	 * Cancels every queued or running tag download and forgets them.
	 */
	private void cancelDownloadTag(){
		synchronized (tileTagDict) {
	    	for(TagLoader tagLoader:tagLoadingQueue){
	    		tagLoader.cancel(true);
	    	}
		}
    	this.tagLoadingQueue.clear();
	}
    
	/**
	 * Animates the centre from its current translate to a target on its own thread. Each step
	 * calls pan under the Map monitor and requests one frame, and touch input is ignored while it
	 * runs.
	 */
	private class FlingLocation extends Thread{
		CustomInterpolatorPan cif=new CustomInterpolatorPan();
		float targetXTranslate;
		float targetYTranslate;
		float currentXTranslate;
		float currentYTranslate;
		double distance;
		
		/**
		 * Stores the offset to travel rather than the target. Render mode is set to when-dirty,
		 * because this thread requests each frame itself.
		 */
		public FlingLocation(float targetXTranslate, float targetYTranslate) {
			this.targetXTranslate=targetXTranslate-xTranslate;
			this.targetYTranslate=targetYTranslate-yTranslate;
			currentXTranslate=xTranslate;
			currentYTranslate=yTranslate;
			distance=Math.sqrt(Math.abs(this.targetXTranslate)*Math.abs(this.targetXTranslate)+
					Math.abs(this.targetYTranslate)*Math.abs(this.targetYTranslate));

    		if(renderModeListener!=null){
    			renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY,
            			"MAP DONE FLINK");
    		}else{
    			Map.this.requestContinusly();
    		}
		}
		
		/**
		 * Steps = clamp(distance × scale / 40, 20, 100), each 15 ms, so 300 to 1500 ms. 4000 units
		 * at scale 0.5 gives 50 steps, or 750 ms.
		 */
		public long getAnimationDuration(){
			int step=Math.min(Math.max((int)(distance*scale)/40,20), 100);
			int pause=15;
			return pause*step;
		}
		
		/**
		 * Each step places the centre at start + interpolation(i/steps) × offset; i runs through
		 * steps inclusive, so the last step reaches the target. An interrupt during the sleep ends
		 * the animation at the current step.
		 */
		@Override
		public void run() {
			ignoreTouch=true;
			int step=Math.min(Math.max((int)(distance*scale)/40,20), 100);
			int pause=15;
			for(int i=0; i<=step;i++){
				float interpolate=cif.getInterpolation((float)i/step);
				float x=currentXTranslate+interpolate*targetXTranslate;
				float y=currentYTranslate+interpolate*targetYTranslate;
				synchronized (Map.this) {
					Map.this.pan(x, y,false);
				}
				if(renderModeListener!=null){
	    			renderModeListener.requestRenderOnce();
	    		}
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
					return;
				}
			}
			ignoreTouch=false;
			Map.this.requestContinusly();
			super.run();
		}
		
		@Override
		public void interrupt() {
			super.interrupt();
		}
		
	}
	
	/**
	 * Fixed overlay made of quads, one FloatBuffer per quad, all drawn in one colour with the flat
	 * program.
	 */
	private class FixObject{
		private FloatBuffer[] elementList;
		private float[] color= {1.0f, 1.0f, 1.0f, 1.0f };
		
		public FixObject(FloatBuffer[] elementList){
			this.elementList=elementList;
		}
		
		public void setElementList(FloatBuffer[] elementList) {
			this.elementList = elementList;
		}

		public void setColor(float[] color) {
			this.color = color;
		}

		public void drawElements(float[] mvpMatrix){
			GLES20.glUseProgram(simpleMProgram);
			GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false, mvpMatrix, 0);
	    	GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
	        GLES20.glUniform4fv(simpleMColorHandle, 1, color, 0);
	        for(FloatBuffer fb:this.elementList){
	        	GLES20.glVertexAttribPointer(simpleMPositionHandle, 3, GLES20.GL_FLOAT, false, vertexStride, fb);
	        	GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
	        }
	    	GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
		}
	}
	
	/**
	 * Textured quad in screen space; the 64-byte buffer holds up to 16 floats, enough for 4
	 * vertices × 3.
	 */
	private class FixImageObject{
		private int textureName;
		private Buffer buffer;
		private float[] color= {1.0f, 1.0f, 1.0f, 1.0f };
		public FixImageObject(int textureName,float[] drawLocation){
			this.textureName=textureName;
			FloatBuffer floatBuffer=ByteBuffer.allocateDirect(64)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			this.buffer = floatBuffer.put(drawLocation).position(0);
			floatBuffer.clear();
		}
		
		/**
		 * Texture name 0 means the label has not been rendered yet, so nothing is drawn.
		 */
		public void drawElements(float[] mvpMatrix){
			if(this.textureName==0)
				return;
			preDrawPin();
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
	        GLES20.glUniform4fv(mColorHandle, 1, color, 0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        	GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, buffer);
        	GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
	        postDrawPin();
		}
		
		public void setTextureName(int textureName) {
			this.textureName=textureName;
		}
		
		public void setLocation(float[] drawLocation){
			FloatBuffer floatBuffer=ByteBuffer.allocateDirect(64)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			this.buffer = floatBuffer.put(drawLocation).position(0);
			floatBuffer.clear();
		}
	}
	
	/**
	 * GL wrapper for one Pin: it loads the pin bitmap on a thread, uploads it on the GL thread,
	 * computes the quad and the pin's translate position, and draws the pin and its popup relative
	 * to the screen centre.
	 */
	private class MapPin{
		private final int STATUS_NOT_LOADED=0;
		private final int STATUS_REQUESTED=1;
		private final int STATUS_WAITING=2;
		private final int STATUS_LOADED=3;
		private Bitmap bitmap;
		private Bitmap popupBitmap;
		private int halfWidth;
		private int halfHeight;
		private Pin pin;
		private int textureName=0;
		private int popupTextureName=0;
		private float[] drawLocation;
		private float[] popupDrawLocation;
		public float tx;
		public float ty;
		private double cx;
		private double cy;
		private float[] color= {1.0f, 1.0f, 1.0f, 1.0f };
		private LoadPinImagetask loadPinImageTask;
		private PointF pinLocation;
		private Buffer buffer;
		private Buffer popupBuffer;
		private FloatBuffer floatBuffer;
		private FloatBuffer popupFloatBuffer;
		private int popupWidth;
		private int popupHeight;
		private boolean showPopup=false;
		/**
		 * Loading state: NOT_LOADED → REQUESTED (thread started) → WAITING (bitmap ready) → LOADED
		 * (texture uploaded). The loader thread writes it and the GL thread reads it.
		 */
		short pinStatus=STATUS_NOT_LOADED;
		private int animationStatus=0;
		/**
		 * Previous texture kept while a reload is in flight, so the pin stays visible; −1 means
		 * there is none.
		 */
		private int oldTextureName=-1;
		
		/**
		 * Translate position from the pin's location, the same formula as mapLocationToTranslate.
		 * Two direct buffers of 64 bytes hold the pin and popup quads.
		 */
		public MapPin(Pin pin){
			this.pin=pin;
			cx=lonToLocationX(pin.getLocation().lon);
			cy=latToLocationY(pin.getLocation().lat);
			tx=-(float)(maxTileResolution*TILE_RESOLUTION*cx-MAP_OFFSET_X);
			ty=(float)(maxTileResolution*TILE_RESOLUTION*cy-MAP_OFFSET_Y);
			floatBuffer=ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
			popupFloatBuffer=ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		
		/**
		 * Starts the bitmap thread and sizes the popup: −1 means mapWidth − 200 wide and a third
		 * of mapHeight tall, so 880 × 640 on a 1080 × 1920 view.
		 */
		private void loadPinData(){
			loadPinImageTask=new LoadPinImagetask(pin.getTag());
			loadPinImageTask.start();
			if(pin.getPopup()!=null){
				if(pin.getPopup().width==-1){
					popupWidth=mapWidth-200;
				}else{
					popupWidth=pin.getPopup().width;
				}
				if(pin.getPopup().height==-1){
					popupHeight=mapHeight/3;
				}else{
					popupHeight=pin.getPopup().height;
				}
			}
			pin.reload=false;
		}
		
		/**
		 * Only one popup is open at a time; opening this one closes the popups of every other pin.
		 */
		public boolean togglePopup(){
			if(!showPopup){
				for(MapPin mp:pinDict){
					if(mp!=this){
						mp.clearPopup();
					}
				}
				showPopup=true;
			}else{
				clearPopup();
			}
			return showPopup;
		}
		
		/**
		 * Advances the loading state on the GL thread, recomputes the quad when the pin asks for a
		 * rerender, and draws with the new texture or, while reloading, the old one. Pins whose
		 * zoom setting is above the current level are skipped.
		 */
		public void drawElement(float[] mvpMatrix){
			if(pin.reload){
				pinStatus=STATUS_NOT_LOADED;
			}
			if(pin.getZoom()>zoomLevel){
				return;
			}
			if(pinStatus==STATUS_NOT_LOADED){
				if(textureName!=0){
					oldTextureName=textureName;
				}
				// The count taken here is released by the loader thread's onPostExecute, whether
				// loading succeeded or failed.
				addAnimationCount("PIN");
				loadPinData();
				pinStatus=STATUS_REQUESTED;
			}else{
				if(pinStatus==STATUS_REQUESTED&&oldTextureName==-1){
					return;
				}
				// Uploads the finished bitmap on the GL thread. clearPin(false) queues the
				// previous texture for deletion without resetting the state, then the new name
				// replaces it.
				if(pinStatus==STATUS_WAITING){
					halfWidth=bitmap.getWidth()/2;
					halfHeight=bitmap.getHeight()/2;
					int[] textureHandle = new int[1];
					GLES20.glGenTextures(1, textureHandle, 0);
					if(textureHandle[0]==0){
						throw new RuntimeException("Error generating new texture.");
					}
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					try {
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
						clearBitmap();
						bitmap=null;
					} catch (Exception e) {
						LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "Error while loading new texture into GL memory: "+e.getMessage());
					}
					clearPin(false);
					textureName=textureHandle[0];
					oldTextureName=-1;
					pinStatus=STATUS_LOADED;
					pin.rerender=true;
				}
			}
			// The quad is centred on the anchor and shifted by the pin offset. A moving pin keeps
			// rerender set and requests another frame, so it is repositioned every frame until it
			// stops.
			if(pin.rerender){
				cx=lonToLocationX(pin.getLocation().lon);
				cy=latToLocationY(pin.getLocation().lat);
				tx=-(float)(maxTileResolution*TILE_RESOLUTION*cx-MAP_OFFSET_X);
				ty=(float)(maxTileResolution*TILE_RESOLUTION*cy-MAP_OFFSET_Y);
				drawLocation=new float[]{-halfWidth-pin.offset.x, halfHeight-pin.offset.y, 0.0f,
						-halfWidth-pin.offset.x, -halfHeight-pin.offset.y, 0.0f,
						halfWidth-pin.offset.x, -halfHeight-pin.offset.y, 0.0f,
						halfWidth-pin.offset.x, halfHeight-pin.offset.y, 0.0f};
				if(pin.isMoving){
					pinLocation=mapLocationToTranslate(pin.getMovingLocation());
					if(animationStatus==0){
						animationStatus=1;
					}
					renderModeListener.requestRenderOnce();
				}else{
					pinLocation=mapLocationToTranslate(pin.getLocation());
					pin.rerender=false;
					if(animationStatus==1){
						animationStatus=0;
					}
				}
				floatBuffer.clear();
				this.buffer=floatBuffer.put(drawLocation).position(0);
			}
			if(pinStatus==STATUS_LOADED||oldTextureName!=-1){
				// Pins outside the current tile window are not drawn even when loaded; the tile is
				// computed from the pin's cx/cy.
				if(!isLongArray2contains(tileLocation, locationToTileNumber(cx, cy, zoomLevel))){
					return;
				}
				// Translation in pixels from the screen centre to the pin: (xTranslate − pinX) ×
				// scale, with y likewise, matching the signs of the translate space.
				Matrix.translateM(pinMTranslateMatrix, 0, mvpMatrix, 0,
						-(pinLocation.x-xTranslate)*scale,
						-(pinLocation.y-yTranslate)*scale, 0.0f);
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, pinMTranslateMatrix, 0);
				GLES20.glUniform4fv(mColorHandle, 1, color, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, oldTextureName!=-1?oldTextureName:textureName);
				GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, this.buffer);
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
			}
		}
		
		/**
		 * Renders and uploads the popup bitmap when it needs a reload, then draws it with the
		 * pin's own translation, so it moves with the pin.
		 */
		public void drawElementPopup(float[] mvpMatrix){
			if(pin.getPopup()!=null&&showPopup){
				if(pin.getPopup().requireReload){
					if(pin.getPopup().animationState==0){
						addAnimationCount("POPUP");
						pin.getPopup().animationState=1;
					}
					popupBitmap=createPopup();
					if(pin.getPopup().animationState==1){
						delAnimationCount("FINISH POPUP");
						pin.getPopup().animationState=2;
					}
					int[] textureHandle = new int[1];
					GLES20.glGenTextures(1, textureHandle, 0);
					if(textureHandle[0]==0){
						throw new RuntimeException("Error generating new texture.");
					}
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					try {
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, popupBitmap, 0);
						if(pin.getPopup().isRequireRecycle()){
							popupBitmap.recycle();
						}
						popupBitmap=null;
					} catch (Exception e) {
						LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "Error while loading new texture into GL memory: "+e.getMessage());
					}
					popupTextureName=textureHandle[0];
					// drawLocation[10] is the y of the fourth vertex, the top edge of the pin
					// quad. With halfHeight 32, offset 0 and popupHeight 640, the popup spans y 12
					// to 742 and is popupWidth + 20 wide.
					popupDrawLocation=new float[]{-popupWidth/2, drawLocation[10]+popupHeight+90f-20f, 0.0f,
							-popupWidth/2, drawLocation[10]-20f, 0.0f,
							-popupWidth/2+popupWidth+20, drawLocation[10]-20f, 0.0f,
							-popupWidth/2+popupWidth+20, drawLocation[10]+popupHeight+90f-20f, 0.0f};
					popupFloatBuffer.clear();
					popupBuffer=popupFloatBuffer.put(popupDrawLocation).position(0);
					pin.getPopup().requireReload=false;
				}
				Matrix.translateM(pinMTranslateMatrix, 0, mvpMatrix, 0,
						-(pinLocation.x-xTranslate)*scale,
						-(pinLocation.y-yTranslate)*scale, 0.0f);
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, pinMTranslateMatrix, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, popupTextureName);
				GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, popupBuffer);
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
			}
		}
		
		/**
		 * Does nothing for a pin that never loaded; otherwise it queues the texture for deletion
		 * and recycles the bitmap if the pin allows it.
		 */
		public void clearPin(boolean resetStatus){
			if(pinStatus==STATUS_NOT_LOADED){
				return;
			}
			removeTexture();
			clearBitmap();
			if(resetStatus){
				pinStatus=STATUS_NOT_LOADED;
			}
		}
		
		private void clearBitmap(){
			if(bitmap!=null&&pin.isRequireRecycle()){
				bitmap.recycle();
			}
		}
		
		public void clearPopup(){
			removePopupTexture();
			if(popupBitmap!=null&&pin.getPopup().isRequireRecycle()){
				popupBitmap.recycle();
			}
			if(pin.getPopup()!=null){
				pin.getPopup().requireReload=true;
			}
			showPopup=false;
		}
		
		/**
		 * The popup reports its bitmap height including 90 extra pixels; popupHeight is set back
		 * to the content height so the quad math above adds them again.
		 */
		private Bitmap createPopup(){
			Bitmap bitmap=pin.getPopup().createPopup(popupWidth, popupHeight);
			popupHeight=bitmap.getHeight()-90;
			return bitmap;
		}
		
		/**
		 * Deletion is deferred to checkAndClearCache on the GL thread; a queued 0 is ignored by
		 * glDeleteTextures.
		 */
		private void removeTexture(){
			textureToBeRemoved.add(textureName);
			textureName=0;
		}
		
		public void removePopupTexture(){
			textureToBeRemoved.add(popupTextureName);
			popupTextureName=0;
		}
		
		/**
		 * Loads the pin bitmap off the GL thread, sets the status to WAITING or NOT_LOADED, and
		 * always releases the animation count taken when the load started.
		 */
		private class LoadPinImagetask extends Thread{
			private boolean isDelAnimationCount=false;
			private String IconTag;
			
			public LoadPinImagetask(String tag){
				IconTag=tag;
			}
			
			@Override
			public void run() {
				try {
					if(IconTag!=null&&IconTag.matches("^binarytree-[0-9]*$")){
						bitmap=customPinIcon();
					}else{
						bitmap=pin.getPinBitmap();
					}
				} catch (Exception e) {
					e.printStackTrace();
					pinStatus=STATUS_NOT_LOADED;
					onPostExecute(0);
				}
				if(bitmap!=null){
					pinStatus=STATUS_WAITING;
				}else{
					pinStatus=STATUS_NOT_LOADED;
					LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "Get null bitmap from loading pin's bitmap task, try again!");
				}
				onPostExecute(0);
			}
			
			/**
			 * Draws a numbered circle for tags "binarytree-N". The size is N/(5 × density) capped
			 * at 150 × density and at least 100: N = 1000 at density 2 gives 100, and N = 5000
			 * gives 300. N = 1 is drawn blue, every other N red.
			 */
			private Bitmap customPinIcon(){
				int circleSize=(int)Math.min(Integer.parseInt(IconTag.replaceAll("binarytree-", ""))/(5f*density), 150f*density);
				circleSize=Math.max(circleSize, 100);
				Bitmap support=Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
				Canvas canvas=new Canvas(support);
				support.eraseColor(0);
				Paint paint=new Paint();
				if(Integer.parseInt(IconTag.replaceAll("binarytree-", ""))==1){
					paint.setARGB(255, 0, 0, 255);
				}else{
					paint.setARGB(255, 255, 0, 0);
				}
				canvas.drawCircle(circleSize/2, circleSize/2, circleSize/2, paint);
				paint.setARGB(255, 255, 255, 255);
				paint.setTextAlign(Paint.Align.CENTER);
				int textSize=(int)(15f*density);
				paint.setTextSize(textSize);
				canvas.drawText(IconTag.replaceAll("binarytree-", ""), circleSize/2, circleSize/2+textSize/2, paint);
				return support;
			}
			
			@Override
			public void interrupt() {
				onPostExecute(0);
				super.interrupt();
			}
			
			/**
			 * Releases the animation count at most once per task, even when both the error path
			 * and the normal path call this; a non-zero delay defers the release on a Timer.
			 */
			private void onPostExecute(int delay){
				synchronized (this) {
					if(!isDelAnimationCount){
						isDelAnimationCount=true;
						if(delay==0){
							delAnimationCount("FINISH POPUP");
						}else{
							new Timer().schedule(new TimerTask() {
								@Override
								public void run() {
									delAnimationCount("FINISH POPUP WITH DELAY");
								}
							}, delay);
						}
					}
				}
			}
		}
	}
	
	/**
	 * One map square at one zoom level: it holds the fixed vertex quad and a per-layer texture
	 * state, and draws every layer whose zoom range includes the current zoom, fading each in.
	 */
	public class Tile {

		public static final short TILE_NOT_VISIBLE = 0;

		public static final short TILE_VISIBLE = 1;

		public float[] location;
		
		private Buffer locationBuffer;
		
		public int tileZoomLevel;
		
		public long tileNumber;
		
		public List<EachLayerOfTile> layers;
		
		private int hashLayerList;
		
		public short tile_status = TILE_NOT_VISIBLE;
		
		private float[] color= {1.0f, 1.0f, 1.0f, FRONT_TILE_OPACITY };
		
		
		/**
		 * Vertices are computed once from the tile number and zoom; they never change because tile
		 * positions are fixed in world space.
		 */
		public Tile(int tileZoomLevel, long tileNumber) {
			this.tileZoomLevel = tileZoomLevel;
			this.tileNumber = tileNumber;
			//generate reference coordinates for drawing
			location = getTilePosition(tileNumber,tileZoomLevel);
			locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer()
                    .put(location).position(0);
			layers = new ArrayList<EachLayerOfTile>();
		}
		
		/**
		 * Rebuilds the per-layer entries only when the list hash changes. Entries whose layer name
		 * matches (by reference) are kept with their textures, missing layers get a fresh entry,
		 * and entries for removed layers release their textures.
		 */
		public void syncLayer(List<Layer> layerList){
			if(hashLayerList!=layerList.hashCode()){
				List<EachLayerOfTile> newLayers=new ArrayList<EachLayerOfTile>();
				synchronized (layerList) {
					for(Layer layer:layerList){
						boolean found = false;
						EachLayerOfTile moveToNewList=null;
						for(EachLayerOfTile eachLayerOfTile:this.layers){
							if(eachLayerOfTile.layer.layerName==layer.layerName){
								moveToNewList=eachLayerOfTile;
								found=true;
								break;
							}
						}
						if(found){
							newLayers.add(moveToNewList);
						}else{
							newLayers.add(new EachLayerOfTile(layer,0));
						}
					}
				}
				for(EachLayerOfTile moved:newLayers){
					if(layers.contains(moved))
						layers.remove(moved);
				}
				for(EachLayerOfTile toRemove:layers){
					this.removeLayer(toRemove.layer.layerName);
				}
				layers.clear();
				layers=newLayers;
				this.hashLayerList=layerList.hashCode();
			}
		}
		
		public boolean isFullyCovered(){
			for(EachLayerOfTile e:this.layers){
				if(e.opacity<1f){					
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Per layer: it starts a load when none exists, uploads a finished bitmap, then draws the
		 * new texture, or the old one while a reload is in flight. ignoreUnload draws only
		 * textures already present; onlyLoad advances loading without drawing.
		 */
		public void draw(Context context, boolean ignoreUnload, boolean onlyLoad){
			for(EachLayerOfTile layer:layers){
				if(Map.this.zoomLevel<layer.layer.minLevel||Map.this.zoomLevel>layer.layer.maxLevel){
					continue;
				}
				// A layer sent back to NOT_LOADED while still holding a texture keeps it as the
				// old texture, so the tile stays visible during the reload.
				if(layer.textureStatus==EachLayerOfTile.TEXTURE_NOT_LOADED && 
						layer.textureName!=0 && layer.oldTextureName==0){
					layer.oldTextureName=layer.textureName;
					layer.textureName=0;
				}
				if(layer.textureStatus==EachLayerOfTile.TEXTURE_NOT_LOADED ){
					if(ignoreUnload){
						continue;
					}
					layer.loadBitmapTask = layer.new LoadBitmapTask(context,this.tileZoomLevel,this.tileNumber);
					try{
						layer.loadBitmapTask.executeOnExecutor(Map.this.fixThreadPool);
						layer.textureStatus=EachLayerOfTile.TEXTURE_LOAD_REQUESTED;
						// The animation count is taken only for a first load; reloads that already
						// have an old texture to show do not hold frames.
						if(layer.oldTextureName==0){
							addAnimationCount("ADD AFTER ORDER EXECUTE");
							layer.delAnimationCount=1;
						}
					}catch(RejectedExecutionException e){
						LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "RejectedExecutionException:"+e.getMessage());
					}catch(Exception e){
						LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), "Can not execute task: "+e.getMessage());
					}
					if(layer.oldTextureName==0){
						continue;
					}
				}else if(layer.textureStatus==EachLayerOfTile.TEXTURE_LOAD_REQUESTED 
						|| layer.textureStatus==EachLayerOfTile.TEXTURE_LOAD_RUNNING ){
					//if no exist texture in old textureName, so continue
					if(layer.oldTextureName==0){
						continue;
					}
				}else if(layer.textureStatus==EachLayerOfTile.TEXTURE_WAITING){
					layer.loadBitmapTask = null;
					//load texture from bitmap which return from AsyncTask
					if(GLES20.glIsTexture(layer.textureName)){
						LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "Texture should be removed but not: "+layer.layer.layerName+"/"+layer.textureName);
						this.removeTexture(layer.textureName);
					}
					int[] textureHandle = new int[1];
					GLES20.glGenTextures(1, textureHandle, 0);
					if(textureHandle[0]!=0){
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
						try {
							GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, layer.bitmapToBeLoaded, 0);
							layer.bitmapToBeLoaded.recycle();
							layer.bitmapToBeLoaded=null;
						} catch (Exception e) {
							LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "Error while loading new texture into GL memory: "+e.getMessage());
						}
					}else{
						throw new RuntimeException("Error generating new texture.");
					}
					layer.textureName=textureHandle[0];
					layer.textureStatus=EachLayerOfTile.TEXTURE_LOADED;
					if(layer.oldTextureName!=0){
						removeTexture(layer.oldTextureName);
						layer.oldTextureName=0;
					}
				}
				if(layer.textureStatus != EachLayerOfTile.TEXTURE_LOADED
						&& layer.oldTextureName==0){
					continue;
				}
				if(onlyLoad){
					continue;
				}
				int textureName;
				//choose old texture first
				if(layer.oldTextureName!=0){
					textureName = layer.oldTextureName;
				}else{
					textureName = layer.textureName;
				}
				// Opaque layers blend by source alpha and fade through layer.opacity. Transparent
				// layers use the premultiplied blend at full alpha.
				if(!layer.layer.isTransparent()){
					GLES20.glBlendFunc ( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
				}else{
					GLES20.glBlendFunc ( GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA );
				}
				if(layer.layer.isTransparent()){
					color[3]=1;
				}else{
					color[3]=layer.opacity;
				}
	        	GLES20.glUniform4fv(mColorHandle, 1, color, 0);
	        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
	        	GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
	        			GLES20.GL_FLOAT, false, 
	        			vertexStride, locationBuffer);
	        	GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
	        	// The fade grows by 0.07 per frame for source type 1, 0.05 for type 2 and 0.2
	        	// otherwise: 5 frames from 0 to 1 at 0.2. Reaching 1, or animations being off,
	        	// pins opacity at 1 and releases the animation count once.
	        	if(layer.opacity<1&&doTileAnimation){
	        		if(layer.sourceType==1){
	        			layer.opacity+=0.07f;
	        		}else if(layer.sourceType==2){
	        			layer.opacity+=0.05f;
	        		}else{
	        			layer.opacity+=0.2f;
	        		}
				}else{
					layer.opacity=1f;
					layer.stopAnimate("Finish animation");
				}
			}
		}
		
		/**
		 * Only tasks not yet running are cancelled and their layers reset to NOT_LOADED. A running
		 * task is left to finish, and only the reference to it is dropped.
		 */
		public void cancelLoadBitmap(String layerID){
			for(EachLayerOfTile eachLayerOfTile:layers){
				if((eachLayerOfTile.layer.layerName.equals(layerID)||layerID.equals("*"))&&
						eachLayerOfTile.loadBitmapTask!=null){
					if(eachLayerOfTile.textureStatus==EachLayerOfTile.TEXTURE_LOAD_REQUESTED
							|| eachLayerOfTile.textureStatus==EachLayerOfTile.TEXTURE_NOT_LOADED ){
						eachLayerOfTile.loadBitmapTask.cancel(true);
						eachLayerOfTile.textureStatus=EachLayerOfTile.TEXTURE_NOT_LOADED;
					}
					eachLayerOfTile.loadBitmapTask=null;
				}
			}
		}
		
		/**
		 * Deletes textures at once, so it must run on the GL thread. The layer returns to
		 * NOT_LOADED with opacity 0, so it fades in again when reloaded.
		 */
		public void removeLayer(String layerID){
			for(EachLayerOfTile eachLayerOfTile:layers){
				if(eachLayerOfTile.layer.layerName.equals(layerID)||layerID.equals("*")){
					eachLayerOfTile.layer.cancelLoadUpdatedTile();
					this.removeTexture(eachLayerOfTile.textureName);
					if(eachLayerOfTile.bitmapToBeLoaded!=null){
						eachLayerOfTile.bitmapToBeLoaded.recycle();
						eachLayerOfTile.bitmapToBeLoaded=null;
					}
					eachLayerOfTile.textureName=0;
					eachLayerOfTile.textureStatus=EachLayerOfTile.TEXTURE_NOT_LOADED;
					//and set back opacity to 0
					eachLayerOfTile.opacity=0;
					eachLayerOfTile.stopAnimate("REMOVE LAYER");
				}
			}
		}
		
		private void removeTexture(int textureName) throws RuntimeException {
			int [] tmpToBeRemoved = new int[]{
					textureName
			};
			GLES20.glDeleteTextures(1, tmpToBeRemoved, 0);
			if(GLES20.glIsTexture(textureName)){
				LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(), "Can not delete texture: "+textureName);
                checkGlError("Delete GL texture");
			}
		}
		
		/**
		 * Throws on the first pending GL error, after logging it.
		 */
		private void checkGlError(String tag) {
			int error;
			while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
				LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(), tag + ": " + error);
				throw new RuntimeException(tag + ": glError " + error);
			}
		}
		
		/**
		 * Per-layer state of one tile: the current and previous texture, the load task, and the
		 * fade opacity. Status values are not in lifecycle order: RUNNING is 4, between REQUESTED
		 * (1) and WAITING (2).
		 */
		class EachLayerOfTile {

			public static final short TEXTURE_NOT_LOADED = 0;

			public static final short TEXTURE_LOAD_REQUESTED = 1;
			
			public static final short TEXTURE_LOAD_RUNNING = 4;

			public static final short TEXTURE_WAITING = 2;

			public static final short TEXTURE_LOADED = 3;
			
			private short textureStatus = TEXTURE_NOT_LOADED;

			public float opacity = 0.f;

			private int textureName;
			
			private int oldTextureName;

			private LoadBitmapTask loadBitmapTask;
			
			private Bitmap bitmapToBeLoaded;
			
			public Layer layer;
			
			/**
			 * 0 = no count taken, 1 = count taken and not yet released, 2 = released; stopAnimate
			 * acts only on 1.
			 */
			public short delAnimationCount=0;

			public boolean done = false;
			
			public short sourceType;
			
			/**
			 * tryAcquire lets only one caller at a time enter stopAnimate, so the loader thread
			 * and the GL thread cannot both release the count.
			 */
			private Semaphore stopAnimation;
			
			/**
			 * Bitmap supplied by setRealTile; the next load uses it once instead of fetching.
			 */
			private Bitmap realTile;

			public EachLayerOfTile(Layer layer,
					int textureName) {
				stopAnimation = new Semaphore(1);
				this.textureName = textureName;
				this.layer = layer;
			}
			
			public void stopAnimate(String reason){
				if(stopAnimation.tryAcquire()){
					if(delAnimationCount==1){
						Map.this.delAnimationCount(reason);
						delAnimationCount=2;
					}
					stopAnimation.release();
				}
			}
			
			/**
			 * Other classes call this to force a state change, for example to reload, and it
			 * requests a frame so draw acts on it.
			 */
			public void setTextureStatus(short textureStatus){
				this.textureStatus=textureStatus;
				Map.this.requestRender();
			}
			
			public void setRealTile(Bitmap realTile){
				this.realTile=realTile;
			}

			class LoadBitmapTask extends AsyncTask<Void, Void, Void> {

				private int zoomLevel;
				private long tileNumber;
				
				public LoadBitmapTask(Context context,int zoomLevel, long tileNumber) {
					this.zoomLevel=zoomLevel;
					this.tileNumber=tileNumber;
				}
				
				/**
				 * Runs on a pool thread: it uses a supplied real tile if one is present, otherwise
				 * asks the layer for the tile. It ends in WAITING with a bitmap, or in NOT_LOADED
				 * with the animation count released.
				 */
				public void run(){
					textureStatus=TEXTURE_LOAD_RUNNING;
					if(realTile!=null&&!realTile.isRecycled()){
						bitmapToBeLoaded= realTile;
						realTile=null;//load only it's real tile
						done=true;
						textureStatus=TEXTURE_WAITING;
						return;
					}
					try {
						// Row and column from the tile number: tile 6 at zoom 2 gives y 1, x 2.
						int y=(int) (Math.ceil(tileNumber/(1<<zoomLevel)));
						int x=(int) (Math.ceil(tileNumber%(1<<zoomLevel)));
						Object obj[] = layer.getTileAt(x, y, zoomLevel,cacheDir,forceUseCache,
								apiKeyCheckerUrl,apiReferer,apiKey,EachLayerOfTile.this,doPreShowCache);
						// getTileAt returns {source code, bitmap}; a code of 1 selects the 0.07
						// fade step and every other code the 0.2 step.
						if(obj!=null&&obj[1]!=null){
							bitmapToBeLoaded= (Bitmap)obj[1];
							if((Short)obj[0]==1){
								sourceType=1;
							}else{
								sourceType=0;
							}
							done=true;
							textureStatus=TEXTURE_WAITING;
						}else{
							stopAnimate("Got NULL image");
							textureStatus=TEXTURE_NOT_LOADED;
						}
					} catch (Exception e) {
						stopAnimate("Exception");
						textureStatus=TEXTURE_NOT_LOADED;
					}
					
				}

				/**
				 * Cancelling a task that has not finished releases its animation count and returns
				 * the layer to NOT_LOADED.
				 */
				public void interrupt() {
					if(!done){
						stopAnimate("Interrupt");
						textureStatus=TEXTURE_NOT_LOADED;
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					run();
					return null;
				}
				@Override
				protected void onCancelled() {
					interrupt();
					super.onCancelled();
				}
			}
		}

		/**
		 * Quad for a tile in vertex space: vertexStep = 2^(20 − z) × TILE_RESOLUTION, so one tile
		 * at zoom 20 and four at zoom 18. left = column × step − MAP_OFFSET_X and top =
		 * MAP_OFFSET_Y − row × step. The vertices come out as (left, top), (left, top − step),
		 * (left + step, top − step), (left + step, top).
		 */
		private float[] getTilePosition(long tileNumber, int zoomLevel){
			float tmpTilePosition[] = new float[4*3];
			long vertexStep=(1<<(MAX_ZOOM_LEVEL-zoomLevel))*TILE_RESOLUTION;
			int squar=(1<<zoomLevel);
			long top=MAP_OFFSET_Y+((-(int)(tileNumber/squar))*vertexStep);
			long left=-MAP_OFFSET_X+((tileNumber%squar)*vertexStep);
			int mod=0;
			int row=0;
			for(int i=0;i<tmpTilePosition.length;i++){
				mod=i%3;
				row=(int) Math.floor(i / 3);
				if(mod==2){
					tmpTilePosition[i]= 0f;
				}else if(row+mod==2||row+mod==3){
					tmpTilePosition[i] = (mod==0?(left):(top))+
									(mod==0?(vertexStep):(-vertexStep));
				}else{
					tmpTilePosition[i] = (mod==0?(left):(top));
				}
			}
			return tmpTilePosition;
		}
	}
	
	/**
	 * Background quad for one tile position, drawn with the single background texture stretched
	 * over it at full opacity.
	 */
	private class BackgroundTile {
		public float[] location;
		private Buffer locationBuffer;
		private float[] color= {1.0f, 1.0f, 1.0f, 1.0f };
		
		
		public BackgroundTile(int tileZoomLevel, long tileNumber) {
			//generate reference coordinates for drawing
			location = getTilePosition(tileNumber,tileZoomLevel);
			locationBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer()
                    .put(location).position(0);
		}
		
		public void draw(Context context, boolean ignoreUnload, boolean onlyLoad){
			GLES20.glBlendFunc ( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
        	GLES20.glUniform4fv(mColorHandle, 1, color, 0);
        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapBackgroundTextureName);
        	GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
        			GLES20.GL_FLOAT, false, 
        			vertexStride, locationBuffer);
        	GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
		}
		
		/**
		 * Same quad layout as Tile.getTilePosition, so background and tiles line up exactly.
		 */
		private float[] getTilePosition(long tileNumber, int zoomLevel){
			float tmpTilePosition[] = new float[4*3];
			long vertexStep=(1<<(MAX_ZOOM_LEVEL-zoomLevel))*TILE_RESOLUTION;
			int squar=(1<<zoomLevel);
			long top=MAP_OFFSET_Y+((-(int)(tileNumber/squar))*vertexStep);
			long left=-MAP_OFFSET_X+((tileNumber%squar)*vertexStep);
			int mod=0;
			int row=0;
			for(int i=0;i<tmpTilePosition.length;i++){
				mod=i%3;
				row=(int) Math.floor(i / 3);
				if(mod==2){
					tmpTilePosition[i]= 0f;
				}else if(row+mod==2||row+mod==3){
					tmpTilePosition[i] = (mod==0?(left):(top))+
									(mod==0?(vertexStep):(-vertexStep));
				}else{
					tmpTilePosition[i] = (mod==0?(left):(top));
				}
			}
			return tmpTilePosition;
		}
	}
	
	/**
	 * Returns the fixed SDK version string.
	 */
	public static String getVersion(){
		return SDK_VERSION;
	}
}
