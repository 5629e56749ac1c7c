// Stand-in for SDL's Java activity, which loads the native game engine and hands it a surface.
// Neither SDL nor the engine is rebuilt here: this keeps only the members that NierActivity uses.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Arrays;

public class SDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike SDL, which loads each getLibraries() entry here, this stub loads none and just
        // shows a bare SurfaceView.
        super.onCreate(savedInstanceState);
        Log.i("SDL", "stand-in: native libraries not loaded: " + Arrays.toString(getLibraries()));
        setContentView(new SurfaceView(this));
    }

    /** Names of the native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    /** Called by the engine to ask for an orientation; nothing to do in the base. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }
}
