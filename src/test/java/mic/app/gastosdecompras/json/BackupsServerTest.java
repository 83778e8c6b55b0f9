/*
 * Seeds a server account through TestServers and logs in, so the device holds that account's rows,
 * then adds old-format tables by hand. The seven queries in tables snapshot each backed-up table
 * as text through rows. The snapshot taken before upload must equal the one taken after the tables
 * are emptied and the backup is restored. Each BackupsServer call answers through a callback later
 * on, so the test waits for the list that callback fills.
 */
package mic.app.gastosdecompras.json;

import static mic.app.gastosdecompras.TestServers.data;
import static mic.app.gastosdecompras.TestServers.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.activities.ActivityLogin;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.models.ModelFileBackup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server backups (nothing in the app's screens starts BackupsServer, so through its public
 * methods): a subscribed owner uploads every table, the backup is listed, and a restore onto an
 * emptied device brings back the uploaded rows, old-format tables and preferences included. */
@RunWith(RobolectricTestRunner.class)
public class BackupsServerTest {

    private static final String EMAIL = "backups-owner@example.com";

    @Test
    public void uploadListAndRestore() throws Exception {
        // owner returns the new user key and its subscription key, and the inserts below tie their
        // rows to these.
        int[] owner = TestServers.owner(EMAIL, "secret123");
        int user = owner[0], fk = owner[1];
        int project = data(post("/JSON/inserts.php", "{get:'projects',project_name:'Boat',initial_balance:'75.50',fk_subscription:" + fk + "}")).getInt("pk_project");
        int category = data(post("/JSON/inserts.php", "{get:'categories',category_name:'Boat fuel',sign:'-',fk_subscription:" + fk + "}")).getInt("pk_category");
        post("/JSON/inserts.php", "{get:'movements',amount:'12.25',sign:'-',detail:'Diesel',date:'2026/05/02',hour:'10:30',date_idx:'202605021030',fk_project:"
                + project + ",fk_category:" + category + ",fk_user:" + user + "}");
        // After login the device database holds the server's rows, which the first snapshot query
        // reads back.
        ActivityLogin login = TestServers.login(null, EMAIL, "secret123");

        SQLiteDatabase db = new DatabaseV2(login).getWritableDatabase();
        // These tables exist only on the device, so only the backup can bring their rows back.
        db.execSQL("CREATE TABLE old_projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, proyecto TEXT, saldo_inicial REAL, activo TEXT)");
        db.execSQL("CREATE TABLE old_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, categoria TEXT, signo TEXT, proyecto TEXT, selecto TEXT)");
        db.execSQL("CREATE TABLE old_movements (_id INTEGER PRIMARY KEY AUTOINCREMENT, proyecto TEXT, categoria TEXT, cantidad REAL, signo TEXT,"
                + " detalle TEXT, fecha_idx TEXT, fecha TEXT, hora TEXT, dia TEXT, semana TEXT, quincena TEXT, mes TEXT, year TEXT)");
        db.execSQL("INSERT INTO old_projects (proyecto, saldo_inicial, activo) VALUES ('Casa', 100.5, '1')");
        db.execSQL("INSERT INTO old_categories (categoria, signo, proyecto, selecto) VALUES ('Sueldo', '+', 'Casa', '1')");
        db.execSQL("INSERT INTO old_movements (proyecto, categoria, cantidad, signo, detalle, fecha_idx, fecha, hora, dia, semana, quincena, mes, year)"
                + " VALUES ('Casa', 'Sueldo', 1200.5, '+', 'enero', '202001310915', '31/01/2020', '09:15', '31', '5', '2', '1', '2020')");
        String[] tables = {
                "SELECT m.amount, m.sign, m.detail, m.date, m.time, p.project_name, c.category_name FROM movements m JOIN projects p"
                        + " ON p.pk_project = m.fk_project JOIN categories c ON c.pk_category = m.fk_category ORDER BY m.date_idx",
                "SELECT project_name, initial_balance, deleted FROM projects WHERE fk_subscription = " + fk + " ORDER BY project_name",
                "SELECT category_name, sign, deleted FROM categories ORDER BY category_name, sign",
                "SELECT symbol_side, show_symbol, show_iso_code, decimal_format, decimal_number, date_format, time_format FROM preferences WHERE fk_user = " + user,
                "SELECT proyecto, saldo_inicial, activo FROM old_projects",
                "SELECT categoria, signo, proyecto, selecto FROM old_categories",
                "SELECT proyecto, categoria, cantidad, signo, detalle, fecha_idx, fecha, hora, dia, semana, quincena, mes, year FROM old_movements"};
        List<String> uploaded = rows(db, tables);
        // The server's movement is on the device, joined to its project and category names; if it
        // is missing, the failure message prints the whole table.
        assertTrue(uploaded.get(0), uploaded.get(0).contains("12.25 - Diesel 2026/05/02 10:30 Boat Boat fuel"));
        // The preferences row exists before upload, so the restore can be checked against its
        // values.
        assertEquals("0 1 0 0 2 0 0", uploaded.get(3));

        BackupsServer backups = new BackupsServer(login);
        List<Boolean> sent = new ArrayList<>();
        backups.uploadBackup(EMAIL, sent::add);
        // The callback has not run yet, because uploadBackup returns before the server answers.
        assertTrue(sent.isEmpty()); // told only once the server answered
        TestServers.waitFor(() -> !sent.isEmpty());
        assertEquals(List.of(true), sent);
        List<ModelFileBackup> listed = new ArrayList<>();
        backups.getListBackups((success, list) -> listed.addAll(list));
        TestServers.waitFor(() -> !listed.isEmpty());
        assertEquals(1, listed.size());
        // Exactly one backup is listed, named after the database file.
        assertTrue(listed.get(0).getFileName().startsWith("database.db 20"));

        // With every table emptied, the equality below holds only if the restore rewrote each one.
        for (String table : new String[]{"movements", "projects", "categories", "preferences", "old_projects", "old_categories", "old_movements"})
            db.execSQL("DELETE FROM " + table);
        List<Boolean> restored = new ArrayList<>();
        backups.recoverBackup(listed.get(0).getIdBackup(), restored::add);
        TestServers.waitFor(() -> !restored.isEmpty());
        assertEquals(List.of(true), restored);
        assertEquals(uploaded, rows(db, tables));
    }

    /**
     * Turns each query's result into one string, with every value read through getString, columns
     * joined by a space and rows by a newline. An empty table gives an empty string. The cursor is
     * closed before the next query runs.
     */
    private static List<String> rows(SQLiteDatabase db, String[] queries) {
        List<String> tables = new ArrayList<>();
        for (String sql : queries) {
            StringBuilder rows = new StringBuilder();
            try (Cursor c = db.rawQuery(sql, null)) {
                while (c.moveToNext())
                    for (int i = 0; i < c.getColumnCount(); i++)
                        rows.append(i == 0 ? (rows.length() > 0 ? "\n" : "") : " ").append(c.getString(i));
            }
            tables.add(rows.toString());
        }
        return tables;
    }
}
