/*
 * Builds and shows the app's dialogs and popups for one Activity: messages, about, permission
 * help, the plan prompt, picking, creating and deleting categories, and a month-grid date picker.
 * Each dialog is made by buildDialog or buildDialogList, which already show it while the activity
 * is alive, so callers wire its views on a dialog that is usually already visible. The calendar
 * keeps its state in instance fields shared by showDialogCalendar and updateDialogCalendar, so a
 * second calendar opened from the same instance overwrites the first one's state. Category and
 * delete flows go through DatabaseV2 and report back through the OnUpdatedDate and OnFinished
 * callbacks.
 */
package mic.app.gastosdecompras.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityBilling;
import mic.app.gastosdecompras.adapters.AdapterCategories;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.json.Delete;

public class CustomDialog {
    private static final String TAG = "CUSTOM_DIALOG";
    /**
     * Request codes for showDialogPermission: only PERMISSION_ACCOUNT selects the account texts,
     * and any other value gets the backup texts.
     */
    public static final int PERMISSION_BACKUPS = 1001;
    public static final int PERMISSION_ACCOUNT = 1002;

    private final Activity activity;
    private final Context context;
    private final Functions functions;
    /**
     * currentDate holds the selected day as year, month and day joined by slashes, and is what the
     * calendar hands back; name keeps the last category picked in the list dialog.
     */
    private String currentDate, name;
    /**
     * currentDay, currentMonth and currentYear are the selected date; month and year are the month
     * on screen, which previous and next change without touching the selection. Months are 1 to 12
     * here.
     */
    private int currentDay, currentMonth, currentYear, month, year;
    private List<TextView> listTextView;
    /**
     * textLastCell is the cell that now carries the highlight, kept so that the next click can
     * clear it.
     */
    private TextView textMonth, textDate, textCompleteDate, textLastCell;

    public interface OnUpdatedDate {
        void updated(String date);
    }

    public interface OnFinished {
        void finished(boolean value);
    }

    /**
     * The context must be an Activity, because the cast fails for any other context; dialogs and
     * startActivity both go through it.
     */
    public CustomDialog(Context context) {
        this.activity = (Activity) context;
        this.context = context;
        functions = new Functions(context);
    }

    /**
     * Returns the plan label shown in the about dialog. When not logged in, only hasPlan decides
     * between professional and free. When logged in, it reads the subscription row: finish equal
     * to 0 gives the monthly plan label, any other value falls back to hasPlan choosing basic or
     * free, and a missing row gives free.
     */
    private String getTypeUser() {
        String type;

        Utilities utilities = new Utilities(context);
        boolean isLogged = utilities.isLogged();

        if (!isLogged) {
            if (functions.hasPlan())
                type = functions.getstr(R.string.professional);
            else
                type = functions.getstr(R.string.free);
        } else {
            DatabaseV2 dat = new DatabaseV2(context);
            Cursor cursor = dat.getCursorByPk(utilities.getFkSubscription(), "subscriptions", "pk_subscription");

            if (cursor.moveToFirst()) {
                @SuppressLint("Range") int finish = dat.getInteger(cursor, "finish");
                if (finish == 0)
                    type = functions.getstr(R.string.monthly_plan_title);
                else {
                    if (functions.hasPlan())
                        type = functions.getstr(R.string.basic_title);
                    else
                        type = functions.getstr(R.string.free);
                }
            } else
                type = functions.getstr(R.string.free);
        }

        return type;
    }

