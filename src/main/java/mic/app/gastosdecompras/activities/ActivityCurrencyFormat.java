/*
 * Lets a user choose the account currency and how amounts are shown: which side the symbol goes
 * on, the decimal style, the number of decimals, and whether the symbol and ISO code appear.
 * onCreate finds the signed-in user or sub-user through getPKUser, loads the currency list, and
 * then setView copies the values held by Utilities into the controls. Each control handler writes
 * its change to Utilities, saves the whole set to the preferences row through
 * updateFormatCurrencies, and redraws with setView. Pull-to-refresh fetches preferences through
 * GetData and, when something changed, reloads the keys and the controls.
 */
package mic.app.gastosdecompras.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterCurrencyFormat;
import mic.app.gastosdecompras.adapters.AdapterSimpleText;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.json.GetData;
import mic.app.gastosdecompras.models.ModelCurrencies;
import mic.app.gastosdecompras.models.ModelSimpleText;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class ActivityCurrencyFormat extends AppCompatActivity {
  
  private static final String TAG = "ACTIVITY_CURRENCY";
  private Utilities utilities;
  private SharedPreferences preferences;
  
  /**
   * Currencies loaded for the current account. An index here is the same as the adapter row
   * position passed to showDialogConfirm and setCurrency.
   */
  private List<ModelCurrencies> list;
  private AdapterCurrencyFormat adapter;
  private ListView listView;
  private SwipeRefreshLayout refreshLayout;
  private DatabaseV2 database;
  /**
   * Shared cursor. getPKUser reads the preferences row through it, setCurrency points it at the
   * account row, and onDestroy closes whichever one it holds last.
   */
  private Cursor cursor;
  private TextView textExample;
  
  private Switch switch_show_symbol;
  private Switch switch_iso_code;
  private TextView textPositionLeft;
  private TextView textPositionRight;
  
  private TextView textFormat1;
  private TextView textFormat2;
  private TextView spinnerDecimalNum;
  /**
   * Each of the five display settings is an int flag. Position 0 puts the symbol on the left and 1
   * on the right. Format 0 highlights the first decimal style. A show flag of 1 means on.
   */
  private int preferences_position;
  private int preferences_show_symbol;
  private int preference_format;
  private int preferences_num_decimals;
  private int preferences_show_iso;
  
  /**
   * Table and key columns of the signed-in account. getPKUser switches all three to the sub_users
   * names when the account is not an owner.
   */
  private String tableUser = "users";
  private String column = "pk_user";
  private String columnFk = "fk_user";
  private int pk;
  /**
   * Key of the preferences row that updateFormatCurrencies writes to. If getPKUser finds no row,
   * it keeps its earlier value, which is 0 at start.
   */
  private int pk_preference;
  /**
   * Currency key read from the account row. It is used to find and scroll to the current currency.
   */
  private int pk_currency;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_currency_format);
    utilities = new Utilities(this);
    preferences = getSharedPreferences("store_values", MODE_PRIVATE);
    database = new DatabaseV2(this);
    listView = findViewById(R.id.listView);
    // Runs after listView is found, because it may hide the list. It must run before
    // setListAdapter, whose query needs tableUser, column and pk from here.
    getPKUser();
    
    findViewById(R.id.imageGoBack).setOnClickListener(this::onBackPressed);
    textPositionLeft = findViewById(R.id.textPositionLeft);
    textPositionRight = findViewById(R.id.textPositionRight);
    textFormat1 = findViewById(R.id.textFormat1);
    textFormat2 = findViewById(R.id.textFormat2);
    textExample = findViewById(R.id.textExample);
    spinnerDecimalNum = findViewById(R.id.spinnerDecimalNum);
    switch_show_symbol = findViewById(R.id.switchSymbols);
    switch_iso_code = findViewById(R.id.switchIsoCode);
    refreshLayout = findViewById(R.id.refreshLayout);
    
    setListAdapter();
    setView();
    scrollListCurrencies();
    
    textPositionLeft.setOnClickListener((view) -> changePosition(0));
    textPositionRight.setOnClickListener((view) -> changePosition(1));
    
    textFormat1.setOnClickListener((view) -> changeFormat(0));
    textFormat2.setOnClickListener((view) -> changeFormat(1));
    
    spinnerDecimalNum.setOnClickListener((view) -> showDialogDecimal());
    switch_show_symbol.setOnCheckedChangeListener((compoundButton, isChecked) -> changeSymbol(isChecked));
    switch_iso_code.setOnCheckedChangeListener((compoundButton, isChecked) -> changeIso(isChecked));
    // GetData reports to closeRefresh whether any preferences were updated.
    refreshLayout.setOnRefreshListener(() -> new GetData(this).
        getDataPreferences(result -> closeRefresh(result)));
    
  }
  
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  
  /**
   * On the main thread, after a 200 ms delay, scrolls to each row whose pk equals pk_currency.
   * position counts every row, so it matches the adapter index. If no row matches, the list does
   * not move.
   */
  private void scrollListCurrencies() {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(() -> {
      int position = 0;
      for (ModelCurrencies currencies : list) {
        if (pk_currency == currencies.getPk()) {
          listView.smoothScrollToPosition(position);
        }
        position++;
      }
    }, 200);
  }
  
  
  /**
   * Stops the refresh spinner. Only on an update are a new Utilities, the account keys and the
   * controls rebuilt.
   */
  private void closeRefresh(boolean update) {
    refreshLayout.setRefreshing(false);
    refreshLayout.cancelLongPress();
    if (update) {
      utilities = new Utilities(this);
      getPKUser();
      setView();
    }
  }
  
  
  /**
   * Builds the decimal choices 0, 2, 3, 4, 5 and 6 and checks the one equal to
   * preferences_num_decimals. For example, with 3 decimals the item at index 2 is checked and the
   * preferences row is saved once. A stored value of 1 matches nothing, so nothing is checked or
   * saved.
   */
  private List<ModelSimpleText> getListInteger() {
    List<ModelSimpleText> list = new ArrayList<>();
    list.add(new ModelSimpleText("0", false));
    list.add(new ModelSimpleText("2", false));
    list.add(new ModelSimpleText("3", false));
    list.add(new ModelSimpleText("4", false));
    list.add(new ModelSimpleText("5", false));
    list.add(new ModelSimpleText("6", false));
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getText().equals(String.valueOf(preferences_num_decimals))) {
        list.get(i).setChecked(true);
        updateFormatCurrencies();
      }
    }
    return list;
  }
  
  
  private void setListAdapter() {
    Log.i(TAG, "setListAdapter()");
    list = database.getListCurrencies(tableUser, column, pk);
    adapter = new AdapterCurrencyFormat(this, list);
    listView.setAdapter(adapter);
    // Tapping a row opens the confirm dialog with that row's position.
    adapter.setClickList(this::showDialogConfirm);
  }
  
  
  private void setCurrency(int position) {
    
    ModelCurrencies currencies = list.get(position);
    
    Log.i(TAG, "updateUser()");
    // Reads fk_currency from the account row through the shared cursor. Picking the currency that
    // is already set skips every step below.
    cursor = database.getCursorByPk(pk, tableUser, column);
    int currency_old = database.getInteger(cursor, "fk_currency");
    
    // Only act if a different currency was chosen
    boolean currency_selected = currencies.getPk() != currency_old;
    
    if (currency_selected) {
      
      for (ModelCurrencies currencies_old : list) {
        if (currencies_old.getPk() == currency_old) {
          // Uncheck old currency (an old currency missing from the list is skipped)
          currencies_old.setChecked(false);
        }
      }
      
      // Update fk currency in users table
      database.updateCurrenciesFk(pk, tableUser, currencies.getPk(), column);
      
      // Set check new currency
      currencies.setChecked(true);
      list.set(position, currencies);
      adapter.notifyDataSetChanged();
      // Redraws the controls and the example after the currency change.
      setView();
    }
    
  }
  
  
  /**
   * Refreshes every control from the values held in Utilities. Changing a switch here fires its
   * listener, which calls setView again; the second pass finds it already set and stops.
   */
  private void setView() {
    Log.i(TAG, "setView()");
    getPreferences();
    String number_decimal_s = String.valueOf(preferences_num_decimals);
    
    Log.i(TAG, "number decimal " + number_decimal_s);
    if (number_decimal_s.equals("")) {
      number_decimal_s = "0";
    }
    
    switch_show_symbol.setChecked(preferences_show_symbol == 1);
    switch_iso_code.setChecked(preferences_show_iso == 1);
    
    if (preferences_position == 0) {
      textPositionLeft.setBackgroundResource(R.drawable.button_orange);
      textPositionRight.setBackgroundResource(R.drawable.button_white);
    } else {
      textPositionLeft.setBackgroundResource(R.drawable.button_white);
      textPositionRight.setBackgroundResource(R.drawable.button_orange);
    }
    
    if (preference_format == 0) {
      textFormat1.setBackgroundResource(R.drawable.button_orange);
      textFormat2.setBackgroundResource(R.drawable.button_white);
    } else {
      textFormat1.setBackgroundResource(R.drawable.button_white);
      textFormat2.setBackgroundResource(R.drawable.button_orange);
    }
    
    spinnerDecimalNum.setText(number_decimal_s);
    // Pushes the decimal count back into Utilities before the example is formatted.
    utilities.setDecimalNumber(preferences_num_decimals);
    updateTextExample();
    
  }
  
  private void updateTextExample() {
    Log.i(TAG, "updateTextExample()");
    Currency currency = new Currency(this);
    // Formats the fixed sample amount 6785.99 with a new Currency each time, so the label follows
    // the most recent change.
    textExample.setText(currency.format(6785.99));
  }
  
  
  private void changeSymbol(boolean isChecked) {
    Log.i(TAG, "changeSymbol()");
    // Whatever order the field and Utilities are set in, updateFormatCurrencies rereads every
    // field from Utilities. So the value saved is the one Utilities returns.
    preferences_show_symbol = isChecked ? 1 : 0;
    
    // Save changes
    utilities.setShowSymbol(isChecked ? 1 : 0);
    updateFormatCurrencies();
    setView();
  }
  
  
  private void changeIso(boolean isChecked) {
    Log.i(TAG, "changeIso()");
    
    // Save changes
    utilities.setShowIsoCode(isChecked ? 1 : 0);
    preferences_show_iso = isChecked ? 1 : 0;
    updateFormatCurrencies();
    setView();
  }
  
  
  private void changePosition(int position) {
    Log.i(TAG, "changePosition()");
    // A tap on the side that is already selected writes nothing and redraws nothing. changeFormat
    // works the same way.
    if (position != preferences_position) {
      preferences_position = position;
      utilities.setSymbolSide(preferences_position);
      updateFormatCurrencies();
      setView();
    }
  }
  
  
  private void changeFormat(int format) {
    Log.i(TAG, "changeFormat()");
    
    if (format != preference_format) {
      utilities.setDecimal(format);
      preference_format = format;
      updateFormatCurrencies();
      setView();
    }
  }
  
  
  /**
   * Asks the user to confirm the currency at position and shows its ISO code. OK applies it
   * through setCurrency, then dismisses the dialog.
   */
  private void showDialogConfirm(final int position) {
    CustomDialog dialog = new CustomDialog(this);
    final Dialog dialog_confirm = dialog.buildDialog(R.layout.dialog_confirm);

    TextView textBody = dialog_confirm.findViewById(R.id.textBody);
    ImageButton buttonSave = dialog_confirm.findViewById(R.id.buttonOk);
    ImageButton buttonClose = dialog_confirm.findViewById(R.id.buttonClose);
    ModelCurrencies currencies = list.get(position);
    String iso_code = currencies.getIsoCode();
    
    textBody.setText(getResources().getString(R.string.question_change_currency) + "\n\n" + iso_code);
    
    buttonSave.setOnClickListener((view) -> {
      
      setCurrency(position);
      dialog_confirm.dismiss();
    });
    
    buttonClose.setOnClickListener((view) -> {
      database.getSelectedProjectPk();
      dialog_confirm.dismiss();
    });

    dialog_confirm.show();
  }
  
  
  /**
   * Lists the decimal counts in a dialog. A pick is stored under decimal_number in the
   * store_values SharedPreferences and in Utilities. Then the preferences row is saved and the
   * controls are redrawn. getListInteger may already save once while it builds the list.
   */
  private void showDialogDecimal() {
    CustomDialog customDialog = new CustomDialog(this);
    final Dialog dialog = customDialog.buildDialog(R.layout.menu);
    ListView listView_menu = dialog.findViewById(R.id.listMenu);
    
    List<ModelSimpleText> listText = getListInteger();
    
    // Set adapter
    listView_menu.setAdapter(new AdapterSimpleText(this, listText));
    
    listView_menu.setOnItemClickListener((adapterView, itemView, position, l) -> {
      
      ModelSimpleText modelSimpleText = listText.get(position);
      modelSimpleText.setChecked(true);
      
      // Parses the picked text, which is always one of the digits built by getListInteger.
      preferences.edit().putInt("decimal_number", Integer.parseInt(modelSimpleText.getText())).apply();
      utilities.setDecimalNumber(Integer.parseInt(modelSimpleText.getText()));
      preferences_num_decimals = Integer.parseInt(modelSimpleText.getText());
      updateFormatCurrencies();
      setView();
      dialog.dismiss();
    });
  }
  
  
  /**
   * Finds who is signed in. An owner value of 0 means a sub-user: the table and columns switch to
   * sub_users, the currency list is hidden, and the preferences row is matched by fk_sub_user
   * alone. Otherwise the owner's row with fk_sub_user = 0 is used. From the preferences row it
   * takes pk_preference, and from the account row pk_currency.
   */
  private void getPKUser() {
    Log.i(TAG, "getPKUser()");
  
    ValidationGetPk validations = new ValidationGetPk(this);
    pk = validations.getPk();
    int owner = validations.getOwner();
    // Closes the cursor left by an earlier call, such as one made after a refresh, before
    // replacing it.
    if (cursor != null) cursor.close();
    
    if (owner == 0) {
      // Si es subuser entonces seleccionar la tabla subuser
      tableUser = "sub_users";
      column = "pk_sub_user";
      columnFk = "fk_sub_user";
      listView.setVisibility(View.GONE);
      
      cursor = database.getCursor("SELECT * FROM preferences WHERE " +
          columnFk + " = " + pk);
    } else {
      cursor = database.getCursor("SELECT * FROM preferences WHERE " +
          columnFk + " = " + pk + " AND fk_sub_user = 0");
    }
    
    // If there is no preferences row, pk_preference and pk_currency keep their earlier values.
    if (cursor.moveToFirst()) {
      pk_preference = database.getInteger(cursor, "pk_preference");
  
      // Get user information
      Cursor cursor_user = database.getCursor("SELECT * FROM " + tableUser + " WHERE " +
          column + " = " + pk);
      // Get currency pk (logged out, there may be no user row)
      if (cursor_user.moveToFirst())
        pk_currency = database.getInteger(cursor_user, "fk_currency");
      cursor_user.close();
    }
    
    getPreferences();
  }
  
  
  /**
   * Copies the five display settings from Utilities into the fields. Every save and redraw starts
   * from this copy.
   */
  private void getPreferences() {  // Get user preferences
    Log.i(TAG, "getPreferences()");
    
    preferences_position = utilities.getSymbolSide();
    preference_format = utilities.getFormat();
    preferences_num_decimals = utilities.getDecimals();
    preferences_show_iso = utilities.getShowIsoCode();
    preferences_show_symbol = utilities.getShowSymbol();
    
  }
  
  
  /**
   * Rereads all settings from Utilities and writes them as one update to row pk_preference. A
   * value set only in a field, and not in Utilities, is overwritten here and not saved.
   */
  private void updateFormatCurrencies() {
    Log.i(TAG, "updateFormatCurrencies()");
    getPreferences();
    
    // Save in the database
    database.updatePreferences(pk_preference, preferences_position,
        preference_format, preferences_show_symbol,
        preferences_show_iso, preferences_num_decimals
    );
    
  }
  
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key follows the same exit path as the back arrow. Returning false leaves the event
    // unconsumed.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      View view = getWindow().getDecorView().findViewById(android.R.id.content);
      onBackPressed(view);
    }
    return false;
  }
  
  
  /**
   * Closes the screen with a slide animation, then saves the preferences row once more.
   */
  public void onBackPressed(View view) {
    super.onBackPressed();
    overridePendingTransition(R.anim.right_in, R.anim.right_out);
    updateFormatCurrencies();
  }
  
  
  @Override
  protected void onDestroy() {
    // Closes the last cursor held in the field.
    super.onDestroy();
    if (cursor != null) {
      cursor.close();
    }
  }
  
}
