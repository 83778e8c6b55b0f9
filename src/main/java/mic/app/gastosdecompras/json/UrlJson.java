package mic.app.gastosdecompras.json;

/**
 * Server endpoint addresses, all built from backend.url. sync_All and getData end in an open query
 * parameter, so callers must append the pk_user value or the get name directly.
 */
public class UrlJson {

    //Server root: the system property backend.url, when set
    private static final String host = System.getProperty("backend.url", "https://app-backend.example");
    //Network
    public static final String url = host + "/JSON/";
    //backup
    public static final String url_backup = host + "/backups/json_backup.php";
    //mail (api-db)
    public static final String apiDb = System.getProperty("backend.url", "https://www.appserver.example") + "/api-db/";
    //login
    public static final String login = url + "login.php";
    //recover password
    public static final String recover_password = url + "recover_password.php";
    //activate
    public static final String activate = url + "activate.php";
    //verify
    public static final String verify = url + "verify.php";
    //insert data user
    public static final String insertSubscription = url + "insert_subscription.php";
    //delete
    public static final String delete = url + "delete.php";
    //sync
    public static final String sync = url + "sync/";
    //Reset database server
    public static final String url_reset = url + "resetDB.php";

    //insert new objects in server
    public static final String insert = url + "inserts.php";

    //backup data in server
    public static final String backupData = url + "backup.php";

    //Sync All the database
    public static final String sync_All = sync + "DBSync.php?pk_user=";

    //get projects in sync
    public static final String getSync_All_Project = sync + "ProjectSync.php";

    //GetData
    public static final String getData = sync + "getData.php?get=";

    //update
    public static final String update = url + "update.php";

}
