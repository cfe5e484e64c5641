/*
 * Loads supply model data with the "supply-" prefix. Because of that prefix, the base execute
 * always passes true as the fetcher's last argument. Like the requirement resolver, it keys on the
 * material entry column and writes a per-event supply row count after the base save.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

/**
 * 供应数据查询
 */
public class MRPSupplyDataQueryResolver extends AbstractMRPResDataQueryResolver{

    private Set<String> cols;

    public MRPSupplyDataQueryResolver(){
        this.prefix = "supply-";
    }

    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        // The material column is added only when the set is first created, and the same instance
        // is returned after that.
        if(this.cols == null){
            this.cols = new HashSet<>();
            this.cols.add("entryentity.material");
            return this.cols;
        }else{
            return this.cols;
        }
    }

    /**
     * 保存数据并记录供应行数
     * @param metas 表头
     * @param rows 表体
     * @param metaCols 元数据key列
     */
    @Override
    protected void saveDatas(String[] metas, HashMap<String, ArrayList<Object[]>> rows, Set<String> metaCols) {
        // Runs the shared save first, so the per-event count below is written only after the rows
        // are cached.
        super.saveDatas(metas, rows, metaCols);
        //计算保存的供应行数
        int rowCount = 0;
        // Sums rows over all groups, for example a single group of 7 rows gives 7.
        for (Map.Entry<String, ArrayList<Object[]>> row : rows.entrySet()) {
            rowCount += row.getValue().size();
        }
        // Stored under the same kind of key the requirement resolver uses, told apart only by this
        // event's id and model id.
        MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getRowCountKey(event.getEventId(), this.modelId), JSON.toJSONString(rowCount));
    }

}
