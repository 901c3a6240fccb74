// Stand-in for the Kingdee platform's BeforeF7SelectListener: told before an F7 picker opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
