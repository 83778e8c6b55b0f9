/*
 * Builds an old-format SQLite file named database at version 1, with Spanish-named tables, then
 * starts ActivityUpdateTables and checks the rows DatabaseV2 reads afterwards. A successful copy
 * moves on to ActivityMain without a toast. Projects keep their name and initial balance,
 * categories keep their sign, and movements are relinked to the new keys, with dd/MM/yyyy dates
 * turned into yyyy/MM/dd. A movement with a NULL time makes the copy fail, which the user sees as
 * the message_error_try_again toast.
 */
package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mic.app.gastosdecompras.TestServers;

/** A restored old-format database (movimientos, categorias, proyectos) is moved into the new tables. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUpdateTablesTest {

    @Test
    public void oldTablesAreMigrated() throws Exception {
        // Two movements in different projects and categories: one income and one expense, with
        // dd/MM/yyyy dates and 24-hour times.
        oldDatabase("('Casa', 'Sueldo', 1200.5, '+', 'enero', '31/01/2020', '09:15'), ('Viaje', 'Comida', 30.25, '-', 'tren', '02/03/2021', '18:40')");

        ActivityUpdateTables activity = Robolectric.buildActivity(ActivityUpdateTables.class).setup().get();
        // The migration runs in the background, so the test waits until the screen starts its next
        // activity.
        TestServers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No toast means no error was reported.
        assertNull(ShadowToast.getLatestToast());

        // Both projects are copied with deleted set to 0, whatever their activo value was.
        assertEquals(List.of("Casa 100 0", "Viaje 50 0"),
                rows("SELECT project_name, initial_balance, deleted FROM projects ORDER BY project_name"));
        // Categories come over with their old sign, and none is marked deleted.
        assertEquals(List.of("Comida - 0", "Sueldo + 0"),
                rows("SELECT category_name, sign, deleted FROM categories ORDER BY category_name"));
        // Ordered by the converted date, so 2020/01/31 comes before 2021/03/02. The joins show
        // that each movement points at the right new project and category.
        assertEquals(List.of("1200.5 + enero 2020/01/31 09:15 Casa Sueldo", "30.25 - tren 2021/03/02 18:40 Viaje Comida"),
                rows("SELECT m.amount, m.sign, m.detail, m.date, m.time, p.project_name, c.category_name FROM movements m"
                        + " JOIN projects p ON p.pk_project = m.fk_project JOIN categories c ON c.pk_category = m.fk_category ORDER BY m.date"));
    }

    /** A movement that can not be copied (here one without a time) stops the copy, and the user is told so. */
    @Test
    public void failedMigrationIsReported() throws Exception {
        // Same schema as the passing test, but this movement's hora is NULL.
        oldDatabase("('Casa', 'Sueldo', 5, '+', 'enero', '31/01/2020', NULL)");
        ActivityUpdateTables activity = Robolectric.buildActivity(ActivityUpdateTables.class).setup().get();
        TestServers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The screen still moves on to another activity; the failure shows only as the toast.
        assertEquals(activity.getString(R.string.message_error_try_again), ShadowToast.getTextOfLatestToast());
    }

    /** An old-format database with two projects, two categories and the given movements. */
    private static void oldDatabase(String movements) {
        Context context = RuntimeEnvironment.getApplication();
        // Creates the databases directory first, so the file can be opened at that path.
        context.getDatabasePath("database").getParentFile().mkdirs();
        // Written directly through SQLiteDatabase rather than DatabaseV2, so the file holds only
        // the old tables.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("database"), null);
        // Columns as DatabaseV2.insertOld* and BackupsServer's old-table records name them.
        old.execSQL("CREATE TABLE proyectos (_id INTEGER PRIMARY KEY AUTOINCREMENT, proyecto TEXT, saldo_inicial REAL, activo TEXT)");
        old.execSQL("CREATE TABLE categorias (_id INTEGER PRIMARY KEY AUTOINCREMENT, categoria TEXT, signo TEXT, proyecto TEXT, selecto TEXT)");
        old.execSQL("CREATE TABLE movimientos (_id INTEGER PRIMARY KEY AUTOINCREMENT, proyecto TEXT, categoria TEXT, cantidad REAL, signo TEXT,"
                + " detalle TEXT, fecha_idx TEXT, fecha TEXT, hora TEXT, dia TEXT, semana TEXT, quincena TEXT, mes TEXT, year TEXT)");
        old.execSQL("INSERT INTO proyectos (proyecto, saldo_inicial, activo) VALUES ('Casa', 100, '1'), ('Viaje', 50, '0')");
        old.execSQL("INSERT INTO categorias (categoria, signo) VALUES ('Sueldo', '+'), ('Comida', '-')");
        // Only proyecto, categoria, cantidad, signo, detalle, fecha and hora are filled. The
        // caller's tuples must list their values in that order.
        old.execSQL("INSERT INTO movimientos (proyecto, categoria, cantidad, signo, detalle, fecha, hora) VALUES " + movements);
        // Sets the file's user_version to 1, then closes it so the writes are on disk before the
        // activity opens it.
        old.setVersion(1);
        old.close();
    }

    /**
     * Runs a query through DatabaseV2 and turns each row into its columns' text joined by single
     * spaces, for example "Casa 100 0".
     */
    private static List<String> rows(String sql) {
        Cursor cursor = new DatabaseV2(RuntimeEnvironment.getApplication()).getCursor(sql);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : " ").append(cursor.getString(i));
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }
}
