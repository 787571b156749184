/*
 * Configures a summary report over journal and balance source entities for the report framework.
 * setupCtx reads the SumRptParam and appends organisation, counterparty-type, counterparty and
 * currency filters. The later callbacks use that same param to adjust each source block, choose
 * the columns to read and add the post-union and post-group transforms. buildShowColumn then
 * splits the amount columns into original-currency and local-currency groups. param and
 * metricsStartTime are instance state filled in setupCtx, so it must run before the other
 * callbacks, and transformResult measures elapsed time from it.
 */
package kd.fi.arapcommon.report.sumv2;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.arapcommon.helper.SettleBizMetricsHelper;
import kd.fi.arapcommon.report.sumv2.impl.BalanceSumImpl;
import kd.fi.arapcommon.report.sumv2.impl.JournalSumImpl;
import kd.fi.arapcommon.report.sumv2.transform.CalculateShowColumns;
import kd.fi.arapcommon.report.sumv2.transform.HandleResultsbyShowRules;
import kd.fi.arapcommon.report.sumv2.transform.SortResults;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SumRptParam;

import org.apache.commons.lang3.StringUtils;

public class SumRptHandle implements IReportDataHandle {
    private SumRptParam param;
    /**
     * Set in setupCtx and read in transformResult, so the reported duration spans from context
     * setup to the result transform.
     */
    private long metricsStartTime;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // 记录开始时间用于度量上报
        metricsStartTime = System.currentTimeMillis();
        // Every later callback reads param, so this assignment must come before any of them.
        param = (SumRptParam)ctx.getParam(SumRptParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // The fixed filters are appended to an existing list rather than replacing it, so filters
        // already placed in the context are kept; a fresh list is installed only when none exists.
        if(fixedFs==null)
            ctx.setFixedFs(getFixedFilter());
        else
            fixedFs.addAll(getFixedFilter());
    }

