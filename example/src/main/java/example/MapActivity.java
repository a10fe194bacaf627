package example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.esri.android.geotrigger.GeotriggerService;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleMarkerSymbol;

/** The example app: a map of a tiled map service with two graphics on it, and the location-trigger service started. */
public class MapActivity extends Activity {

    static final String TILES = "http://localhost/maps/rest/services/World/MapServer";

    MapView map;
    GraphicsLayer graphics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        map = new MapView(this);
        map.addLayer(new ArcGISTiledMapServiceLayer(TILES));
        graphics = new GraphicsLayer();
        graphics.addGraphic(new Graphic(new Point(0, 0), new SimpleMarkerSymbol(Color.RED, 14, SimpleMarkerSymbol.STYLE.CIRCLE)));
        graphics.addGraphic(new Graphic(new Point(4e6, 2e6), new SimpleMarkerSymbol(Color.BLUE, 14, SimpleMarkerSymbol.STYLE.SQUARE)));
        map.addLayer(graphics);
        setContentView(map);
        GeotriggerService.init(this, "example-client", null, GeotriggerService.TRACKING_PROFILE_ADAPTIVE);
    }
}
