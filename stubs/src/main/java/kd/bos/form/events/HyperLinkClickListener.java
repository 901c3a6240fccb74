// Stand-in for the Kingdee platform's HyperLinkClickListener: told when a grid cell link is clicked.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
