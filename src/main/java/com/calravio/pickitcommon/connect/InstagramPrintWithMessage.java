/*
 * Builds a printable card from an incoming photo: the photo, editable date/time, likes and message
 * text, and a profile picture, over a tiled background the user picks. It then renders the card to
 * a JPEG and opens the preview screen. onCreate starts parsing the cached background list,
 * onResume and each background pick decode the bitmaps, and the print button renders the layout.
 * Each of these runs on a worker thread and reports back through the handler, which updates the
 * views on the main thread. Fields such as backgrounds, backgroundBitmap, originalBitmap and
 * printFileName are written by those workers and read by the handler once the matching message
 * arrives.
 */
package com.calravio.pickitcommon.connect;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.helpers.SquareImageView;
import com.loopj.android.image.SmartImageView;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramPrintWithMessage extends PickitActivity implements
		OnClickListener {
	ButtonWithText closeButton;
	ButtonWithText applyButton;
	SquareImageView imageView;
	TextView dateTimeTextView;
	SmartImageView profileView;

	TextView likesTextView;
	TextView messageTextView;
	RelativeLayout printLayout;
	Bitmap originalBitmap;
	Uri originalUri;
	/**
	 * Tiled drawable for the chosen background. It stays null until a background is picked, and
	 * while it is null the handler leaves the layout's own background in place.
	 */
	BitmapDrawable backgroundBitmap = null;

	RelativeLayout progressBar = null;
	/**
	 * Every background button gets this same id, so onClick can tell background buttons from the
	 * layout's views; which background was picked comes from the button's tag.
	 */
	static final int BACKGROUND_ID = 200;
	static final int MESSAGE_BITMAP_LOADED = 0;
	static final int MESSAGE_FRAMES_FINISHED_LOADING = 1;
	static final int MESSAGE_PRINT_PREPARED = 2;

	/**
	 * Path of the last rendered JPEG. The print worker sets it and MESSAGE_PRINT_PREPARED passes
	 * it to the preview.
	 */
	String printFileName;

	String dateString = "2015/11/10 18:38";
	String likesString = "";
	String messageString = "";
	String profilePicUrl = "";
	LinearLayout scrollLayout;
	ArrayList<Background> backgrounds = new ArrayList<Background>();
	Background selectedBackground = null;

	/**
	 * One entry of backgrounds.json. icon and bgImage are file names inside the cache directory's
	 * backgrounds folder: icon is shown on the picker button and bgImage is tiled behind the card.
	 */
	class Background {
		String icon;
		String bgImage;
	}

	/**
	 * Created with the activity on the main thread, so it runs there. Worker threads send it one
	 * of the three MESSAGE_ codes instead of touching views themselves.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_BITMAP_LOADED) {
				// The top bar's height is the sum of two dimensions plus 2 pixels, and it is
				// passed with the bottom bar and padding so the card fits between the bars.
				int topBarHeightPxls = (int) getResources().getDimension(
						R.dimen.top_bar_size)
						+ (int) getResources().getDimension(
								R.dimen.top_bar_extra_size) + 2;
				int bottomBarHeightPxls = (int) getResources().getDimension(
						R.dimen.bottom_bar_size);
				int imagePadding = (int) getResources().getDimension(
						R.dimen.preview_image_padding);

				// The cast makes this a float division; integer division of the two print sizes
				// would truncate the ratio.
				float aspectRatio = (float) Constants.PRINT_WIDTH
						/ Constants.PRINT_HEIGHT;
				// Resizes printLayout to the print's aspect ratio, so the rendered card later has
				// the print's proportions.
				Utils.resizeViewAccodingToOrientation(InstagramPrintWithMessage.this,
						printLayout, true, aspectRatio, topBarHeightPxls,
						bottomBarHeightPxls, imagePadding);
				if (backgroundBitmap != null) {
					printLayout.setBackground(backgroundBitmap);
				}
				// If loading threw, originalBitmap is null or still the previous bitmap, and the
				// view shows that.
				imageView.setImageBitmap(originalBitmap);
				progressBar.setVisibility(View.GONE);

			} else if (msg.what == MESSAGE_FRAMES_FINISHED_LOADING) {
				int selectedButtonSize = (int) getResources().getDimension(
						R.dimen.btn_size_big);
				int sideSpacing = (int) getResources().getDimension(
						R.dimen.filter_btn_spacing);

				// One params object is shared by all the picker buttons: square buttons of
				// btn_size_big, with filter_btn_spacing on both sides.
				LinearLayout.LayoutParams frameButtonLayoutParams = new LinearLayout.LayoutParams(
						selectedButtonSize, selectedButtonSize);
				frameButtonLayoutParams.setMargins(sideSpacing, 0, sideSpacing,
						0);
				frameButtonLayoutParams.gravity = Gravity.CENTER;
				scrollLayout.setBackgroundColor(Color.rgb(255, 255, 255));

				// One button per parsed background. Its icon is read straight from the cache
				// folder, and the Background object is stored as its tag for onClick.
				for (Background background : backgrounds) {
					ImageButton imageButton = new ImageButton(
							InstagramPrintWithMessage.this);
					imageButton.setBackgroundColor(Color.TRANSPARENT);
					imageButton.setImageURI(Uri.fromFile(new File(
								getCacheDir() + "/backgrounds/" + background.icon)));
					imageButton.setLayoutParams(frameButtonLayoutParams);
					imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
					imageButton.setPadding(0, 0, 0, 0);
					imageButton.setTag(background);
					imageButton.setId(BACKGROUND_ID);
					imageButton.setOnClickListener(InstagramPrintWithMessage.this);
					scrollLayout.addView(imageButton);
				}
			} else if (msg.what == MESSAGE_PRINT_PREPARED) {
				progressBar.setVisibility(View.GONE);
				// The view drops its bitmap first, so it no longer holds the one from
				// Utils.getSharedBitmap when the shared bitmap is released.
				imageView.setImageBitmap(null);
				Utils.recycleSharedBitmap();
				Intent previewIntent = new Intent();
				previewIntent.setClass(InstagramPrintWithMessage.this,
						PreviewActivity.class);
				previewIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI,
						printFileName);
				startActivity(previewIntent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_instagram_withmessage);

		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setText(getResources().getString(R.string.print));
		applyButton.setOnClickListener(this);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
		printLayout = (RelativeLayout) findViewById(R.id.layout_instagram_with_message);
		imageView = (SquareImageView) findViewById(R.id.image_instagram_with_message);
		scrollLayout = (LinearLayout) findViewById(R.id.layout_instagram_backgrounds);
		dateTimeTextView = (TextView) findViewById(R.id.textview_instagram_datetime);
		likesTextView = (TextView) findViewById(R.id.textview_instagram_likes);
		messageTextView = (TextView) findViewById(R.id.textview_instagram_message);
		profileView = (SmartImageView) findViewById(R.id.image_instagram_profile);

		dateTimeTextView.setOnClickListener(this);
		likesTextView.setOnClickListener(this);
		messageTextView.setOnClickListener(this);
		// The CAMERA_CAPTURE_FILE_URI extra is required here, because Uri.parse throws on null.
		originalUri = Uri.parse(getIntent().getStringExtra(
				Constants.CAMERA_CAPTURE_FILE_URI));

		likesString = getIntent().getStringExtra(Constants.LIKES);
		messageString = getIntent().getStringExtra(Constants.MESSAGE);
		profilePicUrl = getIntent().getStringExtra(Constants.PROFILE_PIC);

		dateString = "";
		try {
			// DATETIME is a string of seconds, scaled to milliseconds for Date. For example, "2"
			// becomes 2000 ms. A missing or non-numeric extra lands in the empty catch and leaves
			// dateString empty.
			long dateTaken = Long.parseLong(getIntent().getStringExtra(
					Constants.DATETIME)) * 1000;
			Date d = new Date(dateTaken);
			dateString = DateFormat.getDateFormat(this).format(d) + " "
					+ DateFormat.getTimeFormat(this).format(d);
		} catch (Exception ex) {
		}
		dateTimeTextView.setText(dateString);
		likesTextView.setText(likesString);
		messageTextView.setText(messageString);

		// If backgrounds.json is missing, this shows a toast and finishes the activity.
		getBackgrounds();
		profileView.setImageUrl(profilePicUrl);
		// Releases any shared bitmap left over before onResume loads a fresh one.
		Utils.recycleSharedBitmap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the preview reloads the photo that
		// MESSAGE_PRINT_PREPARED released. The handler hides the progress overlay again.
		progressBar.setVisibility(View.VISIBLE);
		loadBitmap();
	}

	/**
	 * Decodes the chosen background and the photo on a new thread, then signals
	 * MESSAGE_BITMAP_LOADED. It is called from onResume and after each background pick, so each
	 * call decodes both images again.
	 */
	void loadBitmap() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Dropped first so that, with no background selected, the handler does not
					// reapply an earlier drawable.
					if (backgroundBitmap != null) {
						backgroundBitmap = null;
					}
					if (selectedBackground != null) {
						backgroundBitmap = new BitmapDrawable(
								BitmapFactory
										.decodeFile(getCacheDir() + "/backgrounds/"
												+ selectedBackground.bgImage));
						// Repeating in both directions fills the whole card with the background
						// image, whatever its size.
						backgroundBitmap.setTileModeX(Shader.TileMode.REPEAT);
						backgroundBitmap.setTileModeY(Shader.TileMode.REPEAT);
					}
					if (originalUri.toString()
							.endsWith(Constants.PREVIEW_FILE_NAME)) {
						originalBitmap = Utils.getSharedBitmap(InstagramPrintWithMessage.this,
								originalUri);
					} else {
						originalBitmap = Utils.getSharedBitmap(InstagramPrintWithMessage.this,
								originalUri);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Sent whether or not loading threw, so the progress overlay is hidden in every
				// case.
				handler.sendEmptyMessage(MESSAGE_BITMAP_LOADED);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close) {
			// A back key press and release are sent, so closing goes through the activity's normal
			// back handling.
			this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_BACK));
			this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_BACK));
		} else if (v.getId() == R.id.btn_titlebar_apply) {
			progressBar.setVisibility(View.VISIBLE);
			try {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// The card is captured at its current on-screen size, which
							// resizeViewAccodingToOrientation set to the print ratio.
							Bitmap finalBitmap = Bitmap.createBitmap(
									printLayout.getWidth(),
									printLayout.getHeight(),
									Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(finalBitmap);
							// JPEG has no alpha channel, so areas the layout leaves transparent
							// are first filled with white.
							canvas.drawColor(Color.WHITE);
							printLayout.draw(canvas);

							printFileName = Utils.getTempPreviewFilePath(InstagramPrintWithMessage.this);
							FileOutputStream fOut = new FileOutputStream(
									printFileName);
							finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
									fOut);
							fOut.flush();
							fOut.close();
							finalBitmap.recycle();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Sent even when rendering or writing threw, so the main thread hides the
						// progress overlay and opens the preview.
						handler.sendEmptyMessage(MESSAGE_PRINT_PREPARED);
					}
				}).start();
			} catch (Exception ex) {
				progressBar.setVisibility(View.GONE);
			}
		} else if (v.getId() == BACKGROUND_ID) {
			// The tag was set when the handler built the button, so it is always a Background.
			Background background = (Background) v.getTag();
			progressBar.setVisibility(View.VISIBLE);
			selectedBackground = background;
			loadBitmap();
		} else if (v.getId() == R.id.textview_instagram_datetime) {
			// The second argument picks the field to edit: 0 date/time, 1 likes, 2 message. It is
			// used both to prefill the dialog and to write the result back.
			showDialog("", 0);
		} else if (v.getId() == R.id.textview_instagram_likes) {
			showDialog("", 1);
		} else if (v.getId() == R.id.textview_instagram_message) {
			showDialog("", 2);
		}

	}

	/**
	 * Reads backgrounds.json from the cache folder on a worker thread. The file needs a
	 * "templates" array whose objects have "icon" and "bgImage" strings. If parsing throws partway
	 * through, entries added so far stay in backgrounds, but the finished message is not sent and
	 * no buttons are built.
	 */
	private void getBackgrounds() {
		try {
			final File backgroundsFile = new File(getCacheDir()
					+ "/backgrounds/backgrounds.json");
			if (backgroundsFile.exists()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String bgString = Utils
									.getStringFromFile(backgroundsFile
											.getAbsolutePath());
							JSONObject backgroundObject = new JSONObject(
									bgString);
							JSONArray bgArray = backgroundObject
									.getJSONArray("templates");

							for (int j = 0; j < bgArray.length(); j++) {
								JSONObject bgObject = bgArray.getJSONObject(j);
								Background newBackground = new Background();
								newBackground.icon = bgObject.getString("icon");
								newBackground.bgImage = bgObject
										.getString("bgImage");
								backgrounds.add(newBackground);
								Log.d("test", backgroundsFile.toString());
								Log.d("test",
										"Loaded json background: "
												+ backgroundsFile.getName()
												+ " " + newBackground.icon
												+ ","
												+ newBackground.bgImage);
							}
							handler.sendEmptyMessage(MESSAGE_FRAMES_FINISHED_LOADING);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				}).start();

			} else {
				// Without the JSON file the screen has no backgrounds to offer, so it closes.
				Toast.makeText(this, "Frames not loaded", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs from the dialog's dismiss listener and asks the window to keep the soft keyboard
	 * hidden.
	 */
	public void hideKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Shows an edit dialog prefilled from the field chosen by type. OK writes the text back to
	 * both the string field and its TextView, and Cancel changes nothing. The edited date is
	 * stored as free text and is not parsed again.
	 */
	private void showDialog(String header, final int type) {
		final Dialog dialog = new Dialog(InstagramPrintWithMessage.this);
		dialog.setContentView(R.layout.dialog_instagram_textedit);
		dialog.setTitle(header);
		final EditText edittext = (EditText) dialog
				.findViewById(R.id.ed_instagram_dialog);

		if (type == 0) {
			edittext.setText(dateString);
		} else if (type == 1) {
			edittext.setText(likesString);
		} else if (type == 2) {
			edittext.setText(messageString);
		}

		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);

		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (type == 0) {
					dateString = edittext.getText().toString();
					dateTimeTextView.setText(dateString);
				} else if (type == 1) {
					likesString = edittext.getText().toString();
					likesTextView.setText(likesString);
				} else if (type == 2) {
					messageString = edittext.getText().toString();
					messageTextView.setText(messageString);
				}
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Hides the keyboard whether the dialog closed through OK or Cancel.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hideKeyboard();
			}
		});

		dialog.show();
	}
}
