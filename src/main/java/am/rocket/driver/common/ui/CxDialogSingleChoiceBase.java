/*
 * Skeleton for a titled dialog with OK and Cancel buttons, whose body and OK reaction come from
 * subclasses. The constructors fix the title, button captions and cancel callback. onCreate
 * inflates the shared layout, sets the title, calls setupContentView to fill the content area, and
 * then wires the buttons. The cancel callback receives true when the Cancel button was pressed and
 * false when the dialog was cancelled another way, such as with the back key. A null caption hides
 * its button.
 */
package am.rocket.driver.common.ui;

import am.rocket.driver.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.cylevel.cx.utils.Action1;

public abstract class CxDialogSingleChoiceBase extends Dialog
{

    protected final boolean                                  _cancelable;
    protected final String _title;
    protected final SpannableString                          _titleSpannableString;
    protected final Action1<Boolean>                         _cancelAction;
    protected final String                                   _okText;
    protected final String                                   _cancelText;
    protected Button                                         _buttonOk;
    protected Button                                         _buttonCancel;
    protected TextView                                       _textTitle;

    protected CxDialogSingleChoiceBase(Context context, boolean cancelable, String title, Action1<Boolean> cancelAction)
    {
        // The default captions are the Russian words for OK and Cancel.
        this(context, cancelable, title, null, "Ок", "Отмена", cancelAction);
    }

    protected CxDialogSingleChoiceBase(Context context, boolean cancelable, String title, SpannableString spannableString, Action1<Boolean> cancelAction)
    {
        this(context, cancelable, title, spannableString, "Ок", "Отмена", cancelAction);
    }

    protected CxDialogSingleChoiceBase(Context context, boolean cancelable, String title, SpannableString spannableString, String okText, String cancelText, final Action1<Boolean> cancelAction)
    {
        // A cancel listener is installed only when the dialog is cancelable and a callback exists.
        // It reports false, which tells a system cancel apart from a press of the Cancel button.
        super(context, cancelable, cancelable && cancelAction != null ? new OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancelAction.perform(false);
            }
        } : null);
        _cancelable = cancelable;
        _title = title;
        _titleSpannableString = spannableString;
        _cancelAction = cancelAction;
        _okText = okText;
        _cancelText = cancelText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_single_choice);

        _buttonOk = findViewById(R.id.button_ok);
        _buttonCancel = findViewById(R.id.button_cancel);
        
    	_textTitle = findViewById(R.id.alertTitle);
    	
    	// When both are given, the styled title wins over the plain title.
    	if(_titleSpannableString != null) {
    		_textTitle.setText(_titleSpannableString, TextView.BufferType.SPANNABLE);
    	}
    	else {
    		_textTitle.setText(_title);
    	}

        // Runs after the layout and title exist, so subclasses can find contentPanel, and before
        // the buttons are wired.
        setupContentView();

        if (_okText != null)
        {
            _buttonOk.setText(_okText);
            _buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The dialog is closed before the subclass reaction runs.
                    dismiss();
                    onOkClick();
                }
            });
        }
        else
            _buttonOk.setVisibility(View.GONE);

        // The Cancel button is shown only when the dialog is cancelable and has a cancel caption,
        // so a non-cancelable dialog can be left only through OK.
        if (_cancelable && _cancelText != null)
        {
            _buttonCancel.setText(_cancelText);
            _buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                    // true marks a cancel made with the button, as opposed to the false sent by
                    // the cancel listener.
                    if (_cancelAction != null)
                        _cancelAction.perform(true);
                }
            });
        }
        else
            _buttonCancel.setVisibility(View.GONE);
    }

    /**
     * Subclasses inflate their body into the content panel here, during onCreate.
     */
    protected abstract void setupContentView();

    /**
     * Called after OK is pressed and the dialog has been dismissed.
     */
    protected abstract void onOkClick();
}
