/*
 * Runs a business-card editor on Android. A worker thread loads the chosen template's base image
 * and the user's photo, then the handler places icon, text, picture and barcode views over the
 * on-screen card, scaled from template units. Bottom-bar entries open one dialog per text field;
 * each dialog stores the input in a txt field and pushes it into the matching text view. Apply
 * redraws every layer at template coordinates onto a copy of the base image, saves it as a PNG and
 * returns the path as the activity result. The txt strings, the tv views and the picture view are
 * shared by the handler, the dialogs, the QR code and the render.
 */
package com.calravio.pickitcommon.preview.templates;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.ImageUtils;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.commonui.ZoomableImageView;
import com.calravio.pickitcommon.preview.templates.BizCardTemplate.Layer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class BizCardEditActivity extends PickitActivity implements OnClickListener {
	/**
	 * Message code sent by apply's worker thread once the render attempt ends, whether or not it
	 * succeeded. The handler also acts on code 0 (place the layers) and code 1 (return
	 * tempImagePath), and it treats any other code as a failure.
	 */
	protected static final int MESSAGE_APPLY_FINISHED = 10;
	/**
	 * Base image of the selected template.
	 */
	Bitmap baseImageBitmap;
	/**
	 * The user's photo, fetched with Utils.getSharedBitmap from the URI in the launching intent.
	 * It fills the picture layer on screen and in the render.
	 */
	Bitmap originalBitmap;

	/**
	 * Original image Uri
	 */
	Uri originalImageUri;

	/**
	 * File URI of the template's base image. The handler also reads it to decide portrait or
	 * landscape sizing.
	 */
	Uri baseImageUri;

	/**
	 * The image view that shows {@link #baseImageBitmap}.
	 */
	ImageView bizCardImageView;

	/**
	 * Layers of the selected template.
	 */
	List<Layer> layerList;

	/**
	 * The main relative layout in Biz card Edit that contains the image view and
	 * the layer views of the Biz Card.
	 */
	RelativeLayout mainLayout;

	/**
	 * The bottom bar with one option per editable layer.
	 */
	LinearLayout bottomBarLayout;
	/**
	 * The progress bar.
	 */
	RelativeLayout progressBar = null;

	/**
	 * Reference of the template selected by the user
	 */
	BizCardTemplate selectedTemplate;

	/**
	 * Path put into the result intent when message 1 arrives.
	 */
	String tempImagePath;
	/**
	 * Path of the PNG that apply writes. If apply fails before the path is chosen, this stays
	 * null, and that null is still returned as the result.
	 */
	String resultFile;

	/**
	 * Text views last built by getViewFromLayer. Each call replaces the field, so the dialogs' OK
	 * handlers update whichever view was built most recently. A field stays null until the handler
	 * has placed a layer of that type.
	 */
	TextView tvName;
	TextView tvJob;
	TextView tvAddress;
	TextView tvCompany;
	TextView tvPhone;
	TextView tvEmail;
	TextView tvWebsite;
	TextView tvId;
	/**
	 * Built once and then reused by later getViewFromLayer calls, so apply reads the same view
	 * (its size and matrix) that the user zoomed on screen.
	 */
	ZoomableImageView pictureImageView;
	/**
	 * On screen the barcode layer is only a black box; the real QR code is drawn only in the
	 * render.
	 */
	ImageView barcodeImageView;

	/**
	 * User input for each field. An empty string means nothing has been entered yet, so
	 * placeholder text is shown and the dialogs show hints. onCreate sets all of them to "" before
	 * the handler can build views, because equalsIgnoreCase is called on them.
	 */
	String txtname;
	String txtJob;
	String txtAddress;
	String txtCompany;
	String txtPhone;
	String txtEmail;
	String txtWebsite;
	String txtId;

	/**
	 * The logic or handler that executes according to the Message received from
	 * the caller thread
	 */
	Handler handler = new Handler() {
		// Runs on the thread that created the activity, since the Handler is built at field
		// initialisation. Code 0 places the card's layer views, codes 1 and MESSAGE_APPLY_FINISHED
		// finish with a path result, and any other code finishes with ADJUST_OPERATION_FAIL.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					int h, w;
					if (bizCardImageView != null && baseImageBitmap != null) {
						// Orientation is read from the base image file and passed to the resize
						// helper along with the card ratio.
						boolean isPortrait = ImageUtils.isPortraitImage(BizCardEditActivity.this, baseImageUri.getPath());
						// Example: a 1050×600 template gives 1.75, which the next step inverts to
						// 600/1050 ≈ 0.571.
						float cardAspectRatio = (float) (selectedTemplate.width / (float)selectedTemplate.height);
						if(cardAspectRatio> 1) // Invert to keep the ratio at most 1
							cardAspectRatio = (float) (selectedTemplate.height / (float)selectedTemplate.width);
						Utils.resizeViewAccodingToOrientation(BizCardEditActivity.this, bizCardImageView, isPortrait, cardAspectRatio);
						// The parent's size is read after the resize. params.width and
						// params.height are then used as the card's on-screen size.
						View parentLayout = (View) bizCardImageView.getParent();
						int parentWidth = parentLayout.getWidth();
						int parentHeight = parentLayout.getHeight();
						bizCardImageView.setImageBitmap(baseImageBitmap);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bizCardImageView.getLayoutParams();
						// The margins centre the card in its parent. Example: parent 1080 wide and
						// card 900 wide gives offsetX = 90.
						int offsetX = (parentWidth - params.width) / 2;
						int offsetY = (parentHeight - params.height) / 2;
						params.leftMargin = offsetX;
						params.topMargin = offsetY;
						// These convert template units to on-screen pixels. Every layer's position
						// and size below is scaled by them and shifted by the card's offsets.
						double multiplierX = (params.width/selectedTemplate.width);
						double multiplierY = (params.height/selectedTemplate.height);

						for (int i = 0; i < selectedTemplate.layerList.size(); i++) {
							Layer layer = selectedTemplate.layerList.get(i);
							// An icon is decoded from its file path on every placement. A missing
							// or unreadable file throws, and the catch below ends the screen.
							if (layer.icon != null) {
								ImageView iconImage = new ImageView(BizCardEditActivity.this);
								Uri selectedImage = Uri.fromFile(new File(layer.icon));
								Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(selectedImage.getPath()));
								iconImage.setImageBitmap(bitmap);
								// The icon is centred in its box. Example: box x from 100 to 300
								// with iconWidth 150 gives 200 − 75 = 125 template units before
								// scaling.
								int actualLeftMargin = (int) (((layer.iconTopLeftX + layer.iconBottomRightX)/2) - (layer.iconWidth/2));
								int actualTopMargin = (int) (((layer.iconTopLeftY + layer.iconBottomRightY)/2) - (layer.iconHeight/2));
								int iconmarginLeft = (int) (offsetX + (actualLeftMargin * multiplierX));
								int iconmarginTop = (int) (offsetY + (actualTopMargin * multiplierY));
								w = (int) (layer.iconWidth * multiplierX);
								h = (int) (layer.iconHeight * multiplierY);
								RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(w, h);
								iconParams.leftMargin = iconmarginLeft;
								iconParams.topMargin = iconmarginTop;
								iconImage.setLayoutParams(iconParams);
								mainLayout.addView(iconImage);
							}
							// A layerWidth of 0 means the layer has no view of its own, only its
							// icon if it has one.
							if (layer.layerWidth != 0) {
								// Same centring as for icons, here using the layer box and the
								// layer's own width and height.
								int actualLeftMargin = (int) (((layer.layerTopLeftX + layer.layerBottomRightX)/2) - (layer.layerWidth/2));
								int actualTopMargin = (int) (((layer.layerTopLeftY + layer.layerBottomRightY)/2) - (layer.layerHeight/2));
								int layerLeftmargin = (int) (offsetX + (actualLeftMargin * multiplierX));
								int layerTopMargin = (int) (offsetY + (actualTopMargin * multiplierY));
								w = (int) (layer.layerWidth * multiplierX);
								h = (int) (layer.layerHeight * multiplierY);
								RelativeLayout.LayoutParams layerParams = new RelativeLayout.LayoutParams(w, h);
								layerParams.leftMargin = layerLeftmargin;
								layerParams.topMargin = layerTopMargin;
								// The scaled height sets the text size. A type that
								// getViewFromLayer does not know gives null here, which throws on
								// the next line and fails the card through the catch.
								View v = getViewFromLayer(layer, h);
								v.setLayoutParams(layerParams);
								mainLayout.addView(v);
							}
						}
					}
					// The progress bar is hidden only after every layer has been added. On an
					// exception the activity finishes instead.
					progressBar.setVisibility(View.GONE);
				} catch (Exception e) {
					// A layer that cannot be built, such as a missing icon file, fails the card.
					e.printStackTrace();
					setResult(Constants.ADJUST_OPERATION_FAIL);
					finish();
				}
			} else if (msg.what == 1) {
				// Returns tempImagePath with RESULT_OK.
				progressBar.setVisibility(View.GONE);
				Intent data = new Intent();
				data.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
				setResult(RESULT_OK, data);
				finish();
			} else if (msg.what == MESSAGE_APPLY_FINISHED) {
				// The image is cleared, then Utils.recycleSharedBitmap is called, which pairs with
				// Utils.getSharedBitmap in loadBitmaps. resultFile is then returned. finish() does
				// not end this method, so the progress bar is still hidden after it.
				bizCardImageView.setImageDrawable(null);
				Utils.recycleSharedBitmap();
				Intent data = new Intent();
				data.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);
				setResult(RESULT_OK, data);
				finish();
				progressBar.setVisibility(View.GONE);
			}

			else {
				// Any unrecognised message code closes the screen with ADJUST_OPERATION_FAIL.
				setResult(Constants.ADJUST_OPERATION_FAIL);
				finish();
			}
		}
	};

	/**
	 * Chooses the view by comparing layer.type with BizCardLayerType ordinals. height is the layer
	 * box height in pixels. Text size is pixelsToSp(height) divided by maxLines. Example: height
	 * 60 at scaledDensity 3 gives 18 sp, and with maxLines 2 that becomes 9 sp. Each text case
	 * builds a new view and stores it in its tv field.
	 */
	public View getViewFromLayer(Layer layer, int height) {
		if (layer.type == BizCardLayerType.name.ordinal()) {
			tvName = new TextView(this);
			// An empty txt field shows the resource placeholder, so the card is never blank before
			// editing.
			tvName.setText(txtname.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_name) : txtname);
			tvName.setTextSize(pixelsToSp(this, height));
			tvName.setTextColor(Color.BLACK);
			tvName.setGravity(getGravityFromLayer(layer));
			tvName.setMaxLines(layer.maxLines);
			// This second setTextSize is the one that takes effect. Likewise the black colour is
			// replaced by layer.textColor, and Color.parseColor throws IllegalArgumentException on
			// a colour string it cannot read, which fails the card.
			tvName.setTextSize(pixelsToSp(this, height)/layer.maxLines);
			tvName.setTextColor(Color.parseColor(layer.textColor));
			// Name, job, company and ID use the bold font from assets; address, phone, email and
			// website use the regular one. The typeface is loaded on each call.
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial_bold.ttf");
			tvName.setTypeface(tf);
			tvName.setIncludeFontPadding(false);
			return tvName;
		} else if (layer.type == BizCardLayerType.job.ordinal()) {
			tvJob = new TextView(this);
			tvJob.setText(txtJob.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_position) : txtJob);
			tvJob.setTextSize(pixelsToSp(this, height));
			tvJob.setTextColor(Color.BLACK);
			tvJob.setGravity(getGravityFromLayer(layer));
			tvJob.setMaxLines(layer.maxLines);
			tvJob.setTextSize(pixelsToSp(this, height)/layer.maxLines);
			tvJob.setTextColor(Color.parseColor(layer.textColor));
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial_bold.ttf");
			tvJob.setTypeface(tf);
			tvJob.setIncludeFontPadding(false);
			return tvJob;
		} else if (layer.type == BizCardLayerType.address.ordinal()) {
			tvAddress = new TextView(this);
			// The placeholder address is three lines joined by newlines, the same shape that the
			// address dialog writes and reads back.
			tvAddress.setText(txtAddress.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_address1) + "\n"
					+ getResources().getString(R.string.biz_card_address2) + "\n" + getResources().getString(R.string.biz_card_pincode) : txtAddress);
			tvAddress.setMaxLines(layer.maxLines);
			tvAddress.setTextSize(pixelsToSp(this, height)/layer.maxLines);

			tvAddress.setGravity(getGravityFromLayer(layer));
			tvAddress.setTextColor(Color.BLACK);
			tvAddress.setTextColor(Color.parseColor(layer.textColor));
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			tvAddress.setTypeface(tf);
			tvAddress.setIncludeFontPadding(false);
			return tvAddress;
		} else if (layer.type == BizCardLayerType.company.ordinal()) {
			tvCompany = new TextView(this);
			tvCompany.setText(txtCompany.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_company) : txtCompany);
			tvCompany.setTextSize(pixelsToSp(this, height));
			tvCompany.setTextColor(Color.BLACK);
			tvCompany.setGravity(getGravityFromLayer(layer));
			tvCompany.setMaxLines(layer.maxLines);
			tvCompany.setTextSize(pixelsToSp(this, height)/layer.maxLines);
			tvCompany.setTextColor(Color.parseColor(layer.textColor));
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial_bold.ttf");
			tvCompany.setTypeface(tf);
			tvCompany.setIncludeFontPadding(false);
			return tvCompany;
		} else if (layer.type == BizCardLayerType.phone.ordinal()) {
			tvPhone = new TextView(this);
			tvPhone.setText(txtPhone.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_phone) : txtPhone);
			tvPhone.setTextSize(pixelsToSp(this, height));
			tvPhone.setTextColor(Color.BLACK);
			tvPhone.setMaxLines(layer.maxLines);
			tvPhone.setTextSize(pixelsToSp(this, height)/layer.maxLines);
			tvPhone.setGravity(getGravityFromLayer(layer));
			tvPhone.setTextColor(Color.parseColor(layer.textColor));
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			tvPhone.setTypeface(tf);
			tvPhone.setIncludeFontPadding(false);
			return tvPhone;
		} else if (layer.type == BizCardLayerType.email.ordinal()) {
			tvEmail = new TextView(this);
			tvEmail.setText(txtEmail.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_email) : txtEmail);
			tvEmail.setTextSize(pixelsToSp(this, height));
			tvEmail.setTextColor(Color.BLACK);
			tvEmail.setGravity(getGravityFromLayer(layer));
			tvEmail.setTextColor(Color.parseColor(layer.textColor));
			tvEmail.setMaxLines(layer.maxLines);
			tvEmail.setTextSize(pixelsToSp(this, height)/layer.maxLines);
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			tvEmail.setTypeface(tf);
			tvEmail.setIncludeFontPadding(false);
			return tvEmail;
		} else if (layer.type == BizCardLayerType.website.ordinal()) {
			tvWebsite = new TextView(this);
			tvWebsite.setText(txtWebsite.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_website) : txtWebsite);
			tvWebsite.setTextSize(pixelsToSp(this, height));
			tvWebsite.setTextColor(Color.BLACK);
			tvWebsite.setMaxLines(layer.maxLines);
			tvWebsite.setTextSize(pixelsToSp(this, height)/layer.maxLines);
			tvWebsite.setGravity(getGravityFromLayer(layer));
			tvWebsite.setTextColor(Color.parseColor(layer.textColor));
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			tvWebsite.setTypeface(tf);
			tvWebsite.setIncludeFontPadding(false);
			return tvWebsite;
		} else if (layer.type == BizCardLayerType.picture.ordinal()) {
			// Reused after the first call, so a later call from apply returns the view the user
			// has already zoomed.
			if (pictureImageView != null) {
				return pictureImageView;
			} else {
				pictureImageView = new ZoomableImageView(this);
				pictureImageView.setImageBitmap(originalBitmap);
				pictureImageView.setDefaultScale(2);
				return pictureImageView;
			}
		} else if (layer.type == BizCardLayerType.barcode.ordinal()) {
			// The barcode layer's own view is a plain black box; in the render the QR code comes
			// from the layer's icon instead.
			barcodeImageView = new ImageView(this);
			barcodeImageView.setBackgroundColor(Color.BLACK);
			return barcodeImageView;
		} else if (layer.type == BizCardLayerType.id.ordinal()) {
			tvId = new TextView(this);
			tvId.setText(txtId.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_id) : txtId);
			tvId.setTextSize(pixelsToSp(this, height));
			tvId.setTextColor(Color.BLACK);
			tvId.setGravity(getGravityFromLayer(layer));
			tvId.setMaxLines(layer.maxLines);
			tvId.setTextSize(pixelsToSp(this, height)/layer.maxLines);
			tvId.setTextColor(Color.parseColor(layer.textColor));
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial_bold.ttf");
			tvId.setTypeface(tf);
			tvId.setIncludeFontPadding(false);
			return tvId;
		}
		// Any type outside the ten enum ordinals gives null.
		return null;
	}

	/**
	 * Order matters here. The template must be set before layerList, the txt fields must be ""
	 * before loadBitmaps triggers view building, and setupEditBottomBar needs layerList to be set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bizcard_edit);

		// The template is handed over through a static field on the selection activity. layerList
		// below dereferences it. It is null when the process has been restarted since the choice,
		// and this screen then closes, back to the choice.
		if(BizCardSelectActivity.selectedTemplate!= null)
			selectedTemplate = BizCardSelectActivity.selectedTemplate;
		else {
			finish();
			return;
		}

		// Keeps the soft keyboard hidden when the screen opens.
		hideKeyboard();
		bottomBarLayout = (LinearLayout) findViewById(R.id.bottom_bar_layout);
		bizCardImageView = (ImageView) findViewById(R.id.imageview_bizcard_edit);
		mainLayout = (RelativeLayout) findViewById(R.id.layoutimageview);
		layerList = selectedTemplate.layerList;
		ButtonWithText btnClose = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		btnClose.setOnClickListener(this);
		ButtonWithText btnApply = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		btnApply.setOnClickListener(this);
		TextView txtCurrentScreen = (TextView) findViewById(R.id.textview_titlebar_text);
		// The title text is left empty on this screen.
		txtCurrentScreen.setText("");
		progressBar = (RelativeLayout) findViewById(R.id.progress_bizcard_edit);
		txtname = "";
		txtJob = "";
		txtAddress = "";
		txtCompany = "";
		txtPhone = "";
		txtEmail = "";
		txtWebsite = "";
		txtId = "";
		// The bottom bar is built from layerList right away, before any bitmap has loaded.
		setupEditBottomBar();
		loadBitmaps();
	}

	/**
	 * Reads all the bitmaps required for operating.
	 */
	void loadBitmaps() {
		// Decoding runs off the main thread. baseImageBitmap and originalBitmap are written here
		// and read by the handler only after the posted message arrives.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reading Base Image
				baseImageUri = Uri.fromFile(new File(selectedTemplate.baseImage));
				// The base image is opened through LargeImageOpener from the template's file path.
				baseImageBitmap = LargeImageOpener.getBitmap(BizCardEditActivity.this, baseImageUri);

				// Reading Original Image
				if(getIntent() != null)
				originalImageUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
				// The photo comes from Utils.getSharedBitmap, which pairs with the
				// recycleSharedBitmap call when apply finishes.
				originalBitmap = Utils.getSharedBitmap(BizCardEditActivity.this, originalImageUri);

				// Placed from the layout's size, so only once it has been laid out.
				mainLayout.post(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(0);
					}
				});
			}
		}).start();
	}
	/**
	 * Adds one bottom-bar entry per layer, except picture and barcode, which have no dialog. Each
	 * entry carries a Tag with the layer's type and its index in layerList, so onClick can find
	 * the layer.
	 */
	private void setupEditBottomBar() {

		// Adding Bottom bar options
		for (int i = 0; i < layerList.size(); i++) {
			Layer layer = layerList.get(i);
			if (layer.type != BizCardLayerType.picture.ordinal() && layer.type != BizCardLayerType.barcode.ordinal()) {
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// Each entry is a fifth of the screen width. size.x / 5 is integer division, so
				// 1080 gives 216.
				double width = size.x / 5;
				LinearLayout parent = new LinearLayout(this);
				LayoutParams params = new LinearLayout.LayoutParams((int) width, LayoutParams.MATCH_PARENT);
				parent.setLayoutParams(params);
				Tag tag = new Tag();
				tag.type = layer.type;
				tag.position = i;
				parent.setTag(tag);
				parent.setBackgroundColor(getResources().getColor(R.color.color_bottom_bar));
				// The activity itself handles entry clicks, alongside the title bar buttons.
				parent.setOnClickListener(this);
				TextView tv = new TextView(this);
				LayoutParams tv_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// A 5 px margin inside each entry lets the entry's background colour show around
				// the label; that background turns grey when selected.
				tv_params.setMargins(5, 5, 5, 5);
				tv.setLayoutParams(tv_params);
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(15);
				tv.setGravity(Gravity.CENTER);
				tv.setText(getTextFromType(layer.type));
				parent.addView(tv);
				bottomBarLayout.addView(parent);
			}
		}
	}

	/**
	 * Click tag for a bottom-bar entry: the layer type and the layer's index in layerList.
	 */
	class Tag {
		int type;
		int position;
	}

	/**
	 * Each constant's value equals its ordinal, and the code compares layer.type with ordinal(),
	 * so reordering the constants would change which template type maps to which view. fromInt
	 * returns null when no value matches.
	 */
	enum BizCardLayerType {
		name(0), job(1), address(2), company(3), phone(4), email(5), website(6), picture(7), barcode(8), id(9);
		private int _value;

		BizCardLayerType(int Value) {
			this._value = Value;
		}

		public int getValue() {
			return _value;
		}

		public static BizCardLayerType fromInt(int i) {
			for (BizCardLayerType b : BizCardLayerType.values()) {
				if (b.getValue() == i) {
					return b;
				}
			}
			return null;
		}
	}

	/**
	 * Label for a bottom-bar entry. The address label removes every "1" from the
	 * first-address-line string. "Pic" and "Barcode" are never used by the bar, because those
	 * types get no entry. Unknown types give null.
	 */
	private String getTextFromType(int type) {
		return type == BizCardLayerType.name.ordinal() ? getString(R.string.biz_card_name) : (
						type == BizCardLayerType.job.ordinal() ? getString(R.string.biz_card_job) : (
								type == BizCardLayerType.address.ordinal() ? getString(R.string.biz_card_address1).replace("1","") : (
										type == BizCardLayerType.company.ordinal() ? getString(R.string.biz_card_company) : (
												type == BizCardLayerType.phone.ordinal() ? getString(R.string.biz_card_phone) : (
														type == BizCardLayerType.email.ordinal() ? getString(R.string.biz_card_email) : (
																type == BizCardLayerType.website.ordinal() ? getString(R.string.biz_card_website) : (
																		type == BizCardLayerType.picture.ordinal() ? "Pic" : (
																				type == BizCardLayerType.barcode.ordinal() ? "Barcode" : (
																						type == BizCardLayerType.id.ordinal() ? getString(R.string.biz_card_id) : null)))))))));
	}
	@Override
	public void onClick(View v) {
		Tag tag = (Tag) v.getTag();
		if (tag != null && tag.type == BizCardLayerType.name.ordinal()) {
			Layer layer = layerList.get(tag.position);
			showNameDialog(layer);
			showKeyboard();
			setSelection(v);
		} else if (tag != null && tag.type == BizCardLayerType.job.ordinal()) {
			Layer layer = layerList.get(tag.position);
			showJobDialog(layer);
			showKeyboard();
			setSelection(v);
		} else if (tag != null && tag.type == BizCardLayerType.address.ordinal()) {
			Layer layer = layerList.get(tag.position);
			showAddressDialog(layer);
			showKeyboard();
			setSelection(v);
		} else if (tag != null && tag.type == BizCardLayerType.company.ordinal()) {
			Layer layer = layerList.get(tag.position);
			showCompanyDialog(layer);
			showKeyboard();
			setSelection(v);
		} else if (tag != null && tag.type == BizCardLayerType.phone.ordinal()) {
			Layer layer = layerList.get(tag.position);
			showPhoneDialog(layer);
			showKeyboard();
			setSelection(v);
		} else if (tag != null && tag.type == BizCardLayerType.email.ordinal()) {
			Layer layer = layerList.get(tag.position);
			showEmailDialog(layer);
			showKeyboard();
			setSelection(v);
		} else if (tag != null && tag.type == BizCardLayerType.website.ordinal()) {
			Layer layer = layerList.get(tag.position);
			showWebsiteDialog(layer);
			showKeyboard();
			setSelection(v);
		} else if (tag != null && tag.type == BizCardLayerType.id.ordinal()) {
			Layer layer = layerList.get(tag.position);
			showIdDialog(layer);
			showKeyboard();
			setSelection(v);
		} else if (v.getId() == R.id.btn_titlebar_close) {
			finish();
		} else if (v.getId() == R.id.btn_titlebar_apply) {
			apply();
		}
	}

	/**
	 * ID is stored with the "ID No. " prefix. Example: "ID No. 1234" gives indexOf(". ") = 5, so
	 * the substring from index 7 is "1234".
	 */
	private void showIdDialog(final Layer layer) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle("Enter ID No.");
		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtId.equalsIgnoreCase(""))
			edittext.setHint(getResources().getString(R.string.biz_card_id));
		else {
		// Show the number without the "ID No. " prefix
		edittext.setText(txtId.substring(txtId.indexOf(". ") +2 ));
		}
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The prefix is added even to empty input, so after any OK txtId is no longer
				// empty and the placeholder never returns.
				txtId = "ID No. " + edittext.getText().toString();
				tvId.setText(txtId);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Runs on OK, on cancel and on back alike, restoring the bar colours and hiding the
		// keyboard.
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});
		dialog.show();
	}

	/**
	 * Address is three fields stored as one string joined by newlines; getVCardText reads the same
	 * three parts.
	 */
	private void showAddressDialog(final Layer layer) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_address);
		dialog.setTitle(getString(R.string.biz_card_address1).replace("1",""));
		final EditText add1 = (EditText) dialog.findViewById(R.id.ed_add1);
		final EditText add2 = (EditText) dialog.findViewById(R.id.ed_add2);
		final EditText add3 = (EditText) dialog.findViewById(R.id.ed_add3);
		if (txtAddress.equalsIgnoreCase("")) {
			add1.setHint(getResources().getString(R.string.biz_card_address1));
			add2.setHint(getResources().getString(R.string.biz_card_address2));
			add3.setHint(getResources().getString(R.string.biz_card_pincode));
		} else {
			// The limit of -1 keeps empty parts. Example: "12 Main St\n\n560001" splits into "12
			// Main St", "" and "560001", so indexes 1 and 2 exist whenever the string has two
			// newlines.
			String[] tempArray = txtAddress.split("\n", -1);
			add1.setText(tempArray[0]);
			int i = 1;
			add2.setText(tempArray[i]);
			i++;
			add3.setText(tempArray[i]);
		}
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Even three blank fields give "\n\n", which is not empty, so from then on the
				// dialog shows text instead of hints.
				txtAddress = add1.getText().toString() + "\n" + add2.getText().toString() + "\n" + add3.getText().toString();
				tvAddress.setText(txtAddress);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});
		dialog.show();
	}

	/**
	 * Company is a single field, stored as typed.
	 */
	private void showCompanyDialog(final Layer layer) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_company));
		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtCompany.equalsIgnoreCase(""))
			edittext.setHint(getResources().getString(R.string.biz_card_company));
		else
			edittext.setText(txtCompany);
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtCompany = edittext.getText().toString();
				tvCompany.setText(txtCompany);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});
		dialog.show();
	}

	/**
	 * Position and department are joined by "/" when the layer allows one line, and by a newline
	 * otherwise. Example: "Manager/Sales".
	 */
	private void showJobDialog(final Layer layer) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_job);
		dialog.setTitle(getString(R.string.biz_card_job));
		final EditText ed_job = (EditText) dialog.findViewById(R.id.ed_job);
		final EditText ed_dept = (EditText) dialog.findViewById(R.id.ed_dept);
		if (txtJob.equalsIgnoreCase("")) {
			ed_job.setHint(getResources().getString(R.string.biz_card_position));
			ed_dept.setHint(getResources().getString(R.string.biz_card_department));
		} else {
			String s = (layer.maxLines == 1) ? "/" : "\n";
					// The split uses the same separator rule as OK, and only the first two pieces
					// are read back.
					String[] tempStrings = txtJob.split(s, -1);
			ed_job.setText(tempStrings[0]);
			ed_dept.setText(tempStrings[1]);
		}
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String separator = null;
				if(layer.maxLines == 1)
					separator = "/";
				else
					separator = "\n";
				txtJob = ed_job.getText().toString() + separator + ed_dept.getText().toString();
				tvJob.setText(txtJob);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});
		dialog.show();
	}

	/**
	 * Name is stored as typed. OK with empty input stores "", so the view shows empty text while
	 * the next dialog shows the hint again.
	 */
	private void showNameDialog(final Layer layer) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_name));
		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtname.equalsIgnoreCase(""))
			edittext.setHint(getResources().getString(R.string.biz_card_name));
		else
			edittext.setText(txtname);
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtname = edittext.getText().toString();
				tvName.setText(txtname);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});
		dialog.show();
	}

	/**
	 * Phone is a single field, stored as typed.
	 */
	private void showPhoneDialog(final Layer layer) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_phone));
		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtPhone.equalsIgnoreCase(""))
			edittext.setHint(getResources().getString(R.string.biz_card_phone));
		else
			edittext.setText(txtPhone);
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtPhone = edittext.getText().toString();
				tvPhone.setText(txtPhone);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});
		dialog.show();
	}

	/**
	 * Email is a single field, stored as typed.
	 */
	private void showEmailDialog(final Layer layer) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_email));
		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtEmail.equalsIgnoreCase(""))
			edittext.setHint(getResources().getString(R.string.biz_card_email));
		else
			edittext.setText(txtEmail);
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtEmail = edittext.getText().toString();
				tvEmail.setText(txtEmail);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});
		dialog.show();
	}

	/**
	 * Website is a single field, stored as typed.
	 */
	private void showWebsiteDialog(final Layer layer) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_bizcard_details);
		dialog.setTitle(getString(R.string.biz_card_website));
		final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
		if (txtWebsite.equalsIgnoreCase(""))
			edittext.setHint(getResources().getString(R.string.biz_card_website));
		else
			edittext.setText(txtWebsite);
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtWebsite = edittext.getText().toString();
				tvWebsite.setText(txtWebsite);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
				hideKeyboard();
			}
		});
		dialog.show();
	}

	/**
	 * Renders all layers onto a copy of the base image, saves it as a PNG file
	 * and returns its path as the activity result.
	 */
	private void apply() {
		// The on-screen views are removed and the progress bar is shown while the worker thread
		// renders.
		mainLayout.removeAllViews();
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int h, w;
					// The copy is a mutable ARGB_8888 bitmap, because a Canvas can only draw into
					// a mutable bitmap.
					Bitmap workingBitmap = Bitmap.createBitmap(baseImageBitmap);
					Bitmap mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
					Canvas c = new Canvas(mutableBitmap);
					// A multiplier of 1 treats template coordinates as base-image pixels. Here
					// icons and layers start at their box's top-left corner instead of being
					// centred as on screen.
					double multiplier = 1;
					int left = bizCardImageView.getLeft();
					int top = bizCardImageView.getTop();
					// An off-screen layout sized to the bitmap. It is never attached; each child
					// is positioned by explicit measure and layout calls, and draw(c) then paints
					// them all.
					RelativeLayout layout = new RelativeLayout(BizCardEditActivity.this);
					layout.layout(0,0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
					for (Layer layer : selectedTemplate.layerList) {
						if (layer.icon != null) {
							int iconLeft = (int) ((layer.iconTopLeftX * multiplier));
							int iconTop = (int) ((layer.iconTopLeftY * multiplier));
							int fudge = 0;
							w = (int) (((layer.iconWidth + fudge) * multiplier));
							h = (int) (((layer.iconHeight + fudge) * multiplier));
							ImageView iconImage = new ImageView(BizCardEditActivity.this);
							// A barcode icon gets the QR code of the card's vCard instead of its image file.
							if (layer.type != BizCardLayerType.barcode.ordinal()) {
								Uri selectedImage = Uri.fromFile(new File(layer.icon));
								Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(selectedImage.getPath()));
								iconImage.setImageBitmap(bitmap);
							} else iconImage.setImageBitmap(generateQrCode());
							// EXACTLY specs force the icon to w×h; for example, a 150×80 icon is
							// measured at exactly 150×80 whatever its bitmap size.
							iconImage.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
							iconImage.layout(iconLeft, iconTop, iconLeft + w, iconTop + h);
							layout.addView(iconImage);
						}
						if (layer.layerWidth != 0) {
							int layerLeft = (int) ((layer.layerTopLeftX * multiplier));
							int layerTop = (int) ((layer.layerTopLeftY * multiplier));
							int fudge = 0;
							w = (int) (((layer.layerWidth + fudge) * multiplier));
							h = (int) (((layer.layerHeight + fudge) * multiplier));
							// Built at the template's full height, so text is sized for the base
							// image. This call also replaces the tv fields, so the dialogs now
							// update these off-screen views.
							View v = getViewFromLayer(layer, (int) layer.layerHeight);
							if (v instanceof ZoomableImageView) {
								ZoomableImageView pictureView = new ZoomableImageView(BizCardEditActivity.this);
								pictureView.measure(w, h);
								pictureView.layout(layerLeft, layerTop, layerLeft + w, layerTop + h);
								pictureView.setImageBitmap(originalBitmap);
								Matrix m = v.getMatrix();
								// The copied on-screen matrix is post-scaled by the ratio of
								// template size to on-screen view size. Example: layerWidth 600
								// over a 300 px view scales x by 2.
								m.postScale((float) (layer.layerWidth/pictureImageView.getWidth()), (float) (layer.layerHeight/pictureImageView.getHeight()));
								pictureView.setMatrix(m);
								layout.addView(pictureView);
							} else {
								v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
								v.layout(layerLeft, layerTop, layerLeft + w, layerTop + h);
								layout.addView(v);
							}
						}
					}
					// All children are painted into mutableBitmap, then detached from the layout.
					layout.draw(c);
					layout.removeAllViews();
					resultFile = Utils.getTempPreviewFilePath(BizCardEditActivity.this);
					FileOutputStream fos = new FileOutputStream(resultFile);
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					mutableBitmap.compress(CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);
			}
		}).start();
	}

	/**
	 * Converts pixels to sp, reduced by 10%. Example: 60 px at scaledDensity 3 gives 60 / 3 × 0.9
	 * = 18 sp.
	 */
	public static float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (float) (px / scaledDensity * .9);
	}

	/**
	 * Toggles the soft keyboard with SHOW_FORCED; each dialog's dismiss listener hides it again.
	 */
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Sets the window's soft-input state to always hidden.
	 */
	public void hideKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Encodes the current vCard text as a QR code. It returns null if encoding throws
	 * WriterException.
	 */
	public Bitmap generateQrCode() {
		String vCardText = getVCardText();
		Bitmap bm = null;
		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(vCardText, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 400);

		try {
			bm = qrCodeEncoder.encodeAsBitmap();
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * textAlignment 0 gives left alignment; any other value gives right. Both are vertically
	 * centred.
	 */
	public int getGravityFromLayer(Layer layer) {
		return (layer.textAlignment == 0) ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.RIGHT | Gravity.CENTER_VERTICAL;
	}

	/**
	 * Restores the bar colour on every entry, including the one set grey by setSelection.
	 */
	public void clearSelection() {
		for (int i = 0; i < bottomBarLayout.getChildCount(); i++) {
			View v = bottomBarLayout.getChildAt(i);
			if (v instanceof LinearLayout)
				v.setBackgroundColor(getResources().getColor(R.color.color_bottom_bar));
		}
	}

	public void setSelection(View v) {
		v.setBackgroundColor(Color.GRAY);
	}

	/**
	 * Builds vCard 3.0 text with CRLF line ends from the current txt fields. Name, org and title
	 * are always included. Phone, address, email and URL are added only when templateType is 0.
	 * The ADR line puts two empty components before the three address lines; for example,
	 * "A\nB\nC" becomes "ADR;TYPE=WORK:;;A;B;C".
	 */
	public String getVCardText() {
		StringBuilder vCardText = new StringBuilder();
		vCardText.append("BEGIN:VCARD\r\n");
		vCardText.append("VERSION:3.0\r\n");
		vCardText.append("N:" + txtname + "\r\n");
		vCardText.append("FN:" + txtname + "\r\n");
		vCardText.append("ORG:" + txtCompany + "\r\n");
		vCardText.append("TITLE:" + txtJob + "\r\n");
		if (selectedTemplate.templateType == 0) {
			vCardText.append("TEL;TYPE=WORK,VOICE:" + txtPhone + "\r\n");
			if (!txtAddress.equalsIgnoreCase("")) {
				String[] addressArray = txtAddress.split("\n", -1);
				vCardText.append("ADR;TYPE=WORK:;;" + addressArray[0] + ";" + addressArray[1] + ";" + addressArray[2] + "\r\n");
			}
			vCardText.append("EMAIL;TYPE=WORK,INTERNET:" + txtEmail + "\r\n");
			vCardText.append("URL;TYPE=WORK,INTERNET:" + txtWebsite + "\r\n");
		}
		vCardText.append("END:VCARD\r\n");
		return vCardText.toString();
	}
}
