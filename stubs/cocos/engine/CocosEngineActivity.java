/*
 * Stand-in for the Cocos engine's game activity, which no registry serves: an Activity whose content is the
 * engine's render surface (here a plain black SurfaceView; no engine runs).
 */
package cocos.engine;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.SurfaceView;

public class CocosEngineActivity extends Activity {
    protected SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.setBackgroundColor(Color.BLACK);
        setContentView(mSurfaceView);
    }
}
