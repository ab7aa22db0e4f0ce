/*
 * Runs a multi-screen sign-up that collects a phone number, an SMS code, and personal, licence and
 * car details. Each screen is a RegistrationStep, and the activity finishes when nextStep()
 * returns null. onCreate starts a registration request. Its result holds a token, validation
 * patterns and the service, car model and colour lists, and it is cached in a BehaviorSubject so
 * every step can combine with it whenever it arrives. nextStep is the button handler: it disables
 * the button and runs the current step's server call. It then either advances through stepApproved
 * or shows a message and re-enables the button. stepApproved swaps the layout, and setupStep wires
 * the views of the new one.
 */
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

public class RegisterActivity extends FragmentActivity
{
    static { CPInternalLog.init(); }
    private static final String TAG = "___RegisterActivity";

    /**
     * Replays the last start result, or its error, to each later subscriber, so steps that
     * subscribe before or after the request completes see the same value.
     */
    private BehaviorSubject<Endpoint.RegistrationStartResult> lastRegistrationStart = BehaviorSubject.create();
    /**
     * Initial step; onCreate sets its layout.
     */
    private RegistrationStep registrationStep = RegistrationStep.MOBILE_PHONE_GATHERING;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogAndExceptionHandler.register(this, true);

        // The request starts before the layout is set. doOnNext runs on the main thread and checks
        // for null because the current layout may not contain the visible-number view.
        Endpoint.registrationStart().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result ->
                {
                    TextView visiblePhoneNumber = findViewById(R.id.activity_register_t_phone_number_visible);
                    if (visiblePhoneNumber != null) visiblePhoneNumber.setText(result.getVisiblePhoneNumber());
                })
                // A failed start reaches the steps waiting for it, so their buttons come back.
                .subscribe(lastRegistrationStart::onNext, lastRegistrationStart::onError);

        setContentView(registrationStep.contentView());
    }

    public void nextStep(View view)
    {
        // Disabling first stops repeated taps from starting parallel requests; each failure path
        // below enables the button again.
        view.setEnabled(false); view.setClickable(false);
        switch (registrationStep)
        {
            // The phone pattern is tested against the typed part alone, without the visible
            // prefix. A start result other than "OK" or a mismatch becomes an error handled like a
            // failed send. The joined number and the start token go to registrationSmsSend.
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
                // The code is read from activity_register_et_phone_number in this step's layout.
                // An empty code fails the combined stream at once, before any request, so the
                // error handler re-enables the button. Otherwise the code and the token go to
                // registrationSmsValidate.
                Observable.combineLatest(lastRegistrationStart, Observable.just(((TextView)findViewById(R.id.activity_register_et_phone_number)).getText().toString()).flatMap(code -> code.isEmpty() ? Observable.error(new Throwable()) : Observable.just(code)), RegistrationStartResultWithExtraData<String>::new)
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
                // flatMap with a combiner: the inner observable yields the form values, and the
                // combiner pairs them with the start result, so the later steps can read both the
                // token and the array.
                lastRegistrationStart.flatMap(result ->
                {
                    // The callable runs on the main thread, either when the cached result is
                    // replayed on subscribe or when it is delivered after observeOn; the view
                    // reads and colour changes here need that thread.
                    return Observable.fromCallable(() ->
                    {
                        // Every field is checked without stopping at the first failure. All
                        // invalid labels turn red together, and valid ones are reset to black.
                        boolean error = false;
                        String name = ((TextView)findViewById(R.id.activity_register_et_name)).getText().toString();
                        if (name.trim().isEmpty())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_name)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_name)).setTextColor(Color.BLACK);
                        String surname = ((TextView)findViewById(R.id.activity_register_et_sirname)).getText().toString();
                        if (surname.trim().isEmpty())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_sirname)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_sirname)).setTextColor(Color.BLACK);
                        String license = ((TextView)findViewById(R.id.activity_register_et_license)).getText().toString();
                        if (license.trim().isEmpty())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_license)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_license)).setTextColor(Color.BLACK);
                        String licenseValidTo = ((TextView)findViewById(R.id.activity_register_et_licensevalidto)).getText().toString();
                        if (licenseValidTo.trim().isEmpty())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_licensevalidto)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_licensevalidto)).setTextColor(Color.BLACK);
                        // The promo code is optional and is not checked.
                        String promoCode = ((TextView)findViewById(R.id.activity_register_et_promo_code)).getText().toString();
                        // Spinner choices are stored as tags on the labels. String.valueOf turns a
                        // missing tag into "null", which is why that text counts as empty.
                        String carClassIds = String.valueOf(findViewById(R.id.activity_register_t_carclassids).getTag());
                        Log.e(TAG, "carClassIds: " + carClassIds);
                        if (carClassIds.trim().isEmpty() || carClassIds.trim().equals("null"))
                        {
                            ((TextView)findViewById(R.id.activity_register_t_carclassids)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_carclassids)).setTextColor(Color.BLACK);
                        String carNumber = ((TextView)findViewById(R.id.activity_register_et_carnumber)).getText().toString();
                        // The car number also has to match the pattern from the start result;
                        // find() accepts a match anywhere in the text.
                        if (carNumber.trim().isEmpty() || !Pattern.compile(result.getPatternCarNumber()).matcher(carNumber).find())
                        {
                            ((TextView)findViewById(R.id.activity_register_t_carnumber)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_carnumber)).setTextColor(Color.BLACK);
                        String carModelId = String.valueOf(findViewById(R.id.activity_register_t_carmodel).getTag());
                        Log.e(TAG, "carModelId: " + carModelId);
                        if (carModelId.trim().isEmpty() || carModelId.trim().equals("null"))
                        {
                            ((TextView)findViewById(R.id.activity_register_t_carmodel)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_carmodel)).setTextColor(Color.BLACK);
                        String carColorId = String.valueOf(findViewById(R.id.activity_register_t_carcolor).getTag());
                        Log.e(TAG, "carColorId: " + carColorId);
                        if (carColorId.trim().isEmpty() || carColorId.trim().equals("null"))
                        {
                            ((TextView)findViewById(R.id.activity_register_t_carcolor)).setTextColor(Color.RED);
                            error = true;
                        }
                        else ((TextView)findViewById(R.id.activity_register_t_carcolor)).setTextColor(Color.BLACK);
                        // The button is re-enabled here because the filter below drops a failed
                        // form and no error handler runs for it.
                        if (error)
                        {
                            view.setEnabled(true); view.setClickable(true);
                        }
                        // Index 9 carries the OK/NOK flag. Indices 0 to 8 are in the order
                        // registrationFinish takes them after the token.
                        return new String[] { name, surname, license, licenseValidTo, promoCode, carClassIds, carNumber, carModelId, carColorId, error ? "NOK" : "OK" };
                    });
                }, RegistrationStartResultWithExtraData<String[]>::new)
                        .filter(result -> "OK".equals(result.getData()[9]))
                        .flatMap(result -> Endpoint.registrationFinish(result.getToken(), result.getData()[0],  result.getData()[1],  result.getData()[2],  result.getData()[3],  result.getData()[4],  result.getData()[5],  result.getData()[6],  result.getData()[7],  result.getData()[8]))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> stepApproved(), error ->
                        {
                            error.printStackTrace();
                            Toast.makeText(this, "Не удалось завершить регистрацию", Toast.LENGTH_LONG).show();
                            view.setEnabled(true); view.setClickable(true);
                        });
                break;
            case DONE:
                // No request in this step; pressing the button just advances.
                stepApproved();
                break;
        }
    }

    private void stepApproved()
    {
        // Steps advance only through here, and a null next step ends the activity before any
        // layout change.
        registrationStep = registrationStep.nextStep();
        if (registrationStep == null) { finish(); return; }
        else setContentView(registrationStep.contentView());
        // setupStep has to follow setContentView, since its findViewById calls look in the new
        // layout.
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
                // Uses the cached start result, or waits for it, before filling the hint and the
                // three spinners.
                lastRegistrationStart.subscribe(result ->
                {
                    ((EditText)findViewById(R.id.activity_register_et_carnumber)).setHint(result.getVisibleCarNumber());
                    // The calendar is shared by the listener and the picker, so reopening the
                    // picker starts at the last chosen date.
                    final Calendar calendar = Calendar.getInstance();
                    final DatePickerDialog.OnDateSetListener onDateSet = (view, year, monthOfYear, dayOfMonth) ->
                    {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        // Example: day 5 with monthOfYear 2 shows "05/03/" followed by the
                        // four-digit year, since picker months count from zero.
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        ((TextView)findViewById(R.id.activity_register_et_licensevalidto)).setText(new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime()));
                    };
                    findViewById(R.id.activity_register_et_licensevalidto).setOnClickListener(view -> new DatePickerDialog(RegisterActivity.this, onDateSet, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show());
                    List<String> serviceNames = new ArrayList<>();
                    // Blank names are dropped and the others trimmed before they are shown; the
                    // shown entries are kept beside their names, so positions index both.
                    List<Endpoint.Service> services = new ArrayList<>();
                    for (Endpoint.Service service : result.getServices()) if (service.getName() != null && !service.getName().trim().isEmpty()) { serviceNames.add(service.getName().trim()); services.add(service); }
                    List<String> carModelNames = new ArrayList<>();
                    List<Endpoint.CarModel> carModels = new ArrayList<>();
                    for (Endpoint.CarModel carModel : result.getCarModels()) if (carModel.getName() != null && !carModel.getName().trim().isEmpty()) { carModelNames.add(carModel.getName().trim()); carModels.add(carModel); }
                    List<String> colorNames = new ArrayList<>();
                    List<Endpoint.Color> colors = new ArrayList<>();
                    for (Endpoint.Color color : result.getColors()) if (color.getName() != null && !color.getName().trim().isEmpty()) { colorNames.add(color.getName().trim()); colors.add(color); }
                    ((MultiSpinner)findViewById(R.id.activity_register_et_carclassids)).setMultiAllowed();
                    ((MultiSpinner)findViewById(R.id.activity_register_et_carclassids)).setItems(serviceNames, "Не выбраны", selection ->
                    {
                        // Services allow several choices, and each chosen service adds all its
                        // inner ids. For example, a chosen service with inner ids 3 and 7 stores
                        // "3,7" on the label tag that nextStep reads.
                        List<String> selectedIds = new ArrayList<>();
                        for (int i = 0; i < selection.length; i++ )
                            if (selection[i])
                                for (Endpoint.ServiceInner serviceInner : services.get(i).getServices())
                                    selectedIds.add(String.valueOf(serviceInner.getId()));
                        ((TextView)findViewById(R.id.activity_register_t_carclassids)).setTag(MultiSpinner.join(selectedIds));
                    });
                    ((MultiSpinner)findViewById(R.id.activity_register_et_carmodel)).setItems(carModelNames, "Не выбран", selection ->
                    {
                        List<String> selectedIds = new ArrayList<>();
                        // Model and colour spinners stay single-choice, so at most one id is
                        // stored; a flag at position i maps to carModels.get(i).
                        for (int i = 0; i < selection.length; i++ ) if (selection[i]) selectedIds.add(String.valueOf(carModels.get(i).getID()));
                        ((TextView)findViewById(R.id.activity_register_t_carmodel)).setTag(MultiSpinner.join(selectedIds));
                    });
                    ((MultiSpinner)findViewById(R.id.activity_register_et_carcolor)).setItems(colorNames, "Не выбран", selection ->
                    {
                        List<String> selectedIds = new ArrayList<>();
                        // A flag at position i maps to colors.get(i), and the chosen id is stored
                        // on the colour label's tag for nextStep to read.
                        for (int i = 0; i < selection.length; i++ ) if (selection[i]) selectedIds.add(String.valueOf(colors.get(i).getID()));
                        ((TextView)findViewById(R.id.activity_register_t_carcolor)).setTag(MultiSpinner.join(selectedIds));
                    });
                }, Throwable::printStackTrace);
                break;
            case DONE:
                break;
        }
    }

    /**
     * Copies the start result's fields that later steps read, among them the result, the patterns
     * and the token. It also carries the value gathered on the current step: the phone number, the
     * SMS code or the form array.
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
            this.Services = result.getServicesString();
            this.data = data;
        }

        public T getData() { return data; }
    }
}
