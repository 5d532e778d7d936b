/*
 * Stand-in for the filter editor's FilterShowActivity (net.coocent.kximagefilter.filtershow), a
 * whole editor that is not served and not rebuilt: it returns RESULT_OK with the URI it was given.
 */
package net.coocent.kximagefilter.filtershow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FilterShowActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().setData(getIntent().getData()));
        finish();
    }
}
