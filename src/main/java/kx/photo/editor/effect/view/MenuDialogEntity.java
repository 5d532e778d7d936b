/*
 * Looks up the cancel and delete buttons of an inflated dialog view once, so callers can attach
 * click handlers through these fields.
 */
package kx.photo.editor.effect.view;

import android.view.View;
import android.widget.Button;

import com.photoeditor.effecttools.R;

/**
 * The buttons of menu_dialog_layout.
 */
public class MenuDialogEntity {
    public Button calbtn;
    public Button delbtn;

    public MenuDialogEntity(View view) {
        calbtn = (Button) view.findViewById(R.id.dialog_cal);
        delbtn = (Button) view.findViewById(R.id.dialog_del);
    }
}
