/*
 * Writes a list of export rows into a single-sheet Excel workbook with the jxl library and reports
 * whether the file was written. create drives the work: it builds the shared cell formats through
 * getCellFormat, lays out the fixed top block through writeTitle, writeCurrentAccount,
 * writeCurrentDate and writeHeaders, then writes one row per ModelExport from row 5 down. The
 * number of headers sets how many columns the title, project and date rows are merged across.
 * Failures inside the helpers are only logged and sent to Crashlytics, while failures in create
 * also open an attention dialog.
 */
package mic.app.gastosdecompras.files;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelExport;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;

public class FileXLS {

    private static final String TAG = "FILE_XLS";
    /**
     * Report type codes passed to create: MOVEMENT_LIST (0) writes eight cells per row,
     * REPORT_BY_CATEGORY (1) writes three.
     */
    private static final int REPORT_BY_CATEGORY = 1;
    private static final int MOVEMENT_LIST = 0;

    private final List<String> listHeaders;
    private final List<ModelExport> listExport;
    private final CustomDialog customDialog;
    private final Functions functions;
    /**
     * Not final because writeCurrentDate replaces an empty subtitle with the formatted current
     * date, and that value then stays for any later call.
     */
    private String subtitle;
    private final String title;
    private final Context context;

    FileXLS(Context context, String title, String subtitle, List<ModelExport> listExport, List<String> listHeaders) {
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.listExport = listExport;
        this.listHeaders = listHeaders;

        customDialog = new CustomDialog(context);
        functions = new Functions(context);
    }

    /**
     * Starts from a plain Arial 10 format and swaps it for a date, time, float or two-decimal
     * format when type is date, time, number or money; any other type, such as "text", keeps the
     * plain one. Each result then gets a thin grey border on all sides and the Arial 10 font
     * again, so the typed formats match the text cells. On a WriteException the format is logged
     * and returned as far as it got.
     */
    private WritableCellFormat getCellFormat(String type) {

        WritableFont fontNormal = new WritableFont(WritableFont.ARIAL, 10);
        WritableCellFormat cellFormat = new WritableCellFormat(fontNormal);

        try {
            if (type.equals("date")) {
                cellFormat = new WritableCellFormat(DateFormats.FORMAT1);
            }
            if (type.equals("time")) {
                cellFormat = new WritableCellFormat(DateFormats.FORMAT7);
            }
            if (type.equals("number")) {
                cellFormat = new WritableCellFormat(NumberFormats.FLOAT);
            }
            if (type.equals("money")) {
                // The pattern keeps two decimals, so 12.5 shows as 12.50.
                cellFormat = new WritableCellFormat(new NumberFormat("0.00"));
            }
            //Cell Border
            cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50);
            //Set Cell Font
            cellFormat.setFont(fontNormal);

        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return cellFormat;
    }

