package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.step.IMRPResult;

/** The planned orders that the plan order step made, and the numbers given to them. */
public class PlanOrderCreateResult implements IMRPResult {
    private int dataAmount;
    private final List<HashMap<String, Object>> planOrders = new ArrayList<>();
    /** A planned order's number to the number of the order that it was saved as. */
    private final Map<String, Object> numMap = new HashMap<>();

    public int getDataAmount() {
        return dataAmount;
    }

    public void setDataAmount(int dataAmount) {
        this.dataAmount = dataAmount;
    }

    public List<HashMap<String, Object>> getPlanOrders() {
        return planOrders;
    }

    public Map<String, Object> getNumMap() {
        return numMap;
    }
}
