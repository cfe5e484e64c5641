/*
 * Loads BOM model data for the calculation organization with the "bom-" prefix, so its row groups
 * are cached under keys starting with it. It asks for no extra key columns and saves through the
 * base class unchanged.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 运算组织的BOM查询
 */
public class MRPBOMDataQueryResolver extends AbstractMRPResDataQueryResolver{

    private Set<String> cols;

    public MRPBOMDataQueryResolver(){
        this.prefix = "bom-";
    }

    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        // The set is created empty on the first call, and later calls return that same instance,
        // so the cached key column list for BOM data is an empty array.
        if(this.cols == null){
            this.cols = new HashSet<>();
            return this.cols;
        }else{
            return this.cols;
        }
    }

    /**
     * 保存数据
     * @param metas 表头
     * @param rows 表体
     * @param metaCols 元数据key列
     */
    @Override
    protected void saveDatas(String[] metas, HashMap<String, ArrayList<Object[]>> rows, Set<String> metaCols) {
        // Adds nothing to the base save; unlike the require and supply resolvers, it writes no
        // per-event row count.
        super.saveDatas(metas, rows, metaCols);
    }
}