    /**
     * Chooses the manual page from the language string resource; any value other than spanish or
     * portuguese keeps the English page. The page opens in whatever app handles ACTION_VIEW.
     */
    private void openLink() {
        String language = functions.getstr(R.string.language);
        String url = "https://manual.example/shopping-expenses/manual/?lang=en";

        if (language.equals("spanish"))
            url = "https://manual.example/gastos-de-compras/manual/";
        if (language.equals("portuguese"))
            url = "https://manual.example/despesas-de-compras/manual/?lang=pt-br";

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Gives column headings their first three characters, so "Monday" becomes "Mon"; names shorter
     * than three characters are returned as they are.
     */
    private String shortDay(String day) {
        if (day.length() >= 3)
            return day.substring(0, 3);
        else
            return day;
    }

    /**
     * Reached when a category list has no rows. Confirming opens the create dialog for the same
     * origin and then closes this one.
     */
    private void showDialogCategoryConfirm(final String origin) {
        final Dialog dialog = buildDialog(R.layout.dialog_confirm);

        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        TextView text = dialog.findViewById(R.id.textBody);
        text.setText(context.getString(R.string.question_new_category));

        buttonOk.setOnClickListener(view -> {
            showDialogCategoryCreate(origin);
            dialog.dismiss();
        });

        buttonClose.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Plays the slide-out animation on the row, then after the animation_delete_delay resource
     * shows the deleted toast and calls the listener with true. The listener waits on that delay,
     * not on the end of the animation, so the delay value decides when callers refresh.
     */
    private void startAnimationDelete(View view, final OnFinished listener) {
        Animation animationDelete = AnimationUtils.loadAnimation(context, R.anim.left_out);
        view.startAnimation(animationDelete);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            showMessageDeleted();
            listener.finished(true);
        }, context.getResources().getInteger(R.integer.animation_delete_delay));
    }

    private void updateDialogCalendar() {
        Log.i(TAG, "updateDialogCalendar");

        Calendar calendar = Calendar.getInstance();
        // The fields hold months as 1 to 12 while Calendar counts from 0, hence month - 1. Day 1
        // is set so that DAY_OF_WEEK below gives the weekday of the first.
        calendar.set(year, month - 1, 1);

        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Empty cells before the first day, according to its weekday
        int offsetDays = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Worked example: if the 1st falls on a Wednesday, DAY_OF_WEEK is 4 and the offset is 3,
        // so cells 0 to 2 stay hidden, cell 3 shows 1, a 31-day month fills cells 3 to 33, and
        // cells 34 to 41 are hidden.
        int day = 1;
        String date = "";

        // Outside 1 to 12 the heading stays empty; the previous and next buttons keep month inside
        // that range.
        if (month >= 1 && month <= 12) {
            String monthName = functions.getElementFromResource(month - 1, R.array.months);
            date = monthName + ", " + year;
        }

        textMonth.setText(date);

        for (int i = 0; i < listTextView.size(); i++) {
            TextView cell = listTextView.get(i);

            // INVISIBLE keeps each hidden cell's space, so the 7-column grid keeps its shape
            // whatever the offset.
            if (i < offsetDays || day > daysInMonth) {
                cell.setText("");
                cell.setVisibility(View.INVISIBLE);
            } else {
                calendar.set(year, month - 1, day);
                cell.setVisibility(View.VISIBLE);
                cell.setText(String.valueOf(day));
                // Cells are reused for every month shown, so a highlight left from an earlier
                // redraw is cleared before it is decided again.
                cell.setBackgroundResource(0);

                // Only the month that holds the selected date gets a highlight; this also
                // refreshes the full-date text and records the cell for later clearing.
                if (day == currentDay && month == currentMonth && year == currentYear) {
                    currentDate = year + "/" + functions.doubleDigit(month) + "/" + functions.doubleDigit(day);
                    textCompleteDate.setText(functions.getCompleteDate(currentDate));

                    cell.setBackgroundResource(R.drawable.oval_focused_day);
                    textLastCell = cell;
                }

                // A click selects that day in the month on screen, reading the number back from
                // the cell text. Each redraw sets a new listener on every visible cell.
                cell.setOnClickListener(view -> {
                    currentDay = functions.strToInt(cell.getText().toString());
                    currentMonth = month;
                    currentYear = year;
                    currentDate = currentYear + "/" + functions.doubleDigit(currentMonth) + "/" + functions.doubleDigit(currentDay);
                    textCompleteDate.setText(functions.getCompleteDate(currentDate));

                    // Clears the old highlight first, which may sit in a cell that now shows
                    // another month; then the clicked cell takes it.
                    textLastCell.setBackgroundResource(0);

                    cell.setBackgroundResource(R.drawable.oval_focused_day);
                    textLastCell = cell;
                });

                day++;
            }
        }
    }

