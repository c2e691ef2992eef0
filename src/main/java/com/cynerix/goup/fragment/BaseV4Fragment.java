/*
 * Support-library counterpart to BaseFragment's shared helpers. It keeps a root view that
 * subclasses set and looks up children within it. It also reads the session time zone at
 * construction and returns the locale of the current resource configuration. It binds no listener
 * and has no share or animation support.
 */
package com.cynerix.goup.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cynerix.goup.manager.Session;

import java.util.Locale;
import java.util.TimeZone;

public class BaseV4Fragment extends Fragment {
    protected View view;
    public final String TAG = getClass().getSimpleName();
    protected Context context;
    protected TimeZone timeZone = Session.getInstance().appTimeZone;

    protected View findViewById(int id) {
        return view.findViewById(id);
    }

    public Locale getAPPLocale() {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        resources.getDisplayMetrics();
        Locale locale = config.locale;

        return  locale;
    }

}
