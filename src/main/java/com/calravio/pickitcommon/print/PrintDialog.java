/*
 * Drives a print toolbar inside an Activity: it shows printer discovery state from P2PService,
 * lets the user pick one of several printers, sets the copy count and the polaroid or print mode,
 * and forwards user actions to the owner's Handler as negative message codes. onResume registers
 * the two handlers with P2PService and resets the discovery state, and onPause unregisters them.
 * Each device-list change runs updateDeviceList, which moves printerFound between the status codes
 * and restyles the buttons, texts and tooltip. onClick reads printerFound to decide whether the
 * print button starts a print or opens the printer picker or the system settings.
 */
package com.calravio.pickitcommon.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.print.ppvp.P2PService;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for clicks on its own buttons and on the tooltip, and for touches on the tooltip layout,
 * which it uses to dismiss the tooltip.
 */
public class PrintDialog implements View.OnClickListener, View.OnTouchListener {
	Activity activity;
	Handler printHandler;

	Button minus, copies, plus, polaroid;
	ButtonWithText printButton;
	ButtonWithText printButtonInvisible;
	ButtonWithText applyButton;

	AlertDialog alert;
	RelativeLayout printExtraLayout;
	View printConnected;
	TextView notConnected;
	TextView polaroidText;

	/**
	 * Discovery states kept in printerFound; updateDeviceList sets them and onClick branches on
	 * them.
	 */
	static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
	static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
	static final int PRINTER_FIND_STATUS_FOUND = 2;
	static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;

	int printerFound = PRINTER_FIND_STATUS_UNKNOWN;
	/**
	 * Counts the remaining device-list updates before a "not found" or repeated "multiple found"
	 * state is shown again; it is reset to Constants.MAX_SEARCH_RETRIES whenever such a state is
	 * shown and in onResume.
	 */
	int searchRetries = Constants.MAX_SEARCH_RETRIES;

	int numCopies = 1;
	/**
	 * 0 means the normal mode. Without the dock printer type it toggles between 0 and 1; with the
	 * dock type it holds the chosen index from showPolaroidOptions, 0 to 7.
	 */
	public int polaroidMode = 0;

	/**
	 * Message codes sent to printHandler; they are negative numbers.
	 */
	public static final int MESSAGE_MULTIPLESELECT = -4;
	public static final int MESSAGE_NONPOLAROID_MODE = -3;

	public static final int MESSAGE_POLAROID_MODE = -2;
	public static final int MESSAGE_PRINT_START = -1;

	boolean firstTime = true;
	public List<P2PService.PrinterDevice> wifiDeviceList;
	List<Object> p2pList;
	ToolTipView myToolTipView;
	boolean nfcTapped = false;

	ToolTipRelativeLayout toolTipRelativeLayout;

