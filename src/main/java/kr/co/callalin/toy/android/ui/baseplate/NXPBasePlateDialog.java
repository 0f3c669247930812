/*
 * Parses the plate JSON in onCreateDialog, copies the item names into itemList and lays out the
 * title, the close button and the rows through NPPlateAdapter. It picks the portrait or landscape
 * layout by the current orientation and rebuilds it on configuration changes. Taps come back as
 * indexes into plate.items, and onItemClick dispatches on the item's code to another dialog, a
 * view intent, the plate listener, the plate manager, the push settings or a backup request. The
 * params JSON is passed on to the customer-center dialog without being parsed.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.session.NXToySessionManager;
import com.google.gson.Gson;
import com.callalin.npaccount.R;

import java.util.ArrayList;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.model.NXToyBasePlate;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.plate.NXToyPlateManager;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.toy.android.ui.backup.NPDataBackupDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataRestoreDialog;
import kr.co.callalin.toy.android.ui.board.NPCSDialog;
import kr.co.callalin.toy.android.ui.board.NPFAQDialog;
import kr.co.callalin.toy.android.ui.board.NPForumDialog;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyDataBackupResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;

/**
 * The base plate: the plate's items listed under its title. A tapped item opens what its code
 * (NPPlateCodes) names; the game's params go to the customer center as its game meta info.
 */
public class NXPBasePlateDialog extends NPDialogFragment implements NPPlateAdapter.ItemClickListener {
	public static final String TAG = "NXPBasePlateDialog";

	public static final String KEY_PLATE = "plate";
	public static final String KEY_PARAMS = "params";

	/**
	 * Set in onCreateDialog; onItemClick and setLayout both read it, so they work only after the
	 * dialog has been created.
	 */
	private NXToyBasePlate plate;
	/**
	 * Holds the names in the same order as plate.items, so an index reported by the adapter maps
	 * straight back to its item.
	 */
	private ArrayList<String> itemList = new ArrayList<String>();
	/**
	 * Optional. Only the meta item uses it, and without it a tap on that item does nothing.
	 */
	private NPPlateListener plateListener;

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment, so all data
	 * comes in through the arguments.
	 */
	public NXPBasePlateDialog() {
	}

	public static NXPBasePlateDialog newInstance(Activity activity, String plateJson, String paramsJson) {
		NXPBasePlateDialog frag = new NXPBasePlateDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
		args.putString(KEY_PLATE, plateJson);
		args.putString(KEY_PARAMS, paramsJson);
		frag.setArguments(args);
		return frag;
	}

	public void setPlateListener(NPPlateListener plateListener) {
		this.plateListener = plateListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Parsing here keeps plate and itemList filled just before setLayout needs them.
		plate = new Gson().fromJson(getArguments().getString(KEY_PLATE), NXToyBasePlate.class);
		for (NXToyBasePlate.Item item : plate.items) {
			itemList.add(item.name);
		}
		// Uses the orientation of the activity's current configuration, so the first layout
		// matches how the screen is being held.
		setLayout(dialog, getActivity().getResources().getConfiguration().orientation);

		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setContentView replaces the whole layout, and a new adapter rebuilds the rows with the
		// column count for the new orientation.
		setLayout(getDialog(), newConfig.orientation);
	}

