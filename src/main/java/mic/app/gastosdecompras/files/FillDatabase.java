/*
 * Seeds the database with a sample project and a fixed set of sample movements when the movements
 * table is empty. excuteOnBackground shows a non-cancelable progress dialog, runs the check and
 * the inserts on a single background thread, then posts onBackgroundFinished to the main thread to
 * show a toast and close the dialog. fillProject1 renames project 1 and hands each sample entry to
 * write, which turns it into one insertMovement call. The date and time are read once in the
 * constructor, so every inserted movement carries the same timestamp.
 */
package mic.app.gastosdecompras.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.utils.Functions;

public class FillDatabase {

    private final Context context;
    private final Functions functions;
    private final DatabaseV2 database;
    /**
     * Assigned only in excuteOnBackground, so onBackgroundFinished must not run before that call
     * has shown the dialog.
     */
    private ProgressDialog progressDialog;
    private final String date;
    private final String time;

    public FillDatabase(Context context) {
        this.context = context;

        functions = new Functions(context);
        database = new DatabaseV2(context);

        date = functions.getDate();
        time = functions.getTime();
    }

    /**
     * When movements already holds rows, no inserts happen and the call only shows the dialog and
     * then the toast.
     */
    public void excuteOnBackground() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(functions.getstr(R.string.dialog_progress));
        progressDialog.setMessage(functions.getstr(R.string.message_progress_01));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (database.isTableEmpty("movements"))
                fillProject1();
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper because the toast and the dialog dismissal are UI work
            // that belongs on the main thread.
            handler.post(this::onBackgroundFinished);
        });
    }

    public void onBackgroundFinished() {
        functions.toast(R.string.message_toast_01);
        progressDialog.dismiss();
    }

    private void fillProject1() {
        String projectName = functions.getstr(R.string.project_01);

        // Project 1 is renamed to the localized sample name and given the value 75000.0 through
        // updateProject.
        database.updateProject(1, projectName, 75000.0);

        // Thirty-one entries follow; only this first one uses operation "+" and detail "...",
        // while the other thirty use "-" with an empty detail. The last argument is the category
        // key for each movement.
        write("1920", "+", "...", date, time, 3);
        write("1320", "-", "", date, time, 9);
        write("62", "-", "", date, time, 4);
        write("112", "-", "", date, time, 4);
        write("134", "-", "", date, time, 4);
        write("122", "-", "", date, time, 4);
        write("63", "-", "", date, time, 6);
        write("320", "-", "", date, time, 10);
        write("45", "-", "", date, time, 4);
        write("57", "-", "", date, time, 4);
        write("5", "-", "", date, time, 15);
        write("5550", "-", "", date, time, 12);
        write("10", "-", "", date, time, 15);
        write("3800", "-", "", date, time, 12);
        write("10", "-", "", date, time, 15);
        write("450", "-", "", date, time, 6);
        write("84", "-", "", date, time, 10);
        write("5", "-", "", date, time, 15);
        write("550", "-", "", date, time, 10);
        write("17500", "-", "", date, time, 12);
        write("11240", "-", "", date, time, 12);
        write("20", "-", "", date, time, 15);
        write("23910", "-", "", date, time, 12);
        write("130", "-", "", date, time, 6);
        write("270", "-", "", date, time, 6);
        write("15", "-", "", date, time, 15);
        write("1200", "-", "", date, time, 9);
        write("112", "-", "", date, time, 4);
        write("134", "-", "", date, time, 4);
        write("122", "-", "", date, time, 4);
        write("63", "-", "", date, time, 4);
    }

    /**
     * Amounts arrive as strings and are parsed with strToDouble. Each movement goes to the
     * currently selected project, which may differ from the project 1 renamed above. The user and
     * sub-user keys are fixed at 0.
     */
    private void write(String strAmount, String operation, String detail, String date, String time, int fk_category) {
        double amount = functions.strToDouble(strAmount);
        // Looked up again on each of the 31 calls, so every movement lands in whichever project is
        // selected when it is written.
        int fk_project = database.getSelectedProjectPk();
        int fk_user = 0;
        int fk_sub_user = 0;

        database.insertMovement(amount, operation, detail, date, time,
                fk_category, fk_project, fk_user, fk_sub_user);
    }
}
