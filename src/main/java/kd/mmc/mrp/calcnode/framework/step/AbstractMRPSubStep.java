package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;

import org.apache.log4j.Logger;

/** One step of the balance calculation, run on the context of the run. */
public abstract class AbstractMRPSubStep {
    private static final Logger logger = Logger.getLogger(AbstractMRPSubStep.class);

    protected IMRPEnvProvider ctx;
    /** The number of rows that the step dealt with. */
    protected int dataAmount;

    public AbstractMRPSubStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public IMRPResult execute() {
        long start = System.currentTimeMillis();
        IMRPResult result = executeImpl();
        logger.debug(String.format("ctxid: %s, step %s, rows: %s, timecost: %s(ms)", ctx.getMRPContextId(), getDesc(),
                dataAmount, System.currentTimeMillis() - start));
        return result;
    }

    protected abstract IMRPResult executeImpl();

    public String getDesc() {
        return getClass().getSimpleName();
    }
}
