/*
 * Builds a full-screen dialog that shows a game's rating details from a JSON string. newInstance
 * stores the JSON and a theme in the fragment arguments. onCreateDialog parses the JSON with Gson
 * into gameInfo, sets the title, recolors the info table through setGrbRating for the numeric
 * rating, and adds one icon per content field. setGrbRating reads gameInfo, so it may only run
 * after parsing has given a non-null value. The back button is hidden, and the close button
 * dismisses the dialog.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.util.NXGraphicUtil;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.api.result.NXToyGameInfoResult;

/**
 * 게임 정보에 대한 Dialog
 */
public class NPGameInfoDialog extends NPDialogFragment {

    /**
     * Filled in onCreateDialog from the argument JSON. It stays null when that string fails
     * NXStringUtil.isNotNull.
     */
    private NXToyGameInfoResult.ResultSet gameInfo;

    public static final String TAG = "NPGameInfoDialog";
    public static final String KEY_GAME_INFO = "gameInfo";

    /**
     * Keeps the JSON unparsed in the arguments, so it is parsed each time onCreateDialog builds
     * the dialog. The "android:theme" int entry carries the dialog style resource.
     */
    public static NPGameInfoDialog newInstance(String gameInfoString) {
        NPGameInfoDialog gameInfoDialog = new NPGameInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", R.style.ToyDialogTheme);
        bundle.putString(KEY_GAME_INFO, gameInfoString);
        gameInfoDialog.setArguments(bundle);
        return gameInfoDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.game_info);
        // Applied after setContentView so both the width and the height of the window fill the
        // screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final Activity activity = getActivity();

        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

        LinearLayout grbInfoLinearLayout = (LinearLayout) dialog.findViewById(R.id.gameGrbInfo);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        ImageView imgView = (ImageView) dialog.findViewById(R.id.imgAgeRating);

        RelativeLayout backButton = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeButton = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        String gameInfoString = getArguments().getString(KEY_GAME_INFO);
        // A blank or absent argument skips Gson, which leaves gameInfo unchanged.
        if (NXStringUtil.isNotNull(gameInfoString)) {
            gameInfo = (new Gson()).fromJson(gameInfoString, NXToyGameInfoResult.ResultSet.class);
        }
        // Falls back to the literal "Setting" when there is no info or the title fails isNotNull.
        if (gameInfo != null && NXStringUtil.isNotNull(gameInfo.title)) {
            titleTextView.setText(gameInfo.title);
        } else {
            titleTextView.setText("Setting");
        }

        backButton.setVisibility(View.GONE);

        // Only ratings 0, 12, 15, 18 and 99 are handled. Any other value leaves the table colors,
        // rating text and age image as the layout defines them, but the field icons below are
        // still added. Each branch passes the table background, divider color, localized rating
        // label, value text color and menu label color, in that order.
        if (gameInfo == null) {
            // No info: the table keeps the layout's look and no field icons are added.
        } else if (gameInfo.grbRating == 0) {
            // Ratings 0 and 99 use the same green scheme and differ only in their label and image.
            setGrbRating(dialog, "#005500", "#003c00", localeManager.getString(R.string.npres_grbrating_all), "#ffffff", "#80aa80");
            imgView.setImageResource(R.drawable.icon_all_72);
        } else if (gameInfo.grbRating == 12) {
            setGrbRating(dialog, "#000077", "#000056", localeManager.getString(R.string.npres_grbrating_12), "#ffffff", "#8080bb");
            imgView.setImageResource(R.drawable.icon_12_72);
        } else if (gameInfo.grbRating == 15) {
            setGrbRating(dialog, "#ffcc00", "#cca300", localeManager.getString(R.string.npres_grbrating_15), "#000000", "#7f6600");
            imgView.setImageResource(R.drawable.icon_15_72);
        } else if (gameInfo.grbRating == 18) {
            setGrbRating(dialog, "#440000", "#360000", localeManager.getString(R.string.npres_grbrating_18), "#ffffff", "#a28080");
            imgView.setImageResource(R.drawable.icon_18_72);
        } else if (gameInfo.grbRating == 99) {
            setGrbRating(dialog, "#005500", "#003c00", localeManager.getString(R.string.npres_grbrating_test), "#ffffff", "#80aa80");
            imgView.setImageResource(R.drawable.icon_test_72);
        }

