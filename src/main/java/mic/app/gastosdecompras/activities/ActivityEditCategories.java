/*
 * Lists the subscription's categories for one sign, '+' or '-', chosen by two tabs, and lets the
 * user add, rename or delete them. Sub-users get their add, update and delete rights from their
 * sub_users row, and owners keep all three. A shared cursor feeds AdapterCategories. Tapping a row
 * moves the cursor to that row before the action menu reads its pk_category. When logged in,
 * pull-to-refresh runs a chain of delete, upload and category save, then downloads the categories
 * again.
 */
package mic.app.gastosdecompras.activities;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterCategories;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.json.GetData;
import mic.app.gastosdecompras.json.UploadInformation;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class ActivityEditCategories extends AppCompatActivity {
  
  private static final String TAG = "EDIT_CATEGORIES";
  /**
   * Indexes into the popup menu: update is the first item and delete the second.
   */
  private static final int ACTION_UPDATE = 0;
  private static final int ACTION_DELETE = 1;
  /**
   * Permissions start as true. setPermissions changes them only for sub-users.
   */
  private boolean canAdd = true;
  private boolean canUpdate = true;
  private boolean canDelete = true;
  private int pk;
  private int fk_subscription;
  private CustomDialog customDialog;
  private ListView listViewCategory;
  private int owner;
  /**
   * Query result for the current tab. doActions reads pk_category from whatever row this cursor
   * was last moved to.
   */
  private Cursor cursor;
  private DatabaseV2 database;
  private SwipeRefreshLayout refreshLayout;
  private LinearLayout layoutNoRecords;
  private AdapterCategories adapter;
  /**
   * Tab 0 shows '+' categories and tab 1 shows '-'. sign is also stored with new categories and
   * used in the duplicate check.
   */
  private int positionTabs = 0;
  private TextView tabItem, tabItem1;
  private String sign = "+";
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_edit_categories);
    
    customDialog = new CustomDialog(this);
    database = new DatabaseV2(this);
    // Must run before setPermissions, which needs owner and pk.
    setUserPk();
    setPermissions();
    
    TextView textNewCategory = findViewById(R.id.textNewCategory);
    
    findViewById(R.id.imageGoBack).setOnClickListener(this::onBackPressed);
    listViewCategory = findViewById(R.id.listViewCategory);
    layoutNoRecords = findViewById(R.id.layoutNoRecords);
    refreshLayout = findViewById(R.id.refreshLayout);
  
    
    // The tab views are not found yet here. The cursor and adapter made now are replaced when
    // setListAdapter runs below.
    setCursor();
    adapter = new AdapterCategories(this, cursor, database);
    listViewCategory.setAdapter(adapter);
    
    listViewCategory.setOnItemClickListener((parent, view, position, id) ->
    {
      // Moves the shared cursor to the tapped row so that doActions reads that row's pk.
      cursor.moveToPosition(position);
      popupMenu(view);
    });
    
    textNewCategory.setOnClickListener((view) -> {
      if (canAdd) {
        // A pk of 0 opens the dialog in new-category mode.
        showDialogUpdate(0);
      } else {
        customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_ADD", R.layout.dialog_attention);
      }
    });
  
    tabItem = findViewById(R.id.tabItem);
    tabItem1 = findViewById(R.id.tabItem1);
    setListAdapter();
  
    tabItem.setOnClickListener((view) -> {
      if (positionTabs != 0) {
        sign = "+";
        positionTabs = 0;
        setListAdapter();
      }
    });
  
    tabItem1.setOnClickListener((view) -> {
      if (positionTabs != 1) {
        sign = "-";
        positionTabs = 1;
        setListAdapter();
      }
    });
    
    refreshLayout.setOnRefreshListener(() -> {
      // If the user is logged
      boolean loged = new Utilities(this).isLogged();
      if (loged) {
        processRefresh();
      } else {
        closeRefresh(false);
      }
    });
  }
  
  
  private void processRefresh() {
  
    Log.i(TAG, "processRefresh()");
  
    UploadInformation upload = new UploadInformation(this);
    // Each step starts only inside the callback of the one before it. closeRefresh receives the
    // result of the final download.
    upload.deleteInformation(deleted -> upload.upInformation(uploaded -> upload.saveProjectCategory(true, savedCategories -> {
      new GetData(this).getDataCategories(result -> closeRefresh(result));
    })));
  }
  
  
  private void layoutVisibility() {
    Log.i(TAG, "layoutVisibility()");
    // A null or empty cursor shows the no-records layout.
    if (cursor == null || cursor.getCount() == 0) {
      layoutNoRecords.setVisibility(View.VISIBLE);
    } else {
      layoutNoRecords.setVisibility(View.GONE);
    }
  }
  
  
  private void setPermissions() {
    Log.i(TAG, "setPermissions()");
    if (owner == 0) {
      Log.i(TAG, "not owner");
      // Reads the sub-user's row by pk. Its three column flags become the permissions.
      Cursor cursor_permissions = database.getCursorByPk(pk, "sub_users", "pk_sub_user");
      canAdd = database.getBoolean(cursor_permissions, "column_add");
      canUpdate = database.getBoolean(cursor_permissions, "column_update");
      canDelete = database.getBoolean(cursor_permissions, "column_delete");
      cursor_permissions.close();
    }
  }
  
  
  private void setUserPk() {
    ValidationGetPk validations = new ValidationGetPk(this);
    pk = validations.getPk();
    owner = validations.getOwner();
    fk_subscription = validations.getPk_subscription();
  }
  
  
  private void doActions(int position, View view) {
    
    // Get the pk of the selected category
    int pk = database.getInteger(cursor, "pk_category");
    // position is the index of the menu item, matching ACTION_UPDATE or ACTION_DELETE.
    switch (position) {
      case ACTION_UPDATE:
        if (canUpdate) {
          showDialogUpdate(pk);
        } else {
          customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_UPDATE", R.layout.dialog_attention);
        }
        break;
      case ACTION_DELETE:
        if (canDelete) {
          // After a delete, the list is queried again through updateAdapter.
          customDialog.showDialogDelete("categories", pk, view, result -> updateAdapter());
        } else {
          customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_DELETE", R.layout.dialog_attention);
        }
        break;
      default:
        break;
    }
  }
  
  
  private void setCursor() {
    
    // Get cursor
    cursor = database.getCursorAllCategories(sign, fk_subscription);
    layoutVisibility();
    
  }
  
  private void setListAdapter() {
    
    if (positionTabs == 0) {
      tabItem1.setTextColor(getResources().getColor(R.color.grey_800));
      tabItem.setTextColor(getResources().getColor(R.color.orange_400));
    } else {
      tabItem1.setTextColor(getResources().getColor(R.color.orange_400));
      tabItem.setTextColor(getResources().getColor(R.color.grey_800));
    }
    
    lineSelect();
    // Closes the previous tab's cursor before opening a new one.
    if (cursor != null) cursor.close();
    setCursor();
    adapter = new AdapterCategories(this, cursor, database);
    listViewCategory.setAdapter(adapter);
  
  
  }
  
  
  /**
   * Queries again for the current tab and gives the new cursor to the existing adapter. Used after
   * a save or a delete.
   */
  private void updateAdapter() {
    Log.i(TAG, "updateAdapter()");
    setCursor();
    adapter.changeCursor(cursor);
  }
  
  
  private void closeRefresh(boolean update) {
    refreshLayout.setRefreshing(false);
    refreshLayout.cancelLongPress();
    if (update) {
      setListAdapter();
    }
  }
  
  
  private void popupMenu(final View view) {
    Log.i(TAG, "popupMenu()");
    CustomDialog dialog = new CustomDialog(this);
    final Dialog dialog_menu = dialog.buildDialogList(R.layout.menu);
    ListView listView_menu = dialog_menu.findViewById(R.id.listMenu);
    
    List<ModelImageText> list = new ArrayList<>();
    list.add(new ModelImageText(getString(R.string.update), R.drawable.menu_edit));
    list.add(new ModelImageText(getString(R.string.delete), R.drawable.menu_delete));
    
    // Set adapter
    listView_menu.setAdapter(new AdapterImageText(ActivityEditCategories.this, list));
    
    listView_menu.setOnItemClickListener((adapterView, itemView, position, l) -> {
      doActions(position, view);
      dialog_menu.dismiss();
    });
    
    dialog_menu.show();
    
  }
  
  
  /**
   * A pk_category of 0 means add. Any value above 0 means rename: the title changes and the
   * current name is filled in.
   */
  public void showDialogUpdate(final int pk_category) {
    
    // Si es nuevo o actualizar
    // Preparar el dialog
    final Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_category);
    TextView textTitleDialog = dialog.findViewById(R.id.titleDialog);
    ImageButton imageButtom_save = dialog.findViewById(R.id.buttonOk);
    ImageButton imageButtom_close = dialog.findViewById(R.id.buttonClose);
    
    imageButtom_close.setOnClickListener((view) -> dialog.dismiss());
    
    final EditText editCategory = dialog.findViewById(R.id.editCategory);
    editCategory.requestFocus();
    
    if (pk_category > 0) {
      textTitleDialog.setText(R.string.category_edit);
      String category_name = database.getCategoryName(pk_category);
      editCategory.setText(category_name);
    }
    
    // Al hacer clic guardar
    imageButtom_save.setOnClickListener((view) -> save(dialog, editCategory, pk_category));
    
  }
  
  
  /**
   * pk_category is the category pk passed from save. Names are placed between single
   * quotes in the SQL below, which is why an apostrophe is rejected. A name of exactly 50
   * characters is accepted and 51 is not.
   */
  private boolean validations(String category_name_string, int pk_category) {
    Log.i(TAG, "validations()");
  
    Functions functions = new Functions(this);
    
    // Validate
    if (category_name_string.isEmpty()) {
      // Error category empty
      functions.toast(R.string.category_valid_name);
      return false;
    }
  
    if (category_name_string.contains("'")) {
      // Apostrophes are not allowed in the name
      functions.toast(R.string.message_apostrophe_category);
      return false;
    }
    
    // Limite de caracteres del nombre
    if (category_name_string.length() > 50) {
      customDialog.createDialog(R.string.characters_exceeded, "50", R.layout.dialog_attention);
      return false;
    }

    String query;
    Cursor cursor;
    
    // A rename leaves the category itself out of the match, so changing "Food" to "food" passes. A
    // new name is checked only against rows with the same sign and deleted = 0.
    if (pk_category > 0) {
      
      query = "SELECT * FROM categories WHERE category_name = " + "'" +
          category_name_string + "' COLLATE NOCASE  AND fk_subscription = " + fk_subscription +
          " AND pk_category != " + pk_category;
      
      cursor = database.getCursor(query);
    } else {
      
      query = "SELECT * FROM categories WHERE category_name = " + "'" +
          category_name_string + "' COLLATE NOCASE AND fk_subscription = " + fk_subscription + " AND " +
          "sign=" + "'" + sign + "'" + " AND " +
          "deleted=" + 0;
      
      cursor = database.getCursor(query);
      
    }
    
    // Any matching row counts as a duplicate. Because of COLLATE NOCASE, "Food" and "food" clash.
    if (cursor.moveToFirst()) {
      // El nombre de la categoria ya existe
      functions.toast(R.string.category_duplicate);
      cursor.close();
      return false;
    }
    
    cursor.close();
    return true;
  }
  
  
  private void save(Dialog dialog, EditText editCategory, int pk_category) {
    
    // Guardar
    String category_name_string = editCategory.getText().toString().trim();
    
    if (validations(category_name_string, pk_category)) {
      
      if (pk_category == 0) {
        
        // Inserts new category
        database.insertCategory(category_name_string, sign);
        
      } else {
        
        // Update category name
        database.updateCategory(pk_category, category_name_string);
        
      }
      
      // Cerrar dialog
      dialog.dismiss();
      
      // Update adapter
      updateAdapter();
      
    }
    
  }

  
  /**
   * Shows the underline only under the selected tab.
   */
  private void lineSelect() {
    View divider_tab = findViewById(R.id.divider_tab);
    View divider_tab1 = findViewById(R.id.divider_tab1);
  
    if (positionTabs == 0) {
      divider_tab.setVisibility(View.VISIBLE);
      divider_tab1.setVisibility(View.GONE);
    } else {
      divider_tab.setVisibility(View.GONE);
      divider_tab1.setVisibility(View.VISIBLE);
    }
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
  
  
  public void onBackPressed(View view) {
    super.onBackPressed();
    overridePendingTransition(R.anim.right_in, R.anim.right_out);
  }
  
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes the last cursor held in the field.
    if (cursor != null) {
      cursor.close();
    }
  }
  
}
