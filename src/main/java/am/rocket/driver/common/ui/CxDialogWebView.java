/*
 * Dialog that renders an HTML string in a WebView above the shared OK and Cancel buttons.
 * showWithContent builds and shows it in one call. OK dismisses it and then runs the optional
 * no-argument callback.
 */
package am.rocket.driver.common.ui;

import am.rocket.driver.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;

import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.Action1;

public class CxDialogWebView extends CxDialogSingleChoiceBase
{
    private final String _content;
    private final Action0 _okAction;
    private WebView _webView;

    public static CxDialogWebView showWithContent(Context context, boolean cancelable, String title, String content, Action0 okAction, Action1<Boolean> cancelAction)
    {
        // Uses the default OK and Cancel captions.
        return showWithContent(context, cancelable, title, "Ок", "Отмена", content, okAction, cancelAction);
    }

    public static CxDialogWebView showWithContent(Context context, boolean cancelable, String title, String okText, String cancelText, String content, Action0 okAction, Action1<Boolean> cancelAction)
    {
        CxDialogWebView dialogWebView = new CxDialogWebView(context, cancelable, title, content, okText, cancelText, okAction, cancelAction);
        // The dialog is already showing when it is returned; its content is loaded in onCreate
        // through setupContentView.
        dialogWebView.show();
        return dialogWebView;
    }

    protected CxDialogWebView(Context context, boolean cancelable, String title, String content, String okText, String cancelText, Action0 okAction, Action1<Boolean> cancelAction)
    {
        super(context, cancelable, title, null, okText, cancelText, cancelAction);
        _okAction = okAction;
        _content = content;
    }

    @Override
    protected void setupContentView()
    {
        LinearLayout frame_content = findViewById(R.id.contentPanel);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.dialog_web_view, frame_content);

        _webView = findViewById(R.id.webView);
        // The null check covers a layout without a webView view; the content is rendered as UTF-8
        // HTML.
        if (_webView != null)
            _webView.loadDataWithBaseURL("", _content, "text/html", "UTF-8", "");
    }

    @Override
    protected void onOkClick()
    {
        // The dialog closes before the callback runs; a null callback just closes it.
        dismiss();
        if (_okAction != null)
            _okAction.perform();
    }

}
