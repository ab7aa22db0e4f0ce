/*
 * Renders chat messages as list rows. setData swaps the whole contents and notifies the list.
 * getView then fills each row from the message at its position, inflating a row only when the list
 * has none to recycle.
 */
package am.rocket.driver.taxi.driver.ui.chat;

import am.rocket.driver.R;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;

/**
 * Chat messages, each with its time: incoming ones on the left, the driver's own on the right, an
 * alarm in red with its caption.
 */
public class CxMessageListAdapter extends ArrayAdapter<ChatMessage> {

    private LayoutInflater _inflater;
    /**
     * Each adapter owns its formatter, and getView uses it on the calling thread; times use the
     * device's default locale and time zone.
     */
    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

    public static CxMessageListAdapter create(Context context) {
        return new CxMessageListAdapter(context, new ArrayList<ChatMessage>());
    }

    public CxMessageListAdapter(Context context, List<ChatMessage> values) {
        // The -1 resource ids are never used, because getView supplies every row itself.
        super(context, -1, -1, values);
    }

    public void setData(List<ChatMessage> messages) {
        // messages must not be the adapter's own backing list, or clear() empties it before addAll.
        this.clear();
        this.addAll(messages);
        notifyDataSetChanged();
    }

    public LayoutInflater getInflater() {
        // The inflater is looked up once and cached for later rows.
        if (_inflater == null) {
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return _inflater;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        if (row == null) {
            // The layout's root must be a LinearLayout, since getView casts the row to set its
            // alignment.
            row = getInflater().inflate(R.layout.cx_list_item_message, parent, false);
        }

        ChatMessage message = getItem(position);

        String date = message.Date == null ? "" : _dateFormat.format(message.Date);
        // Any type other than a plain message adds its caption after the time, so the date line
        // reads the time, a space, then the caption.
        if (message.MessageType != ChatMessage.Type.Message)
            date = date + " " + ChatMessage.Type.getCaption(message.MessageType);
        ((TextView) row.findViewById(R.id.message_date)).setText(date);
        TextView text = row.findViewById(R.id.message_text);
        text.setText(message.Name);
        // Colour is set for every row, so a recycled alarm row does not stay red.
        text.setTextColor(message.MessageType == ChatMessage.Type.Alarm ? Color.RED : Color.BLACK);
        ((LinearLayout) row).setGravity(message.IsIncoming ? Gravity.START : Gravity.END);

        return row;
    }
}
