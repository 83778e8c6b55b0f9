/*
 * Exports a list of movements or a report as an XLS or CSV file and sends it to the device, by
 * e-mail, to Dropbox or to Google Drive. Each public entry point fills the title, headers, rows
 * and a timestamped file name, sets the file paths, then opens the share dialog. Picking a format
 * or destination in that dialog changes the shared fields format, fileName, sendTo and shareWay
 * and saves them to SharedPreferences. The OK button goes through FileShareClickListener into
 * handleShareClick, which writes the temporary file and dispatches it. The view fields are only
 * assigned inside showDialogShare, so the format and destination sub-dialogs must be opened from
 * it.
 */
package mic.app.gastosdecompras.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.dropbox.DropboxV2;
import mic.app.gastosdecompras.google.DriveV3;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.models.ModelExport;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.server.ServerApi;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;

public class FileShare {

    private static final String TAG = "FILE_SHARE";

    /**
     * Values of from, passed to FileXLS.create so the workbook can tell a category report from a
     * movement list.
     */
    private static final int REPORT_BY_CATEGORY = 1;
    private static final int MOVEMENT_LIST = 0;

    /**
     * Value sent as drive_action so DriveV3 performs an upload.
     */
    private static final int UPLOAD_FILE = 0;

    /**
     * These four values equal the row positions in showDialogShareList, because a tapped row index
     * is stored directly as shareWay.
     */
    private static final int SHARE_CELLPHONE = 0;
    private static final int SHARE_MAIL = 1;
    private static final int SHARE_DROPBOX = 2;
    private static final int SHARE_GOOGLE_DRIVE = 3;

    private final SharedPreferences preferences;
    private final CustomDialog customDialog;
    private final Functions functions;
    private final Context context;
    private final Activity activity;

    private String fileName, sendTo, title, format;
    private List<String> listHeaders;
    /**
     * Rows for the CSV writer, already formatted as text; listExport holds the same rows as
     * numbers for the XLS writer.
     */
    private List<String[]> listCSV = new ArrayList<>();
    private List<ModelExport> listExport = new ArrayList<>();
    private final SetAnalytics analytics;

    /**
     * Both files share fileName: the export is written to fileTemporary, and fileDocument is the
     * copy target used when the destination is the device.
     */
    private File fileDocument, fileTemporary;
    private final File folderTemporary, folderDocuments;

    private ImageView imageFormat, imageShare;
    private TextView textFileName, buttonSendTo, buttonFormat;

    private int from, shareWay;
    private boolean isFileToExport;
    private final FileManager fileManager;

    public FileShare(Context context) {

        this.context = context;
        // The cast requires the context to be an Activity; it is used to check isFinishing before
        // showing dialogs and to start DriveV3.
        this.activity = (Activity) context;

        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        preferences = functions.getSharedPreferences();

        sendTo = preferences.getString("share_send_to", context.getString(R.string.device));
        shareWay = preferences.getInt("share_way", SHARE_CELLPHONE);

        fileManager = new FileManager(context);
        folderDocuments = fileManager.getFolderDocuments();
        folderTemporary = fileManager.getFolderTemporary();

        analytics = new SetAnalytics(context);

        // A stored destination label of "Gmail" is shown as the localized e-mail label instead.
        if (sendTo.equals("Gmail")) {
            sendTo = context.getString(R.string.email);
        }
    }

