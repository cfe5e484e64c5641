/*
 * Loads requirement model data with the "require-" prefix and asks for the material entry column
 * as a key column. After the base save, it also writes the requirement row total under a key built
 * from the event id and model id.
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
 * 需求数据查询
 */
public class MRPRequireDataQueryResolver extends AbstractMRPResDataQueryResolver{

    private Set<String> cols;

    public MRPRequireDataQueryResolver(){
        this.prefix = "require-";
    }

    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        // Built only once, so any column added to the returned set stays in it for later calls on
        // this instance.
        if(this.cols == null){
            this.cols = new HashSet<>();
            this.cols.add("entryentity.material");
            return this.cols;
        }else{
            return this.cols;
        }
    }

    /**
     * 保存数据并记录需求行数
     * @param metas 表头
     * @param rows 表体
     * @param metaCols 元数据key列
     */
    @Override
    protected void saveDatas(String[] metas, HashMap<String, ArrayList<Object[]>> rows, Set<String> metaCols) {
        // The base save must run first; it has already stored the rows and a row count keyed by
        // model id only.
        super.saveDatas(metas, rows, metaCols);
        //计算保存的需求行数
        int rowCount = 0;
        // Counts the same total the base class counted, for example groups of 2 and 4 rows give 6.
        for (Map.Entry<String, ArrayList<Object[]>> row : rows.entrySet()) {
            rowCount += row.getValue().size();
        }
        // The count is written as a JSON number string under the row count key for this event and
        // model, next to the model-only key the base class wrote.
        MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getRowCountKey(event.getEventId(), this.modelId), JSON.toJSONString(rowCount));
    }

}
