package com.calravio.pickitcommon.preview.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.PickitActivity;

import java.io.FileOutputStream;

/**
 * Base of the crop, rotate, text and collage editors that PreviewActivity starts through
 * prepareNewActivity: loads the shared bitmap of TEMP_IMAGE_FILE_URI, lets the subclass make its
 * one edit, and on apply writes the result to the temp preview file and returns that path under
 * the same extra. Close returns ADJUST_OPERATION_FAIL, as the other editors do.
 */
public abstract class ImageEditActivity extends PickitActivity implements View.OnClickListener {
	final static int MESSAGE_BITMAP_FINISHED_LOADING = 0;
	final static int MESSAGE_APPLY_FINISHED = 1;

	protected Uri originalUri;
	protected Bitmap originalBitmap;
	protected RelativeLayout progressBar;
	String resultFile;

	/**
	 * Created on the main thread, so handleMessage runs there; the worker threads post here
	 * instead of touching views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_BITMAP_FINISHED_LOADING) {
				// A failed load leaves originalBitmap null: nothing is shown, and apply stays
				// ignored.
				if (originalBitmap != null) {
					onImageLoaded();
				}
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_APPLY_FINISHED) {
				// Runs only after the worker has finished writing, so the shared bitmap is no
				// longer in use.
				Utils.recycleSharedBitmap();
				Intent intent = new Intent();
				intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
	};

	/**
	 * Subclasses call this instead of super.onCreate(Bundle). The layout is set here, before their
	 * findViewById calls.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutId, int titleId) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
		findViewById(R.id.btn_titlebar_apply).setOnClickListener(this);
		((TextView) findViewById(R.id.textview_titlebar_text)).setText(titleId);
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
		// Precondition: the starting intent carries TEMP_IMAGE_FILE_URI.
		originalUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
		new Thread(new Runnable() {
			public void run() {
				// originalBitmap stays null until this returns; the click handlers check for that.
				originalBitmap = Utils.getSharedBitmap(ImageEditActivity.this, originalUri);
				handler.sendEmptyMessage(MESSAGE_BITMAP_FINISHED_LOADING);
			}
		}).start();
	}

	/** Shows the loaded originalBitmap. */
	protected abstract void onImageLoaded();

	/** Makes the edited image from originalBitmap; runs on a worker thread. */
	protected abstract Bitmap createResult();

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close) {
			setResult(Constants.ADJUST_OPERATION_FAIL);
			finish();
		} else if (v.getId() == R.id.btn_titlebar_apply && originalBitmap != null) {
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					try {
						Bitmap result = createResult();
						resultFile = Utils.getTempPreviewFilePath(ImageEditActivity.this);
						FileOutputStream fos = new FileOutputStream(resultFile);
						result.compress(Bitmap.CompressFormat.JPEG, 95, fos);
						fos.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Sent even when the edit or the write failed, so the screen always closes.
					handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);
				}
			}).start();
		}
	}
}
