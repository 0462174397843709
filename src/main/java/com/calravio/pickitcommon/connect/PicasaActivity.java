/*
 * Gets an OAuth token for a device account through AccountManager, then hosts PicasaGridFragment
 * with that token so the user can browse albums and pick a photo to print. dance either posts
 * straight to albumUpdatedHandler or asks AccountManager, whose answer comes back in run(). That
 * handler then calls listAlbums to add the fragment. The fragment drives the title-bar button
 * through showPrintButton and reports a refused token through accessTokenError, which clears the
 * token and shows the login button, whose click calls dance again. The print action downloads the
 * selected photo off the main thread, writes it as a JPEG and opens the preview.
 */
package com.calravio.pickitcommon.connect;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class PicasaActivity extends PickitActivity implements
        AccountManagerCallback<Bundle>,
        View.OnClickListener,
        PicasaGridFragment.IPicasaItemSelectedListener {

    ButtonWithText applyButton;
    ButtonWithText closeButton;
    TextView errorMessageTextView;
    Button loginButton;

    private final String LOGTAG = getClass().getName();
    /**
     * Scope requested from AccountManager for the album feed. The same string is used with
     * getAuthToken and getAuthTokenByFeatures.
     */
    private final String AUTH_TOKEN_TYPE = "oauth2:http://picasaweb.google.com/data/";
    private final String ACCOUNT_TYPE = "com.google";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Keys under which run() stores the account name and token in the activity's private
     * preferences.
     */
    static final String PREFKEY_ACCOUNT_NAME = "pref1_name";
    static final String PREFKEY_AUTH_TOKEN = "pref2_token";
    private String accountName;
    private String authToken;

    private SharedPreferences settings;

    private HttpURLConnection connection;

    private AccountManager aManager;

    RelativeLayout progressBar = null;

    PicasaGridFragment fragment = null;

    /**
     * True while the title-bar button is labelled as logout. onClick runs the print path only when
     * it is false, and showPrintButton keeps the two in step.
     */
    boolean showingLogout = true;
    /**
     * Set once printing has been pressed. After that, any fragment built by listAlbums is told the
     * last selected item.
     */
    boolean printPressed = false;
    int lastSelectedItem = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picasa);
        closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
        closeButton.setOnClickListener(this);

        applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
        applyButton.setText(getResources().getString(R.string.apply));
        // Hidden with the logout look until the fragment calls showPrintButton.
        applyButton.setVisibility(View.GONE);
        applyButton.replacePushPull(R.drawable.logout, R.drawable.logout);
        applyButton.setText(getString(R.string.logout));
        applyButton.setOnClickListener(this);
        errorMessageTextView = (TextView) findViewById(R.id.instagram_error_message);

        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        // Shown only when getting a token fails or the token is refused.
        loginButton.setVisibility(View.INVISIBLE);
        settings = this.getPreferences(Context.MODE_PRIVATE);
        aManager = AccountManager.get(this);
        dance();
    }

    /**
     * Created on the main thread. Message 0 means a token is ready and shows the albums; for any
     * message the progress overlay is hidden.
     */
    Handler albumUpdatedHandler = new Handler() {
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            if (msg.what == 0) {
                loginButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                listAlbums(true);
            } else if (msg.what == 1) {
            }
        }
    };

    /**
     * Both names are set only in run(). accessTokenError clears authToken but keeps accountName,
     * so the next call looks up that account by name and requests a token for it without asking
     * the user to pick one.
     */
    public void dance() {
        Log.v(LOGTAG, "dance()");
        progressBar.setVisibility(View.VISIBLE);

        if (accountName != null && authToken != null) {
            albumUpdatedHandler.sendEmptyMessage(0);

        } else {
            // No token? No account name? Get one!
            Account account = null;

            if (accountName != null) {
                Account[] accounts = aManager.getAccountsByType(ACCOUNT_TYPE);

                for (Account acc : accounts) {
                    if (acc.name.equals(accountName)) {
                        account = acc;
                        break;
                    }
                }
            }

            Bundle options = new Bundle();

            if (account != null) {
                // The activity is passed so AccountManager can show its own prompts. With a null
                // handler, run() is called back on the main thread.
                aManager.getAuthToken(account, AUTH_TOKEN_TYPE, options, this, this, null);
            } else {
                // Get the user to select the account
                Log.v(LOGTAG, "chooseAccount()");
                // No required features are given, so the user can choose or add any account of
                // this type.
                aManager.getAuthTokenByFeatures(ACCOUNT_TYPE, AUTH_TOKEN_TYPE, null, this,
                        options, null, this, null);
            }
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        Log.v(LOGTAG, "AccountManagerCallback.run()");
        try {
            // This callback runs after the request completes. The three catches below hide the
            // progress overlay and show the login button so the user can retry.
            Bundle bundle = future.getResult();

            // If the result has no token, nothing is stored or posted.
            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                SharedPreferences.Editor editor = settings.edit();

                authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                Log.v(LOGTAG, "setAuthToken()");
                editor.putString(PREFKEY_AUTH_TOKEN, authToken);

                accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                Log.v(LOGTAG, "setAccountName()" + accountName);
                editor.putString(PREFKEY_ACCOUNT_NAME, accountName);

                // commit writes the preferences synchronously before the albums are shown.
                editor.commit();

                albumUpdatedHandler.sendEmptyMessage(0);
            }
        } catch (AuthenticatorException e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        } catch (OperationCanceledException e) {
            progressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            e.printStackTrace();
        } catch (IOException e) {
            progressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    public void listAlbums(boolean _ready) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // A new fragment is created with the current token on each call. accessTokenError removes
        // the old one, so fragments do not stack after a retry.
        fragment = new PicasaGridFragment(authToken, this);
        if (printPressed)
        {
            fragment.setLastSelectedItem(lastSelectedItem);
        }
        transaction.add(R.id.layout_picasa_fragment_container, fragment);
        transaction.commit();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_titlebar_close) {
            this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_BACK));
            this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_BACK));
        } else if (v.getId() == R.id.btn_titlebar_apply) {
            // While the button shows logout it has no click action here.
            if (!showingLogout) {
                progressBar.setVisibility(View.VISIBLE);

                printPressed = true;

                // The full-size image is downloaded off the UI thread; the rest runs back on it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap loaded = null;
                        try {
                            // Any exception leaves bmp null, which ends in the "Cannot load image"
                            // toast.
                            loaded = fragment.getSelectedBitmap();
                        } catch (Exception ex) {
                        }
                        final Bitmap bmp = loaded;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Remembered so a fragment rebuilt after a token error reopens
                                    // at the same item.
                                    lastSelectedItem = fragment.getSelectedItem();
                                    fragment.getSelectedPicasaItem();

                                    if (bmp != null) {
                                        String filename = Utils.getTempCollageFilePath(
                                                PicasaActivity.this);
                                        FileOutputStream fos = new FileOutputStream(filename);
                                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                        fos.flush();
                                        fos.close();

                                        // For printAreaMode 2 the file is written but no preview
                                        // opens. For 1 the preview gets PORTRAIT_IF_SQUARE true,
                                        // and for any other value false.
                                        if (fragment.printAreaMode != 2) {
                                            Intent previewIntent = new Intent();
                                            previewIntent.setClass(PicasaActivity.this, PreviewActivity.class);
                                            previewIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, filename);
                                            previewIntent.putExtra(Constants.PORTRAIT_IF_SQUARE, fragment.printAreaMode == 1);
                                            startActivity(previewIntent);
                                        }
                                        progressBar.setVisibility(View.GONE);
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(PicasaActivity.this, "Cannot load image", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception ex) {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(PicasaActivity.this, "Cannot load image", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        } else if (v.getId() == R.id.login_button) {
            // Runs the token request again, this time with any account name kept from earlier.
            dance();
        }
    }

    @Override
    public void picasaItemSelected(int position) {
    }

    /**
     * Called by the fragment to switch the title-bar button between print and logout.
     * showingLogout records which of the two it shows.
     */
    @Override
    public void showPrintButton(boolean show) {
        if (show) {
            applyButton.setVisibility(View.VISIBLE);
            applyButton.replacePushPull(R.drawable.apply_btn_pull, R.drawable.apply_btn_push);
            applyButton.setText(getString(R.string.apply));
            showingLogout = false;
        } else {
            applyButton.setVisibility(View.GONE);
            applyButton.replacePushPull(R.drawable.logout, R.drawable.logout);
            applyButton.setText(getString(R.string.logout));
            showingLogout = true;
        }
    }

    @Override
    public void accessTokenError() {
        // The fragment is removed so that the one added after the next successful login is the
        // only one.
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment).commit();
        }
        // The refused token is dropped, so the login button asks AccountManager for a new one.
        aManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
        authToken = null;
        loginButton.setVisibility(View.VISIBLE);
    }

    /**
     * The close button also reaches here through the back key events. With the album list showing,
     * or with no fragment, the activity closes. Otherwise showingAlbum decides whether the
     * fragment returns to its grid or calls startSearch.
     */
    @Override
    public void onBackPressed() {
        if (fragment != null) {
            Log.d("test", "Fragment state: " + fragment.showingAlbumList + ", " + fragment.showingAlbum);

            if (fragment.showingAlbumList) {
                finish();
            } else if (fragment.showingAlbum == false) {
                fragment.showGrid();
            } else {
                fragment.startSearch();
            }
        } else {
            finish();
        }
    }
}