    /**
     * Writes the title and a blank line, one header line, then one line per row, all separated by
     * CRLF and encoded as UTF-8. Returns false after logging to Crashlytics and showing an
     * attention dialog if any IOException occurs.
     */
    private boolean exportFileCSV() {

        try {
            fileTemporary.createNewFile();

            FileOutputStream fileOut = new FileOutputStream(fileTemporary);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter((fileOut), "UTF8");

            // Title
            outputStreamWriter.append(title).append("\r\n").append("\r\n");

            // Headers
            for(String header : listHeaders) {
                // Headers are quoted without escaping inner quotes, and every field, the last
                // included, is followed by a comma.
                outputStreamWriter.append("\"" + header + "\"").append(',');
            }
            outputStreamWriter.append("\r\n");

            for (int i = 0; i < listCSV.size(); i++) {
                String[] item = listCSV.get(i);
                for (String line : item) {
                    // Inner quotes are doubled, so a value He said "hi" is written as "He said
                    // ""hi""", followed by a comma.
                    line = "\"" + line.replace("\"", "\"\"") + "\"";
                    outputStreamWriter.append(line).append(',');
                }
                outputStreamWriter.append("\r\n");
            }

            outputStreamWriter.flush();
            outputStreamWriter.close();
            fileOut.close();

        } catch (IOException ioe) {

            FirebaseCrashlytics.getInstance().recordException(ioe);

            customDialog.createDialog(R.string.message_attention_21,
                    fileName, R.layout.dialog_attention);

            return false;
        }

        return true;
    }

