/*
 * Base activity that shows one fragment in a fixed container beneath a custom action bar. onCreate
 * inflates the layout from getLayoutResId, replaces the bar's content with the action_bar view,
 * then asks the subclass's createFragment for a fragment only when the container is empty.
 * setTitle also writes the title into that custom bar, since the default title is not shown.
 */
package com.evvirio.neckmassager.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.view.OnFragmentInteractionListener;

public abstract class SingleFragmentActivity extends AppCompatActivity
        implements OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
        }
        final FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment here, so
        // checking first keeps a second copy from being added on top.
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }

    }

    protected abstract Fragment createFragment();

    @LayoutRes
    protected int getLayoutResId() {
        return R.layout.activity_fragment;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void setTitle(@StringRes int titleId) {
        super.setTitle(titleId);
        // The title must be set on the custom bar's own view; the instanceof check skips layouts
        // that lack that TextView.
        final View title = findViewById(R.id.action_bar_title);
        if (title instanceof TextView) {
            ((TextView) title).setText(titleId);
        }
    }
}