        // Evaluates to 0 when gameInfo or its grbField list is null, so the loop is skipped.
        int grbFieldCount = gameInfo == null || gameInfo.grbField == null ? 0 : gameInfo.grbField.size();
        for (int i = 0; i < grbFieldCount; i++) {
            ImageView img = new ImageView(activity);

            int rightMargin = 0;
            // Puts a gap only between icons. For example, with 3 fields, icons 0 and 1 get a 5dp
            // right margin and icon 2 gets 0.
            if (i != grbFieldCount - 1) {
                rightMargin = 5;
            }

            // Each icon is 50dp wide and 58dp tall, converted to pixels for this activity.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(NXGraphicUtil.dipToPix(activity, 50), NXGraphicUtil.dipToPix(activity, 58));
            params.setMargins(0, 0, NXGraphicUtil.dipToPix(activity, rightMargin), 0);
            img.setLayoutParams(params);
            // Matches each field string against the current locale's label strings. A value that
            // matches none of them still adds an ImageView of the same size, but with no image.
            if (gameInfo.grbField.get(i).equals(localeManager.getString(R.string.npres_grbfield_sexuality))) {
                img.setImageResource(R.drawable.icon_sexuality_72);
            } else if (gameInfo.grbField.get(i).equals(localeManager.getString(R.string.npres_grbfield_violence))) {
                img.setImageResource(R.drawable.icon_violence_72);
            } else if (gameInfo.grbField.get(i).equals(localeManager.getString(R.string.npres_grbfield_drug))) {
                img.setImageResource(R.drawable.icon_drug_72);
            } else if (gameInfo.grbField.get(i).equals(localeManager.getString(R.string.npres_grbfield_horror))) {
                img.setImageResource(R.drawable.icon_horror_72);
            } else if (gameInfo.grbField.get(i).equals(localeManager.getString(R.string.npres_grbfield_crime))) {
                img.setImageResource(R.drawable.icon_crime_72);
            } else if (gameInfo.grbField.get(i).equals(localeManager.getString(R.string.npres_grbfield_language))) {
                img.setImageResource(R.drawable.icon_language_72);
            } else if (gameInfo.grbField.get(i).equals(localeManager.getString(R.string.npres_grbfield_gambling))) {
                img.setImageResource(R.drawable.icon_gambling_72);
            }
            grbInfoLinearLayout.addView(img);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    /**
     * Dereferences gameInfo for the title, company and company number, so it needs gameInfo to be
     * non-null. Every color argument goes through Color.parseColor, which throws
     * IllegalArgumentException for a string it cannot parse.
     */
    public void setGrbRating(Dialog dialog, String tableColor, String lineColor, String grbRating, String grbRatingTextColor, String menuTextColor) {

        /*
         * 이용등급기입
         */
        TextView grbRatingTextView = (TextView) dialog.findViewById(R.id.ageRating);
        LinearLayout customerServiceTableLayout = (LinearLayout) dialog.findViewById(R.id.customerservice_table);

        // Recolors all nine divider views with lineColor. tableColor is applied separately to the
        // table background.
        int[] grbLineViewID = new int[]{R.id.grbLine1, R.id.grbLine2, R.id.grbLine3, R.id.grbLine4, R.id.grbLine5, R.id.grbLine6, R.id.grbLine7, R.id.grbLine8, R.id.grbLine9};
        for (int i = 0; i < grbLineViewID.length; i++) {
            View view = dialog.findViewById(grbLineViewID[i]);
            view.setBackgroundColor(Color.parseColor(lineColor));
        }

        customerServiceTableLayout.setBackgroundColor(Color.parseColor(tableColor));
        grbRatingTextView.setText(grbRating);
        grbRatingTextView.setTextColor(Color.parseColor(grbRatingTextColor));

        /*서비스명*/
        TextView serviceTitleTextView = (TextView) dialog.findViewById(R.id.serviceTitle);
        // The value labels (service title, company, company number and rating) share
        // grbRatingTextColor, so they stay readable on the table color, for example black on the
        // yellow 15 table.
        serviceTitleTextView.setText(gameInfo.title);
        serviceTitleTextView.setTextColor(Color.parseColor(grbRatingTextColor));

        /*제공사명*/
        TextView companyNameTextView = (TextView) dialog.findViewById(R.id.companyName);
        companyNameTextView.setText(gameInfo.company);
        companyNameTextView.setTextColor(Color.parseColor(grbRatingTextColor));

        /*사업자등록번호*/
        TextView companyNoTextView = (TextView) dialog.findViewById(R.id.companyNo);
        companyNoTextView.setText(gameInfo.companyNo);
        companyNoTextView.setTextColor(Color.parseColor(grbRatingTextColor));

        /*메뉴*/
        TextView serviceTitleMenuTextView = (TextView) dialog.findViewById(R.id.serviceTitleMenu);
        // The menu labels beside each value take the softer menuTextColor instead of the value
        // color.
        serviceTitleMenuTextView.setTextColor(Color.parseColor(menuTextColor));

        TextView companyNameMenuTextView = (TextView) dialog.findViewById(R.id.companyNameMenu);
        companyNameMenuTextView.setTextColor(Color.parseColor(menuTextColor));

        TextView ageRatingMenuTextView = (TextView) dialog.findViewById(R.id.ageRatingMenu);
        ageRatingMenuTextView.setTextColor(Color.parseColor(menuTextColor));

        TextView companyNoMenuTextView = (TextView) dialog.findViewById(R.id.companyNoMenu);
        companyNoMenuTextView.setTextColor(Color.parseColor(menuTextColor));
    }
}
