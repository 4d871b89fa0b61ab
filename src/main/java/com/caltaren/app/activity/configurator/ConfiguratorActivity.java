/*
 * Runs first-start setup as a sequence of full-screen fragments (screen setup, then internet
 * connection, then an optional intro) shown in one container. The step field records which
 * fragment is current. Next, Back and the hardware back key first change step and currentFragment,
 * then call a slide that commits currentFragment only after the old content has moved off screen.
 * The animating flag is shared by all three handlers and both slides, so only one transition runs
 * at a time. Finishing stores the configured flag, marks the launch and hands over to the login
 * screen.
 */
package com.caltaren.app.activity.configurator;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.caltaren.app.TVApp;
import com.caltaren.app.activity.BaseActivity;
import com.caltaren.app.activity.LoginActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.fragment.configurator.InternetConnectionFragment;
import com.caltaren.app.fragment.configurator.IntroFragment;
import com.caltaren.app.fragment.configurator.ScreenSetupFragment;
import com.caltaren.brtvbox.R;

public class ConfiguratorActivity extends BaseActivity {

    /**
     * Step numbers only tell the fragments apart; the order the user sees is screen setup,
     * internet, then intro.
     */
    private final int stepIntro = 1;

    private final int stepScreenSetup = 2;

    private final int stepInternet = 3;

    /**
     * The view both slides move; it is the same container that commitFragment replaces into.
     */
    private View containerView;

    /**
     * Set by the show methods before each slide and committed by commitFragment, so it names the
     * fragment the next commit puts on screen.
     */
    private Fragment currentFragment;

    private int step;

    /**
     * Set while a slide runs, so further Next or Back presses change no step and start no second
     * animation.
     */
    private boolean animating;

    /**
     * Shared by both legs of every slide, so motion eases out the same way in each direction.
     */
    private DecelerateInterpolator interpolator = new DecelerateInterpolator(TVApp.DECELERATION_TENSION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configurator);

        containerView = findViewById(R.id.vg_configurator_fragment_1);

        // canShowDisplaySettingsFragment returns true, so setup starts at the screen setup step;
        // the else branch would start at the internet step instead.
        if (canShowDisplaySettingsFragment()) {
            showScreenSetupFragment();
        } else {
            showInternetFragment();
        }
        // The first fragment is committed directly, with no slide.
        commitFragment();
    }

    private void showInternetFragment() {
        currentFragment = new InternetConnectionFragment();
        step = stepInternet;
    }

    private void showScreenSetupFragment() {
        currentFragment = new ScreenSetupFragment();
        step = stepScreenSetup;
    }

    private void showIntroFragment() {
        currentFragment = new IntroFragment();
        step = stepIntro;
    }

    public void onNextButtonClick(View v) {
        // While a slide runs the step stays, so it keeps matching the fragment the slide shows.
        if (animating) {
            return;
        }
        // From the intro step Next ends setup. From the internet step it also ends setup when no
        // intro can be shown.
        if (step == stepIntro) {
            finishConfiguration();
        } else if (step == stepScreenSetup) {
            showInternetFragment();
            slideToNext();
        } else if (step == stepInternet) {
            if (canShowIntroFragment()) {
                showIntroFragment();
                slideToNext();
            } else {
                finishConfiguration();
            }
        }
    }

    /**
     * Back from the screen setup step does nothing here; only the hardware back key leaves the
     * activity from that step.
     */
    public void onBackButtonClick(View v) {
        if (animating) {
            return;
        }
        if (step == stepInternet) {
            if (canShowDisplaySettingsFragment()) {
                showScreenSetupFragment();
                slideToPrevious();
            }
        } else if (step == stepIntro) {
            showInternetFragment();
            slideToPrevious();
        }
    }

    @Override
    public void onBackPressed() {
        if (animating) {
            return;
        }
        // Mirrors onBackButtonClick, except that from the screen setup step the default back
        // handling runs and closes the activity.
        if (step == stepInternet) {
            if (canShowDisplaySettingsFragment()) {
                showScreenSetupFragment();
                slideToPrevious();
            }
        } else if (step == stepIntro) {
            showInternetFragment();
            slideToPrevious();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Decodes only the image size, not its pixels, to test that the intro drawable exists and has
     * real content.
     */
    public boolean canShowIntroFragment() {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.setup_intro, o);

            // The intro is offered only on first launch and when the image is more than one pixel
            // wide; a missing resource also counts as no intro.
            return TVApp.getSettings().firstLaunch() && o.outWidth > 1;

        } catch (Resources.NotFoundException nfe) {
            return false;
        }
    }

    public boolean canShowDisplaySettingsFragment() {
        return true;
    }

    /**
     * Starts playback of a fixed stream address through the shared player helper.
     */
    public void onIntroClick(View v) {
        PlayProgramUtil.playUrl(this, "http://203.0.113.10:8088/demo/stream1.ism/stream1.m3u8");
    }

    /**
     * The flag is saved before the login screen starts; finish removes this activity so back from
     * login does not return into setup.
     */
    private void finishConfiguration() {
        TVApp.getSettings().saveBoolean("app_configurated", true);
        TVApp.getSettings().setLaunched();

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void commitFragment() {
        try {
            getFragmentManager().beginTransaction()
                    .replace(R.id.vg_configurator_fragment_1, currentFragment)
                    .commit();
            // Runs the replace at once, so the new fragment's view is in the container before the
            // slide-in leg starts.
            getFragmentManager().executePendingTransactions();

        } catch (Exception ex) {
            // Any failure is printed and then turned into an unchecked exception.
            ex.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * Slides the current content out to the left, swaps fragments, then slides the new one in from
     * the right. With a width of 1280 the container goes from x 0 to -1280, jumps to 1280 after
     * the commit and eases back to 0.
     */
    private void slideToNext() {
        if (!animating) {
            // Raised at once, not on the first frame, so a second press before it starts no
            // second slide.
            animating = true;
            // Read once and reused by both legs, so the jump in the second leg matches the
            // distance of the first.
            final int width = containerView.getWidth();

            containerView.animate().xBy(-width).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Raised already when the slide was asked for. It is cleared only after the
                    // second leg ends or the first leg is cancelled.
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The caller has already changed currentFragment, so this commit shows the new
                    // step.
                    commitFragment();

                    // Placed just past the right edge, so the new fragment enters from the side
                    // opposite to where the old one left.
                    containerView.setX(width);

                    containerView.animate().x(0).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    /**
     * Mirror of slideToNext: the content leaves to the right and the new fragment enters from the
     * left. A 1280-wide container goes from 0 to 1280, jumps to -1280 and eases back to 0.
     */
    private void slideToPrevious() {
        if (!animating) {
            animating = true;
            final int width = containerView.getWidth();

            containerView.animate().xBy(width).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    commitFragment();

                    // Placed past the left edge, opposite to the exit direction.
                    containerView.setX(-width);

                    containerView.animate().x(0).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    @Override
    protected void openTV() {

    }

    @Override
    protected void openVOD() {

    }

    @Override
    protected void openFav() {

    }

    @Override
    protected void openSearch() {

    }
}
