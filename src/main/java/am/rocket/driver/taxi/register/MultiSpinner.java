/*
 * Shows a list of strings in a dialog when tapped and keeps one selection flag per entry, in
 * single-choice or multi-choice mode. setItems loads the entries, resets the flags and shows a
 * placeholder. performClick then opens the dialog with this object as its click and cancel
 * listener. Item clicks update the flags. Closing the dialog through OK or a cancel reaches
 * onCancel, which shows the chosen names as the spinner's only entry and passes the flags to the
 * listener. In single-choice mode a search box narrows the list, and clicks are mapped from the
 * narrowed list back to positions in the full list.
 */
package am.rocket.driver.taxi.register;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener , DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    /**
     * Receives the flag array itself, indexed by position in the list given to setItems, not by
     * position in a filtered list.
     */
    public interface MultiSpinnerListener { void onItemsSelected(boolean[] selected); }

    private final List<String> items = new ArrayList<>();
    /**
     * Entries currently shown in the single-choice dialog; click positions index this list rather
     * than items.
     */
    private final List<String> itemsFiltered = new ArrayList<>();
    /**
     * Parallel to items and null until setItems runs, so setItems has to come before the dialog is
     * opened.
     */
    private boolean[] selected;
    private boolean multiAllowed;

    private String defaultText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) { super(context); }

    public MultiSpinner(Context context, AttributeSet attrs) { super(context, attrs); }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * One-way switch; it has to be called before performClick for the dialog to be built in
     * multi-choice mode.
     */
    public void setMultiAllowed() { multiAllowed = true; }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        String item = itemsFiltered.get(which);
        Toast.makeText(getContext(), item, Toast.LENGTH_SHORT).show();
        // map the position in the filtered list back to the position in the full list
        for (int i = 0; i < items.size(); i ++ ) { String it = items.get(i); if(it != null && it.equals(item)) { which = i; } }
        // If the same text appears more than once, the last matching position is the one marked.
        selected[which] = true;
        // Clearing every other flag keeps at most one entry selected when multi-choice is off.
        if (!multiAllowed) for (int i = 0; i < selected.length; i ++ ) { if (i != which && selected[i]) { selected[i] = false; } }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        selected[which] = isChecked;
        if (!multiAllowed && isChecked) for (int i = 0; i < selected.length; i++ ) { if (i != which && selected[i]) { selected[i] = false; } }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Runs both for OK and for a back or outside cancel, since OK only calls cancel().
        // Example: items A, B, C with flags false, true, true give the text "B,C"; with no flag
        // set, defaultText is shown.
        List<String> selectedItems = new ArrayList<>();
        for (int i = 0; i < selected.length; i ++  ) { if (selected[i]) { selectedItems.add(items.get(i)); } }
        // A one-element adapter makes the spinner display the summary as its single entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[] {selectedItems.isEmpty() ? defaultText : join(selectedItems)} );
        setAdapter(adapter);
        listener.onItemsSelected(selected);
    }

    @Override
    public boolean performClick()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The multi-choice list starts from the current flags; the single-choice list starts with
        // nothing checked (-1).
        if (multiAllowed) { builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this); }
        else { builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), -1, this); }
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel());
        builder.setOnCancelListener(this);
        AlertDialog dialog = builder.show();
        if (!multiAllowed)
        {
            // single choice: add a search field above the list; the list shown is the whole one
            // again, so the last filter no longer maps its positions
            itemsFiltered.clear(); itemsFiltered.addAll(items);
            EditText filter = new EditText(getContext()); filter.setFocusable(true); filter.setClickable(true); filter.setFocusableInTouchMode(true);
            ((ViewGroup)dialog.getListView().getParent()).addView(filter, 0);
            // Clearing these flags lets the added search field take focus and bring up the soft
            // keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Filtering runs 500 ms after typing stops and finishes on the main thread, where the
            // dialog's list adapter is replaced.
            RxTextView.textChangeEvents(filter)
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(event ->
                    {
                        String text = event.text().toString().toLowerCase();
                        // Case-insensitive substring match; an empty filter keeps every non-null
                        // entry.
                        itemsFiltered.clear(); for (String it : items) { if(it != null && it.toLowerCase().contains(text)) { itemsFiltered.add(it); } }
                        // From here on click positions index itemsFiltered, which onClick maps
                        // back to items.
                        dialog.getListView().setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, itemsFiltered));
                    }, Throwable::printStackTrace);
        }
        return true;
    }

    public void setItems(List<String> items, String allText, MultiSpinnerListener listener)
    {
        this.items.clear(); this.items.addAll(items);
        this.itemsFiltered.clear(); this.itemsFiltered.addAll(items);
        this.defaultText = allText;
        this.listener = listener;
        // Fresh flags, all false, sized to the new list, so earlier selections are dropped.
        selected = new boolean[items.size()];
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[] {allText} );
        setAdapter(adapter);
    }

    /**
     * Comma-separated with no spaces and no trailing comma: ["3", "7"] gives "3,7", and an empty
     * list gives an empty string.
     */
    public static String join(List<String> list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) { builder.append(list.get(i)); if (i != list.size() - 1) { builder.append(","); } }
        return builder.toString();
    }
}
