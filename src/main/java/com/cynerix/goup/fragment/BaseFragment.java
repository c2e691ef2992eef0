/*
 * Base class for the app's fragments. It holds the inflated root view that subclasses assign,
 * looks up children inside that view, and takes the host activity as its BaseFragmentListener in
 * onAttach. On top of this it sets the title from the session user, spins the sync button while
 * work runs, and shares the screen by email. For sharing, it renders the scroll view's full
 * content to a JPEG and attaches that file. The calls must run in order: the subclass sets view
 * before any lookup, setUpShare runs before the animation methods, and setUpTitleAlphaAnimation
 * runs before start or stop.
 */
package com.cynerix.goup.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.TimeZone;

public class BaseFragment extends Fragment {

    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    public final String TAG = getClass().getSimpleName();
    protected TelephonyManager telephonyManager;
    /**
     * Read from the Session singleton once, when the fragment object is constructed, not when it
     * is attached.
     */
    protected TimeZone timeZone = Session.getInstance().appTimeZone;
    protected View view;
    protected Context mContext;
    /**
     * Subclasses assign this in onCreateView; dumpScreen passes it to AndUtils to find the picture
     * directory.
     */
    protected Context context;
    protected BaseFragmentListener listener;
    protected Button syncButton;
    private Button shareButton;
    private RotateAnimation animation;
    private AlphaAnimation alphaAnimation;

    /**
     * Searches only inside the root view, so it returns nothing useful until a subclass has
     * assigned view.
     */
    protected View findViewById(int id) {
        return view.findViewById(id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement BaseFragmentListener; any other activity makes this
        // cast throw ClassCastException during attach.
        listener = (BaseFragmentListener) activity;
    }

    /**
     * The layout must contain both shareButton and syncButton, or the cast or setOnClickListener
     * fails on a missing view.
     */
    public void setUpShare() {
        shareButton = (Button) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(shareButtonClickListener);
        syncButton = (Button) findViewById(R.id.syncButton);
    }

    protected View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
               listener.onShowMenu();
            }

        }
    };

    private View.OnClickListener shareButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DLog.e(TAG, "share button on click");
            sendEmail();
        }
    };

    public void setUpTitleAlphaAnimation() {
        // Built once and reused, so repeated set-up calls don't replace an animation that is
        // already running.
        if (animation == null) {
            // Makes one counter-clockwise turn about the view's own centre every 2 seconds, at
            // constant speed, restarting forever until it is cancelled.
            animation = new RotateAnimation(0f, -359f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(2000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART);
            animation.setInterpolator(new LinearInterpolator());
        }
    }

    /**
     * Needs setUpShare and setUpTitleAlphaAnimation first; otherwise syncButton or animation is
     * null here.
     */
    public void startTitleAlphaAnimation() {
        syncButton.setAnimation(animation);
        animation.start();
    }

    public void stopTitleAlphaAnimation() {
        syncButton.clearAnimation();
        animation.cancel();
    }

    public Locale getAPPLocale() {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        resources.getDisplayMetrics();
        // The locale comes from the current resource configuration, not from the default JVM
        // locale.
        Locale locale = config.locale;

        return locale;
    }

    /**
     * Sends a JPEG of the screen through the system chooser with ACTION_SEND. Any failure,
     * including one inside dumpScreen, is logged and swallowed, so a tap on share never crashes
     * the fragment.
     */
    protected void sendEmail() {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("image/*");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "a screen capture");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi~");
            Uri uri = Uri.fromFile(dumpScreen());
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(emailIntent, ""+ getResources().getText(R.string.send_mail)));
        } catch (Exception ex) {
            ex.printStackTrace();
            DLog.e(TAG, "sendEmail exception");
        }
    }

    protected File dumpScreen() {
        // render the whole scroll content into a bitmap
        ScrollView panel = (ScrollView) findViewById(R.id.scrollView);
        // The scroll view's first child gives the full content size, including the part scrolled
        // off screen; a zero width or height makes createBitmap throw, which is caught in
        // sendEmail.
        int w = panel.getChildAt(0).getWidth();
        int h = panel.getChildAt(0).getHeight();

        ViewGroup.LayoutParams la = panel.getLayoutParams();
        // Lays the scroll view out at the full content size so that draw() paints every row into
        // the bitmap, not only the visible window.
        panel.layout(0, 0, w, h);
        Bitmap captureBmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(captureBmp);
        panel.draw(c);

        panel.setLayoutParams(la);

        String fileName = "screen_dump";

        // A fixed file name, so each capture deletes and replaces the one before it.
        File picPath = AndUtils.getPictureExternalPathByString(context, fileName);
        if (picPath.exists()) {
            picPath.delete();
        }

        if (captureBmp != null) {
            try {
                OutputStream fout = new FileOutputStream(picPath);
                captureBmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.flush();
                fout.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        // The path is returned even when writing fails, so the attachment may be missing or stale.
        return picPath;
    }

    public void setUpTitle() {
        TextView nameTextView = (TextView) findViewById(R.id.userNameTextView);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Light.otf");
        nameTextView.setTypeface(font);
    }

    public void updateTitle() {
        TextView nameTextView = (TextView) findViewById(R.id.userNameTextView);
        User user = Session.getInstance().user;
        if (user != null) {
            // Shows first and last name joined by one space, and blanks the field when no user is
            // logged in.
            nameTextView.setText(user.firstName + " " + user.lastName);
        } else {
            nameTextView.setText("");
        }
    }

    /**
     * Returns false, meaning the key is not consumed; subclasses override this to handle keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
