// Stand-in for the Kingdee platform's ImportDataEventArgs: data was imported into the form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
