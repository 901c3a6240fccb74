// Stand-in for the Kingdee platform's ShowFormHelper: builds the parameter of an F7 list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.setF7Style(f7Style);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
