/*
 * Tests that a pledge type's number, source, attribute and asset category are disabled once a
 * pledge bill references the type, while its name stays editable. enabled encodes the LOCKED
 * fields and then name as a string of 1s and 0s, so 00001 means only the name is enabled.
 */
package kd.tmc.gm.formplugin.pledgetype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class PledgeTypeEditTest {
    private static final String[] LOCKED = {"number", "source", "attribute", "assetcategory"};

    private static String enabled(StubView view) {
        StringBuilder s = new StringBuilder();
        for (String key : LOCKED) {
            s.append(view.isEnabled(key) ? '1' : '0');
        }
        return s.toString() + (view.isEnabled("name") ? '1' : '0');
    }

    @Test
    public void keyFieldsLockOnceTheTypeIsReferenced() {
        TestData.reset();
        DynamicObject used = TestData.save("gm_pledgetype", "number", "T1", "source", "deposit");
        DynamicObject free = TestData.save("gm_pledgetype", "number", "T2", "source", "deposit");
        // Only used is referenced, so free and a brand-new type keep all five fields enabled.
        TestData.save("gm_pledgebill", "billno", "P-1", "pledgetypeid", used);
        assertEquals("00001", enabled(Host.openBill("gm_pledgetype", used.getPkValue())));
        assertEquals("11111", enabled(Host.openBill("gm_pledgetype", free.getPkValue())));
        assertEquals("11111", enabled(Host.newBill("gm_pledgetype")));
    }
}
