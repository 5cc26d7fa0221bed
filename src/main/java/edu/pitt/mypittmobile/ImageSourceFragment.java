/*
 * Dialog fragment that lists image-source choices, each row showing an icon and a label, and
 * reports the tapped index to a Chooser. newInstance stores the labels in the arguments bundle, so
 * the dialog can be rebuilt from them. The chooser must be set with setChooserPlugin for taps to
 * be reported, and Cancel only logs. Row 0 shows a camera icon and every other row a gallery icon,
 * so the caller's list order matters.
 */
package edu.pitt.mypittmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.pitt.cordova.Chooser;
import edu.pitt.utils.Common;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.LOG;

public class ImageSourceFragment extends DialogFragment {

	private static final String SUFFIX = "ImageSourceFragment";
	/**
	 * Fixed view ids used to find the label and icon inside a recycled row.
	 */
	private static final int TextViewResourceId = 1337;
	private static final int ImageViewResourceId = 1338;
	private Chooser mChooser;
	
	static ImageSourceFragment newInstance(List<String> args) {
		ImageSourceFragment frag = new ImageSourceFragment();
		Bundle b = new Bundle();
		// Stored as a string array under "items", the same key onCreateDialog reads back.
		String[] sargs = args.toArray(new String[0]);
		b.putStringArray("items", sargs);
		frag.setArguments(b);
		return frag;
	}
	
	public void setChooserPlugin(Chooser chooser) {
		this.mChooser = chooser;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] items = this.getArguments().getStringArray("items");
		ImageSourceAdapter adapter = new
				ImageSourceAdapter(this.getActivity(), Arrays.asList(items));
		
		AlertDialog.Builder builder = new
				AlertDialog.Builder(this.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A dialog that Android recreated, after a rotation, has no chooser to answer.
				if (mChooser != null) {
					// Sends the row's zero-based position, matching the order of the list given to
					// newInstance.
					mChooser.sendResponse(which);
				}
			}
		});

		builder.setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				LOG.d(Common.generateTag(SUFFIX), "canceled " + id);
			}
		});
		
		return builder.create();
	}

	private class ImageSourceAdapter extends ArrayAdapter<String> {
		private static final String BUNDLE_KEY = "items";
		
		private Context mContext = null;
		
		public ImageSourceAdapter(Context context, List<String> objects) {
			super(context, 0, objects);
			
			this.mContext = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout ll;
			// Rows are built in code on first use. A recycled convertView is assumed to be a
			// LinearLayout built here, holding both ids.
			if (convertView == null) {
				ll = new LinearLayout(this.mContext);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				// setPadding takes raw pixels, so the spacing does not scale with screen density.
				ll.setPadding(0, 30, 0, 30);
				ll.setGravity(Gravity.LEFT);
				
				ImageView imageView = new ImageView(this.mContext);
				imageView.setId(ImageViewResourceId);
				imageView.setPadding(20, 0, 20, 0);
				
				TextView textView = new TextView(this.mContext);
				textView.setId(TextViewResourceId);
				textView.setTextSize(24);
				textView.setTextColor(Color.parseColor("#616161"));
				
				ll.addView(imageView);
				ll.addView(textView);
			} else {
				ll = (LinearLayout) convertView;
			}
			
			TextView tv = (TextView) ll.findViewById(TextViewResourceId);
			tv.setText(this.getItem(position));
			
			ImageView im = (ImageView) ll.findViewById(ImageViewResourceId);
			// Position 0 always gets the camera icon; every later position gets the gallery icon.
			im.setImageResource(position == 0 ? android.R.drawable.ic_menu_camera : android.R.drawable.ic_menu_gallery);

			return ll;
		}
	}
}