    /**
     * Sets the window animation, content and cancelable flag, gives phones a full-width window
     * while tablets keep the layout's own width, and shows the dialog if the activity is still
     * alive. A RuntimeException from show is sent to Crashlytics instead of being thrown. If
     * getWindow returns null, no content view is set and the dialog comes back unshown.
     */
    public Dialog buildDialog(int layout) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.windowAnimations = R.style.DialogAnimation;

            dialog.setContentView(layout);
            dialog.setCancelable(true);

            if (!functions.isTablet()) {
                int width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            if (!(activity == null || activity.isFinishing())) {
                try {
                    dialog.show();
                } catch (RuntimeException exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
        }

        return dialog;
    }

    /**
     * Like buildDialog but without the animation style, and the content view is set before the
     * window check, so the layout is in place even when getWindow returns null.
     */
    public Dialog buildDialogList(int layout) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layout);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        if (window != null) {
            if (!functions.isTablet())
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            if (!(activity == null || activity.isFinishing())) {
                try {
                    dialog.show();
                } catch (RuntimeException exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
        }

        return dialog;
    }

    /**
     * The width comes from the anchor's layout params, which may be one of the MATCH_PARENT or
     * WRAP_CONTENT constants rather than pixels; in landscape it becomes half the anchor's
     * measured width. The content is set later by displayPopup.
     */
    public PopupWindow buildPopupWindow(View view) {
        int width = view.getLayoutParams().width;

        if (functions.isLandscape())
            width = view.getMeasuredWidth() / 2;

        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(width);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);

        return popupWindow;
    }

    /**
     * idMessage is a string resource for the first line and customMessage fills the second. The
     * layout must contain textLine1, textLine2 and buttonOk, or the setText calls fail.
     */
    public void createDialog(final int idMessage, String customMessage, int custom_layout) {
        if (activity.isFinishing())
            return;

        final Dialog dialog = buildDialog(custom_layout);
        final TextView textLine1 = dialog.findViewById(R.id.textLine1);
        final TextView textLine2 = dialog.findViewById(R.id.textLine2);
        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);

