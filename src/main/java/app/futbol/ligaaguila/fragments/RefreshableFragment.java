/*
 * Base for fragments whose content a host can reload on demand.
 */
package app.futbol.ligaaguila.fragments;

import android.support.v4.app.Fragment;

public abstract class RefreshableFragment extends Fragment {

    public abstract void onRefreshFragment();

}
