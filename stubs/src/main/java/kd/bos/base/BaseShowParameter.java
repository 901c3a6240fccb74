// Stand-in for the Kingdee platform's BaseShowParameter: a base-data form to open, new or by its id.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