	@Override
	public void onItemClick(int selected) {
		// selected is the index NPPlateAdapter reported. It matches plate.items because itemList
		// was built in the same order. A code that matches no branch below does nothing.
		NXToyBasePlate.Item item = plate.items.get(selected);
		Activity activity = getActivity();
		NXLog.debug("plate item : " + item.code);

		if (NPPlateCodes.CODE_NOTICE.equals(item.code)) {
			NPNoticeDialog.newInstance().showDialog(activity, NPNoticeDialog.TAG);
		} else if (NPPlateCodes.CODE_FAQ.equals(item.code)) {
			NPFAQDialog.newInstance().showDialog(activity, NPFAQDialog.TAG);
		} else if (NPPlateCodes.CODE_CUSTOMER_CENTER.equals(item.code)) {
			NPCSDialog.newInstance(getArguments().getString(KEY_PARAMS)).showDialog(activity, NPCSDialog.TAG);
		} else if (NPPlateCodes.CODE_FORUM.equals(item.code)) {
			// Without a forumId the forum's first page (-1) opens.
			String forumId = getMeta(item, NPPlateCodes.META_FORUM_ID);
			// Double.valueOf accepts both "12" and "12.0", so either form of the number yields 12.
			// A missing key gives "" from getMeta and so -1.
			int id = forumId.isEmpty() ? -1 : Double.valueOf(forumId).intValue();
			NPForumDialog.newInstance(id).showDialog(activity, NPForumDialog.TAG);
		} else if (NPPlateCodes.CODE_URL.equals(item.code)) {
			// Opens the URL inside the app, with the item name as the title bar text.
			NPWebDialogTitleBar.newInstance(item.name, getMeta(item, NPPlateCodes.META_URL)).showDialog(activity, NPWebDialogTitleBar.TAG);
		} else if (NPPlateCodes.CODE_URL_EXTERN.equals(item.code)) {
			// Hands the URL to whatever app handles ACTION_VIEW. If no app does, startActivity
			// throws ActivityNotFoundException.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getMeta(item, NPPlateCodes.META_URL))));
		} else if (NPPlateCodes.CODE_META.equals(item.code)) {
			if (plateListener != null) {
				// The whole meta map goes back to the game as JSON, so the game defines which keys
				// it holds.
				plateListener.onMetaItemClick(new Gson().toJson(item.meta));
			}
		} else if (NPPlateCodes.CODE_ACCOUNT.equals(item.code)) {
			NXToyPlateManager.getInstance(activity).showMyAccount(activity, item.name);
		} else if (NPPlateCodes.CODE_GAMEINFO.equals(item.code)) {
			NXToyPlateManager.getInstance(activity).showGameInfo(activity);
		} else if (NPPlateCodes.CODE_TERMS.equals(item.code)) {
			NXToyPlateManager.getInstance(activity).showTermsList(activity, item.name);
		} else if (NPPlateCodes.CODE_PUSH_SETTING.equals(item.code)) {
			// The push and phone labels come from the meta and become "" when their keys are
			// absent.
			NXPPush.showPushSettingDialog(activity, new NXPPushMenuOption(item.name, getMeta(item, NPPlateCodes.META_PUSH_LABEL),
					getMeta(item, NPPlateCodes.META_PHONE_LABEL)), null);
		} else if (NPPlateCodes.CODE_DATA_BACKUP.equals(item.code)) {
			showDataBackup(activity, item.name);
		} else if (NPPlateCodes.CODE_DATA_RESTORE.equals(item.code)) {
			NPDataRestoreDialog.newInstance(item.name).showDialog(activity, NPDataRestoreDialog.TAG);
		}
	}

	/**
	 * Backs up the game data and shows the migration token the server gave for it; an error answer
	 * shows its text.
	 */
	private static void showDataBackup(final Activity activity, final String title) {
		// Static, so it uses only its parameters and the shared session, not this fragment. The
		// request runs asynchronously, and both result dialogs are shown on the given activity.
		NXToyRequest request = NXToyRequestFactory.createRequest(NXToyRequestType.DataBackup, NXToySessionManager.getInstance().getSession());
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				// On success the result is cast to NXToyDataBackupResult, which relies on the
				// result class of the DataBackup request. Any other code shows the server's
				// errorText in a plain alert with one confirm button.
				if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
					NPDataBackupDialog.newInstance(title, ((NXToyDataBackupResult) result).result.mgToken).showDialog(activity, NPDataBackupDialog.TAG);
				} else {
					new AlertDialog.Builder(activity).setMessage(result.errorText)
							.setPositiveButton(NXToyLocaleManager.getInstance().getString(R.string.confirm), null).create().show();
				}
			}
		});
		request.execAsync();
	}

	private static String getMeta(NXToyBasePlate.Item item, String key) {
		// Returns "" both when the meta map is missing and when the key is missing, so callers
		// test isEmpty rather than null.
		return (item.meta != null && item.meta.get(key) != null) ? item.meta.get(key).toString() : "";
	}

	private void setLayout(Dialog dialog, int orientationValue) {
		// Only ORIENTATION_PORTRAIT gets the portrait layout; any other value falls through to the
		// landscape one. NPPlateAdapter, however, uses two columns only for ORIENTATION_LANDSCAPE.
		if (orientationValue == Configuration.ORIENTATION_PORTRAIT) {
			dialog.setContentView(R.layout.plate_portrait);
		} else {
			dialog.setContentView(R.layout.plate_landscape);
		}
		// Stretches the window to fill the screen again after each setContentView.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
		RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

		tvTitle.setText(plate.title);
		// The back button is hidden and only close remains. dismiss() on the fragment removes it
		// from the fragment manager as well as closing the window.
		backBtn.setVisibility(View.GONE);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// A new adapter is made on every layout pass, because setContentView replaced the
		// plate_list that the adapter fills.
		NPPlateAdapter adapter = new NPPlateAdapter(getActivity(), dialog, itemList);
		adapter.setOnItemClickListener(this);
		adapter.setBackground(Color.BLACK);
		adapter.showItem(orientationValue);
	}
}
