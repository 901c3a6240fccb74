// Stand-in for the Kingdee platform's MessageBoxOptions: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
