/*
 * Dialog without a title that inflates the progress_dialog layout as its content when it is
 * created.
 */
package kx.photo.editor.effect.grid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.photoeditor.effecttools.R;

public class ProgressDialog extends Dialog{
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public ProgressDialog(Context context){
        // Only this constructor applies the progress theme, removes the title and blocks dismissal
        // by touching outside.
        super(context, R.style.ProgressDialogTheme);
        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
    }

    public ProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    public ProgressDialog(Context context, int theme){
        super(context, theme);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Inflates using the context given to the constructor.
        mLayoutInflater = LayoutInflater.from(mContext);
        View v = mLayoutInflater.inflate(R.layout.progress_dialog, null);

        setContentView(v);
    }

    @Override
    public View onCreatePanelView(int featureId){
        return super.onCreatePanelView(featureId);
    }
}
