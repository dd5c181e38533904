/*
 * Decides when to prompt for a rating or a premium offer, and runs the rating bottom sheet for
 * MainActivity. Its persistent state lives in the "review" SharedPreferences: the launch count,
 * first launch time, last prompt times and a no_buy_dialog flag. shouldShowRate is meant to run
 * once per launch, because canShowRate advances the stored count each time and showRatingView
 * builds the sheet when a prompt is due. Either button slides the panel out through
 * startAgainAnim, which then dismisses the dialog; a rating below 4 leads to feedback, and a
 * higher one leads to the store. The dialog is not cancelable, so back presses must be routed to
 * onBackPressed.
 */
package incredible.apps.applock.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RatingBar;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.R;
import incredible.apps.applock.ui.activity.LicenseActivity;
import incredible.apps.applock.ui.activity.MainActivity;

public class AppRater {
    private MainActivity mActivity;
    private BottomSheetDialog mRatingDialog;

    private RatingBar mRatingBar ;
    private View linRate;
    private View btnRateNow;
    /**
     * Holds the launch count after this instance's first canShowRate call and stays -1 until then;
     * the second prompt rule depends on that, and the value is also sent with the log event.
     */
    private int appCount = -1;
    /**
     * True while the slide-out animation runs, so onBackPressed swallows back presses instead of
     * starting the animation again.
     */
    private boolean animating = false;

    public AppRater(MainActivity activity) {
        mActivity = activity;
    }

