/*
 * Lets the user log in to Facebook, browse their albums and then one album's photos, and hands the
 * chosen full-size photo to the preview screen as a temporary JPEG. onResume compares the stored
 * token with the SDK's current one and, when it differs, either switches to the logout action and
 * starts loading albums or shows the login button. FacebookAlbums loads data on worker threads and
 * reports back through albumUpdatedHandler, whose message code picks the list that a new
 * FacebookGridFragment is built for. The title-bar apply button acts as logout or apply depending
 * on showingLogout, which showPrintButton flips as the fragment moves between grid and full-size
 * views.
 */
package com.calravio.pickitcommon.connect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.connect.FacebookGridFragment.IFacebookItemSelectedListener;
import com.calravio.pickitcommon.preview.PreviewActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookAlbumActivity extends PickitActivity implements OnClickListener, IFacebookItemSelectedListener {

	/**
	 * Receives the results of the login flow, which onActivityResult forwards to it.
	 */
	CallbackManager callbackManager;
	ButtonWithText closeButton, applyButton;
	TextView titleTextView;
	ImageView facebookTitleImageView;
	TextView errorMessageTextView;
	FacebookAlbums albums;
	/**
	 * Last token seen in onResume. Null means logged out, and a mismatch with the SDK's current
	 * token is what makes accessTokenChanged run.
	 */
	AccessToken accessToken = null;
	/**
	 * The most recently added grid fragment. Back handling and the apply action work only on this
	 * one.
	 */
	FacebookGridFragment albumFragment = null;
		
	AccessTokenTracker accessTokenTracker;
	
	RelativeLayout progressBar = null;
	/**
	 * True while the apply button shows logout. onClick uses it to choose between logging out and
	 * exporting the selected photo.
	 */
	boolean showingLogout = true;
	List<String> permissionNeeds = Arrays.asList("user_photos");
	LoginButton loginButton;
	/**
	 * Set in facebookItemSelected before its photos load. Message 1 reads its photos list.
	 */
	FacebookAlbums.FacebookItem selectedAlbum;
	
	/**
	 * Lets the automatic login click, or the offline message, happen only once per activity
	 * instance.
	 */
	boolean firstTimeOpened = true;
	
	/**
	 * Created on the main thread, so handleMessage runs there even though FacebookAlbums posts
	 * from worker threads. Code 0 means the album list is ready and 1 means the selected album's
	 * photos are ready. Any other code only hides the progress view.
	 */
	Handler albumUpdatedHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			if (msg.what == 0) {
				// The album grid is not put on the back stack, so pressing back from it finishes
				// the activity.
				showAlbums(albums.albums, false);
			} else if (msg.what == 1) {
				// Fragments are added on top of each other rather than replaced, so popping this
				// back-stack entry reveals the album grid underneath.
				showAlbums(selectedAlbum.photos, true);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before the layout that holds the LoginButton is inflated.
		FacebookSdk.sdkInitialize(this);
		
		setContentView(R.layout.activity_facebook_album);
		
		closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		applyButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
		applyButton.setText(getResources().getString(R.string.apply));
		// Stays hidden until a token exists. accessTokenChanged shows it in logout mode.
		applyButton.setVisibility(View.GONE);
		applyButton.setOnClickListener(this);
		titleTextView = (TextView)findViewById(R.id.textview_titlebar_text);
		facebookTitleImageView = (ImageView)findViewById(R.id.imageview_titlebar_facebook);		
		progressBar = (RelativeLayout)findViewById(R.id.progress_preview);
		errorMessageTextView = (TextView)findViewById(R.id.facebook_error_message);
			
		albums = new FacebookAlbums();
		albums.setAlbumsUpdatedHandler(albumUpdatedHandler);
		callbackManager = CallbackManager.Factory.create();
					
		loginButton = (LoginButton)findViewById(R.id.login_button);
		// Requests the photo permission that the album and photo Graph calls rely on.
		loginButton.setPermissions("user_photos");
		
		accessTokenTracker = new AccessTokenTracker() {
			
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
			}
		};
		
		// Starts the apply button in logout mode, with showingLogout set to true.
		showPrintButton(false);
	}
	
	void getAlbums() {
		progressBar.setVisibility(View.VISIBLE);
		albums.getAlbums(accessToken);
	}
	
	/**
	 * With a token, shows logout in place of the login button and starts the album load. Without
	 * one, shows the login button; on the first call only, it clicks the button for the user if
	 * facebook.com is reachable, and otherwise shows the connect error.
	 */
	void accessTokenChanged() {		
		if (accessToken != null) {
			loginButton.setVisibility(View.GONE);
			applyButton.setVisibility(View.VISIBLE);
			applyButton.replacePushPull(R.drawable.logout, R.drawable.logout);
			applyButton.setText(getString(R.string.logout));

			showingLogout = true;
			
			getAlbums();
			
		} else {
			applyButton.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
			if (firstTimeOpened) {
				firstTimeOpened = false;
				if (Utils.isInternetAvailable("www.facebook.com")) {
					loginButton.performClick();
				} else {
					errorMessageTextView.setVisibility(View.VISIBLE);
					errorMessageTextView.setText(R.string.facebook_connect_error);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		progressBar.setVisibility(View.GONE);
		// Tokens are compared by reference. A null token always passes, so a logged-out user goes
		// through accessTokenChanged on every resume, and firstTimeOpened stops the automatic
		// click from repeating. Coming back from login with a new token starts the album load.
		if ((accessToken != AccessToken.getCurrentAccessToken()) || accessToken == null) {
			accessToken = AccessToken.getCurrentAccessToken();
			accessTokenChanged();
		}
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		accessTokenTracker.stopTracking();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Hands the login activity's result to the SDK so the login flow can complete.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * lastError is checked before items. For example, if the last page of a photo request had no
	 * JSON, the connect error and login button are shown even when some photos were parsed. An
	 * empty list shows no_albums. Otherwise a new fragment is stacked in the container.
	 */
	void showAlbums(ArrayList<FacebookAlbums.FacebookItem> items, boolean addToBackStack) {
		
		if (albums.lastError != 0) {
			loginButton.setVisibility(View.VISIBLE);
			errorMessageTextView.setVisibility(View.VISIBLE);
			errorMessageTextView.setText(R.string.facebook_connect_error);			
		} else if (items.size() == 0) {
			errorMessageTextView.setVisibility(View.VISIBLE);
			errorMessageTextView.setText(R.string.no_albums);
		} else {
			errorMessageTextView.setVisibility(View.GONE);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
		    FragmentTransaction transaction = fragmentManager.beginTransaction();
		    		    
		    albumFragment = new FacebookGridFragment(items, this);
			transaction.add(R.id.layout_facebook_fragment_container, albumFragment);
			
			if (addToBackStack) {
				transaction.addToBackStack(FacebookAlbumActivity.class.getName());
			}
			
			transaction.commit();
		}
	}
	
	/**
	 * position indexes albums.albums. Only items from the album grid have isAlbum set, and that
	 * grid is built from this list. The photos arrive later as handler message 1.
	 */
	@Override
	public void facebookItemSelected(int position) {
		progressBar.setVisibility(View.VISIBLE);
		selectedAlbum = albums.albums.get(position);
		
		titleTextView.setText(selectedAlbum.name);
		titleTextView.setVisibility(View.VISIBLE);
		facebookTitleImageView.setVisibility(View.GONE);
		
		albums.getPhotosForAlbum(selectedAlbum, accessToken);
	}

	/**
	 * Called with true when the fragment opens the full-size pager, and with false on every back
	 * press.
	 */
	@Override
	public void showPrintButton(boolean show) {
		
		if (show) {
			applyButton.replacePushPull(R.drawable.apply_btn_pull, R.drawable.apply_btn_push);
			applyButton.setText(getString(R.string.apply));
			showingLogout = false;
		} else {
			applyButton.replacePushPull(R.drawable.logout, R.drawable.logout);
			applyButton.setText(getString(R.string.logout));

			showingLogout = true;
		}
	}
	
	/**
	 * Steps back one level at a time. From the photo pager it returns to the photo grid. From the
	 * photo grid it resets the title and pops to the album grid. From the album grid the back
	 * stack is empty, so the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		showPrintButton(false);
		
		if (albumFragment != null && !albumFragment.showingAlbum) {
			albumFragment.showGrid();
		} else {
			titleTextView.setText("");
			titleTextView.setVisibility(View.GONE);
			facebookTitleImageView.setVisibility(View.VISIBLE);
			
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStackImmediate();
			} else {
				super.onBackPressed();
			}			
		}
	}
	
	@Override
	public void onClick(View v) {
		// Sends a synthetic back key down and up, so the close button goes through onBackPressed
		// and steps back one level rather than closing at once.
		if (v.getId() == R.id.btn_titlebar_close) {
			this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (v.getId() == R.id.btn_titlebar_apply) {			
			if (!showingLogout) {
				progressBar.setVisibility(View.VISIBLE);
				// The full image is downloaded off the main thread; the rest runs back on it. Any
				// failure, including a null fragment or a null bitmap, ends in the same toast.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap loaded = null;
						try {
							loaded = albumFragment.getSelectedBitmap();
						} catch (Exception e) {
						}
						final Bitmap bmp = loaded;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (bmp != null) {
										// Writes the bitmap as an 80-quality JPEG to the temporary
										// preview path and passes that path under
										// CAMERA_CAPTURE_FILE_URI. On success the progress view
										// stays visible until onResume hides it.
										String filename = Utils.getTempPreviewFilePath(FacebookAlbumActivity.this);
										FileOutputStream fos = new FileOutputStream(filename);
										bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
										fos.flush();
										fos.close();

										Intent previewIntent = new Intent();
										previewIntent.setClass(FacebookAlbumActivity.this, PreviewActivity.class);
										previewIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, filename);
										startActivity(previewIntent);
									} else {
										progressBar.setVisibility(View.GONE);
										Toast.makeText(FacebookAlbumActivity.this, "Cannot load image", Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									progressBar.setVisibility(View.GONE);
									Toast.makeText(FacebookAlbumActivity.this, "Cannot load image", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}).start();
			} else {
				// Clears the SDK login and closes the screen.
				LoginManager.getInstance().logOut();
				finish();
			}
		}
	}
}
