/*
 * Lists favourite clients. Each row's name, phone, addresses and edit data come from a JSON string
 * in the client's manual name, which Jackson parses into ManualClientData. Every getView rebinds
 * two listeners. The remove icon opens a confirmation dialog and then calls
 * Endpoint.removeFavouriteClient with the client id. Tapping the name area hands the parsed data
 * and the id to the EditClientName callback given at construction.
 */
package am.rocket.driver.taxi.driver.ui.chat;

import am.rocket.driver.R;
import am.rocket.driver.taxi.driver.service.rocket.Endpoint;
import am.rocket.driver.taxi.driver.service.rocket.model.clients.ClientDriver;
import am.rocket.driver.taxi.driver.service.rocket.model.clients.FavouriteClientList;
import am.rocket.driver.taxi.driver.service.rocket.model.clients.ManualClientData;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public class RocketFavouriteClientsListAdapter  extends ArrayAdapter<ClientDriver> {
    private LayoutInflater _inflater;
    /**
     * Receives name-area taps; it is required at construction and is never replaced.
     */
    private final EditClientName editClientName;

    public interface EditClientName {
        /**
         * Called with the row's parsed (or empty) data and the client id; what happens next is up
         * to the implementer.
         */
        void editClientName(ManualClientData manualClientData, Long clientId);
    }

    public static RocketFavouriteClientsListAdapter create(Context context, EditClientName editClientName) {
        return new RocketFavouriteClientsListAdapter(context, new FavouriteClientList(), editClientName);
    }

    public RocketFavouriteClientsListAdapter(Context context, List<ClientDriver> values, EditClientName editClientName) {
        super(context, -1, -1, values);
        this.editClientName = editClientName;
    }

    /**
     * Replaces the whole list and logs the new size before redrawing.
     */
    public void setData(FavouriteClientList clients) {
        Log.e("_________________", "" + clients.size());
        this.clear();
        this.addAll(clients);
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
            // Passing parent with attachToRoot false gives the row the parent's layout params,
            // while leaving the attaching to the list.
            row = getInflater().inflate(R.layout.rocket_list_item_favourite_client, parent, false);
        }

        ClientDriver client = getItem(position);

        TextView clientName = row.findViewById(R.id.clientName),
                clientPhoneNumber = row.findViewById(R.id.clientPhoneNumber),
                addressFrom = row.findViewById(R.id.addressFrom),
                addressTo = row.findViewById(R.id.addressTo),
                orderDate = row.findViewById(R.id.orderDate);

        LinearLayout clientNameHolder = row.findViewById(R.id.clientNameHolder);
        ImageView removeClient = row.findViewById(R.id.removeClient);

        // Listeners are set again on every call because rows are recycled. Each lambda captures
        // this position's client, so a reused row never acts on its previous item.
        removeClient.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Delete?");
            // By the time the dialog can open, the TextView already holds the masked phone, so the
            // message shows the masked number.
            builder.setMessage("Are you sure you want to delete " + clientPhoneNumber.getText());
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // The removal result is ignored and errors are only printed. The adapter's
                    // list is not changed here, so the row stays until setData is called again.
                    Endpoint.removeFavouriteClient(client.getId()).subscribe(removed -> {}, Throwable::printStackTrace);
                }
            });
            builder.show();
        });

        // Stays empty when there is no stored JSON or it fails to parse, so the row shows no stale
        // data of a recycled row and the edit callback still receives data to fill.
        ManualClientData manualClientData = new ManualClientData();
        if (client.getManualClientName() != null) {
            // A new ObjectMapper is created for every row that has stored JSON.
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                manualClientData = objectMapper.readValue(client.getManualClientName(), ManualClientData.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Fields missing from the JSON leave these views with whatever the empty ManualClientData
        // returns.
        clientName.setText(manualClientData.getInserted());
        StringBuilder builder = new StringBuilder(manualClientData.getPhone() == null ? "" : manualClientData.getPhone());
        // Masks characters 3 to 8, so "0123456789" becomes "012******9". A phone shorter than 9 is
        // cut at index 3 and ends with the mask; one under 3 characters is shown as it is.
        if (builder.length() >= 3)
            builder.replace(3, 9, "******");
        clientPhoneNumber.setText(builder.toString());
        addressFrom.setText(manualClientData.getAddressFrom());
        addressTo.setText(manualClientData.getAddressTo());

        // The lambda needs an effectively final variable, and manualClientData is reassigned
        // above.
        ManualClientData finalManualClientData = manualClientData;
        clientNameHolder.setOnClickListener(v -> {
            editClientName.editClientName(finalManualClientData, client.getId());
        });
        // Month-day-year, formatted with the default locale by a new formatter on each row.
        orderDate.setText(new SimpleDateFormat("MM-dd-yyyy").format(client.getCreateDate()));

        return row;
    }
}
