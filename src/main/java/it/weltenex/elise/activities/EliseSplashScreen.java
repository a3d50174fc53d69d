/*
 * Shows a splash screen with a custom font title and the rounded launcher icon pulsing, then hands
 * over to EliseActivity. onCreate sets up the views, starts the pulse animation and launches a
 * background thread that waits on its own monitor for up to 5000 ms. A touch (onTouchEvent) wakes
 * that same monitor so the wait ends early. Either way, the thread then finishes this screen and
 * starts EliseActivity.
 */
package it.weltenex.elise.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import it.weltenex.elise.R;
import it.weltenex.elise.utility.RoundImage;

public class EliseSplashScreen extends Activity {

    RoundImage roundedImage;
    ImageView splashImage;

    /**
     * Thread that starts the splash-screen.
     */
    private Thread mSplashThread;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        TextView txt = (TextView) findViewById(R.id.custom_font);
        Typeface font = Typeface.createFromAsset(getAssets(), "customFont.ttf");

        txt.setTypeface(font);

        splashImage = (ImageView) findViewById(R.id.splashScreen);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        roundedImage = new RoundImage(bm);

        splashImage.setImageDrawable(roundedImage);

        final EliseSplashScreen screen = this;
        mSplashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The lock is the anonymous Thread itself, which is the object stored in
                    // mSplashThread, so onTouchEvent's notifyAll on mSplashThread wakes this wait.
                    synchronized (this) {
                        // Splash-screen duration is 5 seconds (5000ms), a touch ends it earlier
                        wait(5000);
                    }
                } catch (InterruptedException ex) {
                }

                // Reached after a timeout, a touch or an interrupt, which is ignored; in each case
                // the splash closes and EliseActivity starts.
                EliseSplashScreen.this.finish();

                // Run next activity
                Intent intent = new Intent();
                intent.setClass(screen, EliseActivity.class);
                startActivity(intent);
            }
        };

        // Views are animated on the UI thread, before the splash thread starts waiting.
        animateLogo();
        mSplashThread.start();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            // notifyAll needs the monitor held, so it synchronizes on the same thread object the
            // splash thread waits on.
            synchronized (mSplashThread) {
                mSplashThread.notifyAll();
            }
        }
        return true;
    }

    private void animateLogo() {
        ImageView logo = (ImageView) findViewById(R.id.splashScreen);
        logo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse));

    }

    private void stopAnimatingLogo() {
        ImageView logo = (ImageView) findViewById(R.id.splashScreen);
        logo.clearAnimation();
    }
}