	/**
	 * P2PService posts to this handler when its device list changes; it is registered only between
	 * onResume and onPause.
	 */
	Handler deviceListChangedHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			updateDeviceList();
		}
	};

	boolean nfcTapHintShown = true;
	boolean pausePrintButtonTemporarily = false;

	/**
	 * Runs on an NFC tap from P2PService and asks the owner to print, but only when at least one
	 * device was found by the last updateDeviceList.
	 */
	Handler nfcTapHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.d("test", "NFC Tapped");
			if (wifiDeviceList.size() > 0) {
				printHandler.sendEmptyMessage(MESSAGE_PRINT_START);
			}
		}
	};

	/**
	 * Looks up all toolbar views in the Activity's current layout, so that layout must already be
	 * set. The view starts in a disconnected state, with the print button blank and disabled and
	 * the copy count at 1.
	 */
	public PrintDialog(Activity activity, Handler handler, boolean enablePolaroid,
			boolean enableCopies) {
		this.activity = activity;
		printHandler = handler;
		this.printExtraLayout = (RelativeLayout) activity
				.findViewById(R.id.layout_titlebar_printextra);
		toolTipRelativeLayout = (ToolTipRelativeLayout) activity
				.findViewById(R.id.activity_main_tooltipRelativeLayout);
		toolTipRelativeLayout.setOnTouchListener(this);
		toolTipRelativeLayout.bringToFront();
		// This view may be absent from the layout; then the field stays null and each later call
		// on it is caught by its surrounding try block.
		try {
			this.printButtonInvisible = (ButtonWithText) activity
					.findViewById(R.id.btn_titlebar_printInvisible);
		} catch (Exception | Error e1) {
		}
		this.printButton = (ButtonWithText) activity
				.findViewById(R.id.btn_titlebar_print);
		// Layouts without the title-bar print button fall back to the preview screen's print
		// button.
		if (printButton == null) {
			printButton = (ButtonWithText) activity
					.findViewById(R.id.btn_preview_print);
		}
		this.printConnected = activity
				.findViewById(R.id.layout_titlebar_connectedlayout);
		this.minus = (Button) activity.findViewById(R.id.btn_titlebar_minus);
		this.copies = (Button) activity.findViewById(R.id.btn_titlebar_copies);
		this.plus = (Button) activity.findViewById(R.id.btn_titlebar_plus);
		this.polaroid = (Button) activity
				.findViewById(R.id.btn_titlebar_polaroid);
		polaroidText = (TextView) activity
				.findViewById(R.id.textview_titlebar_polaroid);
		if (Constants.appPrinterType == Constants.PRINTER_TYPE_DOCK) {
			polaroidText.setText(activity.getResources().getString(
					R.string.print_mode));
		}
		this.notConnected = (TextView) activity
				.findViewById(R.id.text_titlebar_notconnected);
		try {
			this.printButtonInvisible.setVisibility(View.VISIBLE);
			this.printButtonInvisible.setEnabled(true);
		} catch (Exception ex) {

		}
		this.printButton.setVisibility(View.VISIBLE);
		this.printConnected.setVisibility(View.GONE);
		this.notConnected.setVisibility(View.VISIBLE);
		this.printButton.setText("");
		this.printButton.setEnabled(false);
		this.copies.setText("" + numCopies);

		minus.setOnClickListener(this);
		plus.setOnClickListener(this);
		polaroid.setOnClickListener(this);
		printButton.setOnClickListener(this);
		// Hidden controls use INVISIBLE rather than GONE, so they keep their space in the layout.
		if (!enablePolaroid) {
			this.polaroid.setVisibility(View.INVISIBLE);
			this.polaroidText.setVisibility(View.INVISIBLE);
		}
		if (!enableCopies) {
			this.minus.setVisibility(View.INVISIBLE);
			this.plus.setVisibility(View.INVISIBLE);
			this.copies.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Maps the P2PService state to the toolbar, checking in this order: devices available,
	 * connection failed, connection in progress, several peers found, nothing found. Branches that
	 * change the display only do so when the status changes or when searchRetries runs out, so
	 * repeated updates do not redraw the same state or reshow its tooltip.
	 */
	void updateDeviceList() {
		try {
			// No update is made while alert holds a dialog.
			if (alert != null) {
				return;
			}
			boolean deviceFound = false;

			wifiDeviceList = P2PService.availableDevices;
			if (wifiDeviceList != null && wifiDeviceList.size() > 0) {
				deviceFound = true;
			}

			activity.getString(R.string.print);
			if ((deviceFound == true)) {
				// Only the change into FOUND restyles the button; it then shows the first
				// available device's name as its text.
				if (printerFound != PRINTER_FIND_STATUS_FOUND) {
					printerFound = PRINTER_FIND_STATUS_FOUND;
					try {
						printButtonInvisible.setVisibility(View.GONE);
						printButtonInvisible.setEnabled(false);
					} catch (Exception ex) {

					}
					printButton.setEnabled(true);
					printButton.replacePushPull(R.drawable.print_btn_pull,
							R.drawable.print_btn_push);
					printButton.setText(wifiDeviceList.get(0).deviceName);
					notConnected.setVisibility(View.GONE);
					if (inMultiSelectMode()) {
						printConnected.setVisibility(View.VISIBLE);
					}
					if (myToolTipView != null) {
						myToolTipView.remove();
						myToolTipView = null;
					}
					if (!nfcTapHintShown) {
						if (inMultiSelectMode()) {
							nfcTapHintShown = true;
							Toast.makeText(activity,
									activity.getString(R.string.nfc_tap_hint),
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if (P2PService.cannotConnect) {
				P2PService.cannotConnect = false;
				Utils.showLollipopAlert(activity);
			} else if (P2PService.widiConnectionInProgress) {
				try {
					printButtonInvisible.setVisibility(View.VISIBLE);
					printButtonInvisible.setEnabled(true);
				} catch (Exception ex) {

				}
				printButton.setText(activity.getString(R.string.connecting_to)+" "+ P2PService.connectingP2PDeviceName);
				printButton.setEnabled(false);
				printButton.replacePushPull(R.drawable.print_btn_disabled,
						R.drawable.print_btn_disabled);
				notConnected.setVisibility(View.VISIBLE);
				printConnected.setVisibility(View.GONE);
				if (!P2PService.useAccessoryMode) {
					notConnected.setText(activity.getString(R.string.connecting_to)+" "+ P2PService.connectingP2PDeviceName);
					notConnected.setTextColor(Color.BLACK);
				}
				if (myToolTipView != null) {
					myToolTipView.remove();
					myToolTipView = null;
				}
			} else if (P2PService.p2pList.size() > 0) {
				searchRetries--;
				p2pList = P2PService.p2pList;
				// The redraw and tooltip happen on entering this state, and again each time
				// searchRetries reaches 0. For example, with a limit of 3, the hint comes back
				// about every third update while the peers stay visible.
				if ((printerFound != PRINTER_FIND_STATUS_MULTIPLEFOUND)
						|| (searchRetries <= 0)) {
					printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
					searchRetries = Constants.MAX_SEARCH_RETRIES;

					String connectHint = activity
							.getString(R.string.multiple_connect_hint);
					// Puts P2PService.brandName into the network name inside the hint text.
					connectHint = connectHint.replace("Direct-Pickit-xxxx",
							"Direct-" + P2PService.brandName + "-xxxx");
					try {
						printButtonInvisible.setVisibility(View.GONE);
						printButtonInvisible.setEnabled(false);
					} catch (Exception ex) {

					}
					printButton
							.setText(activity.getString(R.string.select_printer));
					printButton.replacePushPull(R.drawable.print_btn_pull,
							R.drawable.print_btn_push);
					printButton.setEnabled(true);
					notConnected.setVisibility(View.VISIBLE);
					printConnected.setVisibility(View.GONE);
					if (!P2PService.useAccessoryMode) {
						notConnected.setText(activity
								.getString(R.string.multiple_printers_available));
						notConnected.setTextColor(Color.BLACK);
					}
					if (!P2PService.useAccessoryMode) {
						showToolTip(connectHint, printButton.getId());
					}
				}
			} else {
				searchRetries--;
				// Not-found is shown at once if the previous state was FOUND or MULTIPLEFOUND.
				// From UNKNOWN or NOTFOUND it waits until searchRetries drops to 0, so short gaps
				// during a search do not flash the error.
				if (((printerFound == PRINTER_FIND_STATUS_NOTFOUND) || (printerFound == PRINTER_FIND_STATUS_UNKNOWN))
						&& (searchRetries > 0))
					;
				else {
					printerFound = PRINTER_FIND_STATUS_NOTFOUND;

					searchRetries = Constants.MAX_SEARCH_RETRIES;
					String connectHint = activity
							.getString(R.string.connect_to_wifi_hint);
					connectHint += activity.getString(R.string.password_append);
					// Each listed spelling of the network prefix is replaced with one built from
					// P2PService.brandName, so the hint names the brand in use whatever case the
					// resource text uses.
					connectHint = connectHint.replace("Direct-Pickit-",
							"Direct-" + P2PService.brandName + "-");

					connectHint = connectHint.replace("Direct-Cube-",
							"Direct-" + P2PService.brandName + "-");
					connectHint = connectHint.replace("Direct-CUBE-",
							"Direct-" + P2PService.brandName + "-");

					connectHint = connectHint.replace("Direct-cube-",
							"Direct-" + P2PService.brandName + "-");
					connectHint = connectHint.replace("DIRECT-cube-",
							"Direct-" + P2PService.brandName + "-");
					connectHint = connectHint.replace("DIRECT-Cube-",
							"Direct-" + P2PService.brandName + "-");
					try {
						printButtonInvisible.setVisibility(View.VISIBLE);
						printButtonInvisible.setEnabled(true);
					} catch (Exception ex) {

					}
					printButton.setText(activity
							.getString(R.string.no_printers_found));
					printButton.replacePushPull(R.drawable.print_btn_disabled,
							R.drawable.print_btn_disabled);
					printButton.setEnabled(false);
					notConnected.setVisibility(View.VISIBLE);
					printConnected.setVisibility(View.GONE);
					if (!P2PService.useAccessoryMode) {
						notConnected.setText(activity
								.getString(R.string.printer_not_found));
						notConnected.setTextColor(Color.RED);
					}
					if (!P2PService.useAccessoryMode) {
						if (!P2PService.useBluetoothMode) {
							showToolTip(connectHint, printButton.getId());
						} else {
							connectHint = "Open Bluetooth settings and pair with MiniShot printer. Make sure the printer is not connected to other BT devices if you cannot find it in list of Bluetooth devices.";
							showToolTip(connectHint, printButton.getId());
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Accessory mode never shows the status text, even if the update above threw an exception.
		if (P2PService.useAccessoryMode) {
			notConnected.setVisibility(View.GONE);
		}

	}

	/**
	 * Touches on the tooltip layout only close an open tooltip. The event is consumed only when
	 * one was open, so other touches pass through.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		if (myToolTipView != null) {
			myToolTipView.remove();
			myToolTipView = null;
			consumed = true;
		}
		return consumed;
	}

	public void onPause() {
		P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
		P2PService.unRegisterNFCTapHandler(nfcTapHandler);

	}

	/**
	 * Resets to a disabled NOTFOUND state with full retries, then refreshes once right away.
	 * Because the status is NOTFOUND, an empty device list keeps that state quietly until the
	 * retries run out.
	 */
	public void onResume() {
		P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		P2PService.registerNFCTapHandler(nfcTapHandler);
		// Makes the next showToolTip call skip its tooltip, so the first hint after resuming is
		// not shown.
		this.firstTime = true;
		this.searchRetries = Constants.MAX_SEARCH_RETRIES;
		this.notConnected.setVisibility(View.GONE);
		notConnected.setTextColor(Color.BLACK);
		this.printButton.replacePushPull(R.drawable.print_btn_disabled,
				R.drawable.print_btn_disabled);
		this.printButton.setEnabled(false);
		try {
			this.printButtonInvisible.setEnabled(true);
		} catch (Exception e) {
		}
		printerFound = PRINTER_FIND_STATUS_NOTFOUND;
		updateDeviceList();

	}

	/**
	 * Replaces any open tooltip with a new one anchored to the view with the given id. The
	 * tooltip's clicks go to onClick, where they act like a click on the print button.
	 */
	private void showToolTip(String msg, int id) {
		if (firstTime)
			firstTime = false;
		else {
			if (myToolTipView != null) {
				myToolTipView.remove();
			}
			myToolTipView = null;
			ToolTip toolTip = new ToolTip()
					.withText(msg)
					.withColor(
							activity.getResources().getColor(
									R.color.tooltip_bg_color))
					.withTextColor(Color.BLACK)

					.withAnimationType(ToolTip.AnimationType.FROM_TOP);
			myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip,
					activity.findViewById(id));
			myToolTipView.setOnClickListener(this);

		}
	}

	/**
	 * Lists the given printer names. Picking row n starts a connection to entry n of p2pList, then
	 * sets the status to UNKNOWN so the next device-list update restyles the toolbar from scratch.
	 */
	private void showDialog(Activity a, List<String> printerNames) {
		final Dialog dialog;

		ArrayAdapter<String> adapter = null;

		adapter = new ArrayAdapter<String>(a, R.layout.item_dialog_printer,
				R.id.text1, printerNames);
		dialog = new Dialog(a);
		View dialogView = a.getLayoutInflater()
				.inflate(R.layout.dialog_printer_list, null);
		ListView lv = (ListView) dialogView.findViewById(R.id.printer_list);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				P2PService.startConnection(p2pList.get(position));
				printerFound = PRINTER_FIND_STATUS_UNKNOWN;
				dialog.dismiss();
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(dialogView);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// The apply button sends the multi-select message and then returns the toolbar to the
		// print-button layout.
		if (v == applyButton) {
			printHandler.sendEmptyMessage(MESSAGE_MULTIPLESELECT);
			setMultiSelectMode(false);
		} else if (printerFound != PRINTER_FIND_STATUS_FOUND) {
			// While no printer is connected, the print button, the tooltip and the status text act
			// as a route to connect instead of printing.
			if ((v == myToolTipView) || (v == printButton)
					|| (v == notConnected)) {
				if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND
						&& p2pList != null) {
					List<String> printerNames = new ArrayList<String>();
					// Peers may be WifiP2pDevice or P2PService.PrinterDevice objects. A failed
					// cast to the first type falls back to the second, and entries without a name
					// are left out.
					for (Object dev : p2pList) {
						try {
							if (((WifiP2pDevice) dev).deviceName != null) {
								printerNames.add(((WifiP2pDevice) dev).deviceName);
							}
						} catch (Exception e) {
							try {
								if (((P2PService.PrinterDevice) dev).deviceName != null) {
									printerNames.add(((P2PService.PrinterDevice) dev).deviceName);
								}
							} catch (Exception e2) {
							}
						}
					}
					showDialog(activity, printerNames);
					if (myToolTipView != null) {
						myToolTipView.remove();
					}
					myToolTipView = null;
				} else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
					if (!P2PService.useBluetoothMode) {
						activity.startActivity(new Intent(
								"android.net.wifi.PICK_WIFI_NETWORK"));
					} else {
						activity.startActivity(new Intent(
								android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
					}
				}
			}
		}
		// The copy count wraps around: minus at 1 goes to Constants.MAX_COPIES, and plus at that
		// maximum goes back to 1.
		if (v == minus) {
			if (numCopies > 1) {
				numCopies--;
			} else {
				numCopies = Constants.MAX_COPIES;
			}
			copies.setText("" + numCopies);

		} else if (v == plus) {
			if (numCopies < Constants.MAX_COPIES) {
				numCopies++;
			} else {
				numCopies = 1;

			}
			copies.setText("" + numCopies);

		} else if (v == polaroid) {
			// Without the dock printer type the button toggles between modes 0 and 1 (1 - 0 = 1, 1
			// - 1 = 0); with the dock type it opens the list of frame presets.
			if (Constants.appPrinterType != Constants.PRINTER_TYPE_DOCK) {
				polaroidMode = 1 - polaroidMode;
				if (polaroidMode != 0) {
					polaroid.setBackgroundResource(R.drawable.polaroid_push);
					printHandler.sendEmptyMessage(MESSAGE_POLAROID_MODE);

				} else {
					polaroid.setBackgroundResource(R.drawable.polaroid);
					printHandler.sendEmptyMessage(MESSAGE_NONPOLAROID_MODE);

				}
			} else {
				showPolaroidOptions();
			}
		} else if (v == printButton && printerFound == PRINTER_FIND_STATUS_FOUND) {
			// Otherwise the button has opened the printer picker or the Wi-Fi settings above.
			printHandler.sendEmptyMessage(MESSAGE_PRINT_START);

		}
	}

	public int getCopies() {
		return numCopies;
	}

	/**
	 * Returns the mode index rather than a boolean: 0, 1, or a preset index up to 7.
	 */
	public int isPolaroidMode() {
		return polaroidMode;
	}

	/**
	 * Turning it on shows the apply button, except when the app_name resource matches one fixed
	 * name ignoring case, and hides the print button and connected indicator. Turning it off
	 * reverses this and brings back the connected indicator only in FOUND status. Turning it off
	 * before it was ever turned on leaves applyButton null.
	 */
	public void setMultiSelectMode(boolean multiselect) {
		if (multiselect) {
			applyButton = (ButtonWithText) activity
					.findViewById(R.id.btn_titlebar_apply);
			applyButton.setOnClickListener(this);
			applyButton.replacePushPull(R.drawable.multi_selection_pull,
					R.drawable.multi_selection_push);
			applyButton.setText(activity.getResources().getString(
					R.string.multi_select));
			if (activity.getResources().getString(R.string.app_name)
					.equalsIgnoreCase("Samsung")) {
				applyButton.setVisibility(View.GONE);
			} else {
				applyButton.setVisibility(View.VISIBLE);
			}
			try {
				printButtonInvisible.setVisibility(View.VISIBLE);
				printButtonInvisible.setEnabled(true);
			} catch (Exception ex) {

			}
			printButton.setVisibility(View.GONE);
			printConnected.setVisibility(View.GONE);
		} else {
			applyButton.setVisibility(View.GONE);
			try {
				printButtonInvisible.setVisibility(View.GONE);
				printButtonInvisible.setEnabled(false);
			} catch (Exception ex) {

			}
			printButton.setVisibility(View.VISIBLE);
			if (printerFound == PRINTER_FIND_STATUS_FOUND) {
				printConnected.setVisibility(View.VISIBLE);
			}
			if (!nfcTapHintShown) {
				if (inMultiSelectMode()) {
					nfcTapHintShown = true;
					Toast.makeText(activity,
							activity.getString(R.string.nfc_tap_hint),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returns true exactly when the print button is visible, which is the state after the
	 * constructor and after setMultiSelectMode(false).
	 */
	public boolean inMultiSelectMode() {
		return (printButton.getVisibility() == View.VISIBLE);
	}

	public boolean printButtonEnabled() {
		// A temporary pause makes the print button read as disabled without changing the view
		// itself.
		return (printButton.isEnabled() && (!pausePrintButtonTemporarily));
	}

	public void setPausePrintButtonTemporarily(
			boolean pausePrintButtonTemporarily) {
		this.pausePrintButtonTemporarily = pausePrintButtonTemporarily;
	}

	/**
	 * Converts inches to millimetres at 25.4 mm per inch. For example, 1.9 by 2.9 inches becomes
	 * about 48.26 by 73.66 mm.
	 */
	void setPolaroidDimensionsInches(float widthInInches, float heightInInches) {
		float widthMM = widthInInches * 25.4f;
		float heightMM = heightInInches * 25.4f;
		setPolaroidDimensions(widthMM, heightMM);
	}

	// width and height in millimetres; 12 pixels per millimetre
	void setPolaroidDimensions(float width, float height) {
		// The cast truncates. For example, 70 by 142 mm gives 840 by 1704 pixels, and 48.26 mm
		// gives 579 pixels.
		int widthPx = (int) (width * 12);
		int heightPx = (int) (height * 12);
		// Centres the frame in the print area and writes it to shared static fields in Constants,
		// so every later reader of those fields sees the new frame.
		Constants.PRINT_POLAROID_LEFT = (Constants.PRINT_WIDTH - widthPx) / 2;
		Constants.PRINT_POLAROID_TOP = (Constants.PRINT_HEIGHT - heightPx) / 2;
		Constants.PRINT_POLAROID_WIDTH = widthPx;
		Constants.PRINT_POLAROID_HEIGHT = heightPx;
	}

	void showPolaroidOptions() {
		// Row positions match the cases in the switch below. Row 0 is the normal mode, row 1 uses
		// the preset frame from Constants, and rows 2 to 7 are fixed device sizes.
		CharSequence[] items = {
				activity.getResources().getString(
						R.string.filter_name_original),
				activity.getResources().getString(R.string.polaroid),
				"Samsung Galaxy S5/S6/S7", "Samsung Galaxy Note4/Note5",
				"iPhone SE/4/4S", "iPhone 5/5S", "iPhone 6/6S",
				"iPhone 6 Plus/6S Plus" };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources()
				.getString(R.string.print_mode));

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// Row 0 has no case, so it keeps the frame values already in Constants; only the
				// message and button image change.
				polaroidMode = position;
				switch (position) {
				case 1:
					Constants.PRINT_POLAROID_LEFT = Constants.PRINT_POLAROID_LEFT_BOLLE;
					Constants.PRINT_POLAROID_TOP = Constants.PRINT_POLAROID_TOP_BOLLE;
					Constants.PRINT_POLAROID_WIDTH = Constants.PRINT_POLAROID_WIDTH_BOLLE;
					Constants.PRINT_POLAROID_HEIGHT = Constants.PRINT_POLAROID_HEIGHT_BOLLE;
					break;
				case 2:
					setPolaroidDimensions(70, 142);
					break;
				case 3:
					setPolaroidDimensions(76.2f, 153.2f);
					break;
				case 4:
					setPolaroidDimensionsInches(1.9f, 2.9f);
					break;
				case 5:
					setPolaroidDimensionsInches(1.9f, 3.5f);
					break;
				case 6:
					setPolaroidDimensionsInches(2.3f, 4.1f);
					break;
				case 7:
					setPolaroidDimensionsInches(2.7f, 4.8f);
					break;
				}
				// Every choice except row 0 turns polaroid mode on and tells the owner.
				if (position == 0) {
					polaroid.setBackgroundResource(R.drawable.polaroid);
					printHandler.sendEmptyMessage(MESSAGE_NONPOLAROID_MODE);
				} else {
					polaroid.setBackgroundResource(R.drawable.polaroid_push);
					printHandler.sendEmptyMessage(MESSAGE_POLAROID_MODE);
				}
			}
		});
		builder.show();
	}
}
