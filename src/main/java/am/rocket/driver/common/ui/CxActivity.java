/*
 * Base activity that routes the volume keys to the ring stream, closes with a result code, shows
 * long toasts from any thread and drives an optional progress overlay found in each layout. The
 * overlay is reference-counted. Each showProgressBar raises a counter and each hideProgressBar
 * lowers it, so the overlay stays visible until every show has been matched by a hide.
 * resetProgressBar drops all pending shows at once.
 */
package am.rocket.driver.common.ui;

import am.rocket.driver.R;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;

public class CxActivity extends Activity
{
    private View          _progressBar;
    private TextView      _progressInfoText;
    /**
     * Number of showProgressBar calls not yet matched by hideProgressBar; the overlay is hidden
     * only when this reaches zero.
     */
    private int           _progressCounter = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // While this activity is in front, the hardware volume keys adjust the ringer stream
        // rather than the default stream.
        setVolumeControlStream(AudioManager.STREAM_RING);

    }

    @Override
    public void setContentView(final int layoutResID)
    {
        super.setContentView(layoutResID);

        // Looked up again for every layout. If a layout has no progress_page, the bar stays null
        // and show/hide/reset do nothing.
        _progressBar = findViewById(R.id.progress_page);
        _progressInfoText = findViewById(R.id.progress_text_info);
    }

    public void close(final boolean success)
    {
        // A caller that started this activity for a result receives RESULT_OK or RESULT_CANCELED
        // from this flag.
        setResult(success ? RESULT_OK : RESULT_CANCELED);

        finish();
    }

    public void showToast(final String text)
    {
        // Posted to the UI thread so that code on background threads can also show a toast.
        runOnUiThread(new Runnable() {
            public void run()
            {
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showToast(final String format, final Object... args)
    {
        // Uses MessageFormat placeholders; for example, format "Order {0}" with argument 12 gives
        // "Order 12".
        showToast(MessageFormat.format(format, args));
    }

    public synchronized void showProgressBar()
    {
        showProgressBar(null);
    }

    public synchronized void showProgressBar(final String info)
    {
        if (hasProgressBar())
        {
            _progressBar.setVisibility(View.VISIBLE);
            // A negative count is treated as zero, so the show after it gives 1; otherwise the
            // count grows, for example from 2 to 3.
            _progressCounter = _progressCounter >= 0 ? _progressCounter + 1 : 1;
            // A show without info passes null, which empties the text line.
            if (_progressInfoText != null)
                _progressInfoText.setText(info);
        }
    }

    public synchronized void hideProgressBar()
    {
        if (hasProgressBar())
        {
            // Extra hides clamp at zero. For example, two shows then three hides leave the counter
            // at 0 and the bar hidden.
            if (_progressCounter > 0)
                --_progressCounter;
            else
                _progressCounter = 0;

            if (_progressCounter == 0)
                _progressBar.setVisibility(View.GONE);
        }
    }

    public void setProgressInfo(final String info)
    {
        if (_progressInfoText != null)
            _progressInfoText.setText(info);
    }

    public synchronized void resetProgressBar()
    {
        // The count is cleared even without a bar, so the next show starts again at 1.
        _progressCounter = 0;
        if (hasProgressBar())
            _progressBar.setVisibility(View.GONE);
    }

    public synchronized boolean isProgressBarVisible()
    {
        return hasProgressBar() && _progressBar.getVisibility() == View.VISIBLE;
    }

    public boolean hasProgressBar()
    {
        return _progressBar != null;
    }

    /**
     * Lets anonymous inner classes such as the toast Runnable reach the activity, where plain this
     * would mean the inner object.
     */
    protected CxActivity getActivity()
    {
        return this;
    }

    /**
     * Does nothing here; subclasses override it.
     */
    public void refreshUI(boolean ui, boolean onUI)
    {

    }

}
