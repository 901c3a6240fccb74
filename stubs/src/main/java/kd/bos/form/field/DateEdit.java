// Stand-in for the Kingdee platform's DateEdit: a date field and its display format.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
    public String getFormatString() {
        return "yyyy-MM-dd";
    }
}
