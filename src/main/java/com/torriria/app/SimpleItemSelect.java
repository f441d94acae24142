/*
 * Adapts a one-method OnPick callback to a Spinner item-selected listener, passing only the
 * position and ignoring the nothing-selected event.
 */
package com.torriria.app;

import android.view.View;
import android.widget.AdapterView;

/** Spinner 的简单回调适配器（避免到处写匿名 OnItemSelectedListener）。 */
public class SimpleItemSelect implements AdapterView.OnItemSelectedListener {

    public interface OnPick { void onPick(int position); }

    private final OnPick pick;

    public SimpleItemSelect(OnPick pick) {
        this.pick = pick;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A null pick would throw here on the first selection.
        pick.onPick(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
