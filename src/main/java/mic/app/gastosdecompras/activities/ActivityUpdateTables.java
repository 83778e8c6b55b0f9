/*
 * Migrates data from the legacy Spanish-named tables into the new schema, then opens ActivityMain.
 * The legacy tables are renamed to old_* names, the new tables are created, movements is emptied,
 * and row counts decide whether copying runs. Copying runs on a single background thread in the
 * order projects, categories, movements, because movements look up project and category keys by
 * name; progress and completion are posted to the main thread. With the force_update_tables extra,
 * an existing old_movements table is copied again after subscription data and movements are
 * deleted.
 */
package mic.app.gastosdecompras.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

public class ActivityUpdateTables extends AppCompatActivity {

    private final static String TAG = "UPDATE_TABLE";

    private TextView textProgress;
    private ProgressBar progressBar;

    private DatabaseV2 database;
    private Functions functions;

    /**
     * Incremented once by each table copy, so it reads 3 after a full run; it is only logged.
     */
    private int counter = 0;
    private boolean failed = false;

    /**
     * Copying runs only when countOldMovements > 0 and countTableMovements == 0; countOldMovements
     * is also the progress bar maximum.
     */
    private int countOldMovements;
    private int countTableMovements;

    private long end;
    private long start;

    private final String old_categories = "old_categories";
    private final String old_movements = "old_movements";
    private final String old_projects = "old_projects";


    /**
     * Reuses an old_movements table from an earlier migration. Once deleteDataSubscription reports
     * back, movements is cleared so the copy gate passes, the counts are refreshed, and the copy
     * starts 500 ms later on the main looper. Without old_movements it falls back to a full
     * migration.
     */
    private void forceTables() {

        if(database.isTableExists("old_movements")) {
            database.deleteDataSubscription(true, sub -> {
                database.deleteAllMovements();
                countOldMovements = database.getCount("old_movements","_ROW_");
                countTableMovements = database.getCount("movements","_ROW_");
                Log.i(TAG, "countOldMovements " + countOldMovements);
                Log.i(TAG, "countTableMovements " + countTableMovements);
                new Handler(Looper.getMainLooper()).postDelayed(this::updateTablesOnBackground, 500);
            });
        } else {
            migrationNewTables();
        }

    }

    /**
     * A 10-character value laid out as DD/MM/YYYY is reordered to YYYY/MM/DD, e.g. "12/34/5678"
     * becomes "5678/34/12"; any other length is replaced by functions.getDate().
     */
    private String getDate(String date) {

        String dateFormatted = functions.getDate();

        if(date.length() == 10) {
            dateFormatted = date.substring(6,10) + "/" + date.substring(3,5) + "/" + date.substring(0,2);
        }

        return dateFormatted;
    }


    /**
     * Owner key for migrated movements: the logged-in user's pk_user when above 0, else their
     * fk_user; when nobody is logged in, the highest pk_user in users. It is recomputed for every
     * movement row.
     */
    private int getPk() {

        Utilities utilities = new Utilities(this);

        if(utilities.isLogged()) {
            if(utilities.getPkUser() > 0) {
                return utilities.getPkUser();
            } else {
                return utilities.getFkUser();
            }
        } else {
            return database.getMax("users", "pk_user");
        }

    }


    private void migrationNewTables() {

        Log.i(TAG,"creating new tables");

        // Renaming before creating keeps the legacy data under old_* names, so the new tables are
        // created without touching it; a missing legacy table is simply not renamed.
        SQLiteDatabase db = database.getWritableDatabase();

        if(database.isTableExists("categorias")) {
            database.renameTable(db, "categorias", old_categories);
        }

        if(database.isTableExists("movimientos")) {
            database.renameTable(db, "movimientos", old_movements);
        }

        if(database.isTableExists("proyectos")) {
            database.renameTable(db, "proyectos", old_projects);
        }

        database.createTableCurrencies(db);
        database.createTablePreferences(db);
        database.createTableUsers(db);
        database.createTableSubUsers(db);
        database.createTableSubscriptions(db);

        // Emptying movements makes countTableMovements 0, so the copy gate opens whenever
        // old_movements has rows.
        database.deleteAllMovements();

        countOldMovements = database.getCount("old_movements","_ROW_");
        countTableMovements = database.getCount("movements","_ROW_");

        updateTablesOnBackground();
    }


    private void startActivityMain() {
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }


    private void updateProgress(int current, int total) {
        // Called from the executor thread, so the views are updated through runOnUiThread;
        // setProgress takes the raw row index against the maximum set to countOldMovements.
        runOnUiThread(() -> {
            // current * 100 / total is integer division before widening, so 1 of 3 gives 33.0, not
            // 33.33; total is above 0 because copying only runs when countOldMovements > 0.
            double progress = current * 100 / total;
            String text = functions.roundDouble(progress) + " %";

            textProgress.setText(text);
            progressBar.setProgress(current);
        });
    }


