/*
 * Shows the favourite-clients list and lets the user rename a client. The list is loaded when the
 * view is created, on show once the adapter exists, and on refresh. Each load disposes a
 * still-running earlier subscription, so only the latest result reaches the adapter. Renaming
 * starts from the adapter through the EditClientName callback. It asks for a name in a dialog,
 * writes it into the client data and sends that data as Jackson JSON. If the server accepts it,
 * the list is reloaded; results are always handled on the Android main thread.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.taxi.driver.service.rocket.Endpoint;
import am.rocket.driver.taxi.driver.service.rocket.model.clients.ManualClientData;
import am.rocket.driver.taxi.driver.ui.chat.RocketFavouriteClientsListAdapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.regex.Pattern;

import ru.cylevel.cx.utils.Action1;

public class PageFavouriteClients extends CxViewPage implements RocketFavouriteClientsListAdapter.EditClientName {

    private static final String TAG = "___PageFavouriteClients";

    private UIContent _owner;
    private ListView _listView;
    private RocketFavouriteClientsListAdapter _adapter;

    public PageFavouriteClients(UIContent owner, Context context) {
        super(context, R.drawable.ic_clients, R.string.title_page_favourite_clients, "PaymentCards");
        _owner = owner;
    }

    @Override
    public View createView(ViewGroup container) {
        return inflate(container, R.layout.page_favourite_clients);
    }

    private Pattern pattern = Pattern.compile("\\\\");

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);

        _listView = view.findViewById(R.id.listView);
        // Passing this page as the EditClientName handler routes the adapter's edit action to
        // editClientName below.
        _adapter = RocketFavouriteClientsListAdapter.create(view.getContext(), this);
        _listView.setAdapter(_adapter);


        // First load; a later onShow or refresh starts a new load that disposes this one if it has
        // not yet finished.
        reloadFavouriteClients();
    }

    @Override
    public void onShow() {
        super.onShow();
        // A null adapter means the view has not been created yet, so there is no list to fill.
        if (_adapter != null)
            reloadFavouriteClients();
    }

    private Disposable getFavouriteClientsDisposable;

    private void reloadFavouriteClients() {

        // Cancelling the earlier request stops a slower, older response from overwriting newer
        // data in the adapter.
        if (getFavouriteClientsDisposable != null && !getFavouriteClientsDisposable.isDisposed())
            getFavouriteClientsDisposable.dispose();

        Log.e("SDASDASD", "CALLED");

        // No subscribeOn is applied here, so where the request runs depends on Endpoint; results
        // are moved to the main thread because they update the adapter.
        getFavouriteClientsDisposable = Endpoint.getFavouritesClients().observeOn(AndroidSchedulers.mainThread()).subscribe(clients -> {
            _adapter.setData(clients);
        }, err -> {
            Log.e("SDASDASD", String.valueOf(err.getMessage()));
            _owner.showToast("Не удалось обновить список клиентов");

        });

    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void refresh() {
        super.refresh();
        reloadFavouriteClients();
    }

    @Override
    public void editClientName(ManualClientData clientData, Long clientId) {
        // The prompt shows the phone number, or nothing when it is null, and the current inserted
        // name is the default input.
        CxDialogs.inputString(_owner.getActivity(), "write client name " + "\n" + (clientData.getPhone() == null ? "" : clientData.getPhone()),
                clientData.getInserted(),
                new Action1<String>() {
                    @Override
                    public void perform(String name) {

                        // The progress bar is hidden again in both the success and error branches
                        // below.
                        _owner.getActivity().showProgressBar();

                        // The new name is written into clientData itself, and the whole object is
                        // then serialized.
                        clientData.setInserted(name);
                        String json;

                        try {
                            json = new ObjectMapper().writeValueAsString(clientData);
                        } catch (JsonProcessingException e) {
                            // If serialization fails, the request still goes out, with an empty
                            // JSON string.
                            json = "";
                            e.printStackTrace();
                        }


                        // The update runs on the io scheduler and its results return on the main
                        // thread, where the progress bar and toasts are handled.
                        Endpoint.updateFavouriteClientsName(clientId , json).subscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread()).subscribe(client -> {
                                    // successfully updated / saved
                                    _owner.getActivity().hideProgressBar();
                                    _owner.getActivity().showToast("Имя клиента обновлена.");
                                    // Reloading after a save makes the list show the name as
                                    // stored on the server.
                                    reloadFavouriteClients();
                                }, err -> {
                                    // not updated / saved
                                    _owner.getActivity().hideProgressBar();
                                    _owner.getActivity().showToast("Проблема при обновлении.");
                                });
                    }
                }, new Action1<Boolean>() {
                    @Override
                    public void perform(Boolean aBoolean) {

                    }
                });
    }
}