    /**
     * Joins year, month, day, hour, minute and second with no separators, to be used as a
     * timestamp in file names.
     */
    private String getDateTimeName() {

        Calendar calendar = Calendar.getInstance();

        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, so one is added to get the calendar month.
        String month = functions.doubleDigit(calendar.get(Calendar.MONTH) + 1);
        String day = functions.doubleDigit(calendar.get(Calendar.DAY_OF_MONTH));
        String hour = functions.doubleDigit(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = functions.doubleDigit(calendar.get(Calendar.MINUTE));
        String second = functions.doubleDigit(calendar.get(Calendar.SECOND));

        return year + month + day + hour + minute + second;
    }

    private String getHeader(int resHeader) {

        return functions.getHeader(resHeader);
    }

    private List<String> getHeaders() {
        Log.i(TAG, "getHeaders: ");

        List<String> list = new ArrayList<>();

        // The first column is empty because it holds the row counter; the column order matches the
        // arrays built in getListCSV.
        list.add("");
        list.add(getHeader(R.string.add_date));
        list.add(getHeader(R.string.add_time));
        list.add(getHeader(R.string.add_project));
        list.add(getHeader(R.string.add_category));
        list.add(getHeader(R.string.add_income));
        list.add(getHeader(R.string.add_expense));
        list.add(getHeader(R.string.add_description));

        return list;
    }

    /**
     * Builds one eight-field text row per cursor row, numbered from 1. An empty cursor gives an
     * empty list. The cursor is left past the last row, unlike in getListExport.
     */
    private List<String[]> getListCSV(Cursor cursor) {
        Log.i(TAG, "getListCSV: ");

        List<String[]> list = new ArrayList<>();

        DatabaseV2 db = new DatabaseV2(context);

        String projectName = db.getSelectedProjectName();

        Currency currency = new Currency(context);

        if (cursor.moveToFirst()) {

            int counter = 1;

            do {
                String categoryName = db.getString(cursor, "category_name");
                String sign = db.getString(cursor, "sign");
                // Amounts are formatted as currency text here, whereas getListExport keeps them as
                // doubles.
                String amount = currency.format(db.getDouble(cursor, "amount"));

                String[] items = new String[]{String.valueOf(counter++), db.getString(cursor, "date"),
                        db.getString(cursor, "time"), projectName, categoryName,
                        "", "", db.getString(cursor, "detail")};

                // A sign of "+" puts the amount in the income column; any other sign puts it in
                // the expense column, and the other column stays an empty string.
                if (sign.equals("+")) {
                    items[5] = amount;
                } else {
                    items[6] = amount;
                }

                list.add(items);

            } while (cursor.moveToNext());
        }

        return list;
    }

    /**
     * Converts each cursor row to a ModelExport, numbered from 1. Income and expense are split by
     * sign as in getListCSV, and the unused side is 0.
     */
    private List<ModelExport> getListExport(Cursor cursor) {
        Log.i(TAG, "getListExport: ");

        List<ModelExport> list = new ArrayList<>();

        // The starting position is saved and restored at the end, so the caller's cursor is
        // unchanged after this method returns.
        int position = cursor.getPosition();

        DatabaseV2 database = new DatabaseV2(context);

        String projectName = database.getSelectedProjectName();

        if (cursor.moveToFirst()) {

            int counter = 1;

            do {
                String categoryName = database.getString(cursor, "category_name");
                String date = database.getString(cursor, "date");
                String time = database.getString(cursor, "time");
                String sign = database.getString(cursor, "sign");
                String description = database.getString(cursor, "detail");
                double amount = database.getDouble(cursor, "amount");

                double income = 0;
                double expense = 0;

                if (sign.equals("+")) {
                    income = amount;
                } else {
                    expense = amount;
                }

                ModelExport export = new ModelExport(counter++, date, time, projectName, categoryName, description, income, expense);

                list.add(export);

            } while (cursor.moveToNext());
        }

        cursor.moveToPosition(position);

        Log.i(TAG, "listExport.size(): " + list.size());

        return list;
    }

    /**
     * Maps shareWay to its destination icon; a value outside the four constants returns 0.
     */
    private int getShareResource() {

        int resource = 0;

        if (shareWay == SHARE_GOOGLE_DRIVE) {
            resource = R.drawable.drive;
        } else if (shareWay == SHARE_DROPBOX) {
            resource = R.drawable.dropbox;
        } else if (shareWay == SHARE_MAIL) {
            resource = R.drawable.email_big;
        } else if (shareWay == SHARE_CELLPHONE) {
            resource = R.drawable.cellphone;
        }

        return resource;
    }

    /**
     * Stores the current file name, destination label, format and destination index so the next
     * export starts from the same choices; apply writes asynchronously.
     */
    private void saveChanges() {

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("share_file_name", fileName);
        editor.putString("share_send_to", sendTo);
        editor.putString("share_format", format);
        editor.putInt("share_way", shareWay);

        editor.apply();
    }

    /**
     * Copies the already written temporary file into the documents folder, then shows the target
     * path in either a success or an attention dialog.
     */
    private void saveTempFile() {

        analytics.setTracker("cellphone", "export_file_to");

        if (fileManager.copyFile(fileTemporary, fileDocument)) {
            customDialog.createDialog(R.string.message_information_04,
                    fileDocument.toString(), R.layout.dialog_information);
        } else {
            customDialog.createDialog(R.string.message_attention_21,
                    fileDocument.toString(), R.layout.dialog_attention);
        }
    }

    /**
     * Without a plan, only the plan-required dialog is shown and nothing is sent.
     */
    private void sendFile() {

        if (!functions.hasPlan()) {
            customDialog.showDialogPlanRequired();
            return;
        }

        switch (shareWay) {
            case SHARE_CELLPHONE:
                saveTempFile();
                break;
            case SHARE_MAIL:
                sendMailByServer();
                break;
            case SHARE_DROPBOX:
                uploadToDropbox();
                break;
            case SHARE_GOOGLE_DRIVE:
                uploadToDrive();
                break;
        }

        // The last backup date is stored after any dispatch, including asynchronous uploads whose
        // result is not known at this point.
        preferences.edit().putString("date_last_backup", functions.getDate()).apply();
    }

    /**
     * ServerApi receives the path of the temporary file, not of the copy in the documents folder.
     */
    private void sendMailByServer() {

        analytics.setTracker("mail_server", "export_file_to");

        Intent intent = new Intent(context, ServerApi.class);
        intent.putExtra("server_action", ServerApi.SEND_EMAIL_FILE);
        intent.putExtra("server_file_path", fileTemporary.getAbsolutePath());
        context.startActivity(intent);
    }

    /**
     * Rebuilds both File objects from the current fileName and marks the content for export; the
     * stored MIME type does not depend on the chosen format.
     */
    private void setFileExcel() {
        fileDocument = new File(folderDocuments, fileName);
        fileTemporary = new File(folderTemporary, fileName);
        isFileToExport = true;

        preferences.edit().putString("file_mime_type", "application/vnd.ms-excel").apply();
    }

    /**
     * Offers XLS and CSV; the tapped row's label and icon are passed to updateFileFormat.
     */
    private void showDialogFormats() {

        if (activity.isFinishing()) {
            return;
        }

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview);

        final List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText("XLS", R.drawable.file_xls));
        list.add(new ModelImageText("CSV", R.drawable.file_csv));

