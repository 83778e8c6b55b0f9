/*
 * Movement record holding its amount and category, its text date and time fields, and the optional
 * keys and names that only some constructors fill. The base constructor sets the shared fields,
 * and the others call it and then add a primary key, a sub-user or the category and project names.
 * Fields a constructor does not set stay at 0 or null, so a reader must know which constructor
 * built the object.
 */
package mic.app.gastosdecompras.models;

public class ModelMovementsInfo {
    private final String hour;
    private final String week;
    private final int fk_category;
    private final String sign;
    private final String detail;
    private final String date_idx;
    private final String month;
    private final String fortnight;
    private final String date;
    private final String day;
    private final String year;
    private final double amount;
    /**
     * The six non-final fields below are set only by some constructors and stay 0 or null
     * otherwise.
     */
    private int pk_movement;
    private int fk_project;
    private int fk_user;
    private int sub_user;
    private String category_name;
    private String project_name;

    /**
     * Same as the base constructor, plus sub_user; pk_movement stays 0 and both names stay null.
     */
    public ModelMovementsInfo(String hour, String week, int fk_category, int fk_project, String sign, String detail, String date_idx, String month, String fortnight, String date, String day, String year, int fk_user, int sub_user, double amount) {
        this(hour, week, fk_category, fk_project, sign, detail, date_idx, month, fortnight, date, day, year, fk_user, amount);
        this.sub_user = sub_user;
    }

    /**
     * For a movement with a known primary key; fk_project and fk_user are passed to the base as 0,
     * so a project key cannot be carried here.
     */
    public ModelMovementsInfo(int pk_movement, String hour, String week, int fk_category, String sign, String detail, String date_idx, String month, String fortnight, String date, String day, String year, double amount) {
        this(hour, week, fk_category, 0, sign, detail, date_idx, month, fortnight, date, day, year, 0, amount);
        this.pk_movement = pk_movement;
    }

    /**
     * Base constructor that every other one calls; it sets all final fields and fk_project and
     * fk_user, and leaves pk_movement, sub_user and both names at their defaults.
     */
    public ModelMovementsInfo(String hour, String week, int fk_category, int fk_project, String sign, String detail, String date_idx, String month, String fortnight, String date, String day, String year, int fk_user, double amount) {
        this.hour = hour;
        this.week = week;
        this.fk_category = fk_category;
        this.fk_project = fk_project;
        this.sign = sign;
        this.detail = detail;
        this.date_idx = date_idx;
        this.month = month;
        this.fortnight = fortnight;
        this.date = date;
        this.day = day;
        this.year = year;
        this.fk_user = fk_user;
        this.amount = amount;
    }

    /**
     * Adds the category and project names for display; fk_user is passed as 0, and pk_movement and
     * sub_user stay 0.
     */
    public ModelMovementsInfo(String hour, String week, int fk_category, String category_name, int fk_project, String project_name, String sign, String detail, String date_idx, String month, String fortnight, String date, String day, String year, double amount) {
        this(hour, week, fk_category, fk_project, sign, detail, date_idx, month, fortnight, date, day, year, 0, amount);
        this.category_name = category_name;
        this.project_name = project_name;
    }

    public double getAmount() {
        return amount;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getDate() {
        return date;
    }

    public String getDate_idx() {
        return date_idx;
    }

    public String getDay() {
        return day;
    }

    public String getDetail() {
        return detail;
    }

    public int getFk_category() {
        return fk_category;
    }

    public int getFk_project() {
        return fk_project;
    }

    public int getFk_user() {
        return fk_user;
    }

    public String getFortnight() {
        return fortnight;
    }

    public String getHour() {
        return hour;
    }

    public String getMonth() {
        return month;
    }

    public int getPk_movement() {
        return pk_movement;
    }

    public String getProject_name() {
        return project_name;
    }

    public String getSign() {
        return sign;
    }

    public int getSub_user() {
        return sub_user;
    }

    public String getWeek() {
        return week;
    }

    public String getYear() {
        return year;
    }
}
