// Stand-in for the Kingdee platform's FieldEdit: the editor of a field (caption, enabled per row, must-input).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.stub.StubView;

public class FieldEdit extends Control {
    private LocaleString caption;
    private boolean mustInput;

    public FieldProp getProperty() {
        return ((StubView) view).fieldProp(key);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setEnable(String fieldKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
