// Stand-in for the Kingdee platform's DataEntityBase: the base of in-memory data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
