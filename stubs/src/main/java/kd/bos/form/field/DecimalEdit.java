// Stand-in for the Kingdee platform's DecimalEdit: a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