    private void updateTableCategories() {
        Log.i(TAG,"updating table categories...");

        String category;
        String sign;

        counter++;

        String QUERY = "SELECT * FROM " +  old_categories;
        Cursor cursor = database.getCursor(QUERY);

        if(cursor.moveToFirst()) {
            do {

                category = database.getString(cursor, "categoria");
                sign = database.getString(cursor, "signo");

                // Apostrophes become spaces here and in the name lookups of updateTableMovements,
                // so a name like "it's" is stored and later found as "it s".
                if(category.contains("'")) {
                    category = category.replace("'", " ");
                }

                database.insertCategory(category, sign);


            } while (cursor.moveToNext());
        }

        cursor.close();
    }


    private void updateTableMovements() {
        Log.i(TAG,"updating table movements...");

        int project;
        int category;
        double quantity;
        String sign;
        String detail;
        String date;
        String time;


        counter++;

        String QUERY = "SELECT * FROM " +  old_movements;
        Cursor cursor = database.getCursor(QUERY);

        if(cursor.moveToFirst()) {
            do {


                String stringProject = database.getString(cursor, "proyecto");
                String stringCategory = database.getString(cursor, "categoria");
                quantity = database.getDouble(cursor, "cantidad");
                sign = database.getString(cursor, "signo");
                detail = database.getString(cursor, "detalle");
                date = database.getString(cursor, "fecha");
                time = database.getString(cursor, "hora");


                if(detail.contains("'")) {
                    detail = detail.replace("'", " ");
                }

                if(stringProject.contains("'")) {
                    stringProject = stringProject.replace("'", " ");
                }

                if(stringCategory.contains("'")) {
                    stringCategory = stringCategory.replace("'", " ");
                }

                // These lookups rely on updateTableProjects and updateTableCategories having run
                // first, with the same apostrophe replacement.
                project = database.getProjectByNameInt(stringProject);
                category = database.getCategoryPk(stringCategory, sign);


                database.insertMovement(quantity, sign, detail, getDate(date), time, category,
                        project, getPk(), 0);

                updateProgress(cursor.getPosition(), countOldMovements);


            } while (cursor.moveToNext());
        }

        cursor.close();
    }


    private void updateTableProjects() {
        Log.i(TAG,"updating table projects...");

        double initialBalance;
        String project;

        counter++;

        String QUERY = "SELECT * FROM " +  old_projects;
        Cursor cursor = database.getCursor(QUERY);

        if(cursor.moveToFirst()) {
            do {

                project = database.getString(cursor, "proyecto");
                initialBalance = database.getDouble(cursor, "saldo_inicial");

                if(project.contains("'")) {
                    project = project.replace("'", " ");
                }

                database.insertProject(project, initialBalance, 0);


            } while (cursor.moveToNext());
        }

        cursor.close();
    }




    /**
     * Back only logs, so the screen stays open until the migration finishes.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG,"onBackPressed()");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tables);

        database = new DatabaseV2(this);
        functions = new Functions(this);

        progressBar = findViewById(R.id.progressBar);
        textProgress = findViewById(R.id.textProgress);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if(bundle.getBoolean("force_update_tables")) {
                forceTables();
            }
        } else {

            // Without extras, migration runs only if the legacy movimientos table exists;
            // otherwise both counts are set to 0.
            if (database.isTableExists("movimientos")) {
                migrationNewTables();
            } else {
                countOldMovements = 0;
                countTableMovements = 0;
            }

        }

    }


    // Deshabilita el botón Back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is answered with false without reaching super.onKeyDown; all other keys get
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Entry point used by both migration paths. The progress views are set on the calling thread
     * before the work starts, so it has to be called on the main thread, which both callers do.
     */
    public void updateTablesOnBackground() {

        // Get the start time
        start = System.currentTimeMillis();

        Log.i(TAG,"Start updating tables...");

        if(countOldMovements > 0) {
            progressBar.setMax(countOldMovements);
            textProgress.setText("0%");
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            //Background work here

            if (countOldMovements > 0 && countTableMovements == 0) {

                Log.i(TAG, "UPDATING...");

                // A RuntimeException from any copy skips the copies after it and sets failed.
                try {
                    updateTableProjects();
                    updateTableCategories();
                    updateTableMovements();
                } catch (RuntimeException e) {
                    Log.e(TAG, "RunTime " + e.getMessage());
                    failed = true;
                }
            }

            // Completion is posted to the main looper so the toast and the activity start run on
            // the UI thread; ActivityMain is opened even after a failure.
            new Handler(Looper.getMainLooper()).post(() -> {
                //UI Thread work here

                // get the end time
                end = System.currentTimeMillis();

                // Milliseconds to seconds, e.g. 2500 ms is logged as 2.5 seconds.
                double elapsed_time = end - start;
                elapsed_time = elapsed_time / 1000;

                Log.i(TAG,"Tables update completed... (" + elapsed_time  + " seconds)");
                Log.i(TAG,"Tables changed: " + counter);

                if (failed) functions.toast(R.string.message_error_try_again);
                startActivityMain();
            });
        });
        // shutdown lets the task already submitted finish and only stops new submissions.
        executor.shutdown();


    }

}
