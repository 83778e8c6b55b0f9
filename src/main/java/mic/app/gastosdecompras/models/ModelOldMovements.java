/*
 * Immutable holder of one movement record, with thirteen fields set once by the constructor and
 * read through getters. Only amount is numeric. The date, the hour and the calendar buckets (day,
 * week, fortnight, month, year) are strings, and the project and category are referred to by name.
 */
package mic.app.gastosdecompras.models;

public class ModelOldMovements {
    private final String project;
    private final String category;
    private final double amount;
    private final String sign;
    private final String detail;
    /**
     * Stored beside date and hour rather than computed from them; the constructor keeps whatever
     * the caller passes.
     */
    private final String date_idx;
    private final String date;
    private final String hour;
    private final String day;
    private final String week;
    private final String fortnight;
    private final String month;
    private final String year;

    /**
     * Thirteen positional parameters, eleven of them strings, so two swapped strings still compile
     * and land in the wrong fields.
     */
    public ModelOldMovements(String project, String category, double amount, String sign, String detail, String date_idx, String date, String hour, String day, String week, String fortnight, String month, String year) {
        this.project = project;
        this.category = category;
        this.amount = amount;
        this.sign = sign;
        this.detail = detail;
        this.date_idx = date_idx;
        this.date = date;
        this.hour = hour;
        this.day = day;
        this.week = week;
        this.fortnight = fortnight;
        this.month = month;
        this.year = year;
    }

    public double getAmount() {
        return amount;
    }

    public String getCategory() {
        return category;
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

    public String getFortnight() {
        return fortnight;
    }

    public String getHour() {
        return hour;
    }

    public String getMonth() {
        return month;
    }

    public String getProject() {
        return project;
    }

    public String getSign() {
        return sign;
    }

    public String getWeek() {
        return week;
    }

    public String getYear() {
        return year;
    }
}