    private boolean canShowRate()
    {
        SharedPreferences preferences = mActivity.getSharedPreferences("review", Context.MODE_PRIVATE);
        // When no prompt has ever been shown, this defaults to now, which makes the elapsed time
        // about zero, so only the else rule can apply until the first prompt.
        long last_rate_time = preferences.getLong("last_rate_time", System.currentTimeMillis());
        long first_time = preferences.getLong("first_time", 0);
        // The first call records first_time, and canShowPremium measures install age from it.
        if (first_time == 0)
            preferences.edit().putLong("first_time", System.currentTimeMillis()).apply();

        int app_launch_count = preferences.getInt("app_launch_count", 0);
        boolean show = false;
        // Worked example: on a fresh install, stored counts 0 to 4 show nothing, and count 5 shows
        // on an instance's first call and stamps last_rate_time. After more than a day has passed,
        // counts 12, 22 and so on show; within a day of a prompt, only counts 30, 55 and so on can
        // show.
        if ((System.currentTimeMillis() - last_rate_time) > 24 * 60 * 60 * 1000L)
            show = (app_launch_count % 10 == 2);
        else
            show = (app_launch_count % 25 == 5 && appCount < 0);
        // The incremented count is saved whether or not a prompt appears, so every call advances
        // it.
        app_launch_count = app_launch_count + 1;
        appCount = app_launch_count;

        if (show) {
            preferences.edit().putLong("last_rate_time", System.currentTimeMillis()).
                    putInt("app_launch_count", app_launch_count).apply();
            return true;
        } else {
            preferences.edit().putInt("app_launch_count", app_launch_count).apply();
            return false;
        }
    }
    /**
     * Returns false for premium users, once no_buy_dialog is set, or within two days of
     * first_time; otherwise it returns true at most once per 24 hours. Returning true stamps
     * last_premium_time, so a call uses up that day's slot. If first_time was never stored it
     * reads as 0, and the age check passes.
     */
    public boolean canShowPremium()
    {
        if(PreferenceSettings.isPremium())
            return false;
        SharedPreferences preferences = mActivity.getSharedPreferences("review", Context.MODE_PRIVATE);
        boolean shown = preferences.getBoolean("no_buy_dialog", false);
        if ( shown)
            return false;
        //if installed less than 2 days ago then return false
        long first_time = preferences.getLong("first_time", 0);
        if ( (System.currentTimeMillis() - first_time) < 2 * 24 * 60 * 60 * 1000)
            return false;


        long last_rate_time = preferences.getLong("last_premium_time", 0);
        if ((System.currentTimeMillis() - last_rate_time) > 24 * 60 * 60 * 1000L) {
            preferences.edit().putLong("last_premium_time", System.currentTimeMillis()).apply();
            return true;
        } else {
            return false;
        }
    }
    public boolean shouldShowRate() {
        if (canShowRate()) {
            showRatingView();
            return true;
        } else {
            return false;
        }
    }
    /**
     * A second call while the sheet is showing does nothing; the sheet is not cancelable, so back
     * presses reach it only through onBackPressed.
     */
    protected final void showRatingView() {
        if (mRatingDialog != null && mRatingDialog.isShowing())
            return;

        mRatingDialog = new BottomSheetDialog(mActivity, DeviceUtils.isLight(mActivity) ? R.style.AppTheme_Light_BSDialog : R.style.AppTheme_BSDialog);
        mRatingDialog.setContentView(R.layout.dialog_bs_layout_rate);
        mRatingDialog.setCancelable(false);
        mRatingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mRatingDialog.getWindow().setGravity(Gravity.BOTTOM);
        linRate = mRatingDialog.findViewById(R.id.linear_rate);
        btnRateNow = mRatingDialog.findViewById(R.id.btn_rate_now);

        // Rate now stays disabled until the user sets a rating above zero.
        btnRateNow.setEnabled(false);
        mRatingBar = (RatingBar) mRatingDialog.findViewById(R.id.rating_bar);
        ViewCompat.setScaleX(mRatingBar, 0.7f);
        ViewCompat.setScaleY(mRatingBar, 0.7f);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                if (fromUser) {
                    if (rating > 0)
                        btnRateNow.setEnabled(true);
                }
            }
        });
        linRate.setVisibility(View.GONE);
        linRate.setVisibility(View.VISIBLE);

        // Later only slides the panel away; the dialog itself is dismissed when the animation
        // ends.
        mRatingDialog.findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animating = true;
                startAgainAnim(linRate);
            }
        });
        btnRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rating is read before the bar is disabled and shrunk. After 2000 ms the
                // panel slides out, and the stored value picks feedback for ratings below 4 and
                // the store for 4 or more.
                final float value = mRatingBar.getRating();
                mRatingDialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
                mRatingDialog.findViewById(R.id.tv_rate_title).setVisibility(View.GONE);
                mRatingDialog.findViewById(R.id.rel_bottom).setVisibility(View.INVISIBLE);

                animating = true;
                mRatingBar.setEnabled(false);

                ViewCompat.setScaleX(mRatingBar, 0.35f);
                ViewCompat.setScaleY(mRatingBar, 0.35f);
                onLog(value);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAgainAnim(linRate);
                        if (value < 4)
                            feedback();
                        else
                            rates();
                    }
                }, 2000);

            }
        });
        mRatingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Clearing the field lets the next showRatingView build a fresh sheet, and tells
                // onBackPressed that no sheet is showing.
                mRatingDialog = null;
            }
        });
        mRatingDialog.show();
    }

    /**
     * Sends a review_feedback event through the activity's logEvent, carrying the launch count,
     * the rating as text and the premium state.
     */
    private void onLog(float value)
    {
        Bundle params = new Bundle();
        params.putInt("appcount", appCount);
        params.putString("rating", value + "");
        params.putString("premium", PreferenceSettings.isPremium() ? "PREMIUM" : "NOT PREMIUM");

        mActivity.logEvent("review_feedback", params);
    }
    /**
     * With a network connection, opens LicenseActivity in feedback mode under request code 201.
     * Otherwise it opens an email chooser with a prefilled recipient and subject under request
     * code 200, and ignores any failure to start it.
     */
    private void feedback() {
        if ( IncAppLockApp.isNetworkAvailable(mActivity)) {
            final Intent intent=new Intent(mActivity, LicenseActivity.class);
            intent.putExtra("feedback", true);
            intent.putExtra("title", "Send Feedback");
            mActivity.startActivityForResult(intent,  201);
        }
        else {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@applock.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Improvement suggestions for " + mActivity.getString(R.string.app_name));

                mActivity.startActivityForResult(Intent.createChooser(emailIntent, "Send feedback via"), 200);
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Tries the store app's market URI first; if starting it throws, for example because nothing
     * handles that scheme, it opens the web details page for the same package id.
     */
    protected void rates() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(rateIntent);
        } catch (Exception e) {

            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id="
                            + mActivity.getPackageName()));
            mActivity.startActivity(rateIntent);
        }
    }

    /**
     * Slides the view left by its own full width over 300 ms. When the animation ends it hides the
     * view, clears animating, dismisses the dialog and drops linRate, so a later call with linRate
     * passes null and returns at once.
     */
    private void startAgainAnim(final View view) {
        if (view == null)
            return;
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                animating = false;

                if (mRatingDialog != null)
                    mRatingDialog.dismiss();
                linRate = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);

    }


    /**
     * Returns true when the back press is consumed: during an animation, or when a sheet or a
     * visible panel exists, in which case the slide-out starts. It returns false so the activity
     * can handle the press itself.
     */
    public boolean onBackPressed() {

        if (animating)
            return true;

        if (mRatingDialog != null && mRatingDialog.isShowing()) {
            startAgainAnim(linRate);

            return true;
        } else if (linRate != null && linRate.getVisibility() == View.VISIBLE) {
            startAgainAnim(linRate);

            return true;
        }
        return false;
    }
}
