package kd.mmc.mrp.model.struct;

/** The cooperation parameters of an org for a material attribute. */
public class MRPCooperateParamStruct {
    private final boolean createOrder;
    private final boolean innerCooperate;

    public MRPCooperateParamStruct(boolean createOrder, boolean innerCooperate) {
        this.createOrder = createOrder;
        this.innerCooperate = innerCooperate;
    }

    public boolean isCreateOrder() {
        return createOrder;
    }

    public boolean isInnerCooperate() {
        return innerCooperate;
    }
}
