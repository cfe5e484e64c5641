/*
 * Carries one planned order: a fixed id, a map of order values, and a quantity, supply date,
 * optional adjustment and optional exception, each settable after creation.
 */
package kd.mmc.mrp.model.wrapper;

import java.math.BigDecimal;
import java.util.HashMap;

/** A planned order made for a requirement's shortfall, or an adjustment of an existing supply, with its order values. */
public class SimplePlanOrder {
    private final String id;
    /**
     * Order values by field name; MRPUtil.newOrder puts material, supply org, track number and
     * project here.
     */
    private final HashMap<String, Object> po;
    /**
     * Null when created by MRPUtil.newOrder; set later with setNumber.
     */
    private String number;
    private BigDecimal qty;
    /**
     * The requirement's date as a long, 0 when the requirement had none.
     */
    private Long supplyDate;
    private Integer adjustFlag;
    /**
     * Set only through setAdjust, together with adjustFlag.
     */
    private Long adjustDate;
    private String exceptionMsg;
    private String exceptionNumber;

    public SimplePlanOrder(String id, String number, BigDecimal qty, Long supplyDate, HashMap<String, Object> po) {
        this.id = id;
        this.number = number;
        this.qty = qty;
        this.supplyDate = supplyDate;
        this.po = po;
    }

    public String getId() {
        return id;
    }

    public HashMap<String, Object> getPo() {
        return po;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getSupplyDate() {
        return supplyDate;
    }

    public void setSupplyDate(Long supplyDate) {
        this.supplyDate = supplyDate;
    }

    public Integer getAdjustFlag() {
        return adjustFlag;
    }

    public Long getAdjustDate() {
        return adjustDate;
    }

    public void setAdjust(Integer adjustFlag, Long adjustDate) {
        this.adjustFlag = adjustFlag;
        this.adjustDate = adjustDate;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public String getExceptionNumber() {
        return exceptionNumber;
    }

    /**
     * Number and message are always set together.
     */
    public void setException(String exceptionNumber, String exceptionMsg) {
        this.exceptionNumber = exceptionNumber;
        this.exceptionMsg = exceptionMsg;
    }
}
