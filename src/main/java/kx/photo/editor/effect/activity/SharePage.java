/*
 * Shows an edited image passed in as a URI string and lets the user send it through the system
 * share chooser. getInstance stores the string in the arguments, onCreate reads it back, and
 * initView loads it into the preview with Glide. A share click sets a flag; the next onStop clears
 * it and reports onSharePageReturn(true) to the host activity, which onAttach requires to
 * implement the callback interface.
 */
package kx.photo.editor.effect.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.photoeditor.effecttools.R;

public class SharePage extends Fragment implements View.OnClickListener {
	private final static String TAG = "SharePage";
	private final static String IMAGE_DATA_EXTRA = "extra_image_data";
	private Button mShareBtn;
	private ImageView mEditResult;
	private String mImageUri;
	private boolean mIsShared = false;
	private View mContainer;
	private OnSharePageGoHomeListener mListener;

	/**
	 * Implemented by the host activity; this fragment calls it only from onStop, with true, after
	 * a share chooser was opened.
	 */
	public interface OnSharePageGoHomeListener {
		void onSharePageReturn(boolean isShared);
	}

	/**
	 * Keeps the image string in the arguments bundle, so it survives the system recreating the
	 * fragment.
	 */
	public static SharePage getInstance(String imgUrl) {
		SharePage fragment = new SharePage();
		Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imgUrl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUri = (getArguments() != null) ? getArguments().getString(
				IMAGE_DATA_EXTRA) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContainer = inflater.inflate(R.layout.share_page, null);
		initView();
		return mContainer;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails at attach time, not at the first share, when the activity does not implement
			// the callback.
			mListener = (OnSharePageGoHomeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Attach activity must implements OnSharePageGoHomeListener");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Reports once per share click: the flag is cleared before the callback, so later stops
		// without a new share report nothing.
		if (mIsShared) {
			mIsShared = false;
			if (mListener != null) {
				mListener.onSharePageReturn(true);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.share_btn) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("image/*");
			Uri uri = Uri.parse(mImageUri);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// The fragment's tag serves as the chooser title; the flag is set only after the
			// chooser has been started.
			startActivity(Intent.createChooser(sendIntent, getTag()));
			mIsShared = true;
		}
	}

	private void initView() {
		if (mContainer != null) {
			mShareBtn = (Button) mContainer.findViewById(R.id.share_btn);
			mEditResult = (ImageView) mContainer.findViewById(R.id.eidt_pic);
			mShareBtn.setOnClickListener(this);
			mEditResult.setOnClickListener(this);
			// Without an image string the preview stays empty, though both views still get the
			// click listener.
			if (mImageUri != null) {
				Glide.with(this).load(mImageUri).into(mEditResult);
			}
		}
	}

}
