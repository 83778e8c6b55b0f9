/*
 * Carries one exported record in one of two shapes: a dated income and expense entry built from
 * text date and time, or a period, concept and amount line. Each constructor fills only its own
 * fields and leaves the rest null or zero, so getDate and getTime work only on objects from the
 * eight-argument constructor. getTime returns the same full date-time as getDate.
 */
package mic.app.gastosdecompras.models;

import java.util.Calendar;
import java.util.Date;

public class ModelExport {
    private final int period;
    private String concept;
    private String date;
    private String time;
    private String project;
    private String category;
    private String detail;
    private double amount;
    private double income;
    private double expense;

    public ModelExport(int period, String date, String time, String project, String category, String detail, double income, double expense) {
        this.period = period;
        this.date = date;
        this.time = time;
        this.project = project;
        this.category = category;
        this.detail = detail;
        this.income = income;
        this.expense = expense;
    }

    public ModelExport(int period, String concept, double amount) {
        this.period = period;
        this.concept = concept;
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public String getCategory() {
        return category;
    }

    public String getConcept() {
        return concept;
    }

    /**
     * Reads fixed positions: the year from characters 0-3 of date, the month from 5-6 and the day
     * from 8-9. From time it reads the hour from 0-1, the minute from 3-4 and an am or pm marker
     * from 6-7. The month is lowered by one because Calendar months start at zero.
     */
    public Date getDate() {
        int day = Integer.parseInt(date.substring(8, 10));
        int month = Integer.parseInt(date.substring(5, 7)) - 1;
        int year = Integer.parseInt(date.substring(0, 4));
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(3, 5));
        // Converts the 12-hour clock: "07:30 pm" gives 19, "12:15 am" gives 0, and "12:05 pm"
        // stays 12.
        if ((time.substring(6, 8).equals("pm")) && (hour != 12)) hour = hour + 12;
        if ((time.substring(6, 8).equals("am")) && (hour == 12)) hour = 0;
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minute, 0);
        return cal.getTime();
    }

    public String getDetail() {
        return detail;
    }

    public double getExpense() {
        return expense;
    }

    public double getIncome() {
        return income;
    }

    public int getPeriod() {
        return period;
    }

    public String getProject() {
        return project;
    }

    public Date getTime() {
        return getDate();
    }
}
