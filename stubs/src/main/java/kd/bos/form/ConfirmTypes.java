// Stand-in for the Kingdee platform's ConfirmTypes: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
