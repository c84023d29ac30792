/*
 * A common abstract parent for the app's support-library fragments, adding nothing to Fragment.
 */
package com.wellaren.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
