/*
 * Builds the address of a web page shown in a titled web dialog. The factory stores the title,
 * base address and a JSON string in the arguments. onCreate turns them into the final address
 * once, and getURL hands that cached value to the base class. When the JSON passes the check, the
 * device model, the OS version and each entry of its questionInfos list are appended as numbered P
 * parameters.
 */
package kr.co.callalin.toy.android.ui.board;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.callalin.npaccount.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.util.NXStringUtil;

public class NPNCSDialog extends NPWebDialogTitleBar {

	public static final String TAG = "NPNCSDialog";
	
	private static final String KEY_EXTRA_DATA = "jsonParams";
	
	/**
	 * Set only by initUrl, so it stays null until onCreate has run.
	 */
	private String url;
	
	public static NPNCSDialog newInstance(String title, String url, String jsonParams) {
		NPNCSDialog dialog = new NPNCSDialog();
		
		Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString("title", title);
        args.putString("url", url);
        args.putString(KEY_EXTRA_DATA, jsonParams);
        dialog.setArguments(args);
        
        return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initUrl();
	}
	
	public void initUrl(){
		
		Bundle arg = getArguments();
		String param = arg.getString(KEY_EXTRA_DATA);
		
		
		
		StringBuilder sb = new StringBuilder();
		sb.append(arg.getString("url", ""));
	
		if(NXStringUtil.isNotNull(param)){
			Gson gson = new Gson();
			Map<String, Object> innerParams = gson.fromJson(param, Map.class);
			List<String> questionParams = (List<String>) innerParams.get("questionInfos");
			// P1: device model, P2: OS version, P3 and on: question values
			sb.append("&P1=");
			sb.append(Uri.encode(Build.MODEL));
			sb.append("&P2=");
			sb.append("Android+");
			sb.append("OS");
			sb.append(Build.VERSION.RELEASE);
			if(questionParams != null){
				// Questions are numbered from P3 in list order. For example, a list of "a b" and
				// "c" adds &P3=a+b&P4=c, because URLEncoder turns spaces into '+'.
				for (int i = 0; i < questionParams.size(); i++) {
					sb.append("&");
					sb.append("P");
					sb.append(i+3);
					sb.append("=");
					try {
						sb.append(URLEncoder.encode(questionParams.get(i), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}

		
		url = sb.toString();
	}
	
	@Override
	public String getURL() {
		return url;
	}
	
}