    private List<QFilter> getFixedFilter() {
        List<QFilter> fixedFilters = new LinkedList<>();
        QFilter orgFilter = new QFilter("org", "in", param.getOrgIds());
        fixedFilters.add(orgFilter);
        // When no counterparty type is chosen, rows are still limited to the three listed types
        // rather than left unfiltered on asstacttype.
        if(!EmptyUtils.isEmpty(param.getAsstactType())) {//往来对象类型
            QFilter asstactTypeFilter = new QFilter("asstacttype", "=", param.getAsstactType());
            fixedFilters.add(asstactTypeFilter);
        }else {
            fixedFilters.add(new QFilter("asstacttype", "in", Arrays.asList("bd_supplier","bd_customer","bos_user")));
        }

        List<Object> asstactIds = param.getAsstactIds();
        // An empty counterparty or currency list adds no filter, so every value passes on that
        // field.
        if(!EmptyUtils.isEmpty(asstactIds)) {
            QFilter asstactFilter = new QFilter("asstact", "in", asstactIds);
            fixedFilters.add(asstactFilter);
        }

        List<Long> currencyIds = param.getCurrencyIds();
        if(!EmptyUtils.isEmpty(currencyIds)) {
            QFilter currencyFilter = new QFilter("currency", "in", currencyIds);
            fixedFilters.add(currencyFilter);
        }
        
        return fixedFilters;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // Blocks are dispatched on a substring of the source entity, and "journal" is tested
        // first; an entity containing neither word is left unchanged.
        for (SrcBlockConf blockConf:blockCollector) {
            String srcEntity = blockConf.getSrcEntity();
            if(StringUtils.contains(srcEntity, "journal")) {
                new JournalSumImpl(param).modifyBlock(blockConf);
            }else if(StringUtils.contains(srcEntity, "balance")) {
                new BalanceSumImpl(param).modifyBlock(blockConf);
            }
        }
    }


    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // 分组字段
        repoColFilter.add("org");
        repoColFilter.add("bizdate");
        repoColFilter.add("biztype");
        repoColFilter.add("entitykey");
        repoColFilter.add("billScope");
        repoColFilter.add("sourcebilltype");
        // 度量字段
        repoColFilter.add("finamount");
        repoColFilter.add("busamount");
        repoColFilter.add("precasamount");
        // The local-currency columns are requested only when the main currency is shown; otherwise
        // only the original-currency measures are read.
        if(param.isShowMainCurrency()){
            repoColFilter.add("basecurrency");
            repoColFilter.add("localfinamount");
            repoColFilter.add("localbusamount");
            repoColFilter.add("localprecasamount");
        }

    }

    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
        // The remapping applies only when the report is limited to amounts; otherwise every block
        // keeps its configured column mapping.
        if(!param.isOnlyContainsAmount())
            return;
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        String srcEntity = blockConf.getSrcEntity();
        // Journal entities map busamount and localbusamount to the estimated source fields named
        // here, and balance entities map them to their balance fields; any other entity keeps its
        // mapping.
        if("ap_journal".equals(srcEntity)||"ar_journal".equals(srcEntity)) {
            repoColFullSrcColMap.put("busamount", "estimatednotaxamt");
            repoColFullSrcColMap.put("localbusamount", "localestimatednotaxamt");
        }
        else if("ap_newbalance".equals(srcEntity)||"ar_balance".equals(srcEntity)) {
            repoColFullSrcColMap.put("busamount", "busnotaxbalance");
            repoColFullSrcColMap.put("localbusamount", "localbusnotaxbalance");
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new CalculateShowColumns(ctx));
    }
    
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Show-rule processing is added before sorting.
        transCollector.add(new HandleResultsbyShowRules(ctx));//结果集处理：根据选择的“展示内容规则”汇总数据
        transCollector.add(new SortResults(ctx));//排序
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // 上报报表执行度量
        String app = this.param.isApSys() ? "ap" : "ar";
        int orgCount = this.param.getOrgIds() != null ? this.param.getOrgIds().size() : 0;
        SettleBizMetricsHelper.reportMetrics("fi_ar_sum_report", app,
                System.currentTimeMillis() - this.metricsStartTime, orgCount);
    }
    
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx) {
        List<AbstractReportColumn> showCols = new LinkedList<>();
        List<AbstractReportColumn> localColumns = new LinkedList<>();
        List<AbstractReportColumn> originColumns = new LinkedList<>();
        for (AbstractReportColumn col : columns) {
            // The cast assumes every incoming column is a ReportColumn.
            ReportColumn column = (ReportColumn)col;
            String fieldKey = column.getFieldKey();
            if ("currency".equals(fieldKey)) {
                originColumns.add(col);
                continue;
            }
            if ("basecurrency".equals(fieldKey)) {
                localColumns.add(col);
                continue;
            }
            // currency and basecurrency are routed before the type test. Other amount columns go
            // to the local group when their key starts with "local", and to the original group
            // otherwise. Non-amount columns stay top-level in input order. Example: org, currency,
            // balance, localbalance gives [org, original(currency, balance), local(localbalance)].
            if (!"amount".equals(column.getFieldType())) {
                showCols.add(col);
                continue;
            }
            if (StringUtils.startsWith(fieldKey, "local")) {
                localColumns.add(col);
                continue;
            }
            originColumns.add(col);
            // Only the original-currency balance column gets a hyperlink; localbalance does not.
            if ("balance".equals(fieldKey)) {
                column.setHyperlink(true);
            }
        }
        // The original-currency group is always added, even with no children, while the local
        // group is added only when it has members.
        ReportColumnGroup columnGroup = createColumnGroup("currencygroup", originColumns);
        showCols.add(columnGroup);
        if (!ObjectUtils.isEmpty(localColumns)) {
            ReportColumnGroup locColumnGroup = createColumnGroup("maincurrencygroup", localColumns);
            showCols.add(locColumnGroup);
        }
        return showCols;
    }
    
    
    private ReportColumnGroup createColumnGroup(String groupKey, List<AbstractReportColumn> amtColumns) {
        // The caption defaults to the original-currency text, and only the "maincurrencygroup" key
        // switches it to the local-currency text.
        String caption = ResManager.loadKDString("原币", "SumandDetailRptHandle_0", "fi-arapcommon", new Object[0]);
        if ("maincurrencygroup".equals(groupKey))
            caption = ResManager.loadKDString("本位币", "SumandDetailRptHandle_1", "fi-arapcommon", new Object[0]);
        ReportColumnGroup columnGroup = new ReportColumnGroup();
        columnGroup.setCaption(new LocaleString(caption));
        columnGroup.setFieldKey(groupKey);
        columnGroup.getChildren().addAll(amtColumns);
        return columnGroup;
    }



}
