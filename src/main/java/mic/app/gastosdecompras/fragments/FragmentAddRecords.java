/*
 * Builds the screen for entering one income or expense movement, whose sign is fixed per fragment
 * instance and kept in the arguments. onCreateView wires the views, sets the date and time fields
 * to now, and attaches dialogs for the time, the date and the category; the day, month, year,
 * hour, minute and am_pm fields hold the chosen moment between dialogs. Tapping save runs save(),
 * which parses the form and checks it with validations(). It then stores the row through
 * insertMovement() for the selected project, tells the host activity to refresh the balance, and
 * plays a short animation before clearing the form.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.Calendar;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.dialogs.time.TimePickerDialog;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentAddRecords extends Fragment {

    /**
     * Used both as the rotate animation length and as the delay before the toast and the form
     * reset, so the reset happens as the animation ends.
     */
    private static final int SAVE_ANIMATION_DELAY = 250;

    private static final String TAG = "FRAGMENT_ADD_RECORDS";

    private Activity activity;
    private Context context;
    private CustomDialog customDialog;
    private DatabaseV2 database;
    private Functions functions;
    private EditText editAmount;
    private EditText editDescription;
    private TextView textTime;
    private TextView spinnerCategory;
    private TextView textDate;
    private ImageView buttonSave;

    private OnUpdateBalanceListener listener;
    private int day;
    private int month;
    private int year;
    private int hour;
    private int minute;
    private int am_pm;
    private String date;
    private int fk_project;
    private String sign;

    /**
     * The framework uses this constructor when it recreates the fragment; onCreateView then reads
     * the sign back from the arguments.
     */
    public FragmentAddRecords() {
        super(R.layout.fragment_add_records);
    }

    /**
     * Stores the sign in the field and also in the arguments bundle, because onCreateView reads it
     * back from the arguments, which are restored when the framework recreates the fragment
     * through the empty constructor.
     */
    public FragmentAddRecords(String sign) {
        super(R.layout.fragment_add_records);
        this.sign = sign;
        Bundle arguments = new Bundle();
        arguments.putString("sign", sign);
        setArguments(arguments);
    }

    /**
     * Chooses the two user keys from ValidationGetPk. An owner (getOwner() == 1) is saved with its
     * own pk and fk 0. Anyone else is saved with getFk() as pk and its own pk as fk.
     */
    private void insertMovement(double amount, String sign, String description, String date, String time, int fk_category) {
        Log.i(TAG, "insertMovement()");
        int pk, fk;
        ValidationGetPk validationGetPk = new ValidationGetPk(context);

        if (validationGetPk.getOwner() == 1) {
            pk = validationGetPk.getPk();
            fk = 0;
        } else {
            pk = validationGetPk.getFk();
            fk = validationGetPk.getPk();
        }

        database.insertMovement(amount, sign, description, date, time, fk_category, fk_project, pk, fk);

    }

    /**
     * The chosen date and time are kept so consecutive entries reuse them. Only the amount,
     * description and category are cleared, and focus returns to the amount for the next entry.
     */
    private void resetViews() {
        editAmount.setText("");
        editDescription.setText("");
        spinnerCategory.setText(context.getString(R.string.spinner_category));
        editAmount.requestFocus();
    }

    /**
     * The amount text is rounded and parsed before checking, and the category label is turned back
     * into its key for this sign; validations() treats key 0 as no category chosen. Nothing is
     * stored, refreshed or animated unless every check passes.
     */
    private void save() {
        Log.i(TAG, "save()");
        String time;
        String str_amount = functions.roundString(editAmount.getText().toString());
        double amount = functions.strToDouble(str_amount);
        String category = spinnerCategory.getText().toString();
        int fk_category = database.getCategoryPk(category, sign);
        String description = editDescription.getText().toString().trim();

        if (validations(amount, fk_category, description)) {
            time = functions.getTime(hour, minute, am_pm);
            insertMovement(amount, sign, description, date, time, fk_category);
            listener.updateBalance();
            startAnimationSave();
        }
    }

    /**
     * Takes today from Functions and builds the stored yyyy-mm-dd string, padding month and day to
     * two digits, so a month of 3 and a day of 7 are written as 03 and 07.
     */
    private void setDate() {
        day = functions.getDayInteger(functions.getDate());
        month = functions.getMonthInteger(functions.getDate());
        year = functions.getYearInteger(functions.getDate());
        date = year + "-" + functions.doubleDigit(month) + "-" + functions.doubleDigit(day); // Date format yyyy-mm-dd
    }

    /**
     * Calendar.HOUR is on the 12-hour clock (0 to 11) and AM_PM is 0 for AM and 1 for PM, so 14:30
     * is held as hour 2, minute 30, am_pm 1.
     */
    private void setTime() {
        Calendar calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR);
        minute = calendar.get(Calendar.MINUTE);
        am_pm = calendar.get(Calendar.AM_PM);
        textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, am_pm)));
    }

    /**
     * The dialog opens on the current hour, minute and am_pm. In the callback, am_pm is derived
     * from the returned hour through getAmPm, and the label is refreshed from the three fields.
     */
    private void showDialogTime() {
        TimePickerDialog d = TimePickerDialog.newInstance((timePickerDialog, h, m, second) -> {
            hour = h;
            minute = m;
            am_pm = functions.getAmPm(h);
            Log.i(TAG, "time: " + functions.getTime(hour, minute, am_pm));
            textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, am_pm)));
        }, hour, minute, functions.is24HoursMode(), am_pm);
        d.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    /**
     * The toast and the reset run on the main looper after the delay; the reset is skipped when
     * context is null.
     */
    private void startAnimationSave() {
        YoYo.with(Techniques.RotateIn)
                .duration(SAVE_ANIMATION_DELAY)
                .playOn(buttonSave);
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> {
            functions.toast(R.string.message_toast_01);
            if (context != null) {
                resetViews();
            }
        }, SAVE_ANIMATION_DELAY);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one message appears. The
     * order is a zero amount, no category, an apostrophe in the description, more than 100
     * description characters, then more than 20 characters in the raw amount text. For example, an
     * amount of 0 with a 150-character description shows only the amount warning.
     */
    private boolean validations(double amount, int fk_category, String description) {
        Log.i(TAG, "validations()");
        if (amount == 0) {
            functions.toast(R.string.message_attention_01);
            return false;
        } else if (fk_category == 0) {
            functions.toast(R.string.message_attention_02);
            return false;
        } else if (description.contains("'")) {
            functions.toast(R.string.message_attention_19);
            return false;
        } else if (description.length() > 100) {
            customDialog.createDialog(R.string.characters_exceeded,
                    getString(R.string.add_description) + " 100", R.layout.dialog_attention);
            return false;
        } else if (editAmount.length() > 20) {
            customDialog.createDialog(R.string.characters_exceeded,
                    getString(R.string.add_amount) + " 20", R.layout.dialog_attention);
            return false;
        }
        return true;
    }

    /**
     * The host must be an Activity. listener is only assigned when the host also implements
     * OnUpdateBalanceListener; otherwise the failed cast is just logged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
        try {
            listener = (OnUpdateBalanceListener) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "Can not implement FragmentAddRecords listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_records, container, false);
        // requireArguments() throws when no arguments are set, so an instance must carry the sign
        // argument before its view is created.
        sign = requireArguments().getString("sign");
        database = new DatabaseV2(context);
        // The project key is read once per view creation, so each movement saved from this view
        // goes to the project selected at that moment.
        fk_project = database.getSelectedProjectPk();
        customDialog = new CustomDialog(context);
        functions = new Functions(context);

        editAmount = rootView.findViewById(R.id.editAmount);
        editDescription = rootView.findViewById(R.id.editDescription);
        textTime = rootView.findViewById(R.id.textTime);
        textDate = rootView.findViewById(R.id.textDate);
        spinnerCategory = rootView.findViewById(R.id.spinnerCategory);
        ImageView buttonAddCategory = rootView.findViewById(R.id.imageAddCategory);
        buttonSave = rootView.findViewById(R.id.buttonOk);

        setDate();
        setTime();

        textTime.setOnClickListener(v -> showDialogTime());

        textDate.setText(functions.getDateToDisplay(date));
        // The calendar callback replaces the stored date string and derives day, month and year
        // from it again, so the next dialog opens on the chosen date; the time fields are not
        // touched.
        textDate.setOnClickListener(v -> {
            customDialog.showDialogCalendar(textDate, year, month, day, newDate -> {
                Log.i(TAG, "newDate: " + newDate);
                date = newDate;
                day = functions.getDayInteger(date);
                month = functions.getMonthInteger(date);
                year = functions.getYearInteger(date);
            });
        });

        buttonAddCategory.setOnClickListener(v -> customDialog.showDialogCategoryCreate(sign));

        spinnerCategory.setOnClickListener(v -> customDialog.dialogListViewCategories(sign, spinnerCategory));

        buttonSave.setOnClickListener(v -> save());

        return rootView;
    }

    @Override
    public void onDetach() {
        // Cleared so the detached fragment keeps no reference to the host activity.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        new SetAnalytics(context);
    }

}