        textLine1.setText(functions.getstr(idMessage));
        textLine2.setText(customMessage);
        buttonOk.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Lists the categories for origin. A pick writes the name into textView and keeps it in name.
     * A null or empty cursor leads to the create-category prompt instead.
     */
    public void dialogListViewCategories(final String origin, final TextView textView) {
        final DatabaseV2 database = new DatabaseV2(context);
        final Cursor cursor = database.getCursorCategories(origin);

        if (cursor != null && cursor.moveToFirst()) {
            final Dialog dialog = buildDialogList(R.layout.dialog_listview);

            final ListView listView = dialog.findViewById(R.id.listView);
            AdapterCategories arrayAdapter = new AdapterCategories(context, cursor, database);
            listView.setAdapter(arrayAdapter);

            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The adapter is built on this same cursor, so the clicked position is also the
                // cursor row.
                cursor.moveToPosition(position);
                name = database.getString(cursor, "category_name");
                textView.setText(name);
                // The cursor is closed when a pick is made, and the dialog holding the adapter is
                // dismissed together with it.
                cursor.close();
                dialog.dismiss();
            });
        } else {
            showDialogCategoryConfirm(origin);
        }
    }

    /**
     * Aligns the popup's right edge with the anchor's right edge: x equals anchor width minus
     * content width, so an anchor of 600 px and a list of 400 px give an offset of 200.
     */
    public void displayPopup(PopupWindow popupWindow, View view, ListView listView) {
        popupWindow.setContentView(listView);
        View contentView = popupWindow.getContentView();
        popupWindow.showAsDropDown(view, view.getWidth() - contentView.getMeasuredWidth(), 0);
    }

    /**
     * Falls back to "1.0" when the package lookup throws, and records the exception.
     */
    public String getVersion() {
        String version = "1.0";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return version;
    }

    public void showDialogAbout() {
        if (activity.isFinishing())
            return;

        final Dialog dialog = buildDialog(R.layout.dialog_about);
        final ImageView imageLogo = dialog.findViewById(R.id.imageAbout);
        final ImageView imagePremium = dialog.findViewById(R.id.imagePremium);
        final TextView textName = dialog.findViewById(R.id.textAppName);
        final TextView textVersion = dialog.findViewById(R.id.textVersion);
        final TextView textLink = dialog.findViewById(R.id.textWebSite);
        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);

        Handler handler = new Handler(Looper.getMainLooper());
        // After one second the logo bounces in, and the premium badge is shown and animated only
        // when hasPlan is true.
        handler.postDelayed(() -> {
            YoYo.with(Techniques.BounceIn).duration(1000).playOn(imageLogo);
            if (functions.hasPlan()) {
                imagePremium.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.BounceIn).duration(500).playOn(imagePremium);
            }
        }, 1000);

        // Shows the version name and the plan label joined by a dash.
        String version = getVersion() + " - " + getTypeUser();

        textName.setText(R.string.app_name);
        textVersion.setText(version);

        textLink.setOnClickListener(view -> openLink());

        buttonOk.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Takes the starting date with month as 1 to 12, sets both the selection and the month on
     * screen from it, and builds the grid. OK, or a tap on the full-date text, writes the display
     * form into textView and passes currentDate to the listener. Close drops the selection.
     */
    public void showDialogCalendar(TextView textView, int year, int month, int day, final OnUpdatedDate listener) {
        Log.i(TAG, "Calendar()");

        textDate = textView;
        currentDate = year + "/" + functions.doubleDigit(month) + "/" + functions.doubleDigit(day);
        currentDay = day;
        currentMonth = month;
        currentYear = year;
        this.month = month;
        this.year = year;

        List<String> listScaleDays = functions.getListFromResource(R.array.week_days);
        listTextView = new ArrayList<>();

        // 42 cell ids, six rows of seven. Their order has to match the cell index that
        // updateDialogCalendar uses for offset and day.
        Integer[] integers = new Integer[]{
                R.id.r1c1, R.id.r1c2, R.id.r1c3, R.id.r1c4, R.id.r1c5, R.id.r1c6, R.id.r1c7,
                R.id.r2c1, R.id.r2c2, R.id.r2c3, R.id.r2c4, R.id.r2c5, R.id.r2c6, R.id.r2c7,
                R.id.r3c1, R.id.r3c2, R.id.r3c3, R.id.r3c4, R.id.r3c5, R.id.r3c6, R.id.r3c7,
                R.id.r4c1, R.id.r4c2, R.id.r4c3, R.id.r4c4, R.id.r4c5, R.id.r4c6, R.id.r4c7,
                R.id.r5c1, R.id.r5c2, R.id.r5c3, R.id.r5c4, R.id.r5c5, R.id.r5c6, R.id.r5c7,
                R.id.r6c1, R.id.r6c2, R.id.r6c3, R.id.r6c4, R.id.r6c5, R.id.r6c6, R.id.r6c7
        };

        List<Integer> idsTextViews = new ArrayList<>(Arrays.asList(integers));

        // The fields are already set when this returns, but no dialog is built for a finishing
        // activity.
        if (activity.isFinishing())
            return;

        final Dialog dialog = buildDialog(R.layout.dialog_calendar);
        textCompleteDate = dialog.findViewById(R.id.textDate);

        final ImageView buttonPrevious = dialog.findViewById(R.id.buttonLeft);
        final ImageView buttonNext = dialog.findViewById(R.id.buttonRight);

        textMonth = dialog.findViewById(R.id.textMonth);

        final TextView textScaleSunday = dialog.findViewById(R.id.h1);
        final TextView textScaleMonday = dialog.findViewById(R.id.h2);
        final TextView textScaleTuesday = dialog.findViewById(R.id.h3);
        final TextView textScaleWednesday = dialog.findViewById(R.id.h4);
        final TextView textScaleThursday = dialog.findViewById(R.id.h5);
        final TextView textScaleFriday = dialog.findViewById(R.id.h6);
        final TextView textScaleSaturday = dialog.findViewById(R.id.h7);

        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        // Index 0 of week_days labels the first column, which updateDialogCalendar treats as
        // Sunday because DAY_OF_WEEK counts Sunday as 1.
        textScaleSunday.setText(shortDay(listScaleDays.get(0)));
        textScaleMonday.setText(shortDay(listScaleDays.get(1)));
        textScaleTuesday.setText(shortDay(listScaleDays.get(2)));
        textScaleWednesday.setText(shortDay(listScaleDays.get(3)));
        textScaleThursday.setText(shortDay(listScaleDays.get(4)));
        textScaleFriday.setText(shortDay(listScaleDays.get(5)));
        textScaleSaturday.setText(shortDay(listScaleDays.get(6)));

        for (int i = 0; i < idsTextViews.size(); i++) {
            TextView cell = dialog.findViewById(idsTextViews.get(i));
            listTextView.add(cell);
        }

        // Steps back one month and wraps the year: month 1 of year Y becomes month 12 of Y−1. The
        // selection stays as it was.
        buttonPrevious.setOnClickListener(view -> {
            if (this.month > 1) {
                this.month--;
            } else {
                this.month = 12;
                this.year--;
            }

            updateDialogCalendar();
        });

        // Steps forward one month and wraps the year: month 12 of year Y becomes month 1 of Y+1.
        buttonNext.setOnClickListener(view -> {
            if (this.month < 12) {
                this.month++;
            } else {
                this.month = 1;
                this.year++;
            }

            updateDialogCalendar();
        });

        // Tapping the full-date text confirms the selection just as OK does.
        textCompleteDate.setOnClickListener(view -> {
            textDate.setText(functions.getDateToDisplay(currentDate));
            listener.updated(currentDate);
            dialog.dismiss();
        });

        buttonOk.setOnClickListener(view -> {
            textDate.setText(functions.getDateToDisplay(currentDate));
            listener.updated(currentDate);
            dialog.dismiss();
        });

        buttonClose.setOnClickListener(view -> dialog.dismiss());

        // The grid is filled before show so that the first frame already shows the month.
        updateDialogCalendar();
        dialog.show();
    }

    /**
     * Trims the input. Names with an apostrophe are refused with an attention dialog before they
     * reach the quoted SQL literal, and an empty name gets a field error. Otherwise a name already
     * used in the current subscription, in any letter case, gives a toast, and a new one is
     * inserted for origin and the dialog closes.
     */
    public void showDialogCategoryCreate(final String origin) {
        final Dialog dialog = buildDialog(R.layout.dialog_edit_category);
        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);
        final EditText editCategory = dialog.findViewById(R.id.editCategory);

        buttonOk.setOnClickListener(view -> {
            String category = editCategory.getText().toString().trim();

            if (category.contains("'"))
                createDialog(R.string.message_apostrophe_category, "", R.layout.dialog_attention);
            else {
                if (!category.isEmpty()) {
                    DatabaseV2 database = new DatabaseV2(context);
                    Utilities utilities = new Utilities(context);
                    String query = "SELECT * FROM categories WHERE category_name = '" + category + "' COLLATE NOCASE AND fk_subscription = " + utilities.getFkSubscription();
                    Cursor cursor = database.getCursor(query);

                    // COLLATE NOCASE makes a name that differs only in letter case count as a
                    // duplicate.
                    if (cursor.moveToFirst()) {
                        Toast.makeText(context, R.string.category_duplicate, Toast.LENGTH_SHORT).show();
                        cursor.close();
                    } else {
                        new DatabaseV2(context).insertCategory(category, origin);
                        dialog.dismiss();
                    }
                } else {
                    editCategory.setError(context.getString(R.string.empty_fields));
                }
            }
        });

        buttonClose.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Relies on buildDialog having shown the dialog, since show is not called here. "movements"
     * deletes the movement row. "categories" sets the category's delete flag to 1 and, when logged
     * in, also sends the deletion through Delete. Any other value deletes nothing but still closes
     * the dialog and runs the animation and the listener.
     */
    public void showDialogDelete(final String fromActivity, final int primaryKey, final View rowView, final OnFinished listener) {
        Log.i(TAG, "showDialogDelete()");

        final Dialog dialog = buildDialog(R.layout.dialog_confirm);
        final DatabaseV2 database = new DatabaseV2(context);

        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);
        final TextView line1 = dialog.findViewById(R.id.textBody);

        line1.setText(R.string.message_question_01);

        buttonClose.setOnClickListener(view -> dialog.dismiss());

        final Delete delete = new Delete(context);

        buttonOk.setOnClickListener(view -> {
            switch (fromActivity) {
                case "movements":
                    database.deleteMovement(primaryKey);
                    break;
                case "categories":
                    database.setDelete("categories", primaryKey, "pk_category", 1);

                    Utilities utilities = new Utilities(context);
                    boolean isLogged = utilities.isLogged();

                    if (isLogged)
                        delete.jsonDeleteCategories(primaryKey);

                    break;
            }

            dialog.dismiss();
            startAnimationDelete(rowView, listener);
        });
    }

    /**
     * Only PERMISSION_ACCOUNT changes the texts from the backup defaults. Resolve opens this app's
     * page in system settings, where the user can grant the permission.
     */
    public void showDialogPermission(int request_code) {
        String title = functions.getstr(R.string.message_information_07);
        String message = functions.getstr(R.string.message_information_08);

        if (request_code == PERMISSION_ACCOUNT) {
            title = functions.getstr(R.string.message_permission_account_01);
            message = functions.getstr(R.string.message_permission_account_02);
        }

        final Dialog dialog = buildDialog(R.layout.dialog_permissions);

        TextView textTitle = dialog.findViewById(R.id.textLine1);
        TextView textMessage = dialog.findViewById(R.id.textLine2);

        textTitle.setText(title);
        textMessage.setText(message);

        Button buttonResolve = dialog.findViewById(R.id.buttonResolve);
        Button buttonClose = dialog.findViewById(R.id.buttonClose);

        buttonResolve.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);

            activity.startActivity(intent);
            dialog.dismiss();
        });

        buttonClose.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    public void showDialogPlanRequired() {
        if (activity.isFinishing())
            return;

        final Dialog dialog = buildDialog(R.layout.dialog_plan_required);
        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        buttonOk.setOnClickListener(new PlanRequiredClickListener(this, dialog));
        buttonClose.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Opens the billing screen with a bottom-in transition, then closes the plan dialog.
     */
    void onPlanRequiredClick(Dialog dialog, View view) {
        activity.startActivity(new Intent(activity, ActivityBilling.class));
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        dialog.dismiss();
    }

    public void showMessageDeleted() {
        Toast.makeText(context, R.string.message_toast_02, Toast.LENGTH_LONG).show();
    }

    public void showMessageSaved() {
        Toast.makeText(context, R.string.message_toast_01, Toast.LENGTH_LONG).show();
    }
}
