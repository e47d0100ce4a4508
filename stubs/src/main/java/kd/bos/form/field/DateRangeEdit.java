// Stand-in for the host platform: a date range editor over a start and an end date field.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    private final String startDateFieldKey;
    private final String endDateFieldKey;

    public DateRangeEdit(String key, String startDateFieldKey, String endDateFieldKey) {
        super(key);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
