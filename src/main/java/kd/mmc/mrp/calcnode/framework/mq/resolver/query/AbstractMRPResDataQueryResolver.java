/*
 * Fetches the rows of one MRP model and writes them, with their metadata, into the MRP cache under
 * keys built from the event id and model id. execute reads the model id, an optional filter and a
 * material-plan flag from the event, asks the subclass for its key columns, fetches through the
 * context's data fetcher, then hands the result to saveDatas. Subclasses set prefix in their
 * constructor, and execute and saveDatas both depend on it: it decides one fetch flag and it
 * namespaces each cached row group. The ctx, event and modelId fields are set at the start of
 * execute, so saveDatas must only run after them.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

/**
 * mrp运算资源数据查询抽象类
 */
abstract class AbstractMRPResDataQueryResolver implements IEventResolver {

    private static Logger logger = Logger.getLogger(AbstractMRPResDataQueryResolver.class);
    /**
     * 模型标识
     */
    protected String modelId;
    /**
     * ctx
     */
    protected IMRPEnvProvider ctx;
    /**
     * event
     */
    protected MRPEvent event;
    /**
     * 缓存key的前缀
     */
    protected String prefix;
    /**
     * 开始时间戳
     */
    protected long startTs = System.currentTimeMillis();

    /**
     * 查询模型数据
     *
     * @param event event
     * @param ctx   ctx
     */
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        this.ctx = ctx;
        this.event = event;
        // If the event has no model id parameter, toString is called on null here and execute
        // stops before anything is fetched or cached.
        this.modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
        Object filterStr = event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER);
        // An absent filter stays null and is passed to the fetcher as is.
        String filter = filterStr == null ? null : filterStr.toString();
        boolean isSelectMaterialPlan = MRPUtil.convert(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN), false);
        // The same set instance is later passed to saveDatas and cached as the key column list.
        Set<String> metaCols = getMetaKeyCols(ctx);
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner evtid: %s, modelid: %s, resolver: %s", ctx.getMRPContextId(), event.getEventId(), event.getEventId(), this.modelId, this.getClass().getName()));
        long start = System.currentTimeMillis();
        // The last argument is true for the supply resolver ("supply-" prefix) whatever the flag
        // says; the require and BOM resolvers pass it only when material-plan selection is on.
        DynamicRowSet rs = ctx.createDataFetcher().fetchDatas(this.modelId, metaCols, filter, "supply-".equals(this.prefix) || isSelectMaterialPlan);
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-fetchdatas evtid: %s, timecost: %s, resolver: %s", ctx.getMRPContextId(), event.getEventId(), event.getEventId(), System.currentTimeMillis() - start, this.getClass().getName()));
        start = System.currentTimeMillis();
        // rows maps each group key to that group's rows, and metas holds the column headers they
        // share.
        saveDatas(rs.getMetas(), rs.getRows(), metaCols);
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-savedatas evtid: %s, timecost: %s, resolver: %s", ctx.getMRPContextId(), event.getEventId(), event.getEventId(), System.currentTimeMillis() - start, this.getClass().getName()));
    }

    /**
     * 获取元数据key列
     *
     * @param ctx ctx
     * @return Set<String>
     */
    protected abstract Set<String> getMetaKeyCols(IMRPEnvProvider ctx);

    /**
     * 保存数据
     *
     * @param metas   表头
     * @param rows    表体
     * @param metaCols 元数据key列
     */
    protected void saveDatas(String[] metas, HashMap<String, ArrayList<Object[]>> rows,
                             Set<String> metaCols) {
        // Stores the event id under the bare model id, so the event that loaded a model can be
        // found from the model id alone.
        MRPCacheManager.getInst().putData(this.ctx, modelId, event.getEventId());
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMetaKey(event.getEventId(), this.modelId),
                JSON.toJSONString(metas, SerializerFeature.DisableCircularReferenceDetect));
        // The set of group keys is cached so that readers know which per-group entries exist
        // before reading them.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSeparateKey(event.getEventId(), this.modelId),
                JSON.toJSONString(rows.keySet(), SerializerFeature.DisableCircularReferenceDetect));
        int rowCount = 0;
        for (Map.Entry<String, ArrayList<Object[]>> row : rows.entrySet()) {
            // Each group goes under the outer key prefix plus group key, for example "bom-" and
            // "1001" give "bom-1001", with the event/model data key as sub key;
            // DisableCircularReferenceDetect writes repeated objects in full rather than as
            // fastjson references.
            MRPCacheManager.getInst().putSubData(ctx, this.prefix + row.getKey(),
                    MRPRuntimeConsts.getDataKey(event.getEventId(), this.modelId, ""),
                    JSON.toJSONString(row.getValue(), SerializerFeature.DisableCircularReferenceDetect));
            // Totals the rows over all groups, for example groups of 3 and 5 rows give 8.
            rowCount += row.getValue().size();
        }
        //计算单据行数
        MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), JSON.toJSONString(rowCount));
        // startTs is set when the resolver is created, not when execute starts, so this time
        // includes any wait before execute; milliseconds become minutes, for example 90000 ms
        // gives 1.5.
        MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId), JSON.toJSONString((System.currentTimeMillis() - startTs) / 1000.0 / 60.0));
        // The set is copied into a list so that it is written as a plain JSON array.
        MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getMetaColsKey(event.getEventId(), this.modelId),
                JSON.toJSONString(new ArrayList<Object>(metaCols), SerializerFeature.DisableCircularReferenceDetect));
    }
}
