package com.calravio.pickitcommon.camera;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface a camera preview is shown on. CameraPreviewActivity only declares a field of it.
 */
public class CameraSurface extends SurfaceView {
	/**
	 * Only this constructor exists, so the view is built in code, not inflated from XML.
	 */
	public CameraSurface(Context context) {
		super(context);
	}
}
