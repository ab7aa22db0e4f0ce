package am.rocket.driver.taxi.register;

import am.rocket.driver.R;
import am.rocket.driver.common.utils.CPInternalLog;
import am.rocket.driver.common.utils.LogAndExceptionHandler;
import am.rocket.driver.taxi.driver.service.rocket.Endpoint;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Walks the user through the RegistrationStep sequence, one layout per step. nextStep has the
 * signature of a view click handler.
 */
public class RegisterActivity extends FragmentActivity
{
    static { CPInternalLog.init(); }
    private static final String TAG = "___RegisterActivity";

    /**
     * BehaviorSubject replays the latest registration-start result. Steps that subscribe after the
     * request has finished still receive it.
     */
    private BehaviorSubject<Endpoint.RegistrationStartResult> lastRegistrationStart = BehaviorSubject.create();
    private RegistrationStep registrationStep = RegistrationStep.MOBILE_PHONE_GATHERING;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogAndExceptionHandler.register(this, true);

        // The start request begins once per activity creation, and its result is shared by every
        // step.
        Endpoint.registrationStart().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result ->
                {
                    TextView visiblePhoneNumber = (TextView)findViewById(R.id.activity_register_t_phone_number_visible);
                    // The view exists only in layouts that contain it, so the current step may not
                    // have it.
                    if (visiblePhoneNumber != null) visiblePhoneNumber.setText(result.getVisiblePhoneNumber());
                })
                // A failed start reaches the steps waiting for it, so their buttons come back.
                .subscribe(lastRegistrationStart::onNext, lastRegistrationStart::onError);

        setContentView(registrationStep.contentView());
    }

    public void nextStep(View view)
    {
        // The button is disabled to block double submits. Every failure path below re-enables it.
        view.setEnabled(false); view.setClickable(false);
        switch (registrationStep)
        {
            case MOBILE_PHONE_GATHERING:
                // combineLatest waits for the start result. The number sent is the visible prefix,
                // read once the result has set it, plus the typed part.
                Observable.combineLatest(lastRegistrationStart, Observable.just(((TextView)findViewById(R.id.activity_register_et_phone_number)).getText().toString()), (result, phone) -> new RegistrationStartResultWithExtraData<String>(result, ((TextView)findViewById(R.id.activity_register_t_phone_number_visible)).getText().toString() + phone))
                        .flatMap(result -> "OK".equals(result.getResult()) && Pattern.compile(result.getPatternPhoneNumber()).matcher(((TextView)findViewById(R.id.activity_register_et_phone_number)).getText().toString()).find() ? Observable.just(result) : Observable.error(new Throwable()))
                        .flatMap(result -> Endpoint.registrationSmsSend(result.getData(), result.getToken()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> stepApproved(), error ->
                        {
                            error.printStackTrace();
                            Toast.makeText(this, "Не удалось отправить код", Toast.LENGTH_LONG).show();
                            view.setEnabled(true); view.setClickable(true);
                        });
                break;
            case MOBILE_PHONE_VERIFICATION:
                // Empty input errors out before any request is made.
                Observable.combineLatest(lastRegistrationStart, Observable.just(((TextView)findViewById(R.id.activity_register_et_phone_number)).getText().toString()).flatMap(result -> result.isEmpty() ? Observable.error(new Throwable()) : Observable.just(result)), RegistrationStartResultWithExtraData<String>::new)
                        .flatMap(result -> Endpoint.registrationSmsValidate(result.getData(), result.getToken()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> stepApproved(), error ->
                        {
                            error.printStackTrace();
                            Toast.makeText(this, "Не удалось подтвердить код", Toast.LENGTH_LONG).show();
                            view.setEnabled(true); view.setClickable(true);
                        });
                break;
            case CLIENT_REGISTRATION:
                // The callable reads and recolours views, so it relies on running on the thread
                // that subscribes here, the main thread.
                lastRegistrationStart.flatMap(result ->
                {
                    return Observable.fromCallable(() ->
                    {
                        // Every field is checked, so all invalid labels turn red at once and valid
                        // ones turn black.
                        boolean error = false;
                        String field1name = ((TextView)findViewById(R.id.activity_register_et_name)).getText().toString();
                        if (field1name.trim().isEmpty())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_name)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_name)).setTextColor(Color.BLACK);
                        String field2sirname = ((TextView)findViewById(R.id.activity_register_et_sirname)).getText().toString();
                        if (field2sirname.trim().isEmpty())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_sirname)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_sirname)).setTextColor(Color.BLACK);
                        String field3license = ((TextView)findViewById(R.id.activity_register_et_license)).getText().toString();
                        if (field3license.trim().isEmpty())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_license)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_license)).setTextColor(Color.BLACK);
                        String field4licensevalidto = ((TextView)findViewById(R.id.activity_register_et_licensevalidto)).getText().toString();
                        if (field4licensevalidto.trim().isEmpty())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_licensevalidto)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_licensevalidto)).setTextColor(Color.BLACK);
                        // The promo code is optional and is never validated.
                        String field5promocode = ((TextView)findViewById(R.id.activity_register_et_promo_code)).getText().toString();
                        // A missing tag becomes the string "null" through String.valueOf, hence
                        // the check below. An empty selection tags "".
                        String field5carClassIds = String.valueOf(findViewById(R.id.activity_register_t_carclassids).getTag());
                        Log.e(TAG, "field5carClassIds: " + field5carClassIds);
                        if (field5carClassIds.trim().isEmpty() || field5carClassIds.trim().equals("null"))
                        {
                            ((TextView)findViewById(R.id.activity_register_t_carclassids)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_carclassids)).setTextColor(Color.BLACK);
                        String field6carnumber = ((TextView)findViewById(R.id.activity_register_et_carnumber)).getText().toString();
                        // find() accepts the number if any part of it matches the server pattern.
                        if (field6carnumber.trim().isEmpty() || !Pattern.compile(result.getPatternCarNumber()).matcher(field6carnumber).find())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_carnumber)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_carnumber)).setTextColor(Color.BLACK);
                        String field7carModelId = String.valueOf(findViewById(R.id.activity_register_t_carmodel).getTag());
                        Log.e(TAG, "field7carModelId: " + field7carModelId);
                        if (field7carModelId.trim().isEmpty() || field7carModelId.trim().equals("null"))
                        {
                            ((TextView)findViewById(R.id.activity_register_t_carmodel)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_carmodel)).setTextColor(Color.BLACK);
                        String field8carColorId = String.valueOf(findViewById(R.id.activity_register_t_carcolor).getTag());
                        Log.e(TAG, "field8carColorId: " + field8carColorId);
                        if (field8carColorId.trim().isEmpty() || field8carColorId.trim().equals("null"))
                        {
                            ((TextView)findViewById(R.id.activity_register_t_carcolor)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_carcolor)).setTextColor(Color.BLACK);
                        // Invalid input is dropped by the filter and never reaches the error
                        // handler, so the button is re-enabled here.
                        if (error)
                        {
                            view.setEnabled(true); view.setClickable(true);
                        }
                        // Index 9 carries the OK/NOK flag. Indices 0 to 8 are in the argument
                        // order of registrationFinish.
                        return new String[] { field1name, field2sirname, field3license, field4licensevalidto, field5promocode, field5carClassIds, field6carnumber, field7carModelId, field8carColorId, error ? "NOK" : "OK" };
                    });
                }, RegistrationStartResultWithExtraData<String[]>::new)
                        .filter(result -> "OK".equals(((String[])result.getData())[9]))
                        .flatMap(result -> Endpoint.registrationFinish(result.getToken(), ((String[])result.getData())[0],  ((String[])result.getData())[1],  ((String[])result.getData())[2],  ((String[])result.getData())[3],  ((String[])result.getData())[4],  ((String[])result.getData())[5],  ((String[])result.getData())[6],  ((String[])result.getData())[7],  ((String[])result.getData())[8]))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> stepApproved(), error ->
                        {
                            error.printStackTrace();
                            Toast.makeText(this, "Не удалось завершить регистрацию", Toast.LENGTH_LONG).show();
                            view.setEnabled(true); view.setClickable(true);
                        });
                break;
            case DONE:
                // DONE needs no request and simply advances.
                stepApproved();
                break;
        }
    }

    private void stepApproved()
    {
        // nextStep() returning null means the last step is done, so the activity closes.
        registrationStep = registrationStep.nextStep();
        if (registrationStep == null) { finish(); return; }
        else setContentView(registrationStep.contentView());
        // Runs after setContentView, because it binds views of the new layout.
        setupStep();
    }

    private void setupStep()
    {
        switch (registrationStep)
        {
            case MOBILE_PHONE_GATHERING:
                break;
            case MOBILE_PHONE_VERIFICATION:
                break;
            case CLIENT_REGISTRATION:
                // If the start result already arrived, the BehaviorSubject delivers it
                // immediately.
                lastRegistrationStart.subscribe(result ->
                {
                    ((EditText)findViewById(R.id.activity_register_et_carnumber)).setHint(result.getVisibleCarNumber());
                    // One calendar is shared across picker launches, so the picker reopens at the
                    // last chosen date. Months are 0-based in both Calendar and DatePickerDialog,
                    // so they pass through unchanged.
                    final Calendar myCalendar = Calendar.getInstance();
                    final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) ->
                    {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        ((TextView)findViewById(R.id.activity_register_et_licensevalidto)).setText(new SimpleDateFormat("dd/MM/yyyy").format(myCalendar.getTime()));
                    };
                    findViewById(R.id.activity_register_et_licensevalidto).setOnClickListener(view -> new DatePickerDialog(RegisterActivity.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show());
                    List<String> field5items = new ArrayList<>();
                    // Blank names are dropped and the others trimmed before they are shown; the
                    // shown entries are kept beside their names, so positions index both.
                    List<Endpoint.Service> field5services = new ArrayList<>();
                    for (Endpoint.Service service : result.getServices()) if (service.getName() != null && !service.getName().trim().isEmpty()) { field5items.add(service.getName().trim()); field5services.add(service); }
                    List<String> field7items = new ArrayList<>();
                    List<Endpoint.CarModel> field7carModels = new ArrayList<>();
                    for (Endpoint.CarModel carModel : result.getCarModels()) if (carModel.getName() != null && !carModel.getName().trim().isEmpty()) { field7items.add(carModel.getName().trim()); field7carModels.add(carModel); }
                    List<String> field8items = new ArrayList<>();
                    List<Endpoint.Color> field8colors = new ArrayList<>();
                    for (Endpoint.Color color : result.getColors()) if (color.getName() != null && !color.getName().trim().isEmpty()) { field8items.add(color.getName().trim()); field8colors.add(color); }
                    ((MultiSpinner)findViewById(R.id.activity_register_et_carclassids)).setMultiAllowed();
                    ((MultiSpinner)findViewById(R.id.activity_register_et_carclassids)).setItems(field5items, "Не выбраны", selection ->
                    {
                        List<String> selectedIds = new ArrayList<>();
                        // Each selected service adds the ids of all its inner services. Inner ids
                        // 3 and 7 give the tag "3,7".
                        for (int i = 0; i < selection.length; i++ )
                            if (selection[i])
                                for (Endpoint.ServiceInner serviceInner : field5services.get(i).getServices())
                                    selectedIds.add(String.valueOf(serviceInner.getId()));
                        ((TextView)findViewById(R.id.activity_register_t_carclassids)).setTag(MultiSpinner.join(selectedIds));
                    });
                    ((MultiSpinner)findViewById(R.id.activity_register_et_carmodel)).setItems(field7items, "Не выбран", selection ->
                    {
                        List<String> selectedIds = new ArrayList<>();
                        for (int i = 0; i < selection.length; i++ ) if (selection[i]) selectedIds.add(String.valueOf(field7carModels.get(i).getID()));
                        ((TextView)findViewById(R.id.activity_register_t_carmodel)).setTag(MultiSpinner.join(selectedIds));
                    });
                    ((MultiSpinner)findViewById(R.id.activity_register_et_carcolor)).setItems(field8items, "Не выбран", selection ->
                    {
                        List<String> selectedIds = new ArrayList<>();
                        for (int i = 0; i < selection.length; i++ ) if (selection[i]) selectedIds.add(String.valueOf(field8colors.get(i).getID()));
                        ((TextView)findViewById(R.id.activity_register_t_carcolor)).setTag(MultiSpinner.join(selectedIds));
                    });
                }, Throwable::printStackTrace);
                break;
            case DONE:
                break;
        }
    }

    /**
     * Carries a registration-start result plus one extra value, so the token and patterns travel
     * alongside the data through the Rx chains.
     */
    static class RegistrationStartResultWithExtraData<T> extends Endpoint.RegistrationStartResult
    {
        T data;

        RegistrationStartResultWithExtraData(Endpoint.RegistrationStartResult result, T data)
        {
            this.Result = result.getResult();
            this.Colors = result.getColors();
            this.CarModels = result.getCarModels();
            this.PatternCarNumber = result.getPatternCarNumber();
            this.PatternPhoneNumber = result.getPatternPhoneNumber();
            this.Token = result.getToken();
            // Services is copied through getServicesString rather than getServices.
            this.Services = result.getServicesString();
            this.data = data;
        }

        public T getData() { return data; }
    }
}
