/*
 * Shows a full-screen dialog that lists term titles and opens the chosen term's text page in a web
 * dialog. newInstance stores the theme and title in the arguments. The caller then passes the
 * terms to setTermsList, which fills itemList in the same order as termsList, so an index clicked
 * in NPPlateAdapter maps back to its term. setLayout builds the content when the dialog is created
 * and again on each orientation change, picking the portrait or landscape layout.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.model.NXToyTerm;

public class NPTermsListDialog extends NPDialogFragment implements NPPlateAdapter.ItemClickListener {
	public static final String TAG = "NPTermsListDialog";

	public static final String KEY_TITLE = "title";

	/**
	 * Indexed by the adapter's click position in onItemClick, so it has to be set before the user
	 * can click an item.
	 */
	private List<NXToyTerm> termsList;
	private ArrayList<String> itemList = new ArrayList<String>();

	public NPTermsListDialog() {
	}

	public static NPTermsListDialog newInstance(String title) {
		NPTermsListDialog frag = new NPTermsListDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
		args.putString(KEY_TITLE, title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		setLayout(dialog, getActivity().getResources().getConfiguration().orientation);

		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Dialog dialog = getDialog();

		setLayout(dialog, newConfig.orientation);
	}

	@Override
	public void onItemClick(int selected) {
		// selected indexes termsList directly, which works because itemList was filled from
		// termsList in the same order. For termID 7 the URL becomes the page server URL +
		// "/term/text/7".
		NXToyTerm term = termsList.get(selected);
		String url = NXToyRequestType.getPageServerURL() + "/term/text/" + term.termID;

		NPWebDialogTitleBar termsDialog = NPWebDialogTitleBar.newInstance(term.title, url);
		termsDialog.show(getActivity().getFragmentManager(), "NPWebDialogTitleBar");
	}

	public void setTermsList(List<NXToyTerm> termsList) {
		if (termsList != null) {
			this.termsList = termsList;

			// Each title is appended to itemList, so item i shown by the adapter is term i. A null
			// list leaves itemList untouched and stores an empty termsList.
			for (NXToyTerm term : termsList) {
				itemList.add(term.title);
			}
		} else {
			this.termsList = new ArrayList<NXToyTerm>();
		}
	}

	private void setLayout(Dialog dialog, int orientationValue) {
		if (orientationValue == Configuration.ORIENTATION_PORTRAIT) {
			dialog.setContentView(R.layout.plate_portrait);
		} else {
			dialog.setContentView(R.layout.plate_landscape);
		}
		// setContentView replaces the whole view tree, so the title, buttons and adapter below are
		// bound again on every call, including after rotation.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
		RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);
		String title = getArguments().getString(KEY_TITLE);

		tvTitle.setText(title);
		backBtn.setVisibility(View.GONE);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		NPPlateAdapter adapter = new NPPlateAdapter(getActivity(), dialog, itemList);
		adapter.setOnItemClickListener(this);
		adapter.setBackground(Color.BLACK);
		adapter.showItem(orientationValue);
	}
}