    /**
     * Returns the country code of the current mobile network; create uses it only to build the
     * workbook locale.
     */
    private String getIsoCode() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    /**
     * Row 1 holds the name of the selected project, read fresh from DatabaseV2 on each call,
     * centred and merged from column 0 to the last header column; with 8 headers that is columns 0
     * to 7.
     */
    private void writeCurrentAccount(WritableSheet sheet) {
        WritableFont fontNormal = new WritableFont(WritableFont.TAHOMA, 11,
                WritableFont.NO_BOLD);
        WritableCellFormat cellFormat = new WritableCellFormat(fontNormal);

        try {
            DatabaseV2 database = new DatabaseV2(context);
            String projectName = database.getSelectedProjectName();

            cellFormat.setAlignment(Alignment.CENTRE);
            sheet.mergeCells(0, 1, listHeaders.size() - 1, 1);
            sheet.addCell(new Label(0, 1, projectName, cellFormat));
        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Row 2 holds the subtitle, centred and merged the same way as the title; when the subtitle is
     * empty the current date from Functions is written instead.
     */
    private void writeCurrentDate(WritableSheet sheet) {
        WritableFont fontNormal = new WritableFont(WritableFont.TAHOMA, 11,
                WritableFont.NO_BOLD);
        WritableCellFormat cellFormat = new WritableCellFormat(fontNormal);

        try {
            if (subtitle.equals("")) {
                subtitle = functions.getCompleteDate(functions.getDate());
            }
            cellFormat.setAlignment(Alignment.CENTRE);
            sheet.mergeCells(0, 2, listHeaders.size() - 1, 2);
            sheet.addCell(new Label(0, 2, subtitle, cellFormat));
        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Headers go in row 4, one per column, bold and centred on a light green background with black
     * borders; row 3 is never written and stays as a blank gap above them.
     */
    private void writeHeaders(WritableSheet sheet) {

        WritableFont fontBold = new WritableFont(WritableFont.TAHOMA, 11,
                WritableFont.BOLD);
        WritableCellFormat cellFormat = new WritableCellFormat(fontBold);

        try {
            //cell border
            cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
            //cell align
            cellFormat.setAlignment(Alignment.CENTRE);
            //set color
            cellFormat.setBackground(Colour.LIGHT_GREEN);

            for (int i = 0; i < listHeaders.size(); i++) {
                sheet.addCell(new Label(i, 4, listHeaders.get(i), cellFormat));
            }

        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Row 0 holds the title in 14-point bold, centred and merged across every header column.
     */
    private void writeTitle(WritableSheet sheet) {
        WritableFont fontBold = new WritableFont(WritableFont.TAHOMA, 14, WritableFont.BOLD);
        WritableCellFormat cellFormat = new WritableCellFormat(fontBold);

        try {
            cellFormat.setAlignment(Alignment.CENTRE);
            sheet.mergeCells(0, 0, listHeaders.size() - 1, 0);
            sheet.addCell(new Label(0, 0, title, cellFormat));
        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Returns true only after the workbook has been written and closed; each caught failure shows
     * a dialog with the file name or the error kind and then falls through to return false.
     */
    public boolean create(File file, int reportType) {
        WorkbookSettings wbSettings;
        WritableWorkbook workbook;

        try {
            // Workbook locale built from the network country code
            wbSettings = new WorkbookSettings();
            wbSettings.setLocale(new Locale(getIsoCode()));

            //Create workbook
            workbook = Workbook.createWorkbook(file, wbSettings);

            //Create sheet
            WritableSheet sheet = workbook.createSheet(title, 0);

            //Set content
            SheetSettings sheetSettings = sheet.getSettings();
            sheetSettings.setShowGridLines(false);
            sheetSettings.setDefaultColumnWidth(12);

            //Set format to cells
            WritableCellFormat cellFormatText = getCellFormat("text");
            WritableCellFormat cellFormatMoney = getCellFormat("money");
            WritableCellFormat cellFormatDate = getCellFormat("date");
            WritableCellFormat cellFormatTime = getCellFormat("time");
            // Built as a separate instance from cellFormatText, so centring it leaves the text
            // cells untouched.
            WritableCellFormat cellFormatCenter = getCellFormat("text");
            cellFormatCenter.setAlignment(Alignment.CENTRE);

            // The top block fills rows 0 to 4, which is why data rows begin at 5.
            writeTitle(sheet);
            writeCurrentAccount(sheet);
            writeCurrentDate(sheet);
            writeHeaders(sheet);

            if (!listExport.isEmpty()) {

                int rowNumb;
                rowNumb = 5;
                for (int i = 0; i < listExport.size(); i++) {

                    ModelExport modelE = listExport.get(i);

                    // Movement rows put period, date, time, project, category, income, expense and
                    // detail in columns 0 to 7, so the header list must follow the same order for
                    // the labels to line up.
                    if (reportType == MOVEMENT_LIST) {
                        sheet.addCell(new Number(0, rowNumb, modelE.getPeriod(), cellFormatCenter));
                        sheet.addCell(new DateTime(1, rowNumb, modelE.getDate(), cellFormatDate));
                        sheet.addCell(new DateTime(2, rowNumb, modelE.getTime(), cellFormatTime));
                        sheet.addCell(new Label(3, rowNumb, modelE.getProject(), cellFormatText));
                        sheet.addCell(new Label(4, rowNumb, modelE.getCategory(), cellFormatText));
                        sheet.addCell(new Number(5, rowNumb, modelE.getIncome(), cellFormatMoney));
                        sheet.addCell(new Number(6, rowNumb, modelE.getExpense(), cellFormatMoney));
                        sheet.addCell(new Label(7, rowNumb, modelE.getDetail(), cellFormatText));
                    }

                    // Category rows put period, concept and amount in columns 0 to 2; any other
                    // reportType writes no cells, but rowNumb still advances.
                    if (reportType == REPORT_BY_CATEGORY) {
                        sheet.addCell(new Number(0, rowNumb, modelE.getPeriod(), cellFormatCenter));
                        sheet.addCell(new Label(1, rowNumb, modelE.getConcept(), cellFormatText));
                        sheet.addCell(new Number(2, rowNumb, modelE.getAmount(), cellFormatMoney));
                    }

                    rowNumb++;
                }
            }

            // Nothing reaches the file until write is called, and close follows so the workbook is
            // complete before true is returned.
            workbook.write();
            workbook.close();
            return true;

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.message_attention_21,
                    file.getName() + "\n error: " + e.getMessage(), R.layout.dialog_attention);

            Log.e(TAG, "Error: " + e.getMessage());

        } catch (ArrayIndexOutOfBoundsException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.message_attention_29,
                    "ArrayIndexOutOfBoundsException!" + "\n" + "error: " + e.getMessage(), R.layout.dialog_attention);
            Log.e(TAG, "Error: " + e.getMessage());

        } catch (WriteException | OutOfMemoryError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.message_attention_29,
                    "WriteException!" + "\n" + "error: " + e.getMessage(), R.layout.dialog_attention);
            Log.e(TAG, "Error: " + e.getMessage());
        }

        return false;
    }
}