        ListView listView = dialog.findViewById(R.id.listView);

        listView.setAdapter(new AdapterImageText(context, list));

        listView.setOnItemClickListener((adapterView, view, index, l) -> {

            ModelImageText imageText = list.get(index);

            updateFileFormat(imageText.getText(), imageText.getResource());

            dialog.dismiss();
        });

        dialog.show();
    }

    private void showDialogShare() {

        int imageResource;

        // The name "database.db" selects the database icon; otherwise the icon follows the format,
        // falling back to the attention icon when the format is neither XLS nor CSV.
        if (fileName.equals("database.db")) {
            imageResource = R.drawable.database;
        } else {
            imageResource = R.drawable.icon_attention;
            if (format.equals("XLS")) {
                imageResource = R.drawable.file_xls;
            }
            if (format.equals("CSV")) {
                imageResource = R.drawable.file_csv;
            }
        }

        if (activity.isFinishing()) {
            return;
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_share);

        // These views are kept in fields so that the format and destination sub-dialogs can update
        // the open share dialog.
        textFileName = dialog.findViewById(R.id.textFileName);
        buttonSendTo = dialog.findViewById(R.id.spinnerSendTo);
        buttonFormat = dialog.findViewById(R.id.spinnerFormat);
        imageFormat = dialog.findViewById(R.id.imageFile);
        imageShare = dialog.findViewById(R.id.imageShare);

        LinearLayout layout = dialog.findViewById(R.id.layoutShare);
        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        buttonSendTo.setText(sendTo);
        buttonFormat.setText(format);
        textFileName.setText(fileName);
        imageFormat.setImageResource(imageResource);
        imageShare.setImageResource(getShareResource());

        // For the database file the format choice is hidden and its icon is disabled, so the
        // format cannot be changed.
        if (imageResource == R.drawable.database) {
            layout.setVisibility(View.GONE);
            imageFormat.setEnabled(false);
        }

        buttonSendTo.setOnClickListener(view -> showDialogShareList());
        imageFormat.setOnClickListener(view -> showDialogFormats());
        buttonFormat.setOnClickListener(view -> showDialogFormats());
        imageShare.setOnClickListener(view -> showDialogShareList());

        buttonOk.setOnClickListener(new FileShareClickListener(this, dialog));

        buttonClose.setOnClickListener( view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Called from FileShareClickListener for the OK button. The file is sent only if it was
     * created, and the dialog closes either way.
     */
    void handleShareClick(Dialog dialog, View view) {
        if (wasFileCreated()) {
            sendFile();
        }
        dialog.dismiss();
    }

    private void showDialogShareList() {

        if (activity.isFinishing()) {
            return;
        }

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview);

        final List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(context.getString(R.string.device), R.drawable.cellphone_medium));
        list.add(new ModelImageText(context.getString(R.string.email), R.drawable.email_medium));
        list.add(new ModelImageText(context.getString(R.string.dropbox), R.drawable.dropbox_medium));
        list.add(new ModelImageText(context.getString(R.string.drive), R.drawable.drive_medium));

        ListView listView = dialog.findViewById(R.id.listView);

        listView.setAdapter(new AdapterImageText(context, list));

        listView.setOnItemClickListener((adapterView, view, index, l) -> {

            // Relies on the row order below matching the SHARE_ constants, from 0 for device to 3
            // for Drive.
            shareWay = index;

            ModelImageText imageText = list.get(index);

            imageShare.setImageResource(imageText.getResource());

            // The visible label becomes sendTo, so the stored value is localized text rather than
            // a fixed key.
            sendTo = imageText.getText();
            buttonSendTo.setText(sendTo);

            saveChanges();

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Replaces everything after the first dot with the lower-case format, so report_1.xls becomes
     * report_1.csv when CSV is chosen. A name with no dot gives indexOf of -1 and becomes just
     * "csv".
     */
    private void updateFileFormat(String fileFormat, int resImage) {

        format = fileFormat;
        imageFormat.setImageResource(resImage);

        int firstDotIndex = fileName.indexOf(".");

        fileName = fileName.substring(0, firstDotIndex + 1) + format.toLowerCase();

        saveChanges();
        // setFileExcel must run after the rename, because the File fields still point to the old
        // name.
        setFileExcel();

        textFileName.setText(fileName);
        buttonFormat.setText(format);
    }

    /**
     * DriveV3 receives the temporary file's name and absolute path along with the upload action.
     */
    private void uploadToDrive() {

        analytics.setTracker("google_drive", "export_file_to");

        Intent intenetDrive = new Intent(activity, DriveV3.class);
        intenetDrive.putExtra("file_drive", fileTemporary.getName());
        intenetDrive.putExtra("file_path", fileTemporary.getAbsolutePath());
        intenetDrive.putExtra("drive_action", UPLOAD_FILE);
        context.startActivity(intenetDrive);
    }

    /**
     * Dropbox uploads the temporary file directly, without copying it to the documents folder.
     */
    private void uploadToDropbox() {

        analytics.setTracker("dropbox", "export_file_to");

        DropboxV2 dropbox = new DropboxV2(context);
        dropbox.startUploadFile(fileTemporary);
    }

    /**
     * Writes the export into the temporary folder in the chosen format. It returns false with an
     * attention dialog if a folder cannot be used or written, or the writer's own result. When
     * there is nothing to export, or the format is neither XLS nor CSV, it returns true without
     * writing.
     */
    private boolean wasFileCreated() {

        if (isFileToExport) {
            // An existing documents folder that cannot be written stops the export before anything
            // is created.
            if (folderDocuments.exists() && !folderDocuments.canWrite()) {
                Log.i(TAG, folderDocuments.getAbsolutePath());
                customDialog.createDialog(R.string.message_attention_07, "",
                        R.layout.dialog_attention);
                return false;
            }
            // mkdir creates only the last folder level, so this fails if a parent folder is
            // missing as well.
            if (!folderDocuments.exists() && !folderDocuments.mkdir()) {
                customDialog.createDialog(R.string.message_attention_05,
                        folderDocuments.getAbsolutePath(), R.layout.dialog_attention);
                return false;
            }
            if (!folderTemporary.exists() && !folderTemporary.mkdir()) {
                customDialog.createDialog(R.string.message_attention_05,
                        folderTemporary.getAbsolutePath(), R.layout.dialog_attention);
                return false;
            }
            if (format.equals("XLS")) {
                FileXLS fileXLS = new FileXLS(context, title, "",
                        listExport, listHeaders);

                // XLS uses the numeric listExport rows, while CSV below uses the text listCSV
                // rows.
                return fileXLS.create(fileTemporary, from);
            }
            if (format.equals("CSV")) {
                return exportFileCSV();
            }
        }

        return true;
    }

    /**
     * Entry point for a movement list: it takes the saved format, defaulting to XLS, builds both
     * row lists from the cursor, then opens the share dialog.
     */
    public void setFileExcelFromList(Cursor cursor) {

        format = preferences.getString("share_format", "XLS");
        from = MOVEMENT_LIST;
        title = functions.getstr(R.string.title_list);
        fileName = functions.getstr(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = getHeaders();
        // getListExport must run first, because it restores the cursor position, while getListCSV
        // leaves the cursor past the last row.
        listExport = getListExport(cursor);
        listCSV = getListCSV(cursor);

        setFileExcel();
        showDialogShare();
    }

    /**
     * Entry point for a category report, with a three-column header of counter, category and
     * amount. The caller's lists are stored as given and become the rows of the export.
     */
    public void setFileExcelFromReport(String title, List<String[]> listCSV, List<ModelExport> listExport) {

        format = preferences.getString("share_format", "XLS");
        from = REPORT_BY_CATEGORY;
        this.title = title;
        fileName = functions.getstr(R.string.report) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = new ArrayList<>(Arrays.asList("", getHeader(R.string.add_category),
                getHeader(R.string.add_amount)));
        this.listExport = listExport;
        this.listCSV = listCSV;

        setFileExcel();
        showDialogShare();
    }
}
