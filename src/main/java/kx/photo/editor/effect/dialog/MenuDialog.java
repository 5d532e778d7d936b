/*
 * Full-screen dialog with two buttons whose exit plays a push-out animation before the window
 * closes. The constructor inflates the layout, loads the animations and wires the buttons, in that
 * order, since the widget wiring reads the inflated view. dismiss and onAnimationEnd work together
 * through isClose: the first dismiss only starts the animation, and when it ends the flag is set
 * and the dialog dismisses for real. The delete button also invokes the removal callback set
 * through setRemoveback.
 */
package kx.photo.editor.effect.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.photoeditor.effecttools.R;

import kx.photo.editor.effect.view.MenuDialogEntity;

public class MenuDialog extends Dialog implements Animation.AnimationListener,
		View.OnClickListener {
	View view;
	private Animation animIn, animOut;
	/**
	 * False while the dialog shows; it becomes true only when the exit animation ends, and that
	 * lets dismiss reach the base class.
	 */
	boolean isClose = false;
	Context context;
	MenuDialogEntity viewEntity;

	public MenuDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		init();
		initAnim();
		initWidget();
	}

	private void init() {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.menu_dialog_layout, null);
			setContentView(view);

			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// Both dimensions match the parent so the dialog window fills the screen.
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(params);
		} else {
			setContentView(view);
		}
	}

	private void initAnim() {
		animIn = AnimationUtils.loadAnimation(context,
				R.anim.push_in);
		animOut = AnimationUtils.loadAnimation(context,
				R.anim.push_out);
		animOut.setAnimationListener(this);
	}

	private void initWidget() {
		viewEntity = new MenuDialogEntity(view);
		viewEntity.calbtn.setOnClickListener(this);
		viewEntity.delbtn.setOnClickListener(this);
	}

	/**
	 * Resets the flag so a reused dialog again animates out before it closes.
	 */
	public void showDialog() {
		view.startAnimation(animIn);
		isClose = false;
		show();
	}

	@Override
	public void dismiss() {
		// play the exit animation first; the real dismiss happens when it ends
		if (isClose) {
			super.dismiss();
		} else {
			view.startAnimation(animOut);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		isClose = true;
		dismiss();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cal:
			dismiss();
			break;
		case R.id.dialog_del:
			dismiss();
			// The callback runs at once, while the exit animation is still playing and before the
			// window is gone.
			if (removeback != null) {
				removeback.remove();
			}
			break;
		}
	}
	

	public interface removeListCallback {
		public void remove();
	}

	private removeListCallback removeback;

	public void setRemoveback(removeListCallback removeback) {
		this.removeback = removeback;
	}
}
