// Stand-in for the Kingdee platform's ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
