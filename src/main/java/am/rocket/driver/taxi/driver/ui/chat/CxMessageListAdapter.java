package am.rocket.driver.taxi.driver.ui.chat;

import am.rocket.driver.R;

import android.content.Context;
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

import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;

/**
 * Chat messages: each with its date, the incoming ones on the left, the driver's own on the
 * right.
 */
public class CxMessageListAdapter extends ArrayAdapter<ChatMessage> {

    private LayoutInflater _inflater;

    public static CxMessageListAdapter create(Context context) {
        return new CxMessageListAdapter(context, new ArrayList<ChatMessage>());
    }

    public CxMessageListAdapter(Context context, List<ChatMessage> values) {
        super(context, -1, -1, values);
    }

    public void setData(List<ChatMessage> messages) {
        // A copy, so that messages may be the adapter's own backing list.
        List<ChatMessage> items = new ArrayList<ChatMessage>(messages);
        this.clear();
        this.addAll(items);
        notifyDataSetChanged();
    }

    public LayoutInflater getInflater() {
        if (_inflater == null)
            _inflater = LayoutInflater.from(getContext());
        return _inflater;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = getInflater().inflate(R.layout.list_item_message, parent, false);
        }

        ChatMessage message = getItem(position);
        TextView date = row.findViewById(R.id.date);
        TextView text = row.findViewById(R.id.text);
        date.setText(message.Date == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(message.Date));
        text.setText(message.MessageType == ChatMessage.Type.Message ? message.Name : ChatMessage.Type.getCaption(message.MessageType) + ": " + message.Name);
        ((LinearLayout) row).setGravity(message.IsIncoming ? Gravity.START : Gravity.END);
        return row;
    }
}
