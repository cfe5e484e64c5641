/*
 * Collects RSMapping records as the netting produces them. Two lists share the same mapping
 * objects: mappings holds every record and unVisited the ones still to process. addMapping keeps
 * one record per requirement, matched by reference, in both lists. finish puts back into unVisited
 * any mapping that is not in it, and getUnVisitedMappings(start, end) hands out a slice for batch
 * work. clear empties both lists.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;

/** The result of the netting: each requirement with the supplies it took and what stays short. */
public class DataBalanceTable {
    /** EQUAL: the requirement is met; LESS: the supplies are less than the requirement. */
    public enum MatchType {
        EQUAL, LESS
    }

    /** A requirement, the supplies it took, the shortfall and what is made for it. */
    public static class RSMapping {
        private final RequireRowData require;
        private final List<RowData> supplys;
        private MatchType mt;
        private BigDecimal rQty;
        private BigDecimal virtualQty;
        private boolean copied;
        /**
         * genPlanOrder, createDepentRequire and calDetail start true; calDetail has no setter
         * here, so it stays true.
         */
        private boolean genPlanOrder = true;
        private boolean clearRequire;
        private boolean createDepentRequire = true;
        private boolean calDetail = true;
        /**
         * poList, bom, children and cops stay null until their setters run, so readers must check
         * them for null.
         */
        private List<SimplePlanOrder> poList;
        private RowData bom;
        private List<RequireRowData> children;
        private List<RequireRowData> cops;

        public RSMapping(RequireRowData require, List<RowData> supplys, MatchType mt) {
            this.require = require;
            this.supplys = supplys;
            this.mt = mt;
            // rQty is the shortfall only for LESS: if newQrequireQty is 40 it becomes 40. EQUAL,
            // or LESS with no quantity set yet, gives zero.
            BigDecimal rest = require.getNewQrequireQty();
            this.rQty = mt == MatchType.LESS && rest != null ? rest : BigDecimal.ZERO;
        }

        public RequireRowData getRequire() {
            return require;
        }

        public List<RowData> getSupplys() {
            return supplys;
        }

        public MatchType getMt() {
            return mt;
        }

        public void setMt(MatchType mt) {
            this.mt = mt;
        }

        /** The quantity that stays short, which planned orders are made for. */
        public BigDecimal getrQty() {
            return rQty;
        }

        public void setrQty(BigDecimal rQty) {
            this.rQty = rQty;
        }

        public BigDecimal getVirtualQty() {
            return virtualQty;
        }

        public void setVirtualQty(BigDecimal virtualQty) {
            this.virtualQty = virtualQty;
        }

        public boolean isCopied() {
            return copied;
        }

        public void setCopied(boolean copied) {
            this.copied = copied;
        }

        public boolean isGenPlanOrder() {
            return genPlanOrder;
        }

        public void setGenPlanOrder(boolean genPlanOrder) {
            this.genPlanOrder = genPlanOrder;
        }

        public boolean isClearRequire() {
            return clearRequire;
        }

        public void setClearRequire(boolean clearRequire) {
            this.clearRequire = clearRequire;
        }

        public boolean isCreateDepentRequire() {
            return createDepentRequire;
        }

        public void setCreateDepentRequire(boolean createDepentRequire) {
            this.createDepentRequire = createDepentRequire;
        }

        public boolean isCalDetail() {
            return calDetail;
        }

        public List<SimplePlanOrder> getPoList() {
            return poList;
        }

        public void setPoList(List<SimplePlanOrder> poList) {
            this.poList = poList;
        }

        /** A requirement that carries an exception number. */
        public boolean isExceptionData() {
            // Only presence is tested: any non-null value counts, whatever it holds.
            return require.getValue(RequireField.EXCEPTIONNUMBER.getName()) != null;
        }

        public RowData getBom() {
            return bom;
        }

        public void setBom(RowData bom) {
            this.bom = bom;
        }

        public List<RequireRowData> getChildren() {
            return children;
        }

        public void setChildren(List<RequireRowData> children) {
            this.children = children;
        }

        public List<RequireRowData> getCops() {
            return cops;
        }

        public void setCops(List<RequireRowData> cops) {
            this.cops = cops;
        }
    }

    private final List<RSMapping> mappings = new ArrayList<>();
    private final List<RSMapping> unVisited = new ArrayList<>();

    /** Records how the requirement was netted; netted again (in a later priority pass), it keeps only the last. */
    public RSMapping addMapping(RequireRowData require, List<RowData> supplys, MatchType mt) {
        // Matching is by reference, so a distinct row with equal values, such as a clone of the
        // requirement, gets its own mapping.
        mappings.removeIf(m -> m.getRequire() == require);
        unVisited.removeIf(m -> m.getRequire() == require);
        // The new record goes to the end of both lists, so a requirement netted again moves to the
        // back of the processing order.
        RSMapping mapping = new RSMapping(require, supplys, mt);
        mappings.add(mapping);
        unVisited.add(mapping);
        return mapping;
    }

    public List<RSMapping> getMappings() {
        return mappings;
    }

    /** The netting is over: every mapping waits for the plan order and BOM steps. */
    public void finish() {
        for (RSMapping m : mappings) {
            // RSMapping does not override equals, so contains compares by reference; each check
            // scans the list.
            if (!unVisited.contains(m)) {
                unVisited.add(m);
            }
        }
    }

    public List<RSMapping> getUnVisitedMappings() {
        // The live list: removing from it changes what later batches and finish see.
        return unVisited;
    }

    public Iterator<RSMapping> getUnVisitedMappings(int start, int end) {
        // Both bounds are clamped to the size, so with 5 mappings, (3, 10) yields the mappings at
        // 3 and 4 and (6, 9) yields none. The copy lets the caller iterate while unVisited
        // changes.
        return new ArrayList<>(unVisited.subList(Math.min(start, unVisited.size()), Math.min(end, unVisited.size()))).iterator();
    }

    public void clear() {
        mappings.clear();
        unVisited.clear();
    }
}
