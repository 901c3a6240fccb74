// Stand-in for the Kingdee platform's ItemClickListener: told when a toolbar item is clicked.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void beforeItemClick(BeforeItemClickEvent evt);

    void itemClick(ItemClickEvent evt);
}
